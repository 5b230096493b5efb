/*
 * Prepares and starts the FP agent after the upgrade. It writes a timestamped first-start marker
 * file, then builds the ps_control start command from the local path separator and script
 * extension. It runs the command, waits for it to finish and logs its combined output. It then
 * blocks until the listener reports startup.
 */
package com.sydalia.infra.upgrade.v96xToV961;

import com.sydalia.infra.setup.components.installers.server.ListenerStartupWait;
import com.sydalia.infra.upgrade.UpgradeLogger;
import com.sydalia.shared.util.command.Command;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.os.LocalOsDetails;

public class I3fpAgentInstallAndStart
{
   public void doWork () throws PssInternalException
   {
      new EnhancedFile("./products/i3fp/security/etc/first_start_communication").createWithTimestampData();

      LocalOsDetails os = new LocalOsDetails();
      // With a separator of "/" and an extension of "sh", this builds
      // "./products/i3fp/bin/ps_control.sh -o start -t FP".
      String commandLine = new StringBuffer().
         append(".").
         append(os.getPathSeparator()).
         append("products").
         append(os.getPathSeparator()).
         append("i3fp").
         append(os.getPathSeparator()).
         append("bin").
         append(os.getPathSeparator()).
         append("ps_control.").
         append(os.getScriptExtension()).
         append(" -o start -t FP").
         toString();
      Command command = new Command(commandLine);
      command.run();
      command.waitForCompletion();
      
      UpgradeLogger.getLogger().
         fine(new StringBuffer().append("result from install:").append(command.getAllResult()).toString());

      // 10*60*1000L is 600000 ms, ten minutes; the L suffix keeps the product in long arithmetic.
      new ListenerStartupWait(null, true).waitForStartup(10*60*1000L, true);
   }
}
