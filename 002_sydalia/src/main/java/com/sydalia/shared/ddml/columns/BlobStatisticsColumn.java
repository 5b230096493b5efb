/*
 * Adds statistics metadata to a BLOB column: validate builds a StatisticsColumn from the same
 * element, and getType and getLastLevelLiteral delegate to it, so validate must run before either
 * getter.
 */
package com.sydalia.shared.ddml.columns;

import com.sydalia.shared.ddml.tables.Table;

import org.jdom.Element;

public class BlobStatisticsColumn extends BlobColumn implements StatisticableColumn
{
    StatisticsColumn statisticsColumn;

    public BlobStatisticsColumn(Element inputColumn, Table inputMotherTable)
    {
        super(inputColumn, inputMotherTable);
    }

    /**
     * The statistics result can only clear valid, so the column passes only if both the BLOB
     * checks and the statistics checks pass.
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
