/*
 * Defines the two update modes as fixed constants. produce looks a mode up by its code in a table
 * that it builds on its first call and keeps for later calls. Each mode's text resource is its
 * code prefixed with "IN_UPDATE_MODE_".
 */
package com.sydalia.infra.update.core;

import com.sydalia.shared.util.collection.Code;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.factory.ObjectsTable;

/**
 * How the user picks the updates: typical (the recommended set is chosen for him) or manual.
 */
public class I3UpdateMode extends Code
{
	public static final I3UpdateMode TYPICAL = new I3UpdateMode("TYPICAL");
	public static final I3UpdateMode MANUAL = new I3UpdateMode("MANUAL");

	private static ObjectsTable<I3UpdateMode> m_types = null;

	public static synchronized I3UpdateMode produce(String code) throws PssInternalException
	{
		// The table is filled in a local variable and stored only when complete.
		if (m_types == null)
		{
			ObjectsTable<I3UpdateMode> types = new ObjectsTable<I3UpdateMode>();
			types.addType(TYPICAL);
			types.addType(MANUAL);
			m_types = types;
		}
		return m_types.get(code);
	}

	private I3UpdateMode(String code)
	{
		super(code);
	}

	protected String getResourceTextPrefix()
	{
		return "IN_UPDATE_MODE_";
	}
}
