package mic.webserver.http;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;

//################################# Class Request ###############################

/**
 * This class handles HTTP requests received by the Web server to a given client
 *
 * A typical HTTP request looks like
 *
 * <pre>
 * Request-Line
 * header1
 *Â  header2
 *              empty-line
 *
 *  +-----+ <- request-line
 *  | GET | /images/banner.bg HTTP/1.0
 *  |#################################
 *  |header1: value                   <- headers block
 *  |user-agent: Netscape
 *  --------------------------------
 *   <entity-body>
 * <pre>
 */
public class Request 
{
    /** Data element carried on the request body */
    protected byte[] body;
    /** Hashtable of the HTTP request headers of this client request*/
    protected Hashtable headers;
    /** Request method ("GET" by default)
     *  This may take any of the following values:
     *  <UL>
     *  <LI> "HEAD"
     *  <LI> "GET"
     *  <LI> "POST"
     *  </UL>
     */
    protected String method = "GET";
    /** Path of the resource requested*/
    protected String path = "/";
    /** HTTP version string ("HTTP/1.0" by default)
     *  This may take any of the following values:
     *  <UL>
     *  <LI> "HTTP/1.0"
     *  <LI> "HTTP/1.1"
     */
    protected String http_version = "HTTP/1.0";
    /** Request Universal Resource Identifier*/
    protected URI uri;
    /** The server host name used to build the request URI*/
    protected String serverHost;
    /** Buffered input stream used to read the HTTP headers and the HTTP request body*/
    protected BufferedInputStream bufinp;
    /** Data input stream used to marshal the input characters to other data types*/
    private DataInputStream datainp;
    /** The server port number*/
    protected int serverPort;
 
    /**
     * Creates new request
     */
    public Request() 
    {
        // A request made this way has no input stream, so all fields keep their defaults until the
        // setters are called.
        body    = null;
        headers = new Hashtable();
    }

    /**
     * Creates a client request from an input stream and returns it
     * 
     * @param inp the BufferedInput stream from which the request info are obtained
     */
    public Request(BufferedInputStream inp, String serverHostName, int serverport) throws IOException 
    {
        method  = "GET";
        path    = "/";
        headers = new Hashtable();
        body   = null;
        bufinp = inp;
        datainp = new DataInputStream(bufinp);
        serverHost = serverHostName;
        serverPort = serverport;

        // datainp wraps bufinp before this check, so a null stream only fails here, before
        // anything is read.
        if(bufinp == null)
            throw new IOException("The input stream passed to the Request " +
                    "constructor is null.");
        
        // The order matters: the header block must be used up before the body is read, and
        // readEntityBody depends on the method and headers set by the first two steps.
        readRequestLine();
        readRequestHeaders();
        readEntityBody();
    }

    /**
     * Reads the "method path http_version" line of a HTTP request
     * 
     * @exception IOException Cannot read the request line from the input stream
     */
    public void readRequestLine() throws IOException 
    {//Read the request line
        // Tokens are split on whitespace; missing tokens leave the defaults, so a line with only
        // "POST" keeps path "/" and version "HTTP/1.0".
        String line = datainp.readLine();
        if(line == null)
            throw new IOException("The stream ended before a request line was read.");
        StringTokenizer st = new StringTokenizer(line);
        
        if(st.hasMoreTokens()) 
        	method = st.nextToken();
        
        if(st.hasMoreTokens()) 
        	path = st.nextToken();
        
        if(st.hasMoreTokens()) 
        	http_version = st.nextToken();
        
        try
        {		
        	uri = new URI("http://" + serverHost + ":" + serverPort + path);
        }
        catch(ParseException ex)
        {
        	// On a parse failure the error is only printed and uri is left unchanged, so it stays
        	// null for a new request.
        	System.out.println("Exception occured while constructing URI instance: " + ex);
        }
    }

    /**
     * Reads the HTTP request headers block from the input stream
     * 
     * @exception IOException Cannot read headers from the input stream
     */
    public void readRequestHeaders() throws IOException 
    {//Read all headers
    	while(true) 
    	{
            // readLine strips the line terminator, so the blank line ending the block arrives as
            // an empty string.
            String  lin = datainp.readLine();
            if(lin == null)
                throw new IOException("The stream ended before the end of the header block.");
            
            // Only the first colon splits the line, so "host: a:80" gives key "host" and value
            // "a:80". Lines with no colon are dropped.
            int   i   = lin.indexOf(":");
            if (i != -1) 
            {
                String key = lin.substring(0, i).trim();
                String value   = lin.substring(i+1).trim();
                
                // Keys are lowercased so lookups ignore case. A repeated header keeps only its
                // last value.
                headers.put(key.toLowerCase(), value);
            }
            // The blank-line test runs after the colon test, and a blank line holds no colon, so
            // it never adds an entry.
            if(lin.length() == 0 || lin.charAt(0) == '\r' ||
                    lin.charAt(0) == '\n') 
            {
                return;
            }
        }
    }

