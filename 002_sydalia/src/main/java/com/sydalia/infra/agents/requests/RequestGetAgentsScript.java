/*
 * Builds an agents install script for one server and returns it as CDATA inside a "script"
 * element. The server is looked up by name only among the servers of the proxy that sent the
 * request, so a server with the same name under another proxy is not reached. The builder is
 * chosen for that server and is told which operation the script is for.
 */
package com.sydalia.infra.agents.requests;

import com.sydalia.infra.agents.core.script.AgentsScriptBuilder;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.main.core.threads.MainRedirectedRequest;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.xml.XmlUtility;

import org.jdom.CDATA;
import org.jdom.Element;

public class RequestGetAgentsScript extends MainRedirectedRequest
{


	/**
	 * GetAgentsScript request - returns the agents install script
	 */
	public static final String REQUEST_CODE = "get-agents-script";


	//
	// MainRedirectedRequest METHODS
	//


	/**
	 * @see MainRedirectedRequest#getRequestType()
	 */
	protected String getRequestType()
	{
		return REQUEST_CODE;
	}


	/**
	 * @see MainRedirectedRequest#realDoWork
	 */
	protected void realDoWork(int sendingProxyId, Element request, Element response) throws PssInternalException
	{
		//
		// 01. Get the parameters
		//
		String serverName = XmlUtility.getChildTextMandatory(request, "server-name");
		String operation = XmlUtility.getChildTextMandatory(request, "operation");
		
		//
		// 02. Load the server
		//
		DbProxy proxy = DbProxy.loadById(sendingProxyId, true);
		// The server is resolved within the sending proxy, which is identified by the id the
		// redirect layer passes in rather than by anything in the request XML.
		DbServer server = DbServer.loadByProxyAndName(proxy, serverName, false, true);

		//
		// 03. Build the script
		//
		String script = AgentsScriptBuilder.getBuilder(server).buildScript(operation, server);
		
		//
		// 04. Add the script to the response
		//
		response.addContent(new Element("script").setContent(new CDATA(script)));
	}


	/**
	 * @see MainRedirectedRequest#getServiceId()
	 */
	protected String getServiceId()
	{
		return "in-agents-simple";
	}
}
