/*
 * Runs an immediate LDAP synchronization on the main JVM, and wraps any failure in an
 * InfraException that points the user to the log file.
 */
package com.sydalia.infra.cli.drivers.login;

import com.sydalia.infra.cli.drivers.general.DriverRunThroughMainLocally;
import com.sydalia.infra.login.ldap.LdapToI3SyncService;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

public class DriverLdapSync extends DriverRunThroughMainLocally {

	@Override
	protected void doWorkOnMainJvm() throws PssInternalException {
		try {
			//run sync now
			LdapToI3SyncService.getInstance().syncNow();	
		}catch(Exception e) {
			// Catching Exception converts unchecked failures as well, so the CLI always reports
			// the same message.
			throw new InfraException(e,"Error in sync-ldap CLI, please refer to log file for further information");
		}
	}

}