    /**
     * Reads the HTTP request body from the input stream
     * 
     * @exception IOException Cannot read the entity body from the input stream
     */
    public void readEntityBody() throws IOException
    {//get the data specifically for the POST request.
        //If no request entity body is present or the method is not
        //post used don't bother looking for the body
        if(!method.equalsIgnoreCase("post")) 
        {
            // Only POST bodies are read; any other method leaves body null.
            return;
        }
        //Otherwise we can assume there is a body. So we process it.
        String clstr = (String)headers.get("Content-Length".toLowerCase());
        
        if(clstr == null)
        {
            System.out.println("Content-Length header field is not found within POST request" +
                    "\nSkipping the enclosed entity body...");
            // A POST without Content-Length also leaves body null, and any bytes sent stay unread
            // in the stream.
            return;
        }

        // A value that is not a number throws NumberFormatException, which is not an IOException.
        int cl = Integer.parseInt(clstr);
        if(cl < 0)
        	throw new IOException("Invalid Content-Length: " + cl);
        //the body grows as data actually arrives instead of being
        //allocated up front from the declared length
        ByteArrayOutputStream received = new ByteArrayOutputStream(Math.min(cl, 8192));
        // The chunk is capped at 8192 bytes. For Content-Length 20000 the reads are at most 8192,
        // 8192 and 3616 bytes. With Content-Length 0 the loop never runs and body becomes an empty
        // array.
        byte[] chunk = new byte[Math.min(cl, 8192)];
        //while we still have data to recieve and we "should" still
        //have some, then read the data!
        int b = 0;
        long time_elapsed = 0, old_time;
        long inp_timeout = 60000;//defaults to 1 min * 1000 milis per sec.
        old_time = System.currentTimeMillis();
        
        // The timeout is checked only between reads, so a read that blocks is not cut short by it.
        while(b < cl && time_elapsed < inp_timeout)
        {
        	// Reading at most cl - b bytes keeps the bytes of a following request from being taken
        	// into this body.
        	int len = bufinp.read(chunk, 0, Math.min(chunk.length, cl - b));
            
        	if(len == -1) 
        		break;
            
        	received.write(chunk, 0, len);
        	b += len;
            time_elapsed = System.currentTimeMillis() - old_time;
        }
        
        // body is set before the length check, so a short body is still kept when the exception
        // below is thrown.
        body = received.toByteArray();
        
        if(b != cl) 
        	throw new IOException("Expected " + cl + " bytes, recieved " + b);
    }

    /**
     *  Returns a byte array containing the request body data (if any)
     * 
     * @return byte array object containing the data carried on the body of this request
     */
    public byte[] getData() 
    {
        return body;
    }

    /**
     * Gets the headers hashtable
     * 
     * @return Hashtable object with the client request headers
     */
    public Hashtable getHeaders() 
    { 
        return headers;
    }

    /**
     * Gets the HTTP method of the request (e.g. "GET")
     * 
     * @return A string object containing a HTTP method of the HTTP request (e.g. "GET")
     */
    public String getMethod() 
    {
    	return method;
    }

    /**
     * Gets the HTTP version string of the request (e.g. "HTTP/1.0")
     * 
     * @return A string object containiing the HTTP version of the HTTP request (e.g. "HTTP/1.0")
     */
    public String getHttpVersion() 
    {
        return http_version;
    }

    /**
     * Gets the Universal Resource Identifier of the requested resource
     * 
     * @return URI object containing the URI of the HTTP request
     */
    public URI getRequestURI()
    {
    	return uri;
    }
    
    public Properties getRequestQueryList()
    {
    	// This relies on uri being set; it delegates to the URI's own query parsing.
    	return uri.getQueryList();
    }
    /**
     * Sets the request body data
     * 
     * @param datas byte array object containing the body data that this request will carry
     */
    public void setData(byte[] datas) 
    {
        body = datas;
    }

    /**
     * Sets the headers hashtable containing the HTTP request headers of the client request object
     * 
     * @param headers Hashtable object containing client request headers
     */
    public void setHeaders(Hashtable headers)
    {
        this.headers = headers;
    }

    /**
     * Sets the HTTP method of the request
     * 
     * @param method string object containing the HTTP method of this request (e.g. "GET")
     */
    public void setMethod(String method) 
    {
    	this.method = method;
    }

    /**
     * Sets the HTTP version string of the request (e.g. "HTTP/1.1")
     * 
     * @param httpVersion string object containing the HTTP version of this request (e.g. "HTTP/1.0")
     */
    public void setHttpVersion(String httpVersion)
    {
    	http_version = httpVersion;
    }
    
    /**
     * Sets the Universal Resource Identifier of the requested resource
     * 
     * @param uri URI object containing the URI of the HTTP request
     */
    public void setRequestURI(URI uri)
    {
    	this.uri = uri;
    }
    /**
     * Creates a string representation of Request Object
     * 
     * @return string object containing  (headers + body)
     */
    public String toString()
    {
        String s = "";
        Object key = null;
        String value = null;
        s += method + " " + path + " " + http_version + "\r\n";
        
        // Hashtable enumeration order is unspecified, so the header order in the output can differ
        // from the order received.
        Enumeration keys = headers.keys();
        
        while(keys.hasMoreElements()) 
        {
            key = keys.nextElement();
            value = (String)headers.get(key);
            
            if(value != null)
            {
                s += key + ": " + value + "\r\n";
            }
        }
        
        // The header block ends with an extra blank line beyond the one HTTP requires.
        s += "\r\n\r\n";
        
        if(body != null)
        {
            // The body is decoded with the platform default charset.
            s += new String(body);
        }
        
        return s;
    }
}
