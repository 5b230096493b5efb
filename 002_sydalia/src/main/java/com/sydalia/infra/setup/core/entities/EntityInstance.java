package com.sydalia.infra.setup.core.entities;

import com.sydalia.infra.db.DatabaseObjectKeyInteger;
import com.sydalia.infra.db.DbAppTier;
import com.sydalia.infra.db.DbAppTiers;
import com.sydalia.infra.db.DbCluster;
import com.sydalia.infra.db.DbDowntimeCalendar;
import com.sydalia.infra.db.DbDowntimeRule;
import com.sydalia.infra.db.DbEnvironment;
import com.sydalia.infra.db.DbInstallRecommend;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstanceAppTier;
import com.sydalia.infra.db.DbInstanceInstallation;
import com.sydalia.infra.db.DbInstanceInstallations;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.SetupLogger;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.infra.virtualization.core.InformDelayedServers;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * Adds a monitored instance to the database, in the application tier named by its environment
 * and tier names, and removes it. Its id, on the main as on its proxy, is the recovered id when
 * the user reuses the id of a deleted instance, else the allocated one, else a new one.
 */
public class EntityInstance {

	private String m_name;
	private TechnologyCode m_technology;
	private DbServer m_dbServer;
	private String m_environmentName;
	private String m_tierName;
	private DbAppTier m_dbAppTier = null;
	private DbInstance m_dbInstance = null;

	private String m_applicationCode = null;
	private String m_vendor = null;
	private Integer m_availabilitySlaThreshold = null;
	/**
	 * Id order: the recovered id wins over the allocated one, and a new id is taken only when
	 * neither is set.
	 */
	private Integer m_recoveredInstanceId = null;
	private Integer m_allocatedInstanceId = null;
	private DbCluster m_cluster = null;
	private DbAppTiers m_additionalAppTiers = null;
	private String m_recommendInstanceName = null;

	public EntityInstance(DbInstance dbInstance) throws PssInternalException {
		// No environment or tier names are set, so add() links only the tiers set later. Keeping
		// the loaded instance lets remove() skip the lookup.
		this(dbInstance.getName(), dbInstance.getTechnologyCode(), dbInstance.getServer(), null, null);
		m_dbInstance = dbInstance;
	}

	/**
	 * @param environmentName the environment of the tier the instance goes in, or null
	 * @param tierName the tier the instance goes in, or null
	 */
	/**
	 * An instance that goes in the tier.
	 */
	public EntityInstance(String name, TechnologyCode technology, DbServer dbServer, DbAppTier dbAppTier) {
		this(name, technology, dbServer, null, null);
		// With the tier given directly, add() does not look up a tier by environment and tier
		// names.
		m_dbAppTier = dbAppTier;
	}

	public EntityInstance(String name, TechnologyCode technology, DbServer dbServer, String environmentName, String tierName) {
		m_name = name;
		m_technology = technology;
		m_dbServer = dbServer;
		m_environmentName = environmentName;
		m_tierName = tierName;
	}

	public void setApplicationCode(String applicationCode) {
		m_applicationCode = applicationCode;
	}

	public void setInstanceVendor(String vendor) {
		m_vendor = vendor;
	}

	/**
	 * @param threshold the availability (percent) below which the instance breaks its SLA; kept
	 *            in the setup log, as this database has no place for it
	 */
	public void setAvailabilitySlaThreshold(int threshold) {
		m_availabilitySlaThreshold = Integer.valueOf(threshold);
	}

	public void setAvailabilitySlaThreshold(Integer threshold) {
		// The Integer overload accepts null, which drops the threshold from the log line.
		m_availabilitySlaThreshold = threshold;
	}

	public void setRecoveredInstanceId(Integer recoveredInstanceId) {
		m_recoveredInstanceId = recoveredInstanceId;
	}

	public void setAllocatedInstanceId(int allocatedInstanceId) {
		m_allocatedInstanceId = Integer.valueOf(allocatedInstanceId);
	}

