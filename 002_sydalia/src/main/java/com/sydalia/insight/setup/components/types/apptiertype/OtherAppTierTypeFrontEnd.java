package com.sydalia.insight.setup.components.types.apptiertype;

/**
 * An "other" tier that serves the end users.
 */
public class OtherAppTierTypeFrontEnd extends OtherAppTierType
{
	public OtherAppTierTypeFrontEnd()
	{
		// Passes "front-end" for both constructor arguments.
		super("front-end", "front-end");
	}
}
