/*
 * A command-line script that empties the custom alert data, either every alert table or only the
 * instance data, depending on one optional flag. doWork first prepares the CLI process through
 * Utils, then hands the whole job to CustomAlertsCleanHandler, so the driver itself touches no
 * table.
 */
package com.sydalia.alerts.custom.exportImport.driver;

import com.sydalia.alerts.custom.exportImport.Utils;
import com.sydalia.alerts.custom.exportImport.handler.CustomAlertsCleanHandler;
import com.sydalia.infra.cli.drivers.ScriptDriver;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.logger.wrapper.LogServices;
import com.sydalia.shared.util.logger.wrapper.LogWizard;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.roles.core.permissions.Permission;

public class DriverClearAlerts extends ScriptDriver{

   
   private static LogServices logger;
	
	/**
	 * Defines the Log Services using the logger "wrapper".
	 * @return Log Services.
	 */
	public static LogServices getLogger() 
	{
		// The logger is created on the first call and reused afterwards; each driver class keeps
		// its own copy.
		if (logger == null) {
			logger = LogWizard.getLogger("com.sydalia.alerts.custom.exportImport.driver",
				"PU", 
				"PUPNT", true);
		}
		
		return logger;
	}
	
	
	
	
	protected Permission getRequiredPermission() throws PssInternalException 
	{
		return UserPermissionsManager.ADMINISTRATE_EXECUTE;
	}

	public void doWork() throws PssInternalException {

	   Utils.setupAsMainOrProxyForCLI();
	   
	   // Boolean.valueOf gives false when the flag is absent (null) or holds anything other than
	   // "true" in any letter case, so the full clean is the default.
	   boolean clearInstanceData = Boolean.valueOf(getArguments().getArgument("clear-only-instance-data", false));	   
	   if(clearInstanceData)
	   {
	      CustomAlertsCleanHandler.cleanAlertInstanceData();
	   }
	   else
	   {
	      CustomAlertsCleanHandler.cleanAllAlertTables();
	   }
	   
	
	}
	
	@Override
	protected void addValidArguments() throws PssInternalException 
	{
		getArguments().addValidArgument("clear-only-instance-data");
		
		super.addValidArguments();
	}

}
