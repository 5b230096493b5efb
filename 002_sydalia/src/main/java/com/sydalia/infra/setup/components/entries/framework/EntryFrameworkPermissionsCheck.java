/*
 * Setup entry that, in every setup mode, checks that the logged-in user holds the
 * ADMINISTRATE_INSTALL permission on the technology resource type. The check is skipped when
 * PmdbManager is not ready.
 */
package com.sydalia.infra.setup.components.entries.framework;

import com.sydalia.infra.db.manage.PmdbManager;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryVerifierNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.types.mode.SetupMode;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.roles.core.permissions.Permission;
import com.sydalia.shared.util.roles.core.resources.types.ResourceTypeTechnology;

/**
 * check permissions for framework
 * 
 */
public class EntryFrameworkPermissionsCheck extends CollectionEntryVerifierNoResponse {

	/**
	 * The verifier base gets null as its second argument. Adding login-user-id to the scope ties
	 * this entry to that parameter, which execute reads as mandatory.
	 */
	public EntryFrameworkPermissionsCheck(SetupProcess pProcess) throws PssInternalException {
		super(pProcess, null);
		addScope("login-user-id");
	}

	@Override
	protected boolean runInMode(SetupMode pMode) throws PssInternalException {
		return true;
	}

	@Override
	protected void execute() throws PssInternalException {
		// Without a ready PmdbManager the entry returns before loading any user permissions, so it
		// does not fail.
		if (!PmdbManager.getInstance().isReady()) {
			return;
		}
		
		// The method returns nothing. Any refusal can only surface as an exception from the
		// parameter read or from verifyPermission.
		int userId = getParameters().getParameterValueAsInteger("login-user-id", true).intValue();
		UserPermissionsManager userPermissions = new UserPermissionsManager(userId);
		userPermissions.verifyPermission(ResourceTypeTechnology.getInstance(), "IN", 
				new Permission[]{UserPermissionsManager.ADMINISTRATE_INSTALL});
	}

}
