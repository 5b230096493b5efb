package com.sydalia.infra.cli.drivers.install;

import com.sydalia.infra.cli.drivers.general.DriverRunThroughMainLocally;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.components.installers.server.SetupFile;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * Writes the setup file (setup.xml) of a server known to the main, for a manual install of that
 * server.
 */
public class DriverProduceSetupFile extends DriverRunThroughMainLocally {

	@Override
	protected void addValidArguments() throws PssInternalException {
		getArguments().addValidArgument("proxy-alias");
		getArguments().addValidArgument("server");
		getArguments().addValidArgument("output-file");
		super.addValidArguments();
	}

	@Override
	protected void doWorkOnMainJvm() throws PssInternalException {
		// The server is looked up from the arguments, through the proxy alias where required.
		DbServer server = getArguments().getServerByArgumentUsingProxyIfRequired(false, false);
		// The setup file is written to the output file that the arguments give.
		new SetupFile(server).create(getOutputFile("setup"));
		informOnFile();
	}
}
