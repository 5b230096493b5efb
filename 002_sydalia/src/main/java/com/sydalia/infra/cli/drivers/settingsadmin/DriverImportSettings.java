package com.sydalia.infra.cli.drivers.settingsadmin;

import com.sydalia.infra.cli.drivers.general.DriverRunThroughMainLocally;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.main.MainInformation;

/**
 * 
 * Command-line driver for importing dialog settings (locations, grouping, sla)
 * 
 */

public class DriverImportSettings extends DriverRunThroughMainLocally
{
	protected void addValidArguments() throws PssInternalException
	{
		// The arguments must match the export driver's, because the import's backup step builds an
		// exporter from the same "dialog" value.
		getArguments().addValidArgument("dialog");
		getArguments().addValidArgument("settingsfile");
		super.addValidArguments();
	}

	/**
	 * Only runs on the main server. The import backs up the current definitions before loading the
	 * file, and the user id is passed along for the stored definitions.
	 */
	protected void doWorkOnMainJvm() throws PssInternalException
	{
		// Verify that this is running on main JVM
		MainInformation.verifyMainServer();
	
		ImportSettings importSettings = (new ImportFactory()).getDriver(getArguments());
		importSettings.setArguments(getArguments());
		importSettings.doImport(getUserId());
	}
}
