/*
 * Defines the two Oracle connection modes, SYSDBA and Normal, as Code values, each with a sort
 * rank. A lazily built table supports lookup by name and a listing sorted by rank.
 */
package com.sydalia.oracle.setup.components.types;

import com.sydalia.shared.util.collection.Code;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.factory.ObjectsTable;

import java.util.Collections;
import java.util.LinkedList;

public class OracleConnectAs extends Code implements Comparable
{
	public static OracleConnectAs SYSDBA = new OracleConnectAs("SYSDBA", 1);
	public static OracleConnectAs NORMAL = new OracleConnectAs("Normal", 2);
	/**
	 * Stays null until the first lookup or listing, and loadTable fills it once.
	 */
	private static ObjectsTable<OracleConnectAs> m_types = null;
	private int m_order = 0;
	
	protected OracleConnectAs(String value, int order)
	{
		super(value);
		m_order = order;
	}
	
	/**
	 * The table is built and assigned only when m_types is null, so later calls reuse it.
	 */
	private static void loadTable() throws PssInternalException
	{
		if (m_types == null)
		{
			ObjectsTable<OracleConnectAs> table = new ObjectsTable<OracleConnectAs>();
			table.addType(NORMAL);
			table.addType(SYSDBA);
			m_types = table;
		}
	}

	/**
	 * Compares by rank alone: SYSDBA has rank 1 and Normal has rank 2, so SYSDBA sorts first.
	 */
	public int compareTo(OracleConnectAs other)
	{
		return new Integer(m_order).compareTo(other.m_order);

	}
	
	public static OracleConnectAs getByName(String name) throws PssInternalException
	{
		loadTable();
		return m_types.get(name);
	}
	
	public static LinkedList<OracleConnectAs> getAllTypes() throws PssInternalException
	{
		loadTable();
		LinkedList<OracleConnectAs> types = new LinkedList<OracleConnectAs>();
		types.addAll(m_types.getAll());
		// The table adds NORMAL before SYSDBA, but sorting by rank returns [SYSDBA, Normal] on
		// every call.
		Collections.sort(types);
		
		return types;
	}

	// Implements the raw Comparable contract by delegating to the typed comparison.
	public int compareTo(Object object)
	{
		return compareTo((OracleConnectAs) object);
	}
}
