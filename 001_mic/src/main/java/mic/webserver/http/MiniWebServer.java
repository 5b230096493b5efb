package mic.webserver.http;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.BindException;
import java.net.ServerSocket;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Date;
import java.util.Properties;

import talvinex.ClassPathProperties;

/**
 *  A small web server that passes GET and POST requests
 *  to a NetDataHandler, with a default http service port of 2001
 */
public class MiniWebServer extends HttpServer {

  public static final int TEXT = 0;
  public static final int BINARY = 1;
  /**
   * Compared against the "id" query parameter before any handler is consulted.
   */
  public static final int PING = 201; // request id answered with an empty 200 response

  private NetDataHandler handler = null;
  private ClassPathProperties props = null;
  private String propsPath = null;

  /**
   * Constructs the web server with an http service listner using the default settings
   */
  public MiniWebServer() throws IOException {
    this(-1, -1, null, null, HttpServer.POOL_SIZE_DEFAULT, HttpServer.DAEMON_DEFAULT);
  }

  /**
   * Constructs the web server with an http service listner on specified port.
   */
  public MiniWebServer(int port, String codebase, int poolSize, boolean daemon) throws IOException {
    this(port, -1, codebase, null, poolSize, daemon);
  }

  /**
   * Constructs the web server with an http service listner on specified port.
   */
  public MiniWebServer(int port, String codebase, int poolSize) throws IOException {
    this(port, -1, codebase, null, poolSize, HttpServer.DAEMON_DEFAULT);
  }

  /**
   * Constructs the web server with an http service listner on specified port.
   */
  public MiniWebServer(int port, String codebase) throws IOException {
    this(port, -1, codebase, null, HttpServer.POOL_SIZE_DEFAULT, HttpServer.DAEMON_DEFAULT);
  }

  //Constructs the web server with an http service listener on specified port and NetDataHandler
  public MiniWebServer(int port, String codebase, NetDataHandler handler) throws IOException {
    this(port, -1, codebase, handler, HttpServer.POOL_SIZE_DEFAULT, HttpServer.DAEMON_DEFAULT);
  }

  //Constructs the web server with an http service listener on specified port and NetDataHandler
  public MiniWebServer(int port, String codebase, NetDataHandler handler, int poolSize) throws IOException {
    this(port, -1, codebase, handler, poolSize, HttpServer.DAEMON_DEFAULT);
  }

  //Constructs the web server with an http service listener on specified port and NetDataHandler
  public MiniWebServer(int port, String codebase, NetDataHandler handler, int poolSize, boolean daemon) throws IOException {
    this(port, -1, codebase, handler, poolSize, daemon);
  }

  //Constructs the web server with an http service listener on specified port and NetDataHandler
  public MiniWebServer(int port, int maxPort, String codebase, NetDataHandler handler, int poolSize, boolean daemon) throws IOException {
    super(port, maxPort, codebase, poolSize, daemon);
    this.handler = handler;
    System.out.println("\nWeb Server started...");
    // Reports the port actually bound, which can be higher than the requested one when the scan in
    // init moved past busy ports.
    System.out.println("Listening on port: " + this.port);
  }

