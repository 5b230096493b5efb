/*
 * Answers a locate-server request by queueing one VmLocateServerTask per reported original-name
 * into a pool whose size comes from the registry, then running them all. Each task gets this
 * request and the response element; setResponse appends a server element holding the original name
 * and the name to use.
 */
package com.sydalia.infra.virtualization.requests;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.main.core.threads.MainRedirectedRequest;
import com.sydalia.infra.virtualization.core.VmLocateServerTask;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.taskpools.RunnableListRunAndCheck;
import com.sydalia.shared.util.xml.XmlUtility;

import org.jdom.Element;

public class RequestLocateServer extends MainRedirectedRequest
{
	public static final String REQUEST_TYPE = "locate-server";

	public static final String ORIGINAL_NAME = "original-name";
	public static final String USE_NAME = "use-name";

	@Override
	protected void realDoWork(int sendingProxyId, Element request, Element response) throws PssInternalException 
	{
		//extract the servers list
		Element servers = XmlUtility.getChildMandatory(request, "servers");
		DbProxy dbProxy = DbProxy.loadById(sendingProxyId, true);
		RunnableListRunAndCheck pool = new RunnableListRunAndCheck("/registry/products/infrastructure/virtualization/settings/vm-locate-server-pool-size");
		//iterate and add a locate task per server (answers with original name and name to use)
		for (Element child: XmlUtility.getChildren(servers, "server"))
		{
			String originalName = XmlUtility.getChildTextMandatory(child, ORIGINAL_NAME);
			VmLocateServerTask vmLocateServerTask = new VmLocateServerTask(dbProxy, originalName, response, this);
			pool.addItem(vmLocateServerTask);
		}
		
		// Nothing runs until this call; an empty servers list simply queues no task.
		pool.runAndCheck(true);
	}

	/**
	 * Tasks share one response element, so this method is synchronized to keep concurrent appends
	 * from interleaving; each call adds exactly one server child.
	 */
	public synchronized void setResponse(String originalName, String useName, Element response)
	{
		Element server = new Element("server");
		server.addContent(new Element(ORIGINAL_NAME).setText(originalName));
		server.addContent(new Element(USE_NAME).setText(useName));
		
		response.addContent(server);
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
