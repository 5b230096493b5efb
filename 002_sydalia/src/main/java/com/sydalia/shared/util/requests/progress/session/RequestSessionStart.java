/*
 * Creates a new session and returns its id as a session-id element. The element is added to the
 * XML response or printed to the output stream. The session lifetime comes from the handler passed
 * in through setExtendedData.
 */
package com.sydalia.shared.util.requests.progress.session;

import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.Handler;
import com.sydalia.shared.util.requests.InterfaceRequestStreaming;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.requests.RequestExtendedData;
import com.sydalia.shared.util.requests.RequestExtendedDataInterface;
import com.sydalia.shared.util.session.Session;
import com.sydalia.shared.util.xml.XmlPrinter;

import java.io.InputStream;
import java.io.PrintStream;

import org.jdom.Element;

public class RequestSessionStart implements InterfaceRequestXml, RequestExtendedDataInterface, InterfaceRequestStreaming
{
    public static final String REQUEST_CODE = "__session_start"; 
    
    /**
     * Set only by setExtendedData, which must run before doWork or writeStreamingResult, or
     * allocateSession has no handler to read.
     */
    private Handler m_handler;
    
	public   void 						doWork(Element request, Element response) throws Exception
	{
		Element responseElement	= allocateSession();
        response.addContent(responseElement);
        return ;
	}

    public   void                    setExtendedData(RequestExtendedData data)
    {
        m_handler = data.getHandler();
    }
	
	public   InputStream 			 getReturnedStream() throws Exception 
	{
		// Nothing is streamed back here; the streaming path prints the session-id element in
		// writeStreamingResult instead.
		return null;
	}

	public   void 					 writeStreamingResult(Element request, PrintStream output) throws Throwable
	{
		Element responseElement	= allocateSession();
		
		XmlPrinter printer = new XmlPrinter(responseElement);
	    printer.print(output);
	}
	
	/**
	 * Each call creates a separate session, so calling both entry points for one request would
	 * allocate two sessions.
	 */
	private Element    allocateSession()   throws PssInternalException
	{
		Session session = new Session(m_handler.getSessionTtlMillis());

		Element result = new Element("session-id");
        result.setText(session.getId());

		return result;
    }
}
