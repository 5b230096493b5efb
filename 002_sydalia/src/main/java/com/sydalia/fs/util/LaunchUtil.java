package com.sydalia.fs.util;

import com.sydalia.shared.util.exception.PssInternalException;

/**
 * Whether a report that is saved is also launched for the user, kept in the registry beside the
 * PDF save options.
 */
public class LaunchUtil
{
	private static final RegistryElement LaunchFlagElement = new RegistryElement("/registry/products/foresight/focalpoint/LAUNCH");

	/** Off when the registry holds no flag. */
	public static boolean getLaunchFlag()
	{
		// A report is launched only when the PDF save flag is also on; GetLaunchDetails checks
		// both.
		return LaunchFlagElement.getBoolean(false);
	}

	public static void setLaunchFlag(boolean launch) throws PssInternalException
	{
		LaunchFlagElement.setBoolean(launch);
	}
}
