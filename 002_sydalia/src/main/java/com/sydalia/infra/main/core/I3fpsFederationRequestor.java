package com.sydalia.infra.main.core;

import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.federation.FederationRequestor;
import com.sydalia.shared.util.federation.ProxyResponse;
import com.sydalia.shared.util.requests.Requestor;
import com.sydalia.shared.util.xml.XmlAnswer;

import java.util.LinkedList;

import org.jdom.Document;
import org.jdom.Element;

/**
 * class that wraps a federation requestor and adds some special functionality.
 */
public class I3fpsFederationRequestor {

    private FederationRequestor m_requestor;
    
    /**
     * Answers are checked by default; only setCheck(false) turns this off.
     */
    private boolean m_check = true;
    
    /**
     * Constructor 
     * @param serverName   - name of server to federate to
     * @param requestName  - name of request to address
     * @param content      - request XML content to send
     * @param federationTimeout - not used, a fixed timeout of 30000 milliseconds applies
     */
    public I3fpsFederationRequestor(String serverName,
            String requestName, Element content, int federationTimeout)  throws PssInternalException{

        // Build a document of request.
        // need to do some annoying car dance to build the requests document
        // content out of pieces
        Requestor r = new Requestor("dummy");
        // The request is wrapped by a Requestor so that the document has the standard requests
        // root; the "dummy" name serves only this wrapper.
        r.addRequest(requestName, content);
        Document requests = new Document(r.getRequests());
        
        // The federationTimeout argument is ignored, and every request waits up to 30000 ms.
        m_requestor=new FederationRequestor(serverName,
        		                           "/product_n_code/IN/FP",
        		                           requests,
        		                           30000);
    }
    
    /**
     * Constructor 
     * @param serverName   - name of server to federate to
     * @param request      - request XML content to send
     * @param federationTimeout - not used, a fixed timeout of 30000 milliseconds applies
     */
    public I3fpsFederationRequestor(String serverName, Element request,
                                    int federationTimeout) throws PssInternalException {
    	// detach so the element can become the root of a new document
    	request.detach();
    	
    	// A detached element can become the root of the new Document; if it still had a parent,
    	// building the Document would fail.
    	m_requestor = new FederationRequestor(serverName,
				"/product_n_code/IN/FP",
				new Document(request),
				30000);
    }
    
    /**
     * set the check flag. by default, all answers are checked for errors
     * with this function we can stop the checks.
     * @param check
     */
    public void setCheck(boolean check) {
    	m_check = check;
    }
    
    /**
     * Send a request to all proxies and return the list of responses,
     * the checks defined is ran on all responses
     * @param onlyEnabled  - passed on to the federation requestor
     * @throws PssInternalException
     */
    public LinkedList<ProxyResponse> sendAndCheckToAll(boolean onlyEnabled) throws PssInternalException {
    	// When one response fails the check, the exception is thrown and the remaining responses
    	// and the list are not returned.
    	LinkedList<ProxyResponse> list = m_requestor.sendToAllProxies(onlyEnabled);
    	for (ProxyResponse r : list) {
    		check(r);
    	}
    	return list;
    }

    /**
     * Send a request to set of proxies and return the list of responses,
     * the checks defined is ran on all responses
     * @param proxies  - ids of the proxies to send to
     * @throws PssInternalException
     */
    public LinkedList<ProxyResponse> sendAndCheckToProxies(LinkedList<Integer> proxies) throws PssInternalException {
    	// Each response is checked in list order, and the first error stops the loop.
    	LinkedList<ProxyResponse> list = m_requestor.sendToProxies(proxies);
    	for (ProxyResponse r : list) {
    		check(r);
    	}
    	return list;
    }

    /**
     * Send a request to a specific proxy and return the response, the checks 
     * defined is ran on the response
     * @throws PssInternalException
     */
    public ProxyResponse sendAndCheckSpecific(int proxyId) throws PssInternalException {
    	ProxyResponse r = m_requestor.sendToProxy(proxyId); 
	    // This is checked the same way as the multi-proxy sends, so the response is returned only
	    // if it passes.
	    check(r);
	    return r;
    }

	/**
	 * Go over the response and check for errors if the flag is set
	 * @param r
	 * @throws PssInternalException
	 */
   	public void check(ProxyResponse r)  throws PssInternalException {
   		// When checks are off, a response that carries an error is still returned without comment.
   		if (!m_check) {
   			return;
   		}
        // An error at the transport level is reported first; the XML body is not parsed in that
        // case.
        Throwable err=r.getError();
        if (err != null) {
            throw new InfraException(err,
                    "error from node "+r.getProxyId());
        }
        try {
        	// Parse failures and error elements at any level both become an InfraException that
        	// names the node.
        	XmlAnswer.checkNoErrorAllLevels(r.getResponseAsXml().getRootElement());
        }
        catch (Exception ex) {
            throw new InfraException(ex,
                    "error from node "+r.getProxyId());
        }

   	}	

}
