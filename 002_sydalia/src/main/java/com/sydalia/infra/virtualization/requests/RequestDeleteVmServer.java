/*
 * Handles a delete-server request: for each server element under the mandatory servers element it
 * reads the mandatory server-name and runs DeleteServer against the sending proxy, acting as the
 * admin user. It fails if no server element was given.
 */
package com.sydalia.infra.virtualization.requests;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.main.core.threads.MainRedirectedRequest;
import com.sydalia.infra.virtualization.core.DeleteServer;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.Users;
import com.sydalia.shared.util.xml.XmlUtility;

import org.jdom.Element;

/**
* This request is used to delete a server from infrastructure
*/
public class RequestDeleteVmServer extends MainRedirectedRequest
{
	public static final String REQUEST_TYPE = "delete-server";

	
	@Override
	protected void realDoWork(int sendingProxyId, Element request, Element response) throws PssInternalException 
	{
		// Set once any server element has been processed; an empty servers list leaves it false
		// and ends in an InfraException after the loop.
		boolean worked = false;
		// Looked up once per request and reused for every deletion.
		int adminUserId = Users.loadUserByName("admin", true).getKey();
		DbProxy dbProxy = DbProxy.loadById(sendingProxyId, true);
		
		Element servers = XmlUtility.getChildMandatory(request, "servers");
		for (Element serverElement: XmlUtility.getChildren(servers, "server"))
		{
			//find the server
			String serverName = XmlUtility.getChildTextMandatory(serverElement,"server-name");
			new DeleteServer(dbProxy, serverName, adminUserId).invoke();

			worked = true;
		}
		
		if (!worked)
			throw new InfraException(null, "received empty servers list");
	}

	
	@Override
	protected String getRequestType() 
	{
		return REQUEST_TYPE;
	}

	@Override
	protected String getServiceId() 
	{
		return "in-virtualization-simple";
	}
}
