package com.sydalia.autodiscovery.engine;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.shared.util.communication.ClientData;
import com.sydalia.shared.util.communication.ClientRequestor;
import com.sydalia.shared.util.communication.ServerClassDataInterface;
import com.sydalia.shared.util.communication.ServerClassInterface;
import com.sydalia.shared.util.streams.EnhancedInputStream;
import com.sydalia.shared.util.xml.XmlUtility;

import org.jdom.Document;
import org.jdom.Element;

/** 
 * 
 * A base class that allows the inherting server class to be invoked on main.   
 * 
 * */
public abstract class AdRequestRedirectToMain implements ServerClassInterface
{
    /** Tag added into the xml contents sent to main in order to pass along the proxy id to be used on main. */
    private static final String ELEMENT_PROXY_ID = "proxy-id";
    
    /**
     * Outside the main JVM, the request is sent to "/main" together with the local first proxy id;
     * on main, the local work runs.
     */
    public void serverClassFunction(ServerClassDataInterface myData) throws Exception
	{
    	if(!MainThread.isMainJvm())
    	{
    		// create requestor
    		ClientRequestor cr = new ClientRequestor(myData.getServiceId(), "/main");
    		Integer proxyId = DbProxy.loadFirst().getId();
    	
    		ClientData clientDataIn = new ClientData
			(
				new Document(new Element("request").addContent(new Element(ELEMENT_PROXY_ID).setText(proxyId.toString()))), // xml content of request
				myData.getInputStream() // binary content of request
			);
	    	
			// send request to main
			ClientData clientDataOut = cr.sendAndReceive(clientDataIn);

			// writethe output stream to the data out got from main
			EnhancedInputStream inputStream = new EnhancedInputStream(clientDataOut.getReturnedInputStream());
			// Keeps the caller's output stream open after the copy, because the server framework
			// still owns it.
			inputStream.setCloseOutputOnEnd(false);
			inputStream.copyTo(myData.getOutputStream());
    	}
    	// else running on the main jvm
    	else
    	{
    		// get the first proxy on this jvm
    		MainThread.setMainThread(false);
        	// The main-thread flag is cleared around the lookup so DbProxy resolves the proxy on
        	// this JVM; the flag is then set back to true.
        	Integer proxyId;
        	try
        	{
        		proxyId = DbProxy.loadFirst().getId();
        	}
        	finally
        	{
        		MainThread.setMainThread(true);
        	}
        	
        	Document xml = myData.getXml();
    		// if there are parameters received
        	if(xml != null)
        	{
    			// find proxy id
        		Element rootElement = xml.getRootElement();
        		// An XML request must carry "proxy-id"; a redirected request's id replaces the
        		// local default.
        		proxyId = XmlUtility.getChildTextMandatoryAsInt(rootElement, ELEMENT_PROXY_ID);
        	}
        	
    		// do the neccessary work with this proxy id as a parameter
    		doWork(myData, proxyId);
    	}
	}
    
	/**
	 * Runs on the main JVM only; proxyId is the sender's first proxy or, for local calls, this
	 * JVM's first proxy.
	 */
	protected abstract void doWork(ServerClassDataInterface myData, Integer proxyId) throws Exception;

}
