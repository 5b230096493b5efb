/*
 * Maps each dialog key to an import handler class and builds a new handler for the requested key,
 * read from the required "dialog" argument. DriverImportSettings then sets the arguments on the
 * result and calls doImport. Unlike the export side, "locations-full" has its own handler class
 * here. doImport's backup step still exports through ExportFactory with the same key.
 */
package com.sydalia.infra.cli.drivers.settingsadmin;

import com.sydalia.infra.cli.core.Arguments;
import com.sydalia.infra.cli.drivers.settingsadmin.grouping.ImportGroupingSettings;
import com.sydalia.infra.cli.drivers.settingsadmin.locations.ImportLocationsSettings;
import com.sydalia.infra.cli.drivers.settingsadmin.locations.ImportLocationsSettingsFull;
import com.sydalia.infra.cli.drivers.settingsadmin.sla.ImportSlaSettings;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.factory.ClassesTable;

public class ImportFactory
{
	/**
	 * Maps from dialog actions to their respective handlers.
	 */
	private ClassesTable<ImportSettings> m_drivers = new ClassesTable<ImportSettings>();
	
	/**
	 * Static caches shared by all factory instances; null means the class has not yet been
	 * resolved by a constructor run.
	 */
	private static Class importGroupingSettingsClass = null;
	private static Class importSlaSettingsClass = null;
	private static Class importLocationsSettingsFullClass = null;
	private static Class importLocationsSettingsClass = null;	
	
	// *************************************************************************
	
	/**
	 * Constructor.
	 */
	public ImportFactory()
	{
		// Add settings types to support
		m_drivers.addClassHandler(
				"locations-full",	
				importLocationsSettingsFullClass != null ? importLocationsSettingsFullClass : (importLocationsSettingsFullClass = (new ImportLocationsSettingsFull[]{}).getClass().getComponentType()) );
				
		// (new X[]{}).getClass().getComponentType() yields X's Class object, which the ternary
		// stores in the cache on first use.
		m_drivers.addClassHandler(
				"locations",	
				importLocationsSettingsClass != null ? importLocationsSettingsClass : (importLocationsSettingsClass = (new ImportLocationsSettings[]{}).getClass().getComponentType()) );
		m_drivers.addClassHandler(
				"grouping",	
				importGroupingSettingsClass != null ? importGroupingSettingsClass : (importGroupingSettingsClass = (new ImportGroupingSettings[]{}).getClass().getComponentType()) );		
		m_drivers.addClassHandler(
				"sla",	
				importSlaSettingsClass != null ? importSlaSettingsClass : (importSlaSettingsClass = (new ImportSlaSettings[]{}).getClass().getComponentType()) );
	}
	
	/**
	 * Returns the driver associated with the input action.
	 * @param arguments The input arguments.
	 */
	public ImportSettings getDriver(
			Arguments arguments) throws PssInternalException
	{
		// The key, for example "grouping", selects ImportGroupingSettings.
		String action = arguments.getArgument("dialog", true);
		ImportSettings importSettings = m_drivers.getClassInstance(action, true);
		return importSettings;
	}
}
