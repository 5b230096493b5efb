package com.sydalia.shared.util.thin;

import com.sydalia.shared.util.exception.PssInternalException;

import java.util.LinkedList;

/**
 * The tables of one thin package, and their form as thin data.
 */
public interface InterfaceThinTablesManager {
	public LinkedList<InterfaceThinTable> getTables();

	public InterfaceThinTable addTable(String tableName, String... columns) throws PssInternalException;

	public InterfaceThinDataElement getData() throws PssInternalException;
}
