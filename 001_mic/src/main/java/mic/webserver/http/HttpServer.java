package mic.webserver.http;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;

/**
 *  HttpServer class establishes a server socket listener.
 *  When a client socket request comes in, it hands the request
 *  to a thread pool to be served.
 *
 *  Subclasses initialize the server socket in init, parse the
 *  request in processHttpRequest and build the full response
 *  in constructHttpResponse.
 */
public abstract class HttpServer {

  public static final int POOL_SIZE_DEFAULT = 4;
  public static final boolean DAEMON_DEFAULT = false;
  protected boolean enableLog = true;
  protected boolean console = true;
  protected ServerSocket server = null;
  protected String host;
  protected int port = 2001;
  protected String codebase = "/";
  protected LogWriter logWriter = null;

  private ThreadPool pool;
  private boolean detectedErrorInLog = false;

  class LogWriter {
    private long maxSize = 1024 * 1024;
    private long size;
    private File file;
    private PrintWriter writer;

    /**
     * Opens the file in append mode so earlier log content is kept, and rotates right away if the
     * existing file already exceeds maxSize.
     */
    LogWriter(String logPath) throws Exception {
      file = new File(logPath);
      writer = new PrintWriter(new FileOutputStream(file.getPath(), true));
      size = file.length();
      checkSize(0);
    }

    LogWriter(String logPath, long maxSize) throws Exception {
      this.maxSize = maxSize;
      file = new File(logPath);
      writer = new PrintWriter(new FileOutputStream(file.getPath(), true));
      size = file.length();
      checkSize(0);
    }

    /**
     * Rotation happens before a write that would exceed maxSize: the current file becomes
     * "<path>.old", replacing any earlier .old file, and a new empty file is opened. Only one old
     * generation is ever kept.
     */
    private void checkSize(long inc) throws Exception {
      if ((size + inc) > maxSize) {
        File oldFile = new File(file.getPath() + ".old");
        if (oldFile.exists()) {
          oldFile.delete();
        }
        if (writer != null) {
          writer.close();
        }
        // The writer is closed before the rename because the rename can fail while the file is
        // still held open. The result of renameTo is not checked, so a failed rename continues
        // into the same path in append mode.
        file.renameTo(oldFile);
        writer = new PrintWriter(new FileOutputStream(file.getPath(), true));
        size = 0;
      }
    }

    void setMaxSize(long maxSize) {
      this.maxSize = maxSize;
    }

    void flush() {
      if (writer != null) {
        writer.flush();
      }
    }

    void println(String str) {
      try {
        // The size is an estimate: it counts characters rather than encoded bytes and assumes a
        // two-character line separator. With the default 1048576 limit, a 100-character line adds
        // 102.
        checkSize(str.length() + 2); // +2 for platform specific characters
      } catch (Exception e) {
      }

      // The size grows even when rotation threw, so later calls keep trying to rotate.
      size = size + str.length() + 2; // +2 for platform specific characters
      if (writer != null) {
        writer.println(str);
      }
    }

    boolean checkError() {
      // Throws NullPointerException if writer is null; callers only reach this after a LogWriter
      // has been constructed.
      return writer.checkError();
    }

    PrintWriter getWriter() {
      return writer;
    }

  }


  /**
   * Constructs a new Http server with all default settings
   */
  protected HttpServer() throws IOException {
    // Port -1 and a null codebase make init fall back to the properties file or the field
    // defaults.
    this(-1, -1, null, POOL_SIZE_DEFAULT, DAEMON_DEFAULT);
  }

  /* procedure to establish the socket listner thread */
  private void startListening(int poolSize, boolean daemon) {
    // The pool must exist before the listener starts, because the listener enqueues into it as
    // soon as a connection is accepted.
    pool = new ThreadPool(poolSize);
    Thread listener = new HttpServerListenerThread(this);
    if (daemon) {
      listener.setDaemon(true);
    }
    listener.start();
  }

  /**
   * Constructs a new server starting on specified port, at specified codebase
   */
  protected HttpServer(int port, String codebase) throws IOException {
    this(port, -1, codebase, POOL_SIZE_DEFAULT, DAEMON_DEFAULT);
  }

  /**
   * Constructs a new server starting on specified port, at specified codebase, specified poolSize
   */
  protected HttpServer(int port, String codebase, int poolSize) throws IOException {
    this(port, -1, codebase, poolSize, DAEMON_DEFAULT);
  }

  /**
   * Constructs a new server starting on specified port, at specified codebase, specified poolSize
   */
  protected HttpServer(int port, String codebase, int poolSize, boolean daemon)
          throws IOException {
    this(port, -1, codebase, poolSize, daemon);
  }

  /**
   * Constructs a new server starting on specified port, at specified codebase, specified poolSize
   */
  protected HttpServer(int port, int maxPort, String codebase, int poolSize, boolean daemon) throws IOException {
    // init runs inside the base constructor, before subclass field initializers and constructor
    // bodies run. Subclass fields set after super() are therefore not yet visible inside init, and
    // their initializers may overwrite whatever init assigned to them.
    init(port, maxPort, codebase);
    // Listening starts before the subclass constructor finishes, so a request can be served while
    // subclass fields such as a handler are still null.
    startListening(poolSize, daemon);
  }

