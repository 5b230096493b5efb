package com.sydalia.insight.setup.components.types.apptiertype;

/**
 * An "other" tier that runs the application logic.
 */
public class OtherAppTierTypeApplication extends OtherAppTierType
{
	public OtherAppTierTypeApplication()
	{
		// Passes "application" for both constructor arguments.
		super("application", "application");
	}
}
