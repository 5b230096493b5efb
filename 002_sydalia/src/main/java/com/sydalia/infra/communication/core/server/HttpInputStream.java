/*
 * Wraps a socket input stream for one HTTP request. The constructor reads the header byte by byte
 * up to the blank line, then extracts the query string and Content-Length from it. Later reads
 * hand back only that many body bytes. The underlying stream is stored only after all three
 * parsing steps succeed. close() does nothing, so only myClose() releases the underlying stream.
 * Static helpers rewrite request text: they insert a query variable, blank a variable's value, or
 * replace the target URL.
 */
package com.sydalia.infra.communication.core.server;

import com.sydalia.infra.communication.CommunicationLogger;
import com.sydalia.shared.util.communication.CommunicationException;
import com.sydalia.shared.util.string.EnhancedString;

import java.io.IOException;
import java.io.InputStream;

public class HttpInputStream extends InputStream
{
	private InputStream m_input;
	private String m_httpHeader;
	private String m_queryString;
	private String m_product;
	private long m_contentLength;
	/**
	 * Body bytes still to be handed out. It starts at m_contentLength and reaching 0 makes every
	 * read return -1.
	 */
	private long m_bytesLeft;

	private static final String HEADER_CONTENT_LEN = "content-length: ";

	public HttpInputStream(InputStream origInput, String theProduct) throws IOException
	{
		m_product = theProduct;
		myGetHeader(origInput);

		myGetQuery();

		myGetContentLen();

		m_input = origInput;

		m_bytesLeft = m_contentLength;
	}



	private void myGetContentLen()
	{
		String lowHttpHeader = EnhancedString.lower(m_httpHeader);
		
		// The search runs on a lowercased copy, so the field matches in any letter case. The value
		// is cut at the next CRLF, so "Content-Length: 42\r\n" yields 42.
		int contentLenStart = lowHttpHeader.indexOf(HEADER_CONTENT_LEN);
		// A header without the field gives length 0, so the body reads as empty.
		if (contentLenStart != -1)
		{
			String contentLengthStr = lowHttpHeader.substring(contentLenStart + HEADER_CONTENT_LEN.length());

			contentLengthStr = contentLengthStr.substring(0, contentLengthStr.indexOf("\r\n"));

			m_contentLength = new Long(contentLengthStr).longValue();
		}
		else
			m_contentLength = 0;
	}



   /*
    *  Function   : myGetQuery ()
    *               extracts the query string (the text between '?' and " HTTP")
    *               from the http header
    */
	private void myGetQuery()
	{
		// check for '?' character
		int queryStart = m_httpHeader.indexOf('?');
		// The query runs from just after the first '?' up to " HTTP", so "POST /a?x=1 HTTP/1.0"
		// yields "x=1".
		if (queryStart != -1)
		{
			// this is true, if the header reads : POST /some/item?foo=zoo
			m_queryString = m_httpHeader.substring(queryStart + 1); // not to include the question mark
			m_queryString = m_queryString.substring(0, m_queryString.indexOf(" HTTP"));
		}
		else
			// an empty string to work with
			m_queryString = "";
	}



   /*
    *  Function   : myGetHeader(InputStream)
    *               get the header issued with current connection. Reads char after char until all the
    *               header has been processed.
    */
	private void myGetHeader(InputStream origInput) throws IOException
	{
		// The header is capped at 10240 bytes. Reaching the cap throws instead of growing the
		// buffer.
		byte[] headerBuf = new byte[10 * 1024];

		int nextPos = 0;
		while(true)
		{
			if (nextPos >= headerBuf.length)
			{
				throw new IOException("http header is too long(" + headerBuf.length + "). header so far:" +
					new String(headerBuf, 0, nextPos));
			}
			// keep reading until CRLFCRLF
			int i = origInput.read();
			// End of stream before the blank line fails construction with whatever header text was
			// read so far.
			if (i == -1)
			{
				String errHeader = "";
				if (nextPos > 0)
				{
					errHeader = new String(headerBuf, 0, nextPos - 1);
				}
				throw new IOException("got eof before end of http header. current header was(" + errHeader + ")");
			}

			headerBuf[nextPos++] = (byte)i;

			// The check runs after every byte, so reading stops right after CRLFCRLF and no body
			// byte is taken from the underlying stream.
			if (isEndOfHeader(headerBuf, nextPos))
			{
				break;
			}
		}

		//  initialize header string representing the http header
		m_httpHeader = new String(headerBuf, 0, nextPos, "UTF-8");

		if (m_product != null)
		{
			CommunicationLogger logger = new CommunicationLogger(m_product);
			logger.logFinest("the http header is:"+m_httpHeader);
		}
	}

