package com.sydalia.shared.ddml.statistics;

import com.sydalia.shared.ddml.DatabaseEntity;
import com.sydalia.shared.ddml.DdmlFileReader;
import com.sydalia.shared.ddml.tables.Table;

import org.jdom.Element;

/**
 * Builds the statistics of a statistics element of a table.
 */
public class StatisticsFactory
{
	/**
	 * @return the statistics, or null when the element names another DBMS than the one read for
	 */
	public static Statistics createStatistics(Element inputStatistics, Table inputMotherTable)
	{
		String dbms = inputStatistics.getAttributeValue(DatabaseEntity.dbmsS);
		// An element without a dbms attribute applies to every DBMS. The name is compared ignoring
		// case.
		if (dbms != null && !dbms.equalsIgnoreCase(DdmlFileReader.dbms))
		{
			return null;
		}
		return new Statistics(inputStatistics, inputMotherTable);
	}
}
