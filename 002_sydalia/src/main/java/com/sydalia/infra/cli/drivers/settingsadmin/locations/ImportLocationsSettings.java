/*
 * Runs the location import without removing locations or ranges missing from the file.
 */
package com.sydalia.infra.cli.drivers.settingsadmin.locations;

public class ImportLocationsSettings extends ImportLocationsSettingsFull
{
	@Override
	protected boolean isDeleteOld()
	{
		return false;
	}
}
