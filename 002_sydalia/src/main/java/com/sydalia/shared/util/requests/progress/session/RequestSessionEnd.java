/*
 * Ends the caller's session through either the XML or the streaming request entry point. Both
 * paths only destroy the session and produce no response content. A failure to find or destroy the
 * session is swallowed.
 */
package com.sydalia.shared.util.requests.progress.session;

import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.requests.InterfaceRequestStreaming;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.session.Session;

import java.io.InputStream;
import java.io.PrintStream;

import org.jdom.Element;

public class RequestSessionEnd implements InterfaceRequestXml, InterfaceRequestStreaming
{
    public static final String REQUEST_CODE = "__session_end"; 
    
	public   void 						doWork(Element request, Element response) throws Throwable 
	{
	    killSession(request);
	}

	public InputStream getReturnedStream() throws Exception 
	{
		// Nothing is streamed back; any result is written by writeStreamingResult, which itself
		// writes nothing.
		return null;
	}

	public   void 	 writeStreamingResult(Element request, PrintStream output) 	throws Throwable
	{
		killSession(request);
		return ;
	}
	
    private void killSession(Element request) throws Throwable
    {
        try
        {
    		Session s = GuiApi.getSession(request);
            s.destroy();
        }
        catch (InfraException e)
        {
            // Do nothing.
        }
    }
}
