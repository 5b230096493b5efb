package com.sydalia.alerts.settings.attach;

import com.sydalia.infra.main.core.dispatch.ProxyRequestMessage;
import com.sydalia.infra.main.core.dispatch.ProxyResponseMessage;
import com.sydalia.infra.main.core.dispatch.RequestDispatcher;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.shared.retriever.MetaDataBuilder;
import com.sydalia.shared.retriever.QueriesBuilder;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.GuiApi;

import org.jdom.Document;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

/**
 * Attaches the alerts of a node (proxy) to the main: reads the predefined metrics definitions of
 * the node's Performance Warehouse. Runs in the main (java script "attach"/"detach" PROXY-ID).
 */
public class AttachManager
{
	/**
	 * This file names the predefined queries that are sent to the node.
	 */
	private static final String PREDEFINED_QUERIES_FILE = "pu_pw_predefined_queries.xml";

	private String m_proxyId;

	/**
	 * @param guiApi the progress of the caller, or null
	 */
	public AttachManager(String proxyId, GuiApi guiApi)
	{
		m_proxyId = proxyId;
	}

	/**
	 * Runs a predefined alerts query in the Performance Warehouse of the node.
	 * @return the answer of the node
	 * @throws PssInternalException when the node or its database does not answer
	 */
	public static Document sendQueryRequestToProxyPW(String proxyId, String queryName, Hashtable<String, Object> params) throws PssInternalException
	{
		Map<String, String> parameters = new HashMap<String, String>();
		for (Map.Entry<String, Object> param : params.entrySet())
		{
			// Parameters travel as text, e.g. the Integer 5 becomes "5".
			parameters.put(param.getKey(), String.valueOf(param.getValue()));
		}
		// The query runs against the "pw" pool, the pool the export, import and clean tools use.
		QueriesBuilder queriesBuilder = new QueriesBuilder("pw", true);
		// Request id "1" is used because the message carries this single query.
		queriesBuilder.addPreDefinedRequest("1", queryName, PREDEFINED_QUERIES_FILE, new MetaDataBuilder(), parameters, null);
		ProxyRequestMessage message = new ProxyRequestMessage(QueriesBuilder.RETRIEVER_MESSAGE_CODE,
			RegisteredProductInfrastructure.PRODUCT_CODE, InstallationCode.FOCAL, queriesBuilder.toDocument());
		// proxyId must be a number; Integer.valueOf throws NumberFormatException otherwise.
		ProxyResponseMessage response = RequestDispatcher.sendAndReceive(Integer.valueOf(proxyId), message);
		if (response.hasError())
		{
			// An error answer is reported with code 1002969 and the query and node names only; the
			// node's own message is not passed on.
			throw new InfraException(1002969, "Query " + queryName + " failed on node " + proxyId);
		}
		return response.getResponseDocument();
	}

	/**
	 * @return the predefined metrics definitions of the node
	 */
	public Document attach() throws PssInternalException
	{
		// This query takes no parameters.
		return sendQueryRequestToProxyPW(m_proxyId, "getProxyPredefinedMetricsDefinitions", new Hashtable<String, Object>());
	}

	/**
	 * Nothing of the node is kept in the main by attach, so there is nothing to drop.
	 */
	public void detach() throws PssInternalException
	{
	}

	/**
	 * @param args "attach" or "detach", then the proxy id
	 */
	public static void main(String[] args) throws Exception
	{
		// args[1] is read before args[0] is looked at, so both must be given.
		AttachManager manager = new AttachManager(args[1], null);
		// Any first argument other than "detach" attaches.
		if ("detach".equals(args[0]))
		{
			manager.detach();
		}
		else
		{
			manager.attach();
		}
	}
}
