package com.sydalia.shared.ddml.indexes;

import com.sydalia.shared.ddml.DatabaseEntity;
import com.sydalia.shared.ddml.DdmlFileReader;
import com.sydalia.shared.ddml.tables.BaselineTable;
import com.sydalia.shared.ddml.tables.DimensionTable;
import com.sydalia.shared.ddml.tables.EventsTable;
import com.sydalia.shared.ddml.tables.StatisticsTable;
import com.sydalia.shared.ddml.tables.StsTable;
import com.sydalia.shared.ddml.tables.Table;

import org.jdom.Element;

/**
 * Builds the Index subclass for an index-definition element, chosen by the kind of its table.
 */
public class IndicesFactory
{
	/**
	 * @return the index, or null when the element names another DBMS than the one read for
	 */
	public static Index createIndex(Element inputIndex, Table inputMotherTable)
	{
		String dbms = inputIndex.getAttributeValue(DatabaseEntity.dbmsS);
		// An element without a dbms attribute applies to every DBMS. The name is compared ignoring
		// case.
		if (dbms != null && !dbms.equalsIgnoreCase(DdmlFileReader.dbms))
		{
			return null;
		}
		// The first matching kind wins, so the order of these checks decides the index of a table
		// that is of several kinds.
		if (inputMotherTable instanceof StsTable)
		{
			return new StsTableIndex(inputIndex, inputMotherTable);
		}
		if (inputMotherTable instanceof StatisticsTable)
		{
			return new StatisticsTableIndex(inputIndex, inputMotherTable);
		}
		if (inputMotherTable instanceof BaselineTable)
		{
			return new BaselineTableIndex(inputIndex, inputMotherTable);
		}
		if (inputMotherTable instanceof DimensionTable)
		{
			return new DimensionTableIndex(inputIndex, inputMotherTable);
		}
		if (inputMotherTable instanceof EventsTable)
		{
			return new EventsTableIndex(inputIndex, inputMotherTable);
		}
		// Any other table kind gets an internal table index.
		return new InternalTableIndex(inputIndex, inputMotherTable);
	}

	/**
	 * @return a standalone index on the table that its table-name attribute names
	 */
	public static Index createIndex(Element inputIndex)
	{
		// No DBMS filter here: a standalone index is built whatever its dbms attribute says.
		return new StandaloneIndex(inputIndex, inputIndex.getAttributeValue(Index.tableNameS));
	}
}