	public void setCluster(DbCluster cluster) {
		m_cluster = cluster;
	}

	/**
	 * @param appTiers tiers the instance goes in besides its own
	 */
	public void setAdditionalAppTiers(DbAppTiers appTiers) {
		m_additionalAppTiers = appTiers;
	}

	/**
	 * @param name the name under which the instance was recommended, when it differs from its own
	 */
	public void setRecommendInstanceName(String name) {
		m_recommendInstanceName = name;
	}

	public DbInstance getDbInstance(boolean includeUnmonitored, boolean mandatory) throws PssInternalException {
		return DbInstance.loadByServerTechnologyAndName(m_dbServer, m_technology, m_name, includeUnmonitored, mandatory);
	}

	/**
	 * Adds the instance, or monitors again the one of that name (or the deleted one of its id), and
	 * links it to its tiers. A recommendation to install it is dropped.
	 */
	public DbInstance add() throws PssInternalException {
		// Unmonitored instances are included, so an instance of the same server, technology and
		// name is monitored again with its old id. The recovered and allocated ids are used only
		// when a new instance is made.
		DbInstance dbInstance = getDbInstance(true, false);
		if (dbInstance == null) {
			int id = getTranslatedId();
			dbInstance = new DbInstance(id, true);
			// The same id serves as the key and as the translated id.
			dbInstance.setTranslatedId(id);
		}
		dbInstance.setName(m_name);
		dbInstance.setTechnologyCode(m_technology);
		dbInstance.setServer(m_dbServer);
		// The proxy always follows the server, so moving the instance to another server moves it
		// to that server's proxy too.
		dbInstance.setProxy(m_dbServer.getProxy());
		dbInstance.setEnabled(true);
		dbInstance.setMonitored(true);
		// Optional fields overwrite only when set, so adding an existing instance again keeps its
		// vendor, application code and cluster.
		if (m_vendor != null) {
			dbInstance.setVendor(m_vendor);
		}
		if (m_applicationCode != null) {
			dbInstance.setApplicationCode(m_applicationCode);
		}
		if (m_cluster != null) {
			dbInstance.setCluster(m_cluster);
		}
		// The instance is stored before the tier links, which refer to it.
		dbInstance.addOrUpdate();
		m_dbInstance = dbInstance;

		// Both names are needed; with only one of them, no tier is linked by name.
		if (m_dbAppTier == null && m_environmentName != null && m_tierName != null) {
			DbEnvironment dbEnvironment = DbEnvironment.loadByName(m_environmentName, true);
			m_dbAppTier = DbAppTier.loadByEnvironmentAndName(dbEnvironment, m_tierName, true);
		}
		if (m_dbAppTier != null) {
			// The technology is not checked here, and tiers already linked are skipped, so
			// repeating add() adds no duplicate links.
			new EntityInstanceTier(dbInstance, m_dbAppTier).add(false);
		}
		if (m_additionalAppTiers != null) {
			for (DbAppTier dbAppTier : m_additionalAppTiers) {
				new EntityInstanceTier(dbInstance, dbAppTier).add(false);
			}
		}

		// Example: for an instance recommended as "X" and installed as "Y", the recommendation is
		// looked up under "X".
		String recommendName = m_recommendInstanceName == null ? m_name : m_recommendInstanceName;
		DbInstallRecommend recommend = DbInstallRecommend.load(m_technology, m_dbServer.getName(), recommendName, false);
		if (recommend != null) {
			recommend.delete();
		}

		// The SLA threshold appears only in this log line.
		SetupLogger.trace("instance " + m_technology + " " + m_name + " on " + m_dbServer.getName() + " added"
				+ (m_availabilitySlaThreshold == null ? "" : ", availability SLA " + m_availabilitySlaThreshold + "%"));
		return dbInstance;
	}

