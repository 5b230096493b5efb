/*
 * Adds statement text data to the exception report's data source. After the parent build, it sets
 * two static column indexes just below timestampIdx and stores a statement text map under a report
 * parameter.
 */
package com.sydalia.fs.repgen.jasper;

import com.sydalia.fs.repgen.RepGenException;

import java.util.HashMap;

public class ExceptionStmtReport extends ExceptionReport {

  protected static final String stmtTextDataMapParam = "stmtTextDataMap";
  protected static int stmtIdx = 0;
  protected static int stmtTextIdx = 0;

  public ExceptionStmtReport(String repName) {
    super(repName);
  }

  // build the datasource and the parameters
  protected void buildDataSource() throws RepGenException {
    super.buildDataSource();

    // Both indexes are static, so every instance shares them. With timestampIdx 5, stmtTextIdx
    // becomes 4 and stmtIdx becomes 3.
    stmtTextIdx = timestampIdx - 1;
    stmtIdx = stmtTextIdx - 1;
    // Integer.parseInt throws NumberFormatException if substr_value is missing or not an integer.
    HashMap<?, ?> stmtTextDataMap = new StmtReport(repDict).buildDataSource(allEntitiesMap, getParameterValue("stmt_text"), Integer.parseInt(getParameterValue("substr_value")));
    repParameters.put(stmtTextDataMapParam, stmtTextDataMap);
  }
}
