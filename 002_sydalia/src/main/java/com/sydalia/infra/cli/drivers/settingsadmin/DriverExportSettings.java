package com.sydalia.infra.cli.drivers.settingsadmin;

import com.sydalia.infra.cli.drivers.general.DriverRunThroughMainLocally;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.main.MainInformation;

/**
 * 
 * Command-line driver for exporting the definitions of one dialog
 * 
 */

public class DriverExportSettings extends DriverRunThroughMainLocally
{
	/**
	 * Needs the main server, since the export reads definitions through the main database pool;
	 * the dialog argument chooses which exporter runs.
	 */
	protected void doWorkOnMainJvm() throws PssInternalException
	{
		// Verify that this is running on main JVM
		MainInformation.verifyMainServer();
		
		ExportSettings exportSettings = (new ExportFactory()).getDriver(getArguments());
		exportSettings.setArguments(getArguments());
		exportSettings.doExport();
	}
	
	protected void addValidArguments() throws PssInternalException
	{
		// Both "dialog" and "settingsfile" are read later as required arguments, so each has to be
		// registered as valid here.
		getArguments().addValidArgument("dialog");
		getArguments().addValidArgument("settingsfile");
		super.addValidArguments();
	}
}
