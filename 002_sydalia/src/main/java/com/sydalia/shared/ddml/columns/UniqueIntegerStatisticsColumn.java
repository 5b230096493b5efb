/*
 * Adds statistics metadata to a unique integer column. validate builds a StatisticsColumn from the
 * column element, runs the base validation and then the statistics validation, and sets valid to
 * false if the statistics part fails. getType and getLastLevelLiteral delegate to that object, so
 * validate must run first.
 */
package com.sydalia.shared.ddml.columns;

public class UniqueIntegerStatisticsColumn extends UniqueIntegerColumn implements StatisticableColumn
{
	StatisticsColumn statisticsColumn;

	public UniqueIntegerStatisticsColumn(org.jdom.Element inputColumn, com.sydalia.shared.ddml.tables.Table inputMotherTable)
	{
		super(inputColumn, inputMotherTable);
	}

	public void validate(org.jdom.Element column)
	{
		statisticsColumn = new StatisticsColumn(column);

		// Validate the base class
		super.validate(column);

		// Validate the statistics data
		statisticsColumn.validate(column);
		if (!statisticsColumn.isValid())
			valid = false;
	}

	public String getType()
	{
		return statisticsColumn.getType();
	}

	
	public String getLastLevelLiteral()
	{
		return statisticsColumn.getLastLevelLiteral();
	}
	
}
