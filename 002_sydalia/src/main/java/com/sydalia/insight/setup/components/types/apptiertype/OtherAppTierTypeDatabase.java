package com.sydalia.insight.setup.components.types.apptiertype;

/**
 * An "other" tier that holds the data.
 */
public class OtherAppTierTypeDatabase extends OtherAppTierType
{
	public OtherAppTierTypeDatabase()
	{
		// Passes "database" for both constructor arguments.
		super("database", "database");
	}
}
