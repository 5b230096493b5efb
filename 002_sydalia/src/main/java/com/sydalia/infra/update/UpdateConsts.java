package com.sydalia.infra.update;

/**
 * The version that this build of the infrastructure installs and upgrades to.
 */
public class UpdateConsts
{
	/** the version, as the update manifests compare it */
	public static final String VERSION = "9.6.3";

	/** the version without its dots, as ids and folder names carry it */
	public static final String VERSION_BARE = "963";
}
