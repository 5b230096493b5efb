package com.sydalia.infra.sitemap.requests;

import com.sydalia.infra.infraRequest.InfraDBUtils;
import com.sydalia.infra.roles.requests.RequestsCommonData;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.roles.core.users.User;

import java.io.InputStream;

import org.jdom.Document;
import org.jdom.Element;

/**
 * A request to retrieve the current context and configuration parameters for displaying environments pages.
 */
public class RequestGetApplicationsContext implements InterfaceRequestXml 
{
	/** The name of the request type. */
	public static final String REQUEST_TYPE = "get-applications-context"; 
	
	/** {@inheritDoc} */
	public InputStream getReturnedStream() throws Throwable
	{
		// This request answers through the response element, so no stream is returned.
		return null;
	}
	
	/** {@inheritDoc} */
	public void doWork(Element xmlRequest, Element xmlResponse) throws Throwable 
	{
		User user = RequestsCommonData.getUserLoggedIn(xmlRequest);		
		Document document = InfraDBUtils.login(user);
		Element root = document.getRootElement();

		// The root is detached from the login document first, because a JDOM element that still
		// has a parent cannot be added to another element.
		root.detach();
		xmlResponse.addContent(root);		
	}
}
