package com.sydalia.insight.setup.components.types.protocoltype;

/**
 * Citrix, monitored through its ICA protocol; its tiers get the "other" technology defaults and the CTX application.
 */
public class OtherProtocolTypeCitrix extends OtherProtocolType
{
	public OtherProtocolTypeCitrix()
	{
		// Passes "citrix" and "ICA"; unlike the "other" type, the two arguments differ.
		super("citrix", "ICA");
	}
}
