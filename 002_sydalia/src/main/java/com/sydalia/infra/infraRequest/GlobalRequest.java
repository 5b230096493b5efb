package com.sydalia.infra.infraRequest;

import com.sydalia.shared.util.exception.ExceptionHandler;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.logger.Level;

import java.util.Hashtable;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Vector;

import org.jdom.Element;

/**
 * 
 * This object will handle the global request. 
 *
 */
public class GlobalRequest extends AbsRequestBuilder
{
			
    /**
     * Holds the request elements run under the root wrap. In singleNoWrap mode it holds every
     * request after the first, and perform does not read it.
     */
    private Vector<Element> 									m_requests = new Vector<Element>();
	private UserRequest										 	m_userRequest;
	private Element 									   	    m_singleElement = null;
	
	private Hashtable<String,LinkedList<String>> 				m_globalData = new Hashtable<String,LinkedList<String>>();
        
	/**
	 * Get all parameters that will be sent to all inner requests.
	 */
	public Hashtable<String, LinkedList<String>> getGlobalData() {
		// Returns the live table itself, so entries added by one inner request are seen by the
		// others.
		return m_globalData;
	}
		
	
	 /**
     * Get the global request element. 
     */
    @Override
    public Element getAllRequests()
    {
        return this.m_request;
    }
	
	
	/**
     * Prepares this request from the whole request element.
     * 
     * @param requestElement
     *            The whole request element
     */
    public void prepare(Element requestElement) throws Exception
    {
       	// Stored first because the old-handler fallback in perform receives this whole element.
       	setRequest(requestElement);
		// The user element is optional. Without it, m_userRequest stays null and is passed as null
		// to each SingleRequest.
		Element elTmp = requestElement.getChild("user");
		if (elTmp!=null)
			m_userRequest = new UserRequest(elTmp);
		 
		initRequestList(requestElement);
    }
	
	
	/**
     * Initiate request handlers list
     * 
     * @param requestRootElement
     *            The XML of the request, its children are requests
     */
    private void initRequestList(Element requestRootElement) throws Exception
    {
       
    	 Element 		currentElement = null;
    	 
    	logger.finer("Init infra request list");
    	
    	
        // Only children named "request" are treated as requests. The user element and others are
        // skipped.
        ListIterator<?> reqElemListIter = requestRootElement.getChildren("request").listIterator();
        while (reqElemListIter.hasNext())
        {
            currentElement = (Element) reqElemListIter.next();
            
            // In singleNoWrap mode only the first request becomes m_singleElement.
            if (singleNoWrap && m_singleElement==null)
				m_singleElement = currentElement;
			else
		        m_requests.add(currentElement);
        }
        
    }
    
    
    /**
     * Entry point for GlobalRequest, called after prepare.
     * 
     * Unless singleNoWrap is set, a new root element is created and, for each request in the
     * global request, a new SingleRequest is prepared and performed; its result is added to the
     * root element. Otherwise only the single request is performed and its result is returned as is.
     * Requests whose handler class is not found are passed to the old request handler.
     */
    @Override
    public Element perform() throws PssInternalException
    {	
    	Element 		response = null;
    	
    	// if singleNoWrap is false, it means that we should return <root> wrap. 
    	if (!singleNoWrap)
    	{
    		response = new Element("root");
    		// The root is prepared before any result is added to it.
    		prepareResponse(response);
    		
			for (Element serviceRequest : m_requests)
	        {
				if (serviceRequest == null)
	            {
					response.addContent(DBUtils.getErrorElement("Bad infra request . the request doesn't contain service."));
	                // A null entry stops the loop. The root returns with the results gathered so
	                // far plus this error.
	                return response;
	            }
	            
	            try
	            {
	            	SingleRequest singleRequest = new SingleRequest(m_userRequest);
	            	// Links the inner request to this one so it can read getGlobalData.
	            	singleRequest.setGlobalRequest(this);
	            	singleRequest.prepare(serviceRequest);
	            	response.addContent(singleRequest.perform());
	            }
	            catch (ClassNotFoundException cnfEx)
	            {
	                try
	                {
	                    /*
	                    Fall back to the old request handler
	                     */
	                    InfraRequestHandler requestHandler = new InfraRequestHandler();
	                    response.addContent(requestHandler.performOldRequests(m_request, serviceRequest));
                    }
	                catch (Exception oldEx)
	                {
	                    response.addContent(ExceptionHandler.logAndReturnXmlError(oldEx, logger));
	                }
                }
	            catch (Exception ex)
	            {
	                // The failure is only logged. This request adds nothing to the root, and the
	                // loop goes on with the next one.
	                logger.log(Level.SEVERE, "1000110", "Failed to execute GUI request.", null, ex);
	            }
	            
			 }

    	}
    	
    	// if singleNoWrap is true, it means that this is single request and we don't need to add root tag around it. 
    	else
    	{
			if (m_singleElement!=null)
	        {	
	            try
	            {
	            	SingleRequest singleRequest = new SingleRequest(m_userRequest);
	            	singleRequest.prepare(m_singleElement);
	            	response =  singleRequest.perform();
	            }
	            catch (ClassNotFoundException cnfEx)
	            {
	                try
	                {
	                    /*
	                    Fall back to the old request handler
	                     */
	                    InfraRequestHandler requestHandler = new InfraRequestHandler();
	                    response = requestHandler.performOldRequests(m_request, m_singleElement);
                    }
	                catch (Exception oldEx)
	                {
	                    response = ExceptionHandler.logAndReturnXmlError(oldEx, logger);
	                }
                }
	            catch (Exception ex)
	            {
	                logger.log(Level.SEVERE, "1000110", "Failed to execute GUI request.", null, ex);
	                // Unlike the wrapped mode, here the failure is returned as an error element,
	                // because the response must never be null.
	                response = DBUtils.getErrorElement("Failed to execute GUI request.");
	            }
	        }
	        else
	        {
	            response = DBUtils.getErrorElement("Bad infra request . the request doesn't contain service.");
	        }    		
    	}

        
		
		return response;

	}    	
	
}
