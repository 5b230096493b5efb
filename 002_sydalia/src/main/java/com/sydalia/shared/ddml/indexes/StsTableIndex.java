package com.sydalia.shared.ddml.indexes;

import com.sydalia.shared.ddml.tables.Table;

import org.jdom.Element;

/**
 * An index of an STS table. Unlike other statistics table indexes it is created on the table
 * itself, not on its partition table.
 */
public class StsTableIndex extends StatisticsTableIndex
{
	/**
	 * Adds no behaviour of its own; construction is that of the statistics index.
	 */
	public StsTableIndex(Element inputIndex, Table inputMotherTable)
	{
		super(inputIndex, inputMotherTable);
	}
}
