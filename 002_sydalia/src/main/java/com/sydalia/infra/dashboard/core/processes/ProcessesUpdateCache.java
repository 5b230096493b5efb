/*
 * Refreshes the dashboard processes cache from the proxies' answers to one predefined query. run()
 * goes ahead only when MainThread.handleMainScheduledTask allows it, and doWork sends the query
 * through the federation requestor with checking turned off. Each response is then checked on its
 * own, so a failing proxy is logged and skipped while the others are still handled. For each proxy
 * that passes, its cache entries are cleared and each returned row is inserted as a bind-variable
 * query. Row values that are missing or empty become "NULL_VALUE", except LAST_RUN_BEGIN, which
 * falls back to the current GMT time.
 */
package com.sydalia.infra.dashboard.core.processes;

import com.sydalia.infra.db.InfraQueriesBuilder;
import com.sydalia.infra.main.core.I3fpsFederationRequestor;
import com.sydalia.infra.main.core.attach.ProxyDbInformation;
import com.sydalia.infra.main.core.dispatch.MainDispatchLogger;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.shared.retriever.BindVariable;
import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.federation.ProxyResponse;
import com.sydalia.shared.util.time.PsDateFormat;
import com.sydalia.shared.util.xml.XmlUtility;

import java.util.LinkedList;

import org.jdom.Element;

/**
 * A main thread that asks all Proxies to send information about the processes shown in the
 * Infra Dashboard, and stores the received rows in the dashboard processes cache.
 */
public final class ProcessesUpdateCache implements Runnable
{
	public void run()
	{
		try
		{
			// When the scheduled-task handler returns false, the run ends here without sending any
			// request.
			if(!MainThread.handleMainScheduledTask())
				return;
			
			doWork();
		}
		catch (Exception e)
		{
			// Any exception from the whole run is logged as severe here and goes no further than
			// run().
			MainDispatchLogger.getLogger().severe("1002816", e);
		}
	}
	
	private void doWork() throws PssInternalException
	{
		I3fpsFederationRequestor requestor = new I3fpsFederationRequestor("pw-data-retrieve", getRequest(), 60000);
		
		// Checking is off for the broadcast and on again afterwards, so each response can be
		// checked one at a time below.
		requestor.setCheck(false);
		LinkedList<ProxyResponse> list = requestor.sendAndCheckToAll(true);
		requestor.setCheck(true);
		
		for(ProxyResponse entry : list)
		{
			try
			{
				requestor.check(entry);
			}
			catch (Exception e)
			{
				MainDispatchLogger.getLogger().warning("1002817", null, new Object[] { entry.getProxyId()}, e);
				// A proxy that fails its check keeps its old cache entries, because clearing
				// happens only after a successful check.
				continue;
			}
			
			//clear before adding returned values (in case parsing fails in the middle)
			ProxyDbInformation.clearDashboardProcessesCache(entry.getProxyId());
			
			handleProxyResponse(entry);
		}
	}
	
	private Element getRequest()
	{
		InfraQueriesBuilder builder = new InfraQueriesBuilder("pw", true);
		builder.addPredefinedInfra("select_process_dashboard", "select_process_dashboard", "in_dashboard.xml", null, null, null);
		
		Element root = builder.toDocument().getRootElement();
		
		// A JDOM element can have only one parent, so the root is detached from the builder's
		// document before the requestor uses it.
		root.detach();
		return root;
	}
	
	private void handleProxyResponse(ProxyResponse response) throws PssInternalException
	{
		// The time is taken once per response, so every row of one proxy that lacks LAST_RUN_BEGIN
		// gets the same value.
		String now = PsDateFormat.formatGMT(System.currentTimeMillis());
		Element root = response.getResponseAsXml().getRootElement();
		
		Element rowset = root.getChild("rowset");
		for(Element row : XmlUtility.getChildren(rowset, "row"))
		{
			insertRowToCache(response.getProxyId(), row, now);
		}
	}
	
	private void insertRowToCache(int proxyId, Element row, String now) throws PssInternalException
	{
		LinkedList<BindVariable> variables = new LinkedList<BindVariable>();
		// Bind positions start at 1: the proxy id takes position 1 and the nine row columns take
		// positions 2 to 10, in the order the query uses them.
		int index = 1;
		variables.add(new BindVariable(index++, Integer.toString(proxyId), "integer"));
		addBindVariable(variables, row, index++, "PROCESS_ID", "integer", null);
		addBindVariable(variables, row, index++, "JOB_GROUP_ID", "integer", null);
		addBindVariable(variables, row, index++, "TECHNOLOGY", "string", null);
		addBindVariable(variables, row, index++, "INSTANCE_ID_PROXY", "integer", null);
		addBindVariable(variables, row, index++, "PRODUCT", "string", null);
		addBindVariable(variables, row, index++, "PROCESS", "string", null);
		addBindVariable(variables, row, index++, "STATUS", "integer", null);
		addBindVariable(variables, row, index++, "MAX_ROWS", "integer", null);
		addBindVariable(variables, row, index++, "LAST_RUN_BEGIN", "timestamp", now);
		
		I3DbQuery.runAndCheck("AddDashboardProcessToCache", "in_dashboard.xml", variables);
	}
	private void addBindVariable(LinkedList<BindVariable> list, Element row, int index, String tag, String type, String defaultValue)
	{
		// Example: an empty STATUS element gives "", which turns into null, has no default and
		// becomes "NULL_VALUE"; a missing LAST_RUN_BEGIN takes the 'now' value instead.
		String value = row.getChildText(tag);
		if(value != null && value.length() == 0)
			value = null;
		
		if(value == null)
			value = defaultValue;
		
		if(value == null)
			value = "NULL_VALUE";
		
		// This increment changes only the local copy of index; the caller moves its own counter
		// forward.
		list.add(new BindVariable(index++, value, type));
	}
}
