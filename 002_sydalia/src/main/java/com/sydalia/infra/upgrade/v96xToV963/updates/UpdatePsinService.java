/*
 * Command-line tool that refreshes Windows service executables. For each product service in a
 * fixed list whose .exe is present under the working directory, it runs a batch copy script. It
 * then uninstalls an older .NET collector service if that executable remains. doWork wraps this in
 * logging and a setup-mode output handler, reports any failure as a UI error and exits with status
 * 0 either way.
 */
package com.sydalia.infra.upgrade.v96xToV963.updates;

import com.sydalia.shared.util.command.CommandDynamicBufferStdHandles;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.logger.LogService;
import com.sydalia.shared.util.logger.Logger;
import com.sydalia.shared.util.setup.ScriptOutputHandler;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.ui.UiMessage;

import java.io.File;

public class UpdatePsinService {
    /**
     * Assigned only in doWork, so update, handleService and uninstallService must run after it.
     */
    private Logger m_logger;

	public static void main(String[] args) {
		UpdatePsinService rgaUpgradeReg = new UpdatePsinService();
		rgaUpgradeReg.doWork();
	}

	private void doWork() {
		m_logger = LogService.loadLogger(this.getClass().getName(), null, "IN", "INBA", null, null, false, "infra.psin_service");
		ScriptOutputHandler outputHandler = new ScriptOutputHandler();
		outputHandler.setSetupMode(true);

		try {
			update();
			outputHandler.done();
		}
		catch(Throwable e) {
			outputHandler.reportError(new UiMessage(11332, "update service failed"));
			m_logger.severe("-1", e);
		}

		// Reached after both success and failure, so the process exit status does not show whether
		// the update worked.
		System.exit(0);
	}

    private void update() throws PssInternalException {
	    handleService("products/dotnet/bin/psdn_sts");
	    handleService("products/foresight/bin/psfs_focal");
	    handleService("products/insight/bin/psis_focal");
	    handleService("products/j2ee/bin/psje_j2c");
	    handleService("products/oracle/bin/psor_fp");
	    handleService("products/pulse/bin/pspu_point");
	    handleService("products/pulse/bin/pspf_focal");
	    handleService("products/pw/bin/pspw_focal");
	    handleService("products/sap/bin/pssp_dataloader");
	    handleService("products/sap/bin/pssp_focal");
	    handleService("products/sql-server/bin/pssq_focal");
	    handleService("products/sybase/bin/pssy_focal");
	    handleService("products/tpm/bin/pstp_focal");
	    handleService("products/www/bin/psww_dataloader");
	    handleService("products/www/bin/psww_focal");
	    handleService("products/www/bin/psww_webcollector");

	    uninstallService();
    }

	public void uninstallService() throws PssInternalException {
		String oldServicePath = "products/dotnet/bin/psdn_col_service.exe";
		// There is nothing to uninstall when the old executable is absent; the path is relative to
		// the working directory.
		if(!(new File(oldServicePath).exists())) {
			return;
		}

		String command = oldServicePath + " -o uninstall";
		m_logger.config("-1", "running command: " + command, null);
		CommandDynamicBufferStdHandles commandObj = new CommandDynamicBufferStdHandles(command);
		commandObj.run();
		// The output is logged at config level and not inspected, so the step continues whatever
		// the command printed.
		String commandResult = commandObj.getAllResult();
		m_logger.config("-1", "result is: " + commandResult, null);
	}

    private void handleService(String a_servicePathNoExe) throws PssInternalException {
	    File serviceFile = new File(a_servicePathNoExe + ".exe");
	    if(!(serviceFile.exists())) {
	    	return;
	    }

	    // Example: products/www/bin/psww_focal.exe exists, so the script receives
	    // products\www\bin\psww_focal, without the .exe suffix, as its argument.
	    a_servicePathNoExe = new EnhancedString(a_servicePathNoExe).replaceAll("/", "\\");

        String command = "infra\\bin\\psin_service_copy.bat " + a_servicePathNoExe;
        m_logger.config("-1", "running command: " + command, null);
        CommandDynamicBufferStdHandles commandObj = new CommandDynamicBufferStdHandles(command);
        commandObj.run();
        String commandResult = commandObj.getAllResult();
        m_logger.config("-1", "result is: " + commandResult, null);
    }
}
