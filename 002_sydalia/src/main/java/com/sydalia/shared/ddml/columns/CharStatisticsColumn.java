/*
 * Adds statistics metadata to a CHAR column: validate builds and checks a StatisticsColumn from
 * the same element, and the two getters delegate to it, so they need validate to have run.
 */
package com.sydalia.shared.ddml.columns;

import com.sydalia.shared.ddml.tables.Table;

import org.jdom.Element;

public class CharStatisticsColumn extends CharColumn implements StatisticableColumn
{
    StatisticsColumn statisticsColumn;

    public CharStatisticsColumn(Element inputColumn, Table inputMotherTable)
    {
        super(inputColumn, inputMotherTable);
    }

    /**
     * The statistics validity is combined after the CHAR checks and can only clear valid, never
     * restore it.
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
