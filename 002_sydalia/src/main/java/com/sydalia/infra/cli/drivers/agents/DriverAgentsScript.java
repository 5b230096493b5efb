/*
 * Generates a start or stop script for the agents of one server and ships it there. doWork reads
 * the type and server arguments and has the AgentsScriptBuilder chosen for that server produce the
 * script text. It saves the script under distribution/, marks it executable, and copies it to the
 * server. The server's OS flavor supplies the script extension used in both file names.
 */
package com.sydalia.infra.cli.drivers.agents;

import com.sydalia.infra.agents.core.script.AgentsScriptBuilder;
import com.sydalia.infra.cli.CliLogger;
import com.sydalia.infra.cli.drivers.ScriptDriver;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.types.os.flavors.OsFlavor;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.files.FilesHandler;
import com.sydalia.shared.util.string.EnhancedString;

public class DriverAgentsScript extends ScriptDriver {

	/**
	 * Adds server, type and proxy-alias to the base driver's arguments; doWork later enforces that
	 * type is start or stop.
	 */
	protected void addValidArguments() throws PssInternalException {
		getArguments().addValidArgument("server");
		getArguments().addValidArgument("type");  // should be start or stop
		getArguments().addValidArgument("proxy-alias");
		super.addValidArguments();
	}
	
	protected boolean isPreviousVersionAllowed() throws PssInternalException { return true; }	
	
	public void doWork() throws PssInternalException {
		String operation = getArguments().getArgument("type", true);
		// The server is resolved before the type is checked, so a bad server argument is reported
		// ahead of a bad type.
		DbServer dbServer = getArguments().getServerByArgumentUsingProxyIfRequired(true, false);
		if (!operation.equals("start") && !operation.equals("stop"))
			throw new InfraException(null, "operation should be start or stop");
		OsFlavor flavor = dbServer.getOsFlavor();
		AgentsScriptBuilder builder = AgentsScriptBuilder.getBuilder(dbServer);
		String script = builder.buildScript(operation, dbServer);
		// Local name example: operation stop, server db1, flavor extension sh gives
		// distribution/stop_precise_db1.sh.
		String localScriptName = new StringBuffer().append("distribution/").append(operation).append("_precise_").
						                            append(dbServer.getName()).append(".").append(flavor.getScriptExtension()).toString();
		new EnhancedString(script).saveToFile(localScriptName);
		// The file is made executable locally before transfer, as a runnable script.
		new EnhancedFile(localScriptName).chmod("+x");
		CliLogger.infoToScreen(new StringBuffer().append("Script ").append(localScriptName).append(" was created").toString());
		CliLogger.infoToScreen(new StringBuffer().append("Trying to transfer script to server ").
				               append(dbServer.getName()).toString());
		// The remote name leaves out the server name, so every server receives start_precise or
		// stop_precise with its flavor's extension.
		String remoteScriptName = new StringBuffer().append(operation).append("_precise.").append(flavor.getScriptExtension()).toString();
		new FilesHandler(dbServer).transferFileAlways(localScriptName, remoteScriptName);
		CliLogger.infoToScreen(new StringBuffer().append("Script distribution/").append(remoteScriptName).
				               append(" was created on server ").append(dbServer.getName()).
				               append(". Make sure to copy this to another location.").toString());
	}	
	

}
