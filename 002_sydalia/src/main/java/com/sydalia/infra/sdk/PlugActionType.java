/*
 * A fixed set of two plug action values, "plug-in" and "plug-out", built on I3Enum.
 */
package com.sydalia.infra.sdk;

import com.sydalia.shared.util.enums.base.I3Enum;
import com.sydalia.shared.util.exception.PssInternalException;

public class PlugActionType extends I3Enum
{

	private PlugActionType(String typeName)
	{
		super(PlugActionType.class, typeName);
	}

	/**
	 * Looks a value up by its string, for example "plug-out" gives PLUG_OUT, and casts the I3Enum
	 * result.
	 */
	public static PlugActionType getEnumByName(String name) throws PssInternalException
	{
		return (PlugActionType) I3Enum.getEnumByValue(PlugActionType.class, name);
	}

	public static final PlugActionType PLUG_IN = new PlugActionType("plug-in");
	public static final PlugActionType PLUG_OUT = new PlugActionType("plug-out");

}
