/*
 * Sends one XML request through a client service to a set of federation proxies and collects one
 * ProxyResponse per proxy. Each send method replaces the shared result list, queues one
 * ProxyThread per proxy id on the requestor's RunnableListRunAndCheck and calls runAndCheck. Each
 * ProxyThread calls back into handleProxy, which appends its response through the synchronized
 * addResponse. The proxies are all loaded DbProxy rows, a single id or a given list of ids.
 */
package com.sydalia.shared.util.federation;

import com.sydalia.infra.db.DbProxies;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.shared.util.communication.ClientData;
import com.sydalia.shared.util.communication.ClientRequestor;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.taskpools.RunnableListRunAndCheck;

import java.util.LinkedList;

import org.jdom.Document;

public class FederationRequestor {

	private String m_serviceId;
	private String m_alias;
	private Document m_request;
	private int m_timeout;
	private LinkedList<ProxyResponse> m_result;
	private boolean m_streamMode;
	private RunnableListRunAndCheck m_list;
	
	public FederationRequestor(String serviceId, String alias, Document request, int timeout) throws PssInternalException {
		m_serviceId = serviceId;
		m_request = request;
		m_timeout = timeout;
		m_alias = alias;
		m_streamMode = false;
		m_list = new RunnableListRunAndCheck(3);
	}
	
	public void setStreamMode(boolean stream) {
		m_streamMode = stream;
	}
	
	public LinkedList<ProxyResponse> sendToAllProxies() throws PssInternalException {
		return sendToAllProxies(true);
	}
	
	public LinkedList<ProxyResponse> sendToAllProxies(boolean onlyEnabled) throws PssInternalException {
		// The previous main-thread flag is saved before it is forced to true, so the finally block
		// restores it even when a proxy call throws.
		boolean isMain = MainThread.isMainThread();
		try {
			// Run as main thread for the duration of the calls, then restore the previous state
			MainThread.setMainThread(true);
			return sendToAllProxiesMainThread(onlyEnabled);
		} finally {
			MainThread.setMainThread(isMain);
		}
	}
	
	private LinkedList<ProxyResponse> sendToAllProxiesMainThread(boolean onlyEnabled) throws PssInternalException {
		// A new list is created rather than the old one cleared, so a list returned by an earlier
		// call is left untouched.
		m_result = new LinkedList<ProxyResponse>();
		for (DbProxy dbProxy : DbProxies.loadAll(onlyEnabled)) {
			m_list.addItem(new ProxyThread(this, dbProxy.getId()));
		}
		m_list.runAndCheck(true);
		return m_result;
	}
	
	public ProxyResponse sendToProxy(int proxyId) throws PssInternalException {
		m_result = new LinkedList<ProxyResponse>();
		m_list.addItem(new ProxyThread(this, proxyId));
		m_list.runAndCheck(true);
		// getFirst throws NoSuchElementException if runAndCheck returns without any response
		// having been added.
		return m_result.getFirst();
	}
	
	public LinkedList<ProxyResponse> sendToProxies(LinkedList<Integer> proxiesIds) throws PssInternalException {
		m_result = new LinkedList<ProxyResponse>();
		for (Integer proxyId : proxiesIds) {
			m_list.addItem(new ProxyThread(this, proxyId));
		}
		m_list.runAndCheck(true);
		return m_result;
	}
	
	public void handleProxy(int proxyId) throws PssInternalException {
		// The path joins /proxy/, the id and the alias with no separator added; for example, id 7
		// with alias /status gives /proxy/7/status.
		ClientRequestor requestor = new ClientRequestor(
				m_serviceId,
				new StringBuffer("/proxy/").append(proxyId).append(m_alias).toString());
		requestor.setTimeout(m_timeout);
		
		ClientData data = new ClientData(m_request);
		ProxyResponse response;
		// A failed send is stored in the response instead of being thrown, so one failing proxy
		// does not stop the others.
		try {
			data = requestor.sendAndReceive(data);
			response = new ProxyResponse(null, data.getReturnedInputStream(), proxyId, m_streamMode);
		} catch (Exception e) {
			response = new ProxyResponse(e, null, proxyId, m_streamMode);
		}
		addResponse(response);
	}

	synchronized private void addResponse(ProxyResponse response) {
		m_result.add(response);
	}

}
