/*
 * Offers a table of J2EE instances whose configuration can be shared, and validates a chosen one.
 * Both paths call init, which loads the J2EE registry tree, the J2EE minor instances and the login
 * user's permissions; in edit mode it also records the edited instance and its first J2EE major
 * dependency. isValidInternal then applies a chain of checks to that state. buildTable fills the
 * list only in GUI mode and turns each accepted instance into a row of display text and translated
 * proxy id. handleDefaults drops a stored id whose instance does not load or fails the checks.
 */
package com.sydalia.j2ee.setup.components.entries.je;

import com.sydalia.infra.cluster.core.instances.ClusterType;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstanceDependencies;
import com.sydalia.infra.db.DbInstances;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.renamemove.core.server.ServerOperationMode;
import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectTable;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessTier;
import com.sydalia.infra.setup.core.types.mode.FactorySetupMode;
import com.sydalia.infra.thin.core.server.ThinInstance;
import com.sydalia.j2ee.setup.components.RegisteredProductJ2ee;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.registry.QuickRegistry;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.roles.core.permissions.Permission;
import com.sydalia.shared.util.xml.XmlFlat;

import java.util.Iterator;

import org.jdom.Element;

public class EntryJ2eeSharedConfigurationInstance extends CollectionEntryDetectTable
{
	/**
	 * Instances accepted by isValidInternal; it stays empty outside GUI mode.
	 */
	private DbInstances m_allNonClusterInstances;
	/**
	 * Registry subtree in which each instance's vendor is looked up by server and instance name.
	 */
	private Element m_j2eeRegistryInstances;
	/**
	 * Instances that are minor in a J2EE dependency; isValidInternal rejects them.
	 */
	private DbInstances m_minorInstances;
	private UserPermissionsManager m_userPermissionsManager;
	/**
	 * In edit mode, the edited instance's first J2EE major dependency; it is accepted once it
	 * passes the technology and remote checks.
	 */
	private DbInstance m_currentSharedInstance;
	/**
	 * In edit mode, the instance being edited; it is rejected, so it never appears as its own
	 * shared configuration.
	 */
	private DbInstance m_instance;
	/**
	 * construcor
	 */
	public EntryJ2eeSharedConfigurationInstance(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess);
		addScope("detected-proxy-id");
		addScope("j2ee-type");
		addScope("login-user-id");
		addScope("setup-mode");
	}
	/**
	 * @return the name of the field we want to get
	 */
	protected String getRequiredField() throws PssInternalException
	{
		return "j2ee-shared-configuration-instance-id";
	}
	/**
	 * @return true if allow change (display group box)
	 */
	protected boolean isAllowEditChange() throws PssInternalException
	{
		return true;
	}
	/**
	 * handling defaults if removed.
	 */
	protected void handleDefaults() throws PssInternalException
	{
		// An absent or empty default leaves nothing to check.
		String configurationId = getDefaults().getParameterValue(getRequiredField());
		if ((configurationId == null) || (configurationId.length() == 0))
			return;
		// The default must be numeric; otherwise parseInt throws NumberFormatException.
		int idProxy = Integer.parseInt(configurationId);
		// This load passes false as the third argument, unlike getSharedConfigurationInstance,
		// which passes true.
		DbInstance instance = DbInstance.loadByProxyAndTranslatedId(getSetupProcess().getProxy(), idProxy, false);
		if ((instance != null) && isValid(instance))
			return;
		// Example: a default of 12 whose instance does not load or fails isValid is removed from
		// both defaults and parameters.
		removeDefaultsAndParameter(getRequiredField());
	}
	/**
	 * build the table of items
	 */
	protected void buildTable() throws PssInternalException
	{
		// Order matters: fillTable builds its rows from the list filled here.
		fillNonClusterInstances();
		fillTable();
	}
	/**
	 * get instance from shared configuration
	 */
	public static DbInstance getSharedConfigurationInstance(int idProxy, DbProxy dbProxy) throws PssInternalException
	{
		// Static; the force-advanced and validate entries call it with the proxy of their own
		// setup process.
		DbInstance dbInstance = DbInstance.loadByProxyAndTranslatedId(dbProxy, idProxy, true);
		return dbInstance;
	}
	/**
	 * is it a valid instance
	 */
	public boolean isValid(DbInstance dbInstance) throws PssInternalException
	{
		// State is reloaded on every call, so each check uses the current registry, dependencies,
		// permissions and mode.
		init();
		return isValidInternal(dbInstance);
	}
	/**
	 * load the registry, dependencies and permissions used for validation
	 */
	private void init() throws PssInternalException
	{
		m_j2eeRegistryInstances = QuickRegistry.getTree(
				"/registry/instances/j2ee", getSetupProcess(), false);
		m_minorInstances = DbInstanceDependencies.loadAll().filterByMajorTechnology(
				RegisteredProductJ2ee.TECHNOLOGY_J2EE).getMinorInstances();
		int userId = getParameters().getParameterValueAsInteger("login-user-id", true);
		m_userPermissionsManager = new UserPermissionsManager(userId);
		// Both edit-mode fields are reset first, so outside edit mode they stay null and the
		// checks that use them are skipped.
		m_currentSharedInstance = null;
		m_instance = null;
		// The cast happens in every mode and assumes a tier setup process; any other type throws
		// ClassCastException.
		SetupProcessTier setupProcessFat = (SetupProcessTier) getSetupProcess();
		String mode = getParameters().getParameterValue("setup-mode", true);
		if (!FactorySetupMode.EDIT.equals(mode))
			return;
		m_instance = setupProcessFat.getDbInstance();
		DbInstances dbInstances = setupProcessFat.getDbInstance().getDependentMajorInstances().filterByMajorTechnology(
				RegisteredProductJ2ee.TECHNOLOGY_J2EE).getMajorInstances();
		// When the edited instance has no J2EE major dependency, m_currentSharedInstance stays
		// null.
		if (dbInstances.size() == 0)
			return;
		m_currentSharedInstance = dbInstances.getFirst();
	}
	/**
	 * fill the m_allNonClusterInstances with possible list of instances.
	 */
	private void fillNonClusterInstances() throws PssInternalException
	{
		m_allNonClusterInstances = new DbInstances();
		// Outside GUI mode the list stays empty and init is not called, so the table gets no rows.
		if (!getSetupProcess().isGuiMode())
			return;
		init();
		DbInstances instances = DbInstances.loadByTechnology(getSetupProcess().getProxy(),
				RegisteredProductJ2ee.TECHNOLOGY_J2EE, false);
		java.util.Iterator itr = instances.iterator();
		while (itr.hasNext())
		{
			DbInstance dbInstance = (DbInstance) itr.next();
			if (!isValidInternal(dbInstance))
				continue;
			m_allNonClusterInstances.add(dbInstance);
		}
	}
	/**
	 * validate this instance in the list of instances.
	 */
	private boolean isValidInternal(DbInstance dbInstance) throws PssInternalException
	{
		// The checks run in a fixed order and the first decisive one wins: wrong technology and
		// remote instances are rejected before the current shared instance is accepted, and that
		// acceptance comes before the edited-instance, cluster, permission, vendor and dependency
		// checks.
		if (!dbInstance.getTechnologyCode().equals(RegisteredProductJ2ee.TECHNOLOGY_J2EE))
			return false;
		if (ThinInstance.isRemote(dbInstance))
			return false;
		if (m_currentSharedInstance != null)
			if (m_currentSharedInstance.equals(dbInstance))
				return true;
		if (m_instance != null)
			if (m_instance.equals(dbInstance))
				return false;
		// A J2EE instance without a cluster throws instead of being skipped, which aborts filling
		// the whole list.
		if (dbInstance.getCluster() == null)
			throw new InfraException(null, new StringBuffer().append("invalid instance without cluster ").append(
					dbInstance.getNiceDescription()).toString());
		// Only standalone instances pass; members of any other cluster type are left out.
		if (!ClusterType.STANDALONE.equals(dbInstance.getCluster().getType()))
			return false;
		// The user needs the administrate-view permission on the instance resource.
		if (!m_userPermissionsManager.hasPermission(UserPermissionsManager.RESOURCE_TYPE_INSTANCE,
				dbInstance.getId(), new Permission[] { UserPermissionsManager.ADMINISTRATE_VIEW }))
		{
			return false;
		}
		if (!isFromTheSameType(dbInstance))
			return false;
		if (m_minorInstances.contains(dbInstance))
			return false;
		return true;
	}
	/**
	 * check that the instance has the same application server vendor as the selected type.
	 */
	private boolean isFromTheSameType(DbInstance dbInstance) throws PssInternalException
	{
		// Example: server web01 and instance inst1 give the path web01/inst1/app_server_vendor
		// inside the J2EE registry tree.
		String path = new StringBuffer().append(dbInstance.getServer().getName()).append(
				"/").append(dbInstance.getName()).append(
				"/").append("app_server_vendor")
				.toString();
		String instanceType = new XmlFlat(m_j2eeRegistryInstances).getElementText(path);
		// A missing vendor entry is rejected quietly when the operation mode allows a rerun;
		// otherwise it raises an error that names the path.
		if (instanceType == null)
		{
			ServerOperationMode serverOperationMode = ServerOperationMode.produce(getParameters());
			if (serverOperationMode.isAllowRerun())
				return false;
			throw new InfraException(null, new StringBuffer().append("missing registry ").append(path).append(
					" for instance ").append(dbInstance.getNiceDescription()).toString());
		}
		// The stored vendor text must equal the selected j2ee-type value exactly, case included.
		return getParameters().getParameterValue("j2ee-type", true).equals(instanceType);
	}
	/**
	 * fill the table with the right rows.
	 */
	private void fillTable() throws PssInternalException
	{
		// The display column holds each instance's nice string, and the value column holds its
		// translated proxy id, the same kind of id that handleDefaults and
		// getSharedConfigurationInstance load by.
		setNames("j2ee-shared-configuration-instance-id-display",
				"j2ee-shared-configuration-instance-id");
		Iterator itr = m_allNonClusterInstances.iterator();
		while (itr.hasNext())
		{
			DbInstance instance = (DbInstance) itr.next();
			String displayName = instance.getNiceString();
			int proxyId = instance.getTranslatedId();
			addRow(displayName, Integer.toString(proxyId));
		}
	}
}
