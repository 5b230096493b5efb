/*
 * Adds statistics metadata to a CLOB column: validate builds a StatisticsColumn from the same
 * element and validates it after the CLOB checks, and getType and getLastLevelLiteral delegate to
 * it, so validate must be called first.
 */
package com.sydalia.shared.ddml.columns;

import com.sydalia.shared.ddml.tables.Table;

import org.jdom.Element;

public class ClobStatisticsColumn extends ClobColumn implements StatisticableColumn
{
    StatisticsColumn statisticsColumn;

    public ClobStatisticsColumn(Element inputColumn, Table inputMotherTable)
    {
        super(inputColumn, inputMotherTable);
    }

    /**
     * The statistics checks can only clear valid, so both sets of checks must pass for the column
     * to remain valid.
     */
    public void validate(Element column){
        statisticsColumn = new StatisticsColumn(column);

        //validate
        super.validate(column);
        statisticsColumn.validate(column);

        if (!statisticsColumn.isValid())
            this.valid = false;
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
