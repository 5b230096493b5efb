/*
 * Adds statistics metadata to a BOOLEAN column by validating a StatisticsColumn built from the
 * same element and delegating getType and getLastLevelLiteral to it, so validate must run first.
 */
package com.sydalia.shared.ddml.columns;

import com.sydalia.shared.ddml.tables.Table;

import org.jdom.Element;

public class BooleanStatisticsColumn extends BooleanColumn implements StatisticableColumn
{
    StatisticsColumn statisticsColumn;

    public BooleanStatisticsColumn(Element inputColumn, Table inputMotherTable)
    {
        super(inputColumn, inputMotherTable);
    }

    public void validate(Element column){
        // The flag starts at true so that only failures found during this call, in the superclass
        // checks or the statistics checks, can clear it.
        this.valid = true;
        statisticsColumn = new StatisticsColumn(column);

        // validate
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
