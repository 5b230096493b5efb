package com.sydalia.infra.setup.core.entities;

import com.sydalia.infra.db.DbAppTier;
import com.sydalia.infra.db.DbEnvironment;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstanceAppTier;
import com.sydalia.infra.setup.SetupLogger;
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
		if (verifyTechnology && !m_dbAppTier.getTechnologyCode().equals(m_dbInstance.getTechnologyCode())) {
			throw new InfraException(null, "instance " + m_dbInstance.getName() + " is not of the technology of tier " + m_dbAppTier.getName());
		}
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
			dbAppTier = new EntityTier(baseInstance.getTechnologyCode().getCode(), dbEnvironment, baseInstance.getTechnologyCode()).add(false);
		}
		new EntityInstanceTier(baseInstance, dbAppTier).add(verifyTechnology);
	}
}
