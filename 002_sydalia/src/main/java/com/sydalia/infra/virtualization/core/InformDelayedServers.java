package com.sydalia.infra.virtualization.core;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.thin.requests.RequestThinInformOnSsl;
import com.sydalia.infra.thin.requests.RequestThinInformSmartlink;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.sync.SyncProxy;

import java.util.LinkedHashSet;
import java.util.Set;

import org.jdom.Element;

/**
 * Gathers the instances that several removals change, so that the proxy is synced and their
 * connected agents are informed once, at the end, rather than once per removal.
 */
public class InformDelayedServers
{
	/**
	 * A LinkedHashSet lists an instance changed by several removals only once, and sends the ids
	 * in the order they were first added.
	 */
	private final Set<Integer> m_proxyInstanceIds = new LinkedHashSet<Integer>();

	/**
	 * Removal tasks may run side by side, so adding is synchronized.
	 */
	public synchronized void add(DbInstance dbInstance) throws PssInternalException
	{
		m_proxyInstanceIds.add(Integer.valueOf(dbInstance.getTranslatedId()));
	}

	/**
	 * Syncs the proxy, then tells its SSL listeners to refresh the gathered instances; with none
	 * gathered only the sync runs.
	 */
	public synchronized void syncAndInform(int proxyId) throws PssInternalException
	{
		// The sync runs on every call, even when nothing was gathered, and always before the
		// listeners are told to refresh.
		SyncProxy.syncToProxyStandard(proxyId);
		if (m_proxyInstanceIds.isEmpty())
		{
			return;
		}
		// One PROXY_INSTANCE_ID child is added for each gathered id.
		Element request = new Element("dummy");
		for (Integer proxyInstanceId : m_proxyInstanceIds)
		{
			request.addContent(new Element(RequestThinInformOnSsl.PROXY_INSTANCE_ID).setText(proxyInstanceId.toString()));
		}
		RequestThinInformSmartlink.updateSslListeners(DbProxy.loadById(proxyId, true), request);
		// The set is cleared only after informing succeeds. If the sync or the update throws, the
		// ids are kept for a later call.
		m_proxyInstanceIds.clear();
	}
}
