/*
 * Summarises availability per entity for a log-based report. handleDataRow accumulates, for each
 * value of row[0], a row count, the minimum and the sum of row[2]. postReportDataRetrieval clears
 * earlier summary results. It then writes the average and minimum for the "Instance" entity as
 * summary values and adds a dictionary sentence for every other entity. The parent's
 * postReportDataRetrieval runs last in every case.
 */
package com.sydalia.fs.reports.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class AvailOverviewReporter extends LogReporter
{    
    /**
     * Keyed by the entity in row[0]; the arrays are updated in place as rows arrive.
     */
    HashMap<Object, double[]> availabilityMap = new HashMap<Object, double[]>();
    
    public AvailOverviewReporter(Integer contextId, Integer reportId, Connection conn, 
            Map<String, Object> parameters) throws SQLException {
        super(contextId, reportId, conn, parameters);
    }

    // Per entity: [0] row count, [1] minimum availability, [2] availability sum
    protected boolean handleDataRow(Object[] row) {
        double[] availData = null;
        if (availabilityMap.containsKey(row[0]))
        {
            availData = availabilityMap.get(row[0]);
        }
        else
        {
            availData = new double[3];
            // The minimum starts at 100. For example, rows of 98 and 95 give count 2, minimum 95
            // and sum 193.
            availData[1] = 100;
            availabilityMap.put(row[0], availData);
        }
        
        availData[0] ++;
        // row[2] must be a Double, or the cast throws.
        double avail = ((Double) row[2]).doubleValue();
        if (availData[1] > avail)
        {
            availData[1] = avail;    
        }
        availData[2] += avail;
        return true;
    }
    
    protected void postReportDataRetrieval() throws SQLException
    {
        clearSummaryResults();
        // With no data the summary is only cleared, and the parent step still runs.
        if ((!m_isEmpty) && (availabilityMap.size() > 0)) 
        {
            PreparedStatement svstmnt = null;
            try
            {
                svstmnt = prepareInsertSummaryValues();
                for (Iterator<Object> it = availabilityMap.keySet().iterator(); it.hasNext();)
                {
                    String ent = (String) it.next();
                    double[] availData = availabilityMap.get(ent);
                    // Only parameters 4 and 5 are set here. From the example above, availAvg is
                    // 193/2 = 96.5 and availMin is 95.
                    if (ent.equals("Instance"))
                    {
                        svstmnt.setString(4, "availAvg");
                        svstmnt.setDouble(5, availData[2] / availData[0]);
                        svstmnt.executeUpdate();
                        svstmnt.setString(4, "availMin");
                        svstmnt.setDouble(5, availData[1]);
                        svstmnt.executeUpdate();
                        continue;
                    }
                    // The sentence receives the row count, formatted average, formatted minimum,
                    // and the singular or plural entity key chosen by whether the count is 1.
                    String entStat = repDict.get("${AvailSumm}", reportParameters,
                            new Object[] {
                                    ("" + new Double(availData[0]).intValue()), 
                                    pctFormat.format(availData[2] / availData[0]), 
                                    pctFormat.format(availData[1]),
                                    (availData[0] == 1 ? "${" + ent + "}" : "${" + ent + "Plur}")
                            });
                    summarySentencesArray.add(entStat);
                }
                svstmnt.close();
            }
            catch (SQLException sqlExp)
            {
                if (svstmnt != null) {
                    svstmnt.close();
                }
                throw sqlExp;
            }
            catch (Exception exp) 
            {
                if (svstmnt != null) {
                    svstmnt.close();
                }
                // Any other exception is turned into an SQLException with the same message after
                // the statement is closed.
                throw new SQLException(exp.getMessage());
            }
        }
        super.postReportDataRetrieval();
    }
}
