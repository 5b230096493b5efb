package com.sydalia.infra.tree.core;

import com.sydalia.infra.actionitem.core.ActionItems;
import com.sydalia.infra.communication.services.CacheUpdate;
import com.sydalia.infra.db.DbServers;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.tree.core.technology.InstancesAdditionalParameters;
import com.sydalia.shared.util.dbms.DbField;
import com.sydalia.shared.util.dbms.I3DbResultSetQuery;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.roles.core.permissions.Permission;
import com.sydalia.shared.util.roles.core.resources.Resource;
import com.sydalia.shared.util.roles.core.resources.types.ResourceTypeInstance;
import com.sydalia.shared.util.roles.core.users.User;
import com.sydalia.shared.util.session.Session;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.ui.UiMessageConstants;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.PrintStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;

import org.jdom.Element;

/**
 * Node that is the "root" node of the tree It holds information about all the instances
 * listed in Instances.
 */
public class TreeNodeRoot extends TreeNodeCategories
{
	public static final String ALL_ICON_ID = "180";

	/**
	 * Incremental nodeID for the tree.
	 */
	private int m_incrementalNodeId;
	/**
	 * THe map of node IDs to nodes
	 */
	private HashMap<String, TreeNode> m_idToNodeMapping;

	private Integer m_loginUserId;
	private UiLanguage m_language;
	protected LinkedList<I3Instance> m_allInstances = new LinkedList<>();

	private boolean m_showToUser;

	private boolean m_showInTree;

	/**
	 * Cache update time at which this tree was loaded. We can compare this variable with
	 * CacheUpdate#getCahceUpdateTime to decide whether we need to reload the instance list.
	 */
	private long m_lastCacheUpdate;

	/**
	 * Loads all the instances to show in the tree
	 *
	 * @param loginUserId null if ignoring permissions
	 * @throws PssInternalException In Case of any exception
	 */
	public TreeNodeRoot(Integer loginUserId, UiLanguage uiLanguage, Permission requiredLoadPermission) throws PssInternalException
	{
		this(loginUserId, uiLanguage, requiredLoadPermission, false, true, "");

	}

	public TreeNodeRoot(Integer loginUserId, UiLanguage uiLanguage, Permission requiredLoadPermission, boolean showToUser,
	                    boolean showInTree, String urlGroup) throws PssInternalException
	{
		// The root always has node id "1"; the clusters root is later fetched by the literal id
		// "2". The counter starts at 1 so the first generated id is 2.
		super("1", new UiMessageConstants(uiLanguage).getConstant("ALL_NODE"), ALL_ICON_ID, false, null, true);
		m_showToUser = showToUser;
		m_showInTree = showInTree;
		m_loginUserId = loginUserId;
		m_language = uiLanguage;
		m_incrementalNodeId = 1;
		loadAllInstances(requiredLoadPermission, urlGroup);
		// The map is created here, after the instances are loaded. It must exist before this node
		// registers itself and before the clusters root is built with this root.
		m_idToNodeMapping = new HashMap<>();
		addIdToNodeMapping(this);
		// all clusters will be under this node
		new TreeNodeClustersRoot(this);
		// Taken after loading, so load() rebuilds the tree whenever the cache time has moved on
		// since then.
		m_lastCacheUpdate = CacheUpdate.getCahceUpdateTime();

	}

	@Override
	public void expandChildren() throws PssInternalException
	{
		expandChildren(false);
	}

	/**
	 * A true flag means the call comes from the clusters root, so this node skips expanding
	 * clusters and the two roots do not call each other in a loop.
	 */
	public void expandChildren(boolean invokedFromRoot) throws PssInternalException
	{
		super.expandChildren();
		if (!invokedFromRoot)
		{
			// Node "2" must exist and be a TreeNodeClustersRoot, or this throws.
			TreeNodeClustersRoot clusters = (TreeNodeClustersRoot) getTreeNodeById("2");
			clusters.expandChildren(true);
		}
	}

	/**
	 * prints all the children
	 *
	 * @param selectedNodeId Id of the currently selected node
	 * @throws PssInternalException In case of an internal error
	 */
	@Override
	public void printTreeChildren(PrintStream output, String selectedNodeId) throws PssInternalException
	{
		printTreeChildren(output, selectedNodeId, false);
	}

	public void printTreeChildren(PrintStream output, String selectedNodeId, boolean invokedFromRoot) throws PssInternalException
	{
		// The root prints its own entry first, then its children, then the clusters subtree.
		printTreeNode(output, selectedNodeId);
		super.printTreeChildren(output, selectedNodeId);
		if (!invokedFromRoot)
		{
			TreeNodeClustersRoot clusters = (TreeNodeClustersRoot) getTreeNodeById("2");
			clusters.printTreeChildren(output, selectedNodeId, true);

		}
	}

	/**
	 * Returns an instance of TreeNodeRoot by an XML request.
	 */
	public static TreeNodeRoot load(Element request) throws PssInternalException
	{
		// Get if from session
		Session session = GuiApi.getSession(request);
		// A session copy is reused only while its cache update time still matches the current one.
		TreeNodeRoot rootNode = (TreeNodeRoot) session.getSessionObject(TreeNodeRoot.class, false);
		// Create new instance if necessary
		if (rootNode == null || rootNode.m_lastCacheUpdate != CacheUpdate.getCahceUpdateTime())
		{
			// The login user id here is a boxed int, so it is never null and permissions are
			// always checked on this path.
			rootNode = new TreeNodeRoot(getLoginUserIdFromRequest(request), new UiLanguage(request), UserPermissionsManager.ADMINISTRATE_VIEW);
			// Stores the root node in the session
			GuiApi.getSession(request).setSessionObjectByClass(rootNode);
		}
		return (rootNode);
	}

