package com.sydalia.infra.update.core.install;

import com.sydalia.infra.actionitem.core.ActionItems;
import com.sydalia.infra.db.DbServer;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The action items that the install of the updates issued on each server. When the install of
 * all servers completes, they are handed to the result of the install, each once.
 */
public class RecoverActionItems
{
	/**
	 * The linked map keeps servers in the order their first items arrived, which is the order
	 * complete hands them on.
	 */
	private Map<DbServer, ActionItems> m_itemsPerServer = new LinkedHashMap<DbServer, ActionItems>();

	public synchronized void add(ActionItems items, DbServer server) throws PssInternalException
	{
		ActionItems serverItems = m_itemsPerServer.get(server);
		if (serverItems == null)
		{
			serverItems = new ActionItems();
			m_itemsPerServer.put(server, serverItems);
		}
		// Repeated adds for one server accumulate into that server's items.
		serverItems.add(items);
	}

	/**
	 * Adds the items of every server to the result, and forgets them.
	 */
	public synchronized void complete(ActionItems result) throws PssInternalException
	{
		for (ActionItems serverItems : m_itemsPerServer.values())
		{
			result.add(serverItems, true);
		}
		// Cleared so that a later complete does not hand the same items on twice.
		m_itemsPerServer.clear();
	}
}