  /**
   * inits the server parameters to start server on specified port,
   * falling back to webserver.properties
   */
  public void init(int port, int maxPort, String codebase) throws IOException {
    System.out.println("Starting http server...");

    // Properties are loaded first because port, codebase, logging flags and log path all fall back
    // to them.
    AccessController.doPrivileged(new PrivilegedAction() {
      public Object run() {
        loadProps();
        return null;
      }
    });

    // Ports of 1024 and below are treated as not requested, and the properties file or the default
    // 2001 is used instead.
    if (port > 1024) {
      this.port = port;
    } else {
      if (port > 0) {
        System.out.println("The port specified[port: " + port + "] might be invalid or reserved for other services\nUsing port defined in webserver.properties file or default...");
      }
      if (props != null) {
        this.port = Integer.parseInt(props.getProperty("webserver.listenPort", Integer.toString(this.port)));
      }
    }
    port = this.port;

    if (codebase != null) {
      this.codebase = codebase;
    } else {
      System.out.println("The codebase is not specified or null\nUsing codebase defined in webserver.properties file or default...");
      if (props != null) {
        this.codebase = props.getProperty("webserver.codebase", "/");
      }
    }

    if (maxPort < 0 && props != null) {
      String maxPortStr = props.getProperty("webserver.maxPort", "-1");
      try {
        maxPort = Integer.parseInt(maxPortStr);
      } catch (NumberFormatException nfe) {
        maxPort = -1;
      }
    }

    // Guarantees that at least one bind attempt is made. For example, with port 2001 and maxPort
    // -1, only 2001 is tried; with maxPort 2005, ports 2001 through 2005 are tried in order.
    if (maxPort < port) {
      maxPort = port;
    }

    if (props != null) {
      enableLog = props.getProperty("webserver.enableLog", "true").equalsIgnoreCase("true");
      console = props.getProperty("webserver.console", "true").equalsIgnoreCase("true");
    }

    this.port = port;
    while (this.port <= maxPort) {
      try {
        // Only BindException moves on to the next port; any other IOException propagates out of
        // the constructor.
        server = new ServerSocket(this.port);
      } catch (BindException be) {
        this.port++;
        continue;
      }
      break;
    }

    if (server == null) {
      if (maxPort == port) {
        System.out.println("Port " + port + " may be in use. Try a different port number");
      } else {
        System.out.println("Ports " + port + "-" + maxPort + " may be in use. Try a different port number "
                + "or increase webserver.maxPort in webserver.properties file");
      }
      // Exits the whole JVM with status 0 when no port in the range can be bound, instead of
      // throwing.
      System.exit(0);
    }


    AccessController.doPrivileged(new PrivilegedAction() {
      public Object run() {
        host = server.getInetAddress().getHostName();
        return null;
      }
    });

    AccessController.doPrivileged(new PrivilegedAction() {
      public Object run() {
        initializeLog();
        return null;
      }
    });
  }

  /**
   * parses the request data, and returns a Request instance.
   * The Request contains the data parsed from the request received from the client.
   */
  public Request processHttpRequest(BufferedInputStream in) {
    Request httpRequest = null;
    try {
      // Returns null on any parse failure; constructHttpResponse turns that null into a
      // MalformedRequestException.
      httpRequest = new Request(in, host, port);
      log(httpRequest.toString());

    } catch (java.io.IOException ex) {
      log("Exception occured while parsing the http request: ", ex);
    } catch (Exception ex) {
      log("Exception occured while parsing the http request: ", ex);
    }
    return httpRequest;
  }

  public byte[] constructHttpResponseBody(Request httpRequest) throws Throwable {
    byte[] responseBody = null;
    String method = httpRequest.getMethod();
    // Methods other than POST and GET produce a null body, and constructHttpResponse treats that
    // as zero length.
    if (method.equalsIgnoreCase("POST")) {
      responseBody = doPost(httpRequest);
    } else if (method.equalsIgnoreCase("GET")) {
      responseBody = doGet(httpRequest);
    }
    return responseBody;
  }

  /**
   * processes the POST method
   */
  public byte[] doPost(Request httpRequest) throws Throwable {
    Properties requestQueryList = httpRequest.getRequestQueryList();
    return handler.postRequestData(requestQueryList, httpRequest.getData());
  }

  /**
   * processes the GET method
   */
  public byte[] doGet(Request httpRequest) throws Throwable {
    Properties requestQueryList = httpRequest.getRequestQueryList();
    return handler.retrieveResponseData(requestQueryList);
  }


