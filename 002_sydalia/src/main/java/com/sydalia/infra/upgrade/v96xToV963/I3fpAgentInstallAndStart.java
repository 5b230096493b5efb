/*
 * Writes a timestamped first-start communication file, then starts the FP agent through the
 * ps_control script and waits for that command to finish. It logs the command's output, then
 * blocks until the listener starts, waiting up to 600000 ms, which is ten minutes.
 */
package com.sydalia.infra.upgrade.v96xToV963;

import com.sydalia.infra.setup.components.installers.server.ListenerStartupWait;
import com.sydalia.infra.upgrade.UpgradeLogger;
import com.sydalia.shared.util.command.Command;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.os.LocalOsDetails;

public class I3fpAgentInstallAndStart
{
	public void doWork()
	throws PssInternalException
	{
		//create first start communication file
		new EnhancedFile("./products/i3fp/security/etc/first_start_communication").createWithTimestampData();
		
		//start the FP agent before waiting for the listener
		LocalOsDetails os = new LocalOsDetails();
		// With separator "/" and extension "sh", this yields "./products/i3fp/bin/ps_control.sh -o
		// start -t FP".
		String commandLine = "." + os.getPathSeparator() +
			"products" + os.getPathSeparator() +
			"i3fp" + os.getPathSeparator() +
			"bin" + os.getPathSeparator() +
			"ps_control." + os.getScriptExtension() + " -o start -t FP";
		
		Command command = new Command(commandLine);
		command.run();
		command.waitForCompletion();
		// Only the output is logged here, and the step then moves straight on to the listener
		// wait.
		UpgradeLogger.getLogger().fine("result from install:" + command.getAllResult());
		
		//wait and go on
		new ListenerStartupWait(null, true).waitForStartup(600000L, true);
	}
}
