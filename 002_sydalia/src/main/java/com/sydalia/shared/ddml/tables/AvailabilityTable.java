/*
 * Availability-type statistics table. It fixes the tablespace size at "small" and, after the
 * inherited validation, checks its own mandatory columns.
 */
package com.sydalia.shared.ddml.tables;

import org.jdom.Element;

public class AvailabilityTable extends StatisticsTable {
    
    public final static String REAL_AVAILABILITY_COL = "REAL_AVAILABILITY_AVG";
    public final static String AVAIL_WITH_DOWNTIME_COL = "AVAIL_WITH_DOWNTIME_AVG";
    public final static String REAL_UNAVAILABILITY_COL = "REAL_UNAVAILABILITY_SUM";
    public final static String UNAVAIL_WITH_DOWNTIME_COL = "UNAVAIL_WITH_DOWNTIME_SUM";
        
    /**
     * Two rows of five fields, passed to the inherited checkColumnsValidity. The unavailability
     * column-name constants are not part of this check.
     */
    protected static String[][] availMandatoryColumns = { 
            { REAL_AVAILABILITY_COL, "INTEGER", "AVG", "3", "FALSE" },
            { AVAIL_WITH_DOWNTIME_COL, "INTEGER", "AVG", "3", "TRUE" } };

    public AvailabilityTable(Element inputTable) {
        super(inputTable);
        tbsSize = "small";
    }

    protected void validate(Element table) {
        super.validate(table);
        // Runs after super.validate, so these columns are checked in addition to the parent's
        // checks.
        checkColumnsValidity(availMandatoryColumns);
    }

    public String getTableType() {
        return "AVAILABILITY";
    }

    @Override
    protected String getTableTypeElementName() {
        return "availability-fg-name";
    }
}
