package com.sydalia.infra.setup.core.instance;

import com.sydalia.alerts.setup.components.RegisteredProductAlertsFocal;
import com.sydalia.db2.setup.components.RegisteredProductDb2;
import com.sydalia.infra.db.DbAppTiers;
import com.sydalia.infra.db.DbEnvironment;
import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstanceDependency;
import com.sydalia.infra.db.DbInstanceInstallation;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.setup.core.collection.entries.predefined.apptier.EntryInstanceNameValidate;
import com.sydalia.infra.setup.core.entities.EntityInstance;
import com.sydalia.infra.setup.core.maintenance.MaintenanceMode;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.oracle.setup.components.RegisteredProductOracle;
import com.sydalia.oracle.setup.components.types.InstallationCodeOracleSymmetricCollector;
import com.sydalia.pw.setup.components.RegisteredProductPw;
import com.sydalia.shared.util.agents.Agent;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.sync.SyncProxy;
import com.sydalia.shared.util.ui.UiMessage;
import com.sydalia.sqlserver.setup.components.RegisteredProductSqlServer;
import com.sydalia.sqlserver.setup.components.types.InstallationCodeSqlServerSymmetricCollector;
import com.sydalia.storage.setup.components.RegisteredProductStorage;

import java.util.LinkedList;

/**
 * Links a major database instance to the storage instances that feed it, adding storage instances,
 * collector and focal links, and removing dependencies no longer reported.
 */
public class StorageInstances
{
	private static final TechnologyCode STORAGE = RegisteredProductStorage.TECHNOLOGY_STORAGE;

	private DbInstance m_majorInstance;
	private boolean m_isRecoveredInstanceId;

	public StorageInstances(DbInstance usingInstance)
	{
		// Marks the current thread as the main thread before any storage work runs through this
		// object.
		MainThread.setMainThread(true);
		m_majorInstance = usingInstance;
	}

	/**
	 * @param installOnly  maintain current storage connections and add some more
	 * @param storageInstanceNames  the storage instances that should be used. If empty no storage instance will be added
	 * initializes all the storage instances that will feed the given instance
	 */
	public void reportUsage(boolean installOnly, String... storageInstanceNames) throws PssInternalException
	{
		MaintenanceMode.verify();
		// Reset on every call so a recovered id from an earlier call does not force a full sync
		// now.
		m_isRecoveredInstanceId = false;

		// verify the names
		LinkedList<String> reportedStorageInstancesNames = new LinkedList<String>();
		for (String name : storageInstanceNames)
		{
			// Each name is validated before anything changes, so one bad name fails the call with
			// no dependency removed or added.
			EntryInstanceNameValidate.validateInstanceName(name, new UiMessage(EntryInstanceNameValidate.ERROR_INVALID_INSTANCE_NAME), null);
			reportedStorageInstancesNames.add(name);
		}

		// With installOnly the existing storage dependencies are kept even if not named; otherwise
		// only the named ones survive.
		if (!installOnly)
			uninstall(reportedStorageInstancesNames);

		// the uninstall process might have removed all the storage instances
		install(reportedStorageInstancesNames);

		// stop the agent
		stopAgent();

		// sync the instance to the proxy
		sync();
	}

	/**
	 * @throws PssInternalException
	 * @throws InfraException
	 */
	private void sync() throws PssInternalException
	{
		// Sync goes to the proxy of the major instance, not of the storage instances.
		int proxyId = m_majorInstance.getProxy().getId();
		// A full sync is used only when at least one storage instance reused a deleted instance id
		// during this call.
		if (m_isRecoveredInstanceId)
		{
			// new instance with recovered id must not sync standard because the instance name is inserted
			// directly to the db. This means except for instance repository all instance info must be synced
			SyncProxy.syncToProxyFull(proxyId, false);
		}
		else
		{
			SyncProxy.syncToProxyStandard(proxyId);
		}
	}

