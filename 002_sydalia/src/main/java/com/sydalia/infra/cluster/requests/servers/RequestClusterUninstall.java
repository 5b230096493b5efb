/*
 * Uninstalls a cluster as a progress-reporting request. The purge choice is read from the session
 * under "show-historical-data", where RequestClusterUninstallHistoricalDataSet writes it, with
 * true passed as the fallback. That choice, the logged-in user's key and the mandatory cluster id
 * drive the manager's uninstall. The resulting action items are saved to the session, a parallel
 * request is registered for this session, and the same items are written into the response before
 * progress is marked complete.
 */
package com.sydalia.infra.cluster.requests.servers;

import com.sydalia.infra.actionitem.core.ActionItems;
import com.sydalia.infra.cluster.core.instances.ClusterManager;
import com.sydalia.infra.db.DbCluster;
import com.sydalia.infra.roles.requests.RequestsCommonData;
import com.sydalia.infra.setup.core.EntryActionItems;
import com.sydalia.infra.setup.core.parallel.ParallelAction;
import com.sydalia.infra.setup.core.parallel.ParallelRequest;
import com.sydalia.infra.setup.core.parallel.ParallelSessions;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.requests.progress.GuiApiProgress;
import com.sydalia.shared.util.roles.core.users.User;
import com.sydalia.shared.util.session.Session;
import com.sydalia.shared.util.xml.XmlUtility;

import org.jdom.Element;

/**
 * Uninstall cluster.
 */
public class RequestClusterUninstall extends GuiApiProgress {

	// === MEMBERS ===

	public static final String REQUEST_TYPE = "cluster-uninstall";

	// === METHODS ===
	
	/**
	 * @see GuiApiProgress#performRequest(org.jdom.Element, org.jdom.Element)
	 */
			public void performRequest(Element p_request, Element p_response) throws Throwable {
		
		// get session:
		Session session = GuiApi.getSession(p_request);
		
		// get parameter from user:
		boolean purgeEnabled = (Boolean) session.getSessionObject("show-historical-data", true);
		
		// get current user:
		User currentUser = RequestsCommonData.getUserLoggedIn(p_request);
		
		// get uninstall cluster:
		int clusterId = XmlUtility.getChildTextMandatoryAsInt(p_request, "cluster-id");
		DbCluster dbCluster = DbCluster.loadById(clusterId, true);
		// The manager gets this request object as well, so uninstall progress is reported through
		// it until updateProgressCompleted closes it at the end.
		ClusterManager clusterManager = new ClusterManager(dbCluster);
		
		// action:
		ActionItems actionItems = clusterManager.uninstall(purgeEnabled, currentUser.getKey(), this);
		
		// store action items in session:
		actionItems.saveToSession(this);
		
		// This runs only after the action items are saved to the session, so the ACTION_ITEMS
		// request published for this session id comes after the items are stored.
		ParallelRequest parallelRequest = new ParallelRequest(session.getId(), ParallelAction.ACTION_ITEMS);
		ParallelSessions.getInstance().update(parallelRequest);
				
		// treat messages like in gui:
		EntryActionItems.addActionItemsForGuiInResponse(actionItems, p_response);

		// done:
		updateProgressCompleted(this);
	}
}
