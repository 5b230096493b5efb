package com.sydalia.infra.roles.core.predefined;

import com.sydalia.infra.roles.core.RolesCache;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * The roles that the product defines, added to the Infra DB when it is set up.
 */
public class PredefinedRoles {

	private static final PredefinedRole[] ROLES = {
		new PredefinedRolePreciseManager(), new PredefinedRolePreciseMonitor(), new PredefinedRolePreciseViewer(),
		new PredefinedRoleDb2Manager(), new PredefinedRoleDotNetManager(), new PredefinedRoleJ2eeManager(),
		new PredefinedRoleMqManager(), new PredefinedRoleOracleApplicationsManager(), new PredefinedRoleOracleManager(),
		new PredefinedRoleOsManager(), new PredefinedRoleOtherManager(), new PredefinedRoleSapManager(),
		new PredefinedRoleSiebelManager(), new PredefinedRoleSqlServerManager(), new PredefinedRoleStorageManager(),
		new PredefinedRoleSybaseManager(), new PredefinedRoleSybaseReplicationServerManager(),
		new PredefinedRoleTuxedoManager(), new PredefinedRoleWebManager() };

	/**
	 * Adds each predefined role (the Precise Manager's is brought up to date when it exists),
	 * then clears the roles cache once.
	 */
	public static void invoke() throws PssInternalException {
		for (PredefinedRole role : ROLES) {
			role.add();
		}
		// One clear after all roles rather than one per role, syncing every proxy without waiting
		// for them.
		RolesCache.clearCache(false, true, null);
	}
}