  /**
   * Intializes the server parameters to start server on specified port, at specified codebase
   */
  protected abstract void init(int port, int maxPort, String codebase) throws IOException;

  /**
   * processHttpRequest is called from the execute method of the pooled
   * task to parse a request. Override this method to customize
   * request processing.
   */
  public abstract Request processHttpRequest(BufferedInputStream in);

  /**
   * constructs and returns the entire response as byte array (the headers and body)
   */
  public abstract byte[] constructHttpResponse(Request httpRequest) throws HttpServerException;

  /*
   * Listner thread that starts when HttpServer is created
   */
  private static class HttpServerListenerThread extends Thread {
    private final HttpServer httpServer;


    public void run() {
      // Loops forever and keeps accepting after an IOException; nothing stops the listener except
      // JVM exit when it is a daemon thread.
      while (true) {
        try {
          Socket socket = httpServer.server.accept();

          // The inner-class instance is bound to httpServer, so the pooled task calls that
          // server's abstract request and response methods.
          ThreadPool.Task task = httpServer.new WebServerRunnable(socket);
          httpServer.pool.enqueueTask(task);

        } catch (java.io.IOException e) {
          System.out.println("Server could not accept connection: " + e.getMessage());
          // TODO Shutdown the thread or continue?
          e.printStackTrace();
        }
      }
    }

    HttpServerListenerThread(HttpServer server) {
      super("Mercury Http Server Listener Thread");
      httpServer = server;
    }
  }

  /**
   *  Instances of this class serve a web client request
   *  when executed by the thread pool.
   */
  private class WebServerRunnable implements ThreadPool.Task {
    private Socket socket;

    WebServerRunnable(Socket socket) {
      this.socket = socket;
    }

    public void execute() {
      BufferedOutputStream out = null;
      BufferedInputStream in = null;

      try {
        out = new BufferedOutputStream(socket.getOutputStream());
        in = new BufferedInputStream(socket.getInputStream());

        try {
          log("Processing http request...");
          // Directs to the processHttpRequest method of the subclass
          Request httpRequest = processHttpRequest(in);

          log("Construct http response...");
          // A null request from processHttpRequest reaches this call; the subclass is expected to
          // throw, which routes the request to the 400 branch below.
          byte[] responseData = constructHttpResponse(httpRequest);

          log("Transmitting data...");

          try {
            out.write(responseData);
            out.flush();
          } catch (java.io.IOException e) {
            log("Exception writing response to stream: ", e);
          }

          if (logWriter != null) {
            logWriter.flush();
          }
        }

        catch (Exception ex) {
          // we need to return a 400 Bad Request code in this case
          log("Responding with 400 status code...", ex);
          // Any failure while processing or constructing, including HttpServerException, is
          // answered with 400. The message passes through toReasonPhrase so that a CR or LF cannot
          // end the status line early.
          out.write(("HTTP/1.0 400 " + toReasonPhrase(ex.getMessage()) + "\r\n").getBytes());
          out.write("Content-Type: text/html\r\n\r\n".getBytes());
          out.flush();
        }
      } catch (java.io.IOException e) {
        log("Error writing response: ", e);
      }

      finally {
        try {
          // Closing in and out also closes the socket streams. If the socket stream getters threw,
          // in or out is still null here, the resulting NullPointerException escapes this finally
          // block, and the socket is left open.
          in.close();
          out.close();
          socket.close();
        } catch (java.io.IOException e) {
        }
      }
    }
  }

  /**
   * keeps a message on a single line so it can serve as a status line reason phrase
   */
  private static String toReasonPhrase(String message) {
    // String.valueOf turns a null message into "null" instead of throwing.
    return String.valueOf(message).replaceAll("[\\r\\n]", " ");
  }

  /**
   * sets the maxSize allowed for the log file
   */
  public void setLogMaxSize(long maxSize) {
    // Throws NullPointerException when logging was never initialized.
    logWriter.setMaxSize(maxSize);
  }

  /**
   * writes message to log file
   */
  public void log(String message) {
    if (enableLog && logWriter != null) {
      logWriter.println(message);
      if (logWriter.checkError()) {
        System.out.println("*********Error occured while writing to log file; Disabling logging...***********");
        enableLog = false;
        detectedErrorInLog = true;
      }
    }
    if (console) {
      System.out.println(message);
    }
  }

  /**
   * write the message followed by stack trace to the log file
   */
  public void log(String message, Throwable t) {
    // This overload checks detectedErrorInLog instead of enableLog, so it still writes to the log
    // file when logging is disabled only by configuration.
    if (!detectedErrorInLog && logWriter != null) {
      logWriter.println(message + t.getMessage());
      // The stack trace goes to the underlying writer directly, so its length is not counted
      // toward the rotation size.
      t.printStackTrace(logWriter.getWriter());
      if (logWriter.checkError()) {
        System.out.println("*********Error occured while writing to log file; Disabling logging...***********");
        enableLog = false;
        detectedErrorInLog = true;
      }
    }
    if (console) {
      System.out.println(message + t.getMessage());
      t.printStackTrace();
    }
  }

  /**
   * gets the http service port for this http server
   *
   * @return the port no.
   */
  public int getPort() {
    return port;
  }

}