    /**
     * Inspects only the last four bytes written and is true only for "\r\n\r\n". A header ending
     * in bare "\n\n" is not recognised.
     */
    private boolean isEndOfHeader(byte[] buffer, int len)
    {
        if (len < 4)
        {
            return false;
        }

        len--;
        if (buffer[len] != '\n') return false;
        len--;
        if (buffer[len] != '\r') return false;
        len--;
        if (buffer[len] != '\n') return false;
        len--;
        if (buffer[len] != '\r') return false;
        
        return true;
    }



	public String getHttpHeader()
	{
		return m_httpHeader;
	}
	
	
	
	public String getQueryString()
	{
		return m_queryString;
	}
	
	
	
	public long getContentLength()
	{
		return m_contentLength;
	}



	/**
	 * Once Content-Length bytes have been returned, this gives -1 even if the connection carries
	 * more data.
	 */
	public int read() throws IOException
	{
		if (m_bytesLeft == 0)
			return -1;

		m_bytesLeft--;

		return m_input.read();
	}



	public int read(byte[] buffer, int off, int len) throws IOException
	{
		if (m_bytesLeft == 0)
			return -1;

		int fill;
		// Caps the request so a read never goes past the body: with 100 bytes left and len 4096,
		// only 100 are asked for.
		if (m_bytesLeft > len)
			fill = len;
		else
			fill = (int)m_bytesLeft;

		int getBytes = m_input.read(buffer, off, fill);

		m_bytesLeft -= getBytes;

		return getBytes;
	}



	public int read(byte[] buffer) throws IOException
	{
		return read(buffer, 0, buffer.length);
	}



	/**
	 * Closes the connection's stream. close() is a no-op, so wrappers that close this stream leave
	 * the socket open.
	 */
	public void myClose() throws IOException
	{
		m_httpHeader = null;
		m_queryString = null;
		m_product = null;

		m_input.close();
	}
    
    public void close() throws IOException
    {
        //intentionally left empty
    }
    
    /**
     * Inserts the variable right after the '?'. varName must carry its own '=', e.g. "POST /a?x=1
     * HTTP" with "id=" and "5" gives "POST /a?id=5&x=1 HTTP". Without a '?', the text is appended
     * at the end.
     */
    public static String addVarToHeader(String header, String varName, String varValue)
    {
        // find the position of ?
        String headerPrefix;
        String headerSuffix;
        
        int queryStartPosition = header.indexOf('?');
        if (queryStartPosition == -1)
        {
            headerPrefix = header;
            headerSuffix = "";
        }
        else
        {
            headerPrefix = header.substring(0, queryStartPosition + 1);
            headerSuffix = header.substring(queryStartPosition + 1);
        }
        
        String result = headerPrefix + varName + varValue + "&" + headerSuffix;
        
        return result;
    }
    
    /**
     * Keeps the name and drops only its value up to the next '&': "a?id=5&x=1" with "id=" gives
     * "a?id=&x=1". With no '&' after the name, everything after the name is dropped.
     */
    public static String removeVarFromHeader(String header, String varName)
    {
        int pos = header.indexOf(varName);
             // if var is not there - just return
        if (pos == -1)
        {
            return header;
        }
        pos += varName.length();
        // the position is valid, remove the value   
        String headerPrefix = header.substring(0, pos);
        String headerSuffix = header.substring(pos);
        
        int end = headerSuffix.indexOf('&');
        if (end == -1)
        {
            return headerPrefix;
        }
        
        headerSuffix = headerSuffix.substring(end);
        
        String result = headerPrefix + headerSuffix;      
        return  result;
    }
    
    
    
    public static String replaceURLAddress(String header, String server, 
                                           int port, String product) throws CommunicationException
    {
        String productData = "";
        
        if ((product != null) &&
            (product.trim().length() > 0))
        {
            productData = "/" + product;
        }
        
        String urlAddress = "POST http://" + server +
                            ":" + port + "/precise/server" + productData;
        
        int pos = header.indexOf('?');
        if (pos == -1)
        {
            throw new CommunicationException("cannot change http header, '?' char not found");
        }
        
        String suffix = header.substring(pos);
        
        String result = urlAddress + suffix;
        
        return result;
    }
}
