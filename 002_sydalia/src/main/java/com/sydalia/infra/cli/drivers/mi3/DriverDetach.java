/*
 * Detaches the server registered under a required alias from the main JVM. It runs a non-forced
 * Detach on behalf of the current user, needs install-administration permission, and prints a
 * notice only when action items were issued.
 */
package com.sydalia.infra.cli.drivers.mi3;

import com.sydalia.infra.actionitem.core.ActionItems;
import com.sydalia.infra.cli.CliLogger;
import com.sydalia.infra.cli.drivers.general.DriverRunThroughMainLocally;
import com.sydalia.infra.main.core.attach.Detach;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.roles.core.permissions.Permission;

public class DriverDetach extends DriverRunThroughMainLocally {


    protected void addValidArguments() throws PssInternalException {
        super.addValidArguments();
        getArguments().addValidArgument("alias");
    }


    protected void doWorkOnMainJvm() throws PssInternalException {
        String alias = getArguments().getArgument("alias", true);
        // The third argument is false here, whereas the forced-detach driver passes true for the
        // same position.
        ActionItems items = new Detach(alias, null, false, getUserId()).invoke();
        if (items.getSize()>0) {
        	CliLogger.infoActionItemsWereIssued();
        }
    }

	protected Permission getRequiredPermission() throws PssInternalException {
		return UserPermissionsManager.ADMINISTRATE_INSTALL;
	}


}
