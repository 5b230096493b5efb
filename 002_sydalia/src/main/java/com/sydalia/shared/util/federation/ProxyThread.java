/*
 * Wraps one proxy id as a RunnableListRunAndCheck item whose doWork hands that id back to the
 * owning FederationRequestor's handleProxy.
 */
package com.sydalia.shared.util.federation;

import com.sydalia.shared.util.taskpools.RunnableListItem;

public class ProxyThread extends RunnableListItem {

	private FederationRequestor m_requestor;
	private int m_proxyId;

	public ProxyThread(FederationRequestor requestor, int proxyId) {
		m_requestor = requestor;
		m_proxyId = proxyId;
	}

	protected void doWork() throws Exception {
		m_requestor.handleProxy(m_proxyId);
	}
	
}
