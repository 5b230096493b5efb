package com.sydalia.infra.renamemove.core.focal;

/**
 * The values of the "focal-admin-mode" setup parameter: how a setup treats an existing focal.
 */
public class FocalAdminMode
{
	/** a plain setup */
	public static final String NONE = "none";
	/** the focal is moved to another server */
	public static final String MOVE = "move";
}
