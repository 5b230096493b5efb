/*
 * Decimal column that also carries statistics metadata. Validation runs the decimal checks and
 * then the StatisticsColumn checks, and a failure in either marks the column invalid.
 */
package com.sydalia.shared.ddml.columns;

import com.sydalia.shared.ddml.tables.Table;

import org.jdom.Element;

public class DecimalStatisticsColumn extends DecimalColumn implements StatisticableColumn
{
	StatisticsColumn statisticsColumn;

	public DecimalStatisticsColumn(Element inputColumn, Table inputMotherTable)
	{
		super(inputColumn, inputMotherTable);
	}

	public void validate(Element column)
	{
		// The two getters below delegate to this object, so validate must run before either of
		// them is called.
		statisticsColumn = new StatisticsColumn(column);
		super.validate(column);
		statisticsColumn.validate(column);

		if(statisticsColumn.isValid() == false)
			valid = false;
	}

	public String getType()
	{
		return(statisticsColumn.getType());
	}

	public String getLastLevelLiteral()
	{
		return(statisticsColumn.getLastLevelLiteral());
	}
}
