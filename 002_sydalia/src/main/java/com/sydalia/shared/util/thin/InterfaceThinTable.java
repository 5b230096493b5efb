package com.sydalia.shared.util.thin;

import com.sydalia.shared.util.exception.PssInternalException;

import java.util.LinkedList;

/**
 * A named table of thin data: its columns and its rows of values.
 */
public interface InterfaceThinTable {
	public void addRow(String... values) throws PssInternalException;

	public LinkedList<String[]> getRows();

	public String[] getColumns();

	public String getName();
}