	private int getTranslatedId() throws PssInternalException {
		if (m_recoveredInstanceId != null) {
			return m_recoveredInstanceId.intValue();
		}
		if (m_allocatedInstanceId != null) {
			return m_allocatedInstanceId.intValue();
		}
		return DatabaseObjectKeyInteger.getNewId();
	}

	public void remove(boolean autoRemoveServerOther) throws PssInternalException {
		remove(autoRemoveServerOther, false);
	}

	/**
	 * Removes the instance and leaves the proxy sync and the informing of its agents to
	 * informServers, which does them once for several removals.
	 */
	public void remove(boolean autoRemoveServerOther, InformDelayedServers informServers) throws PssInternalException {
		// The instance is taken before removal so that informServers still receives it once it is
		// deleted.
		DbInstance dbInstance = m_dbInstance != null ? m_dbInstance : getDbInstance(true, false);
		// Passing true changes only the log text. Syncing and informing are left to informServers.
		remove(autoRemoveServerOther, true);
		if (dbInstance != null) {
			informServers.add(dbInstance);
		}
	}

	/**
	 * Deletes the instance (it stays known as deleted, so its id can be recovered) with its links
	 * to tiers and installations and its downtime rules, their calendar marked deleted.
	 *
	 * @param autoRemoveServerOther also remove its server when it has no listener and nothing is
	 *            left on it
	 * @param informServers whether the servers are told by the caller (logged only here)
	 */
	public void remove(boolean autoRemoveServerOther, boolean informServers) throws PssInternalException {
		DbInstance dbInstance = m_dbInstance != null ? m_dbInstance : getDbInstance(true, false);
		if (dbInstance == null) {
			SetupLogger.trace("remove instance - not located: " + m_name);
			return;
		}
		// Links and downtime rules go before the instance they refer to, and each calendar goes
		// before its rule.
		for (DbInstanceAppTier link : dbInstance.getAppTiers()) {
			link.delete();
		}
		for (DbInstanceInstallation link : DbInstanceInstallations.loadByInstance(dbInstance, true)) {
			link.delete();
		}
		for (DbDowntimeRule rule : dbInstance.getDowntimeRules()) {
			DbDowntimeCalendar.deleteByRule(rule);
			rule.delete();
		}
		dbInstance.delete();
		SetupLogger.trace("remove instance - deleted: " + m_name + (informServers ? " (servers to be informed)" : ""));

		// Only a server whose port is 0 is a candidate for removal; removeIfRequired decides
		// whether anything is still left on it.
		if (autoRemoveServerOther && m_dbServer.getPort() == 0) {
			new EntityRemoteServer(m_dbServer).removeIfRequired(true);
		}
	}

	/**
	 * @param mandatory throw when there is no such instance, rather than return null
	 * @param validateMonitored throw when the instance is not monitored
	 * @return the instance
	 */
	public static DbInstance verifyInstanceExists(int instanceId, boolean mandatory, boolean validateMonitored) throws PssInternalException {
		DbInstance dbInstance = DbInstance.loadById(instanceId, false);
		// The lookup itself is not mandatory, so a missing instance is reported here with its id
		// as the "instance-id" parameter.
		if (dbInstance == null) {
			if (!mandatory) {
				return null;
			}
			InfraException e = new InfraException(null, "instance (" + instanceId + ") does not exist");
			e.setParameter("instance-id", instanceId);
			throw e;
		}
		// Without validateMonitored, an unmonitored instance is returned as it is.
		if (validateMonitored && !dbInstance.getMonitored()) {
			InfraException e = new InfraException(null, "instance (" + instanceId + ") is not monitored");
			e.setParameter("instance-id", instanceId);
			throw e;
		}
		return dbInstance;
	}

	public static DbInstance verifyInstanceExists(Integer instanceId, boolean mandatory, boolean validateMonitored) throws PssInternalException {
		// A null id throws NullPointerException, even when mandatory is false.
		return verifyInstanceExists(instanceId.intValue(), mandatory, validateMonitored);
	}
}
