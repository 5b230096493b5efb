/*
 * Builds a support file from CLI arguments, running as the main. The mode and the support type are
 * required and the output file is optional. SupportManager gets these together with the servers
 * that the arguments resolve to, does the collection, and returns the value printed to the screen.
 */
package com.sydalia.infra.cli.drivers.general;

import com.sydalia.infra.cli.CliLogger;
import com.sydalia.infra.supportfiles.core.SupportManager;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * Collects the support files (logs, configuration, script output) of the given servers, or of
 * all servers, into one zip file.
 */
public class DriverSupportFiles extends DriverRunThroughMainLocally {

	protected void addValidArguments() throws PssInternalException {
		getArguments().addValidArgument("proxy-alias");
		getArguments().addValidArgument("servers");
		getArguments().addValidArgument("all-servers");
		getArguments().addValidArgument("mode");
		getArguments().addValidArgument("support-type");
		getArguments().addValidArgument("output-file");
		// The base driver's arguments are added after this driver's own.
		super.addValidArguments();
	}

	protected void doWorkOnMainJvm() throws PssInternalException {
		String mode = getArguments().getArgument("mode", true);
		String type = getArguments().getArgument("support-type", true);
		// When no output file is given, null is passed on to SupportManager.
		String outputFile = getArguments().getArgument("output-file", false);
		SupportManager manager = new SupportManager(null, mode, type, getArguments().getDbServers(false), outputFile);
		// The value returned by doWork follows the "support file: " label on screen.
		CliLogger.infoToScreen("support file: " + manager.doWork());
	}
}
