package com.sydalia.fs.view.server;

import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.roles.core.permissions.Permission;

import org.jdom.Element;

/**
 * Description: Returns the list of non-supported technologies in the form of an xml.

 */
public class GetNonSupportedTech extends AbstractRequester {
    /**
     * This fixed comma-separated list is sent unchanged as the TechList text.
     */
    private static final String TECH_LIST = "NT,OT";
		
	public Element getResponse(Element request, String userId) throws PssInternalException {
    	
		//The responses' ID token.
		String id = request.getAttributeValue("id");
		
		String errorCode = "0";

		//Create the response xml.
		Element response = new Element("response");
		response.setAttribute("id", id);
        
        Element techList = new Element("TechList");
        techList.setText(TECH_LIST); 
        response.addContent(techList);
		// The error element is always code "0"; this request has no failure path of its own.
		response.addContent(buildErrorElement(errorCode,null,null));

		return response;	
	}

	/**
	 * @see com.sydalia.fs.view.server.AbstractRequester#getPermission()
	 */
	@Override
	protected Permission getPermission() {
		return UserPermissionsManager.MONITOR_VIEW;
	}
	
}