	private void stopAgent() throws PssInternalException
	{
		// Not mandatory, so a missing collector just means there is no agent to stop.
		DbInstallation storageInstallation = getStorageCollector(false);
		if (storageInstallation == null)
			return;

		if (!storageInstallation.getMonitored())
			return;

		// The agent is stopped only when the collector is monitored, is an agent type and no
		// instances remain attached to it.
		if (storageInstallation.getInstallationInstances(false).size() > 0)
			return;

		if (!storageInstallation.getType().getIsAgent())
			return;

		// stop the agent that corresponds to the storage collector
		Agent agent = new Agent(storageInstallation.getId());
		// Control errors are ignored so a failing stop does not abort the usage report after the
		// database changes are already made.
		agent.setIgnoreControlErrors(true);
		agent.stopAndWaitForStatus(0L);
	}

	/**
	 * removes the dependencies on storage instances that were not reported
	 */
	private void uninstall(LinkedList<String> reportedStorageInstancesNames) throws PssInternalException
	{
		for (DbInstanceDependency dependency : m_majorInstance.getDependentMinorInstances())
		{
			DbInstance storageInstance = dependency.getMinorInstance();
			// Only storage dependencies are touched; dependencies on other technologies are left
			// alone.
			if (!storageInstance.getTechnologyCode().equals(STORAGE))
				continue;

			if (reportedStorageInstancesNames.contains(storageInstance.getName()))
				continue;

			uninstallDependency(dependency);
		}
	}

	private void uninstallDependency(DbInstanceDependency dependency) throws PssInternalException
	{
		// Read before delete, because the dependency row is gone afterwards.
		DbInstance storageInstance = dependency.getMinorInstance();

		// remove dependency
		dependency.delete();

		// no other instance depends on the storage instance - remove it
		if (storageInstance.getDependentMajorInstances().size() == 0)
		{
			// The storage instance is removed only when no major instance depends on it any more,
			// so shared storage instances survive.
			new EntityInstance(storageInstance).remove(true);
		}
	}

	private void install(LinkedList<String> reportedStorageInstancesNames) throws PssInternalException
	{
		for (String name : reportedStorageInstancesNames)
		{
			install(name);
		}
	}

	private void install(String storageInstanceName) throws PssInternalException
	{
		// Order matters: the instance must exist before it can be linked to the collector, the
		// dependency and the focals.
		DbInstance storageInstance = installGetStorageInstance(storageInstanceName);
		installConnectToCollector(storageInstance);
		installAddDependeny(storageInstance);
		installConnectToFocal(storageInstance, RegisteredProductPw.PRODUCT_CODE);
		installConnectToFocal(storageInstance, RegisteredProductAlertsFocal.PRODUCT_CODE);
	}

	/**
	 * Connect the focal installation of the storageInstance (if they are on the same proxy). If no focal found this is ok - just nothing to do
	 */
	private void installConnectToFocal(DbInstance storageInstance, ProductCode focalProduct) throws PssInternalException
	{
		// Looked up on the proxy of the storage instance and not mandatory, so a missing focal
		// leaves the instance unlinked without error.
		DbInstallation focal = DbInstallation.loadByProductAndType(storageInstance.getProxy(), focalProduct, InstallationCode.FOCAL, false, false);
		if (focal == null)
			return;

		DbInstanceInstallation dbInstanceInstallation = new DbInstanceInstallation(storageInstance, focal, true);
		dbInstanceInstallation.addOrUpdate();
	}

	private void installAddDependeny(DbInstance storageInstance) throws PssInternalException
	{
		DbInstanceDependency dependency = new DbInstanceDependency(m_majorInstance, storageInstance, true);
		dependency.addOrUpdate();
	}

