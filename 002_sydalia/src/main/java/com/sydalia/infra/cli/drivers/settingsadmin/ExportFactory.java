/*
 * Maps each key accepted by the "dialog" argument to an export handler class and builds a new
 * handler for the requested key. The constructor registers four keys. getDriver reads the argument
 * and asks the table for an instance, after which callers set arguments and call doExport.
 * ImportSettings uses this factory to back up a dialog before importing, so each import key needs
 * a matching key here.
 */
package com.sydalia.infra.cli.drivers.settingsadmin;

import com.sydalia.infra.cli.core.Arguments;
import com.sydalia.infra.cli.drivers.settingsadmin.grouping.ExportGroupingSettings;
import com.sydalia.infra.cli.drivers.settingsadmin.locations.ExportLocationsSettings;
import com.sydalia.infra.cli.drivers.settingsadmin.sla.ExportSlaSettings;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.factory.ClassesTable;

public class ExportFactory
{
	public static final String LOCATIONS 			= "locations";
	public static final String LOCATIONS_FULL		= "locations-full";
	
	
	/**
	 * Maps from dialog actions to their respective handlers.
	 */
	private ClassesTable<ExportSettings> m_drivers = new ClassesTable<ExportSettings>();
	
	/**
	 * Static caches shared by all factory instances; each stays null until a constructor run
	 * resolves it.
	 */
	private static Class exportGroupingSettingsClass = null;	
	private static Class exportSlaSettingsClass = null;	
	private static Class exportLocationsSettingsClass = null;
	
	/**
	 * Constructor.
	 */
	public ExportFactory()
	{
		// Both locations keys share one handler class: the first ternary stores it in the cache,
		// and the second reuses the stored value.
		m_drivers.addClassHandler(
				LOCATIONS_FULL,
				exportLocationsSettingsClass != null ? exportLocationsSettingsClass : (exportLocationsSettingsClass = (new ExportLocationsSettings[]{}).getClass().getComponentType()) );
		m_drivers.addClassHandler(
				LOCATIONS,
				exportLocationsSettingsClass != null ? exportLocationsSettingsClass : (exportLocationsSettingsClass = (new ExportLocationsSettings[]{}).getClass().getComponentType()) );
		
		m_drivers.addClassHandler(
				"grouping",
				exportGroupingSettingsClass != null ? exportGroupingSettingsClass : (exportGroupingSettingsClass = (new ExportGroupingSettings[]{}).getClass().getComponentType()) );			
		
		m_drivers.addClassHandler(
				"sla",
				exportSlaSettingsClass != null ? exportSlaSettingsClass : (exportSlaSettingsClass = (new ExportSlaSettings[]{}).getClass().getComponentType()) );			
	}
	
	/**
	 * Returns the driver associated with the input action.
	 * @param arguments The input arguments.
	 */
	public ExportSettings getDriver(
			Arguments arguments) throws PssInternalException
	{
		// The dialog value, for example "sla", is the lookup key.
		String action = arguments.getArgument("dialog", true);
		ExportSettings exportSettings = m_drivers.getClassInstance(action, true);
		return exportSettings;
	}
}
