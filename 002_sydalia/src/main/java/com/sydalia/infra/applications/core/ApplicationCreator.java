package com.sydalia.infra.applications.core;

import com.sydalia.infra.applications.types.DatabaseVendorFactory;
import com.sydalia.infra.db.DbAppTier;
import com.sydalia.infra.db.DbApplicationType;
import com.sydalia.infra.db.DbEnvironment;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.setup.core.entities.EntityApplication;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * Creates an environment of an application type on a proxy, with the tiers of the type; a tier of
 * the type without a technology gets the chosen database vendor.
 */
public class ApplicationCreator {

	private String m_name;
	private String m_type;
	private String m_dbVendor;
	private String m_proxyAlias;

	/**
	 * @param dbVendor the vendor name as get-database-vendor lists it, or null
	 */
	public ApplicationCreator(String name, String type, String dbVendor, String proxyAlias) {
		m_name = name;
		m_type = type;
		m_dbVendor = dbVendor;
		m_proxyAlias = proxyAlias;
	}

	public static InfraException getAlreadyExistError(String name) {
		InfraException e = new InfraException(null, "environment already exists");
		e.setParameter("environment-name", name);
		return e;
	}

	/**
	 * True when the environment has instances; with throwIfExist such an environment is refused.
	 */
	public static boolean isInstancesExistForEnvironment(DbEnvironment dbEnvironment, boolean throwIfExist)
			throws PssInternalException {
		// Any instance at all counts.
		boolean exist = dbEnvironment.getInstances(true).size() > 0;
		if (exist && throwIfExist) {
			InfraException e = new InfraException(null, "environment already has instances");
			e.setParameter("environment-name", dbEnvironment.getName());
			throw e;
		}
		return exist;
	}

	/**
	 * An environment of that name is reused, and must then have no instances when mustBeEmpty.
	 */
	public DbEnvironment create(boolean mustBeEmpty) throws PssInternalException {
		// Absent gives null here, so a new environment is created below.
		DbEnvironment existing = DbEnvironment.loadByName(m_name, false);
		// Without mustBeEmpty an existing environment is reused even with instances. The check
		// runs before the proxy and type are loaded.
		if (existing != null && mustBeEmpty) {
			isInstancesExistForEnvironment(existing, true);
		}
		DbProxy dbProxy = DbProxy.loadByAlias(m_proxyAlias, true);
		DbApplicationType type = DbApplicationType.loadByName(m_type, true);
		// Whether the environment is new is passed along, so an existing one is not added again.
		DbEnvironment dbEnvironment = new EntityApplication(m_name).add(dbProxy, type, existing == null, true);
		// A null or empty vendor leaves every tier as the type set it.
		if (m_dbVendor != null && m_dbVendor.length() > 0) {
			TechnologyCode vendor = new DatabaseVendorFactory().getByName(m_dbVendor);
			for (DbAppTier dbAppTier : dbEnvironment.getAppTiers()) {
				// Only tiers without a technology take the vendor; the others keep theirs.
				if (dbAppTier.getTechnologyCode() == null) {
					dbAppTier.setTechnology(vendor);
					// Each changed tier is saved on its own, so a failure can leave earlier tiers
					// already updated.
					dbAppTier.update();
				}
			}
		}
		return dbEnvironment;
	}
}