	/**
	 * Gets the storage collector installation
	 */
	private DbInstallation getStorageCollector(boolean mandatory) throws PssInternalException
	{
		InstallationCode installationCode;
		ProductCode productCode;
		// The collector product and installation type follow the major instance technology; any
		// other technology throws.
		if (m_majorInstance.getTechnologyCode().equals(RegisteredProductStorage.TECHNOLOGY_STORAGE_MAPPING))
		{
			productCode = RegisteredProductStorage.PRODUCT_CODE;
			installationCode = RegisteredProductStorage.INSTALLATION_COLLECTOR;
		}
		else if (m_majorInstance.getTechnologyCode().equals(RegisteredProductOracle.TECHNOLOGY_ORACLE))
		{
			productCode = RegisteredProductOracle.PRODUCT_CODE;
			installationCode = new InstallationCodeOracleSymmetricCollector();
		}
		else if (m_majorInstance.getTechnologyCode().equals(RegisteredProductDb2.TECHNOLOGY_DB2))
		{
			productCode = RegisteredProductDb2.PRODUCT_CODE;
			installationCode = RegisteredProductDb2.INSTALLATION_SYMMETRIC_COLLECTOR;
		}
		else if (m_majorInstance.getTechnologyCode().equals(RegisteredProductSqlServer.TECHNOLOGY_SQL))
		{
			productCode = RegisteredProductSqlServer.PRODUCT_CODE;
			installationCode = new InstallationCodeSqlServerSymmetricCollector();
		}
		else
		{
			throw new InfraException(null, "invalid major instance technology " + m_majorInstance.getNiceDescription());
		}

		// With mandatory false this may return null, which callers must handle.
		DbInstallation collector = DbInstallation.loadByServerProductAndType(m_majorInstance.getServer(), productCode, installationCode, true, mandatory);
		return collector;
	}

	/**
	 * connect the storage instance to the storage collector on the server of the major instance
	 */
	private void installConnectToCollector(DbInstance storageInstance) throws PssInternalException
	{
		// Mandatory here, since a storage instance cannot be installed without a collector on the
		// major instance server.
		DbInstallation collector = getStorageCollector(true);
		DbInstanceInstallation dbInstanceInstallation = new DbInstanceInstallation(storageInstance, collector, true);
		dbInstanceInstallation.addOrUpdate();
	}

	/**
	 * Gets the storage instance by the name. If not found creates a new instance in the environment of the major instance
	 */
	private DbInstance installGetStorageInstance(String storageInstanceName) throws PssInternalException
	{
		// lookup instance by name
		DbEnvironment dbEnvironment = m_majorInstance.getAppTiers().getFirstAppTier().getEnvironment();
		// Lookup is by proxy of the first app tier's environment; an existing instance of that
		// name is reused as is.
		DbInstance dbInstance = DbInstance.loadByProxyAndName(dbEnvironment.getProxy(), STORAGE, storageInstanceName, false, false);
		if (dbInstance != null)
			return dbInstance;

		// not found - create a new instance
		// get the first tier for the new instance. If not found then use the storage technology name
		String tierName = STORAGE.getResourceText();
		DbAppTiers tiers = DbAppTiers.loadByEnvironmentAndTechnologySorted(dbEnvironment, STORAGE);
		if (tiers.size() > 0)
		{
			tierName = tiers.getFirst().getName();
		}

		// add the instance
		EntityInstance instance = new EntityInstance(storageInstanceName, STORAGE, m_majorInstance.getServer(), dbEnvironment.getName(), tierName);
		// Must run before add so the recovered id is used when the instance is inserted.
		handleRecoveredInstanceId(instance, storageInstanceName);
		return instance.add();
	}

	/**
	 * If this storage instance was deleted earlier we recover the id or it.
	 */
	private void handleRecoveredInstanceId(EntityInstance instance, String storageInstanceName) throws PssInternalException
	{
		DbProxy dbProxy = m_majorInstance.getProxy();

		// search for a deleted instance with the given name
		Integer recoveredId = DbInstance.getDeletedTranslationAllServers(dbProxy, storageInstanceName, STORAGE);
		if (recoveredId == null)
			return;

		// reuse the id of the deleted instance
		m_isRecoveredInstanceId = true;
		instance.setRecoveredInstanceId(recoveredId);
	}

}
