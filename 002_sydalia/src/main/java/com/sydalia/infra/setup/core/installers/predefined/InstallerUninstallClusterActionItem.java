/*
 * During delete or uninstall of an instance in a REAL cluster, clears the pending cluster-removal
 * action items for that cluster. If the cluster still counts more than one instance, it queues a
 * fresh item on the setup process. Delete and uninstall both go through a guard, so the work runs
 * at most once per installer object. An instance named as the cluster template is skipped. The
 * show-historical-data parameter chooses both the queued item's resource and which instances are
 * counted.
 */
package com.sydalia.infra.setup.core.installers.predefined;

import com.sydalia.infra.actionitem.core.ActionItem;
import com.sydalia.infra.actionitem.core.ActionItems;
import com.sydalia.infra.cluster.core.instances.ClusterType;
import com.sydalia.infra.db.DbCluster;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.installers.InstallerPriority;
import com.sydalia.infra.setup.core.installers.InstallerProcessOnce;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessTier;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiMessage;

public abstract class InstallerUninstallClusterActionItem extends InstallerProcessOnce
{
	/**
	 * Two message resource ids for the action item. Both are cleared for the cluster, and
	 * show-historical-data picks which one is queued.
	 */
	private static final int REMOVE_ENTIRE_CLUSTER_UNINSTALL = 17574;
	private static final int REMOVE_ENTIRE_CLUSTER_DELETE = 17711;

	private static final String PARAMETER_TECHNOLOGY = "technology";
	private static final String PARAMETER_NAME = "name";

	protected abstract ComponentInstallation getComponentInstallation() throws PssInternalException;


	private static final int WORK_TIME = 1;

	/**
	 * Set only after doWorkOnce returns normally, so an exception leaves it false and a later
	 * delete or uninstall call runs the work again.
	 */
	private boolean m_done = false;

	public  InstallerUninstallClusterActionItem(SetupProcess process) throws PssInternalException
	{
		super(process);
	}

	@Override
	protected void doEdit() throws PssInternalException 
	{}	

	@Override
	protected void doInstall() throws PssInternalException 
	{}	

	@Override
	protected void doDelete() throws PssInternalException 
	{
		doWork();
	}

	@Override
	protected void doUninstall() throws PssInternalException 
	{
		doWork();
	}

	// Runs the work only once, whether reached through delete or uninstall
	private void doWork() throws PssInternalException 
	{
		if (m_done)
			return;

		doWorkOnce();

		m_done = true;
	}

	private void doWorkOnce() throws PssInternalException 
	{
		SetupProcessTier setupProcessAppTier = (SetupProcessTier) getSetupProcess();
		DbInstance dbInstance = setupProcessAppTier.getDbInstance();

		DbCluster dbCluster = dbInstance.getCluster();

		// Only REAL clusters are handled; any other type returns with no item removed or added.
		if (!ClusterType.REAL.equals(dbCluster.getType()))
			return;

		String instanceName = setupProcessAppTier.getInstanceName(); 
		String clusterName = getParameters().getParameterValue("cluster-name", true);

		// Example: cluster-name "C1" gives "C1_TEMPLATE", and an instance with exactly that name
		// returns here unchanged.
		String clusterNameTemplate = new StringBuffer().append(clusterName).append("_TEMPLATE").toString();

		if (instanceName.equals(clusterNameTemplate))
			return;

		// Pending items of both resources for this cluster are deleted before deciding, so a newly
		// queued item does not sit beside an older one.
		removeActionItem(dbCluster);
		boolean reinstallActionItemRequired = isActionItemRequired(dbCluster); 

		if (reinstallActionItemRequired)
			addActionItem(dbCluster);
	}

	private void removeActionItem(DbCluster dbCluster) throws PssInternalException 
	{
		removeActionItem(dbCluster, REMOVE_ENTIRE_CLUSTER_DELETE);
		removeActionItem(dbCluster, REMOVE_ENTIRE_CLUSTER_UNINSTALL);
	}

	private void removeActionItem(DbCluster dbCluster, int resource) throws PssInternalException 
	{
		// Pending items for the resource are narrowed to those whose name and technology
		// parameters match this cluster; items for other clusters are left in place.
		ActionItems actionItems = ActionItems.getPendingItems(resource);
		actionItems = actionItems.filterByResourceParameter(PARAMETER_NAME, dbCluster.getName());
		actionItems = actionItems.filterByResourceParameter(PARAMETER_TECHNOLOGY, dbCluster.getTechnologyCode().getCode());
		
		actionItems.invokeDelete();
	}

	private void addActionItem(DbCluster dbCluster) throws PssInternalException 
	{
		int resource = getActionItemResource();
		UiMessage uiMessage = new UiMessage(resource);
		uiMessage.setParameter(PARAMETER_NAME, dbCluster.getName());
		// Name and technology go under the same keys that removeActionItem filters by, so a later
		// run can find and delete this item.
		uiMessage.setParameter(PARAMETER_TECHNOLOGY, dbCluster.getTechnologyCode());

		uiMessage.setParameter("cli-action", "cluster-uninstall");
		uiMessage.setParameter("cli-cluster-name", dbCluster.getName());
		uiMessage.setParameter("cli-technology", dbCluster.getTechnologyCode());
		uiMessage.setParameter("cli-proxy-alias", dbCluster.getProxy().getAlias());
		uiMessage.setParameter("cli-show-historical-data", getParameters().getParameterValueAsBoolean("show-historical-data", true).booleanValue());

		ActionItem actionItem = new ActionItem(getComponentInstallation(), getSetupProcess(), uiMessage);
		getSetupProcess().getActionItems().add(actionItem);
	}

	private int getActionItemResource() throws PssInternalException 
	{
		boolean showHistoricalData = getParameters().getParameterValueAsBoolean("show-historical-data", true);
		if (showHistoricalData)
			return REMOVE_ENTIRE_CLUSTER_UNINSTALL;
		else
			return REMOVE_ENTIRE_CLUSTER_DELETE;	
	}	

	private boolean isActionItemRequired(DbCluster dbCluster) throws PssInternalException 
	{
		boolean showHistoricalData = getParameters().getParameterValueAsBoolean("show-historical-data", true);
		// When historical data is shown, unmonitored instances are left out of the count;
		// otherwise they are included.
		boolean includeUnmonitored = !showHistoricalData;

		// Example: a cluster that counts instances A and B gives 2, so an item is queued. With one
		// or none counted, nothing is queued.
		if (dbCluster.getInstances(includeUnmonitored).size() <= 1)
			return false;

		return true;
	}

	@Override
	protected InstallerPriority getPriority() throws PssInternalException
	{
		return InstallerPriority.PRE_COMMIT_UNINSTALL;
	}

	@Override
	protected int getTimeEstimationEdit() throws PssInternalException
	{
		return 0;
	}

	@Override
	protected int getTimeEstimationInstall() throws PssInternalException
	{
		// Install does nothing here, so its estimate is zero.
		return 0;
	}

	@Override
	protected int getTimeEstimationUninstall() throws PssInternalException
	{
		return WORK_TIME;
	}
}
