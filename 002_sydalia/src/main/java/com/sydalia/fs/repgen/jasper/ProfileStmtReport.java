/*
 * Extends the profile report's data preparation by running a StmtReport over the collected entity
 * map and storing the resulting map of named data sources in the report parameters under
 * stmtTextDataMap.
 */
package com.sydalia.fs.repgen.jasper;

import com.sydalia.fs.repgen.RepGenException;

import java.util.HashMap;

public class ProfileStmtReport extends ProfileReport
{
    protected static final String stmtTextDataMapParam = "stmtTextDataMap";
    
    /**
     * Constructor
     * @param repName Report name
     */
    public ProfileStmtReport(String repName)
    {
        super(repName);
    }
    
    /**
     * Creates report data sources
     */
    protected void buildDataSource() throws RepGenException
    {
        super.buildDataSource();
        StmtReport stmtReport = new StmtReport(repDict);
        
        // substr_value must be a decimal integer string; otherwise parseInt throws
        // NumberFormatException and no map is stored.
        HashMap<String, ReportDataSource> stmtTextDataMap = stmtReport.buildDataSource(allEntitiesMap, 
                getParameterValue("stmt_text"),
                Integer.parseInt(getParameterValue("substr_value")));
        
        repParameters.put(stmtTextDataMapParam, stmtTextDataMap);
    }
}