  public byte[] constructHttpResponseHeaders(Request httpRequest, int responseLength) throws Throwable {
    String responseHeaders = "";
    String method = httpRequest.getMethod();
    String httpVersion = httpRequest.getHttpVersion();
    if (method.equalsIgnoreCase("POST")) {
      // POST gets only a status line with no Content-Length or Content-Type; the trailing CRLF
      // pair ends the headers.
      responseHeaders += (httpVersion + " 200 OK");
    } else if (method.equalsIgnoreCase("GET")) {
      int responsetype = 0; // assume text type unless otherwise specified
      Properties requestQueryList = httpRequest.getRequestQueryList();
      if (requestQueryList != null) {
        // A missing "type" parameter means text; a non-numeric one throws NumberFormatException,
        // which fails the request.
        responsetype = Integer.parseInt(requestQueryList.getProperty("type", Integer.toString(TEXT)));
      }

      responseHeaders += (httpVersion + " 200 OK" + "\r\n");
      responseHeaders += ("Content-Length: " + responseLength + "\r\n");
      if (responsetype == TEXT) {
        responseHeaders += ("Content-Type: " + "text/html");
      } else {
        responseHeaders += ("Content-Type: " + "application/java");
      }
    }
    responseHeaders += ("\r\n\r\n");
    return responseHeaders.getBytes();
  }

  /**
   * processes the http request, either GET or POST, and
   * returns the response data as a byte array. The
   * responseData includes http response headers and body.
   */
  public byte[] constructHttpResponse(Request httpRequest) throws HttpServerException {
    byte[] responseData = new byte[0];
    byte[] responseBody;
    byte[] responseHeaders;
    int responseBodyLength = 0;
    int responseHeadersLength = 0;

    if (httpRequest == null) {
      throw new MalformedRequestException("Http request could not be processed[possible reason: invalid http request]");
    }

    try {
      // A request with no query list has no id and is passed on to the handler.
      Properties requestQueryList = httpRequest.getRequestQueryList();
      String id = requestQueryList != null ? requestQueryList.getProperty("id") : null;

      // A non-numeric id throws NumberFormatException, which ends in the generic Throwable catch.
      if (id != null && Integer.parseInt(id) == PING) {

        responseBody = new byte[0];
        responseHeaders = (httpRequest.getHttpVersion() + " 200 OK\r\n\r\n").getBytes();

        responseBodyLength = responseBody.length;
        responseHeadersLength = responseHeaders.length;

      } else {

        responseBody = constructHttpResponseBody(httpRequest);

        if (responseBody != null) {
          responseBodyLength = responseBody.length;
        }

        responseHeaders = constructHttpResponseHeaders(httpRequest, responseBodyLength);

        if (responseHeaders != null) {
          responseHeadersLength = responseHeaders.length;
        }
      }

      responseData = new byte[responseHeadersLength + responseBodyLength];
      System.arraycopy(responseHeaders, 0, responseData, 0, responseHeadersLength);
      // A null body has length 0 and is not copied, because arraycopy rejects null arrays even
      // when nothing is copied.
      if (responseBody != null) {
        System.arraycopy(responseBody, 0, responseData, responseHeadersLength, responseBodyLength);
      }

    } catch (NullPointerException ex) {
      log("Query list, response headers or entity body array has 'null' value: ", ex);
      throw new HttpServerException(ex.getMessage());

    } catch (Throwable t) {
      log("Exception while constructing http response: ", t);
      throw new HttpServerException(t.getMessage());
    }

    return responseData;
  }

