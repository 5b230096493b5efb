/*
 * A command-line script that writes the custom alert definitions, and optionally their instance
 * data, into one zip archive. doWork prepares the CLI process, reads the optional
 * include-instance-data flag and the target path, then passes both to CustomAlertsExportHandler,
 * which builds the archive.
 */
package com.sydalia.alerts.custom.exportImport.driver;

import com.sydalia.alerts.custom.exportImport.Utils;
import com.sydalia.alerts.custom.exportImport.handler.CustomAlertsExportHandler;
import com.sydalia.infra.cli.drivers.ScriptDriver;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.logger.wrapper.LogServices;
import com.sydalia.shared.util.logger.wrapper.LogWizard;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.roles.core.permissions.Permission;

public class DriverExportAlerts extends ScriptDriver{

   
   private static LogServices logger;
	
	/**
	 * Defines the Log Services using the logger "wrapper".
	 * @return Log Services.
	 */
	public static LogServices getLogger() 
	{
		if (logger == null) {
			logger = LogWizard.getLogger("com.sydalia.alerts.custom.exportImport.driver",
				"PU", 
				"PUPNT", true);
		}
		
		return logger;
	}
	
	
	/**
	 * This driver requires the administrate-execute permission.
	 */
	protected Permission getRequiredPermission() throws PssInternalException 
	{
		return UserPermissionsManager.ADMINISTRATE_EXECUTE;
	}

	public void doWork() throws PssInternalException {

	   Utils.setupAsMainOrProxyForCLI();
	   
	   // An absent value or any value other than "true" gives false, so by default only the
	   // definition rows are exported.
	   boolean includeInstanceData = Boolean.valueOf(getArguments().getArgument("include-instance-data", false));	   
	   // The target path comes from the base-class helper, given the name "custom_alerts_export"
	   // and the ".zip" extension; "output-file" is registered below as a valid argument.
	   String targetFile = getOutputFile("custom_alerts_export", ".zip", false);
	   
	   CustomAlertsExportHandler.exportCustomAlertsData(targetFile, includeInstanceData);
	   	   
	}
	
	/**
	 * Defines valid arguments.
	 * @throws PssInternalException
	 */
	protected void addValidArguments() throws PssInternalException 
	{
		getArguments().addValidArgument("output-file");
		getArguments().addValidArgument("include-instance-data");
		
		super.addValidArguments();
	}

}
