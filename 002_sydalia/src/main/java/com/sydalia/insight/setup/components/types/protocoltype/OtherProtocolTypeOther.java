package com.sydalia.insight.setup.components.types.protocoltype;

/**
 * Any protocol of an "other" tier that has no type of its own.
 */
public class OtherProtocolTypeOther extends OtherProtocolType
{
	public OtherProtocolTypeOther()
	{
		// Passes "other" for both arguments, as the fallback type.
		super("other", "other");
	}
}