  //subclasses may override this method to choose the directory where the log file is placed
  protected void initializeLog() {
    String logPath = "webserver.log";
    long maxSize = 1024 * 1024;
    try {
      // The mercury.log.dir system property takes precedence over webserver.log.path in the
      // properties file; maxSize is still read from the properties file.
      String logDir = System.getProperty("mercury.log.dir");
      if (logDir != null) {
        logPath = logDir + File.separator + logPath;
      }

      if (props != null) {
        if (logDir == null) {
          logPath = props.getProperty("webserver.log.path", logPath);
        }
        maxSize = Long.parseLong(props.getProperty("webserver.log.maxSize", Long.toString(maxSize)));
      }

      logWriter = new LogWriter(logPath, maxSize);
      if (logWriter != null) {
        logWriter.println("");
        logWriter.println("<<<<<<<<<<<<<<<<<<<<MiniWebServer started>>>>>>>>>>>>>>>>>>>");
        logWriter.println("Date: " + new Date());
        logWriter.println("<WebServer Props:");
        logWriter.println("webserver.listenPort = " + port);
        logWriter.println("webserver.codebase = " + codebase);
        logWriter.println("webserver.enableLog = " + enableLog);
        logWriter.println("webserver.console = " + console);
        logWriter.println(">");
        logWriter.println("<General Props:");
        logWriter.println("os.name = " + System.getProperty("os.name"));
        logWriter.println("os.version = " + System.getProperty("os.version"));
        logWriter.println("user.dir = " + System.getProperty("user.dir"));
        logWriter.println(">");
        logWriter.println("<Java Props:");
        logWriter.println("java.class.path = " + System.getProperty("java.class.path"));
        logWriter.println("java.compiler = " + System.getProperty("java.compiler"));
        logWriter.println("java.ext.dirs = " + System.getProperty("java.ext.dirs"));
        logWriter.println("java.home = " + System.getProperty("java.home"));
        logWriter.println("java.library.path = " + System.getProperty("java.library.path"));
        logWriter.println("java.security.manager = " + System.getProperty("java.security.manager"));
        logWriter.println("java.security.policy = " + System.getProperty("java.security.policy"));
        logWriter.println("java.vendor = " + System.getProperty("java.vendor"));
        logWriter.println("java.version = " + System.getProperty("java.version"));
        logWriter.println("java.vm.info = " + System.getProperty("java.vm.info"));
        logWriter.println("java.vm.name = " + System.getProperty("java.vm.name"));
        logWriter.println("sun.boot.class.path = " + System.getProperty("sun.boot.class.path"));
        logWriter.println("sun.boot.library.path = " + System.getProperty("sun.boot.library.path"));
        logWriter.println(">");
      }
    } catch (java.io.FileNotFoundException ex) {
      try {
        if (propsPath != null) {
          // The fallback writer skips the startup banner.
          logWriter = new LogWriter(propsPath + File.separator + "webserver.log");
          System.out.println("Using webserver properties directory to store the 'webserver.log' file...");
          return;
        } else {
          System.out.println("Logging disabled: [unable to resolve path to webserver.log file]");
          enableLog = false;
          return;
        }
      } catch (Exception e) {
        System.out.println("Logging disabled: [" + e + "]");
        enableLog = false;
        return;
      }
    } catch (Exception ex) {
      System.out.println("Logging disabled: [" + ex + "]");
      enableLog = false;
      return;
    }
    finally {
      if (logWriter != null) {
        logWriter.flush();
      }
    }
  }

  private void loadProps() {
    try {
      props = new ClassPathProperties();

      // checks if the webserver root path is specified as a system property
      propsPath = System.getProperty("webserver.root.path");
      // The webserver.root.path system property, when set, is the only place searched. Without it
      // the classpath is searched first, then the working directory.
      if (propsPath != null) {
        String fileName = propsPath + File.separator + "webserver.properties";
        props.load(new FileInputStream(fileName));
        System.out.println("Loaded webserver.properties[" + fileName + "]...");
      } else {
        // loads webserver.properties from the classpath
        String propsFile = props.load("webserver.properties");
        if (propsFile == null) {
          props.load(new FileInputStream("webserver.properties"));
        } else {
          System.out.println("Loading webserver.properties[" + propsFile + "...");
        }
        // Remembered so that initializeLog can place webserver.log next to the properties file.
        propsPath = props.getPropsHomeDir();
      }
    } catch (FileNotFoundException ex) {
      System.out.println("Properties file not found: " + ex.getMessage());
    } catch (Exception ex) {
      System.out.println("Unable to load server properties...");
    }
  }

  // test method
  public static void main(String[] args) {
    int port = 2001;
    String codebase = "/";

    if (args.length >= 1) {
      // A non-numeric first argument throws NumberFormatException before the server is created.
      port = Integer.parseInt(args[0]);
    }
    if (args.length >= 2) {
      codebase = args[1];
    }

    try {
      new MiniWebServer(port, codebase);
    } catch (Exception ex) {
      System.out.println("Unable to start MiniWebServer: " + ex.getMessage());
      ex.printStackTrace();
    }
  }
}
