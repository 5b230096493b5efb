package com.sydalia.shared.ddml.indexes;

import com.sydalia.shared.ddml.tables.Table;

import org.jdom.Element;

/**
 * Builds the foreign key of a foreign-key element of a table.
 */
public class ForeignKeysFactory
{
	public static ForeignKey createForeignKey(Element inputForeignKey, Table inputMotherTable)
	{
		// Always builds a foreign key; no DBMS filter is applied, unlike for indexes.
		return new ForeignKey(inputForeignKey, inputMotherTable);
	}
}
