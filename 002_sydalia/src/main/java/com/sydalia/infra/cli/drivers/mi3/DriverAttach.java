/*
 * Attaches a server to the main server as a CLI command run on the main JVM, and needs
 * install-administration permission. It reads the server name, folder, port, proxy user and
 * optional alias and relay flags, passes them to Attach, and reports when action items come back.
 */
package com.sydalia.infra.cli.drivers.mi3;

import com.sydalia.infra.actionitem.core.ActionItems;
import com.sydalia.infra.cli.CliLogger;
import com.sydalia.infra.cli.drivers.general.DriverRunThroughMainLocally;
import com.sydalia.infra.main.core.attach.Attach;
import com.sydalia.shared.util.encryption.I3Encrypt;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.roles.core.permissions.Permission;

public class DriverAttach extends DriverRunThroughMainLocally {

    protected void addValidArguments() throws PssInternalException {
        super.addValidArguments();
        getArguments().addValidArgument("server");
        getArguments().addValidArgument("folder");
        getArguments().addValidArgument("port");
        getArguments().addValidArgument("alias");
        getArguments().addValidArgument("proxy-user");
        getArguments().addValidArgument("proxy-encrypted-password");
        getArguments().addValidArgument("proxy-clear-password");
        getArguments().addValidArgument("relay-to-servers");
        getArguments().addValidArgument("relay-to-focalpoint");
    }


    /**
     * The folder, server, port and proxy user arguments are required. The alias is optional and
     * can be null, relay-to-focalpoint defaults to false, and relay-to-servers stays a Boolean
     * that can be null when it is omitted.
     */
    protected void doWorkOnMainJvm() throws PssInternalException {
        String folder = getArguments().getArgument("folder", true);
        String name = getArguments().getArgument("server", true);
        int  port = getArguments().getArgumentAsInteger("port", true);
        String alias = getArguments().getArgument("alias", false);
        boolean relayToMain = getArguments().getArgumentAsBooleanWithDefault("relay-to-focalpoint", false);
        Boolean relayToServers = getArguments().getArgumentAsBoolean("relay-to-servers", false);
        String proxyUser = getArguments().getArgument("proxy-user", true);
        String proxyEncryptedPassword = getArguments().getArgument("proxy-encrypted-password",false);
        // The encrypted password takes precedence. Only when it is absent does the clear password
        // become required; that password is then encrypted locally, so Attach always receives the
        // encrypted form.
        if(proxyEncryptedPassword==null) {
        	String proxyClearPassword = getArguments().getArgument("proxy-clear-password", true);
        	proxyEncryptedPassword = new I3Encrypt().encrypt(proxyClearPassword);
        }

    	ActionItems items =  new Attach(null,name,port,alias,folder,proxyUser,proxyEncryptedPassword,false,relayToMain,relayToServers).invoke(false);
        // The notice is printed only when Attach returned at least one action item.
        if (items.getSize()>0) {
        	CliLogger.infoActionItemsWereIssued();
        }
    }


	protected Permission getRequiredPermission() throws PssInternalException {
		return UserPermissionsManager.ADMINISTRATE_INSTALL;
	}
}