	/**
	 * Getter that returns the incremental id + 1, thus generating the next id.
	 *
	 * @return id of the next node.
	 */
	public int getIncrementNodeId()
	{
		// Pre-increment: with the counter at 1, the first call returns 2.
		return ++m_incrementalNodeId;
	}

	/**
	 * Adds to the idToNodeMapping
	 */
	public void addIdToNodeMapping(TreeNode node)
	{
		// A node with an id already in the map replaces the earlier entry.
		m_idToNodeMapping.put(node.getNodeId(), node);
	}

	/**
	 * gets a node by it's id from the id to node mapping
	 *
	 * @param nodeId the mapping is on
	 * @return The matching tree node
	 */
	public TreeNode getTreeNodeById(String nodeId)
	{
		// Returns null for an unknown id.
		return m_idToNodeMapping.get(nodeId);
	}

	/**
	 * Loads the list of instances.
	 *
	 * @throws PssInternalException In case of servers or instances related exceptions.
	 */
	private void loadAllInstances(Permission requiredLoadPermission, String urlGroup) throws PssInternalException
	{
		InstancesAdditionalParameters instancesParameters = InstancesAdditionalParameters.getInstance();
		DbServers allServers = DbServers.loadAll(false, true);
		String queryName = "GetInstancesList";
		// Threads other than the main thread read a different query.
		if (MainThread.isMainThread() == false)
		{
			queryName = "GetInstancesListInProxy";
		}
		Parameters parameters = new Parameters();
		parameters.setParameter("SHOW_TO_USER", DbField.toIndication(m_showToUser));
		parameters.setParameter("SHOW_IN_TREE", DbField.toIndication(m_showInTree));
		parameters.setParameter("group_name", urlGroup);

		I3DbResultSetQuery query = new I3DbResultSetQuery(queryName, "in_tree.xml",
		                                                  parameters, null);
		try
		{
			HashMap<String, String> columns;
			// Pending action items are read once and shared by every instance row.
			ActionItems actionItems = ActionItems.getPendingItems();
			while ((columns = query.getNext()) != null)
				loadInstancesList(columns, instancesParameters, requiredLoadPermission, actionItems, allServers);
		}
		finally
		{
			// Freed even if building an instance throws.
			query.free();
		}
		// copy the instances to the tree's object list
		loadTreeInstances();
	}

	private void loadTreeInstances() throws PssInternalException
	{
		// Multiple app tiers are joined and templates are left out.
		getObjects().addAll(getInstances(true, false));
	}

	/**
	 * Loads a single entry of the instances list. Skips instances the login user has no permission for
	 * and instances without environment links.
	 *
	 * @param columns                An entry from the instances list.
	 * @throws PssInternalException In case of servers or instances related exceptions.
	 */
	private void loadInstancesList(HashMap<String, String> columns, InstancesAdditionalParameters instancesAdditionalParameters,
	                               Permission requiredLoadPermission,
	                               ActionItems actionItems, DbServers allServers) throws PssInternalException
	{
		int instanceId = I3Instance.getInstanceId(columns);
		if (hasPermissions(instanceId, requiredLoadPermission))
		{
			// This is null when the instance has no additional parameters.
			Parameters instanceAdditionalParameters = instancesAdditionalParameters.getAdditionalParameters().get(instanceId);
			I3Instance instance = new I3Instance(columns, m_language, instanceAdditionalParameters, actionItems, allServers);
			// Instances without environment links are dropped and never appear in any view.
			if (instance.getEnvironmentLinks().size() > 0)
			{
				m_allInstances.add(instance);
			}
		}
	}

	/**
	 * Checks that the login user has permissions for given instance in the required level.
	 * Returns true either if the login user has the required permission or if no login user was given in the constructor.
	 */
	private boolean hasPermissions(int instanceId, Permission requiredLoadPermission) throws PssInternalException
	{
		// A null login user means no permission filtering.
		if (m_loginUserId == null)
		{
			return true;
		}
		// The user is loaded again for each instance row.
		User user = User.loadById(m_loginUserId);
		Resource<?> resource = ResourceTypeInstance.getInstance().getResourceById(instanceId);
		if (user.hasPermission(resource, requiredLoadPermission))
		{
			return true;
		}
		return false;
	}

	/**
	 * The root adds no filter to its children.
	 */
	@Override
	public void setNewNodeFilter(TreeNode newNode, String filderValue)
	{
		// do nothing
	}

	public static int getLoginUserIdFromRequest(Element request) throws PssInternalException
	{
		return XmlUtility.getChildTextMandatoryAsInt(request, "login-user-id");
	}

	public UiLanguage getLanguage()
	{
		return m_language;
	}

	/**
	 * Builds a new result from the full instance list on every call.
	 */
	public I3Instances getInstances(boolean joinMultipleApptiers, boolean includeTemplate) throws PssInternalException
	{
		GetInstancesOptions options = new GetInstancesOptions(joinMultipleApptiers, includeTemplate);
		for (I3Instance instance : m_allInstances)
		{
			options.add(instance);
		}
		return options.getInstances();
	}

	public Collection<I3Cluster> getClusters()
	{
		// Same requirement as elsewhere: node "2" must be the clusters root.
		TreeNodeClustersRoot clusters = (TreeNodeClustersRoot) getTreeNodeById("2");
		return clusters.getClusters();
	}
}
