package com.sydalia.infra.setup.core.entities;

import com.sydalia.infra.db.DbAppTier;
import com.sydalia.infra.db.DbAppTiers;
import com.sydalia.infra.db.DbCluster;
import com.sydalia.infra.db.DbEnvironment;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstanceAppTier;
import com.sydalia.infra.db.DbInstances;
import com.sydalia.infra.setup.SetupLogger;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.infra.sitemap.core.ApplicationsSliceSizeCache;
import com.sydalia.infra.sitemap.core.SmartLinkCache;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * The link of an instance to an application tier.
 */
public class EntityInstanceTier {

	private DbInstance m_dbInstance;
	private DbAppTier m_dbAppTier;

	public EntityInstanceTier(DbInstance dbInstance, DbAppTier dbAppTier) {
		m_dbInstance = dbInstance;
		m_dbAppTier = dbAppTier;
	}

	public EntityInstanceTier(DbInstanceAppTier dbInstanceAppTier) throws PssInternalException {
		this(dbInstanceAppTier.getInstance(), dbInstanceAppTier.getAppTier());
	}

	/**
	 * Links the instance to the tier, unless it is linked already.
	 *
	 * @param verifyTechnology refuse a tier of another technology than the instance's
	 */
	public void add(boolean verifyTechnology) throws PssInternalException {
		// The technology is checked before the link lookup, so a mismatching pair throws even when
		// it is already linked.
		if (verifyTechnology && !m_dbAppTier.getTechnologyCode().equals(m_dbInstance.getTechnologyCode())) {
			throw new InfraException(null, "instance " + m_dbInstance.getName() + " is not of the technology of tier " + m_dbAppTier.getName());
		}
		// This check makes add repeatable: linking twice adds one link.
		if (DbInstanceAppTier.load(m_dbInstance, m_dbAppTier, false) != null) {
			return;
		}
		new DbInstanceAppTier(m_dbInstance, m_dbAppTier, true).add();
		SetupLogger.trace("instance " + m_dbInstance.getName() + " linked to tier " + m_dbAppTier.getName());
	}

	/**
	 * Removes the link, if there is one.
	 *
	 * @param realDelete delete the link row rather than mark it deleted
	 * @param keepLastLink leave the link when it is the instance's only one
	 */
	public void remove(boolean realDelete, boolean keepLastLink) throws PssInternalException {
		DbInstanceAppTier link = DbInstanceAppTier.load(m_dbInstance, m_dbAppTier, false);
		if (link == null) {
			return;
		}
		// The count includes this link, which exists at this point, so a size of 1 means it is the
		// instance's only tier.
		if (keepLastLink && m_dbInstance.getAppTiers().size() <= 1) {
			return;
		}
		link.delete(!realDelete);
	}

	/**
	 * Links a base instance (one that the instances of the environment run on) to the tier of its
	 * technology in the environment, adding that tier when it has none.
	 */
	public static void connectBaseInstance(DbEnvironment dbEnvironment, DbInstance baseInstance, boolean verifyTechnology) throws PssInternalException {
		DbAppTier dbAppTier = DbAppTier.loadByEnvironmentAndTechnology(dbEnvironment, baseInstance.getTechnologyCode(), false);
		if (dbAppTier == null) {
			// A new tier is named after the technology code.
			dbAppTier = new EntityTier(baseInstance.getTechnologyCode().getCode(), dbEnvironment, baseInstance.getTechnologyCode()).add(false);
		}
		new EntityInstanceTier(baseInstance, dbAppTier).add(verifyTechnology);
	}

	/**
	 * The instances of a cluster share their tiers: each instance of the cluster is linked to
	 * every tier that any of them is linked to.
	 */
	public static void handleCluster(DbCluster dbCluster) throws PssInternalException {
		DbInstances instances = dbCluster.getInstances(true);
		DbAppTiers tiers = new DbAppTiers();
		for (DbInstance instance : instances) {
			for (DbAppTier tier : instance.getAppTiers().getApptiers()) {
				// The contains check keeps each tier once, so the set is the union of all the
				// cluster's tiers.
				if (!tiers.contains(tier)) {
					tiers.add(tier);
				}
			}
		}
		// Linking starts only after the union is complete, so every instance gets every tier.
		// Links that already exist are skipped.
		for (DbInstance instance : instances) {
			for (DbAppTier tier : tiers) {
				new EntityInstanceTier(instance, tier).add(false);
			}
		}
	}

	/**
	 * @param singleTier whether one tier link changes, rather than the instance's whole set of tiers
	 * @return the warning that the change applies to this instance only while the other instances
	 *         of its cluster keep their tiers, or null when the instance shares no cluster
	 */
	public static InfraException getClusterChangeError(DbInstance dbInstance, boolean singleTier) throws PssInternalException {
		DbCluster dbCluster = dbInstance.getCluster();
		// A cluster with a single instance counts as no cluster.
		if (dbCluster == null || dbCluster.getInstances(true).size() <= 1) {
			return null;
		}
		InfraException e = new InfraException(null, "instance " + dbInstance.getName() + " is part of cluster " + dbCluster.getName());
		// Each case has its own error number: 11291 when one tier changes, 11288 when the whole
		// set changes.
		e.setErrorNumber(singleTier ? 11291 : 11288);
		e.setParameter("instance", dbInstance.getName());
		e.setParameter("cluster", dbCluster.getName());
		return e;
	}

	/**
	 * Records a new instance-environment link in the caches that the applications screens read.
	 */
	public static void updateCacheConnect(Integer environmentId, Integer instanceId, TechnologyCode technologyCode) throws PssInternalException {
		// Both caches get the same link, so the applications screens stay consistent. A null id
		// throws NullPointerException before either cache changes.
		ApplicationsSliceSizeCache.getInstance().connectInstanceToEnvironment(environmentId.intValue(), instanceId.intValue(), technologyCode);
		SmartLinkCache.getInstance().connectInstanceToEnvironment(environmentId.intValue(), instanceId.intValue(), technologyCode);
	}
}
