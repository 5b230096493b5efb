/*
 * Forcefully detaches the proxy registered under a required alias, running on the main JVM with
 * install-administration permission. It passes true in the same Detach argument position that the
 * regular detach driver sets to false, and prints the action-item notice without checking the
 * result.
 */
package com.sydalia.infra.cli.drivers.mi3;

import com.sydalia.infra.cli.CliLogger;
import com.sydalia.infra.cli.drivers.general.DriverRunThroughMainLocally;
import com.sydalia.infra.main.core.attach.Detach;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.roles.core.permissions.Permission;

/*
 * a driver to detach a proxy from main, forcefully
 */
public class DriverForcedDetachOnMain extends  DriverRunThroughMainLocally {

    protected void addValidArguments() throws PssInternalException {
        super.addValidArguments();
        getArguments().addValidArgument("alias");
    }


    protected void doWorkOnMainJvm() throws PssInternalException {
       String alias = getArguments().getArgument("alias", true);
       new Detach(alias, null, true, getUserId()).invoke();
       // The notice is printed unconditionally because the items returned by invoke are not
       // inspected.
       CliLogger.infoActionItemsWereIssued();
    }

	protected Permission getRequiredPermission() throws PssInternalException {
		return UserPermissionsManager.ADMINISTRATE_INSTALL;
	}
}
