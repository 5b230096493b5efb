/*
 * Switches the local communication encryption to "aes", "simple" or "none", taken from the type
 * argument. It checks the type against those three values, rewrites the local crypt folder and
 * tells the operator to distribute the change to other servers. Finally it creates a dormant
 * action item.
 */
package com.sydalia.infra.cli.drivers.encrypt;

import com.sydalia.infra.cli.CliLogger;
import com.sydalia.infra.cli.drivers.general.DriverRunThroughMainLocally;
import com.sydalia.infra.communication.core.streams.crypt.install.KeyDistribution;
import com.sydalia.infra.setup.core.dormant.DormantActionItem;
import com.sydalia.shared.util.collection.EnhancedSet;
import com.sydalia.shared.util.exception.PssInternalException;

public class DriverCommunicationEncryptionChange extends DriverRunThroughMainLocally {

	protected void doWorkOnMainJvm() throws PssInternalException {
		String type = getArguments().getArgument("type", true);
		EnhancedSet<String> valid = new EnhancedSet<String>();
		valid.add("aes");
		valid.add("simple");
		valid.add("none");
		// Checks the type against the three accepted values before anything local changes.
		valid.validateExists(type, true);
		
		KeyDistribution.updateLocalCryptFolder(type, false);
		
		CliLogger.infoToScreen("local crypt update done. Make sure to distribute the new encryption to all servers using communication-key-distribute within the next 24 hours");
		
		// Created only after the local crypt update and the screen reminder succeed.
		DormantActionItem.createActionItem();
	}
	
	protected void addValidArguments() throws PssInternalException {
		super.addValidArguments();
		getArguments().addValidArgument("type");
	}
	
}
