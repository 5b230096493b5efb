package com.sydalia.infra.actionitem.requests;

import com.sydalia.infra.actionitem.core.ActionItems;
import com.sydalia.infra.cluster.core.RequestHelper;
import com.sydalia.infra.cluster.core.servers.ClusterServers;
import com.sydalia.infra.db.manage.PmdbManager;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.InterfaceRequestStreaming;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.session.Session;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.InputStream;
import java.io.PrintStream;

import org.jdom.Element;

/**
 * This class is responsible for handling the "get-lines" request.
 * <p>
 * Formats:
 * <p>
 * The following query parameters (options) are used:
 * <ul>
 * <li><b>session-id</b>: assigned by class
 * {@link com.sydalia.infra.session.control.RequestLogin RequestLogin}.
 * Used here to get the session's action items.
 * <li><b>is-cluster</b>: if true, action items of the cluster servers are added.
 * </ul>
 */
public class RequestGetActionItemsLines implements InterfaceRequestStreaming
{

	public static final String REQUEST_TYPE = "get-lines";

	public InputStream getReturnedStream() throws Exception
	{
		return null;
	}

	public void writeStreamingResult(Element request, PrintStream out) throws Throwable
	{
		ActionItems items;
		UserPermissionsManager permissionsManager;
		PmdbManager pmdbManager = PmdbManager.getInstance();
		// check if the DB is not ready yet
		if (!pmdbManager.isReady()) {
			items = pmdbManager.actionItemsList(null);
			permissionsManager = new UserPermissionsManager(500);
		}
		else {
			// get session
			Session session = GuiApi.getSession(request);
			items = ActionItems.loadFromSession(session, true);
			// A session with no stored items gives an empty list, so cluster items can still be
			// added.
			if (items == null) items = new ActionItems();

			// add cluster items and reload
			addClusterItems(items, request);
			// Reload runs after the cluster items are added, so the merged list is reloaded; its
			// result replaces the list.
			items = items.reload();

			// keep pending items only
			items = items.filterByPending(true);
			
			// sort by dependencies
			items.dependenciesSort(UiLanguage.DEFAULT);
			
			permissionsManager = new UserPermissionsManager(request);
		}
		items.listLines(request, out, permissionsManager);
	}

	// add action items from the servers on the cluster
	private void addClusterItems(ActionItems items, Element request) throws PssInternalException {
		// make sure this is requested to return cluster items
		boolean isCluster = XmlUtility.getChildTextAsBooleanWithDefault(request, "is-cluster", false);
		// Cluster servers are queried only when is-cluster is true; it defaults to false.
		if (! isCluster) return;
		
		// get the cluster database
		RequestHelper helper = new RequestHelper(request);
		
		// get the action items
		ClusterServers servers = new ClusterServers(helper.getDbCluster());
		ActionItems actionItems = servers.getActionItems();
		items.add(actionItems, true);
	}
}
