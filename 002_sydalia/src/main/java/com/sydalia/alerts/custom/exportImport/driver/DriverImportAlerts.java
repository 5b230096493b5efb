/*
 * A command-line script that loads a custom alert archive back into the database. doWork checks
 * that the input file exists, optionally empties every alert table, then picks one of two import
 * paths in CustomAlertsImportHandler: a plain import, or one that rewrites ids through a mapping
 * file.
 */
package com.sydalia.alerts.custom.exportImport.driver;

import com.sydalia.alerts.custom.exportImport.Utils;
import com.sydalia.alerts.custom.exportImport.handler.CustomAlertsCleanHandler;
import com.sydalia.alerts.custom.exportImport.handler.CustomAlertsImportHandler;
import com.sydalia.infra.cli.drivers.ScriptDriver;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.logger.wrapper.LogServices;
import com.sydalia.shared.util.logger.wrapper.LogWizard;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.roles.core.permissions.Permission;

import java.io.File;

public class DriverImportAlerts extends ScriptDriver{

   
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
	   
	   // Mandatory argument; a call without it, or naming no file, is rejected before any table is
	   // cleared.
	   String inputZipFile = getArguments().getArgument("input-file", true);
	   // isFile is false for a missing path and also for a directory, so both cases end here with
	   // an InfraException.
	   if (!new File(inputZipFile).isFile()) {
	      throw new InfraException(null, "Input file does not exist - " + inputZipFile);
	   }
	   boolean clear = Boolean.valueOf(getArguments().getArgument("clear", false));	   
	   // Clearing runs before either import, so the imported rows land in emptied tables rather
	   // than next to the old ones.
	   if(clear)
	   {
	      CustomAlertsCleanHandler.cleanAllAlertTables();
	   }
	   
	   String mappingFile = getArguments().getArgument("id-mapping-file", false);
	   
	   // Without a mapping file the plain import runs with its instance-id check switched on; the
	   // mapping import always deletes rows whose instance ids do not exist, so both paths drop
	   // such rows.
	   if(mappingFile == null)
	   {	   
	      CustomAlertsImportHandler.importCustomAlertsData(inputZipFile, true);
	   }
	   else
	   {
	      CustomAlertsImportHandler.importCustomAlertsWithMapping(inputZipFile, mappingFile);
	   }
	   
	   	   
	}
	
	/**
	 * Defines valid arguments.
	 * @throws PssInternalException
	 */
	protected void addValidArguments() throws PssInternalException 
	{
		getArguments().addValidArgument("input-file");
		getArguments().addValidArgument("clear");
		getArguments().addValidArgument("id-mapping-file");
		
		super.addValidArguments();
	}

}
