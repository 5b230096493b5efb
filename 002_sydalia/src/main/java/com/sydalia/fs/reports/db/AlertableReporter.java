/*
 * Collects and stores performance alerts for one report in one context. The constructor reads the
 * threshold, direction, per-counter minimum, instance and technology parameters. It also deletes
 * this report's earlier alert rows and sets its scheduling alert flag to 'F'. Subclasses test
 * values with isException and record hits with sendAlert, which merges them in a map keyed by
 * object and metric. alert then sets the flag to 'T' if anything was recorded and inserts one row
 * per map entry. A server filter set with setServerCondition only affects sendAlert calls made
 * after it.
 */
package com.sydalia.fs.reports.db;

import com.sydalia.fs.peri.PerformanceRetriever;
import com.sydalia.fs.shared.Environments;
import com.sydalia.fs.shared.Parameter;
import com.sydalia.fs.util.PWUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class AlertableReporter extends PeriReporter
{
    public static final int ALTR_COLOR_YELLOW = 1;
    public static final int ALTR_COLOR_RED = 2;

    public static final String repNameParam = "report_name";
    public static final String expPctParam = "exp_pct";
    public static final String expPct1Param = "exp_pct1";
    public static final String toAlertIdIndxParam = "toAlertIdIndx";
    public static final String compareToBaselineParam = "compareToBaseline";
    public static final String lastNTypeExpParam = "lastNExpType";
    public static final String lastNExpParam = "lastNExp";
    public static final String exceptionPeriodParam = "exceptionPeriod";
    public static final String directionParam = "expDir";
    public static final String technologyParam = "technology";

    /**
     * Marker id for sendAlert meaning every object of the context; it is matched with equals, so
     * only a Double holding 0.0 triggers the expansion.
     */
    protected static final Double alertAll = new Double(0.0);

    /**
     * Percentage above the baseline that counts as overload; expPct1 is the percentage below it
     * that counts as underload.
     */
    protected float expPct = 0;
    protected float expPct1 = 0;

    protected boolean compareToBaseline = true;
    protected boolean overload = true;
    protected boolean underload = false;

    protected int toAlertIdIndx = 1;
    protected String m_technology = null;
    protected String reportFullId = null;
    protected String alertRepName = "reportName";

    /**
     * Minimum value per counter, in the same order as counters; a value under its minimum never
     * raises an exception.
     */
    protected double[] counterMin = null;
    private PreparedStatement alertInsertStmnt = null;
    private String allForAlertObjsQuery;
    private String techCondition = "";
    private String serverCondition = "";

    /**
     * Key is "<id>@<metric>"; value is {id, name, metric, Integer color, Timestamp date}, and
     * alert reads these positions by index.
     */
    private HashMap<String, Object[]> reportedToAlert = new HashMap<String, Object[]>();

    /**
     * Construction writes to the database: it deletes this report's stored alerts and resets its
     * alert flag before any data is examined.
     */
    public AlertableReporter(Integer contextId, Integer reportId, Connection conn,
            Map<String, Object> parameters) throws SQLException
    {
        super(contextId, reportId, conn, parameters);

        String toAlertIdIndxStr = getParameterValue(toAlertIdIndxParam);
        if (toAlertIdIndxStr != null)
        {
            toAlertIdIndx = Integer.parseInt(toAlertIdIndxStr);
        }
        String expPctStr = getParameterValue(expPctParam);
        if (expPctStr != null)
        {
            // A non-numeric exp_pct makes parseFloat throw, which aborts construction.
            expPct = Float.parseFloat(getParameterValue(expPctParam));

            // By default, if there is second exception percentage it is 
            // equivalent to the first exception percentage
            expPct1 = expPct;
        }

        String compareToBaselineP = getParameterValue(compareToBaselineParam);
        if (compareToBaselineP != null)
        {
            // Only the exact value "F" turns baseline comparison off; any other value keeps it on.
            if (compareToBaselineP.equals("F"))
            {
                compareToBaseline = false;
            }
        }

        String direction = getParameterValue(directionParam);
        // An unrecognised direction keeps the default of overload only.
        if (direction != null)
        {
            if (direction.equals("overload"))
            {
                overload = true;
                underload = false;
            }
            if (direction.equals("underload"))
            {
                overload = false;
                underload = true;    
            }
            if (direction.equals("both"))
            {
                overload = true;
                underload = true;
                // In "both" mode exp_pct1 is parsed directly, so it must be present; a value of
                // zero or less falls back to exp_pct, e.g. exp_pct=20 and exp_pct1=0 gives 20 in
                // both directions.
                expPct1 = Float.parseFloat(getParameterValue(expPct1Param));
                if (expPct1 <= 0)
                {
                    expPct1 = expPct;
                }
            }
        }

        if (counters != null)
        {
            counterMin = new double[counters.size()];
            for (int i = 0; i < counters.size(); i++)
            {
                // Looks up "<counter>-min"; a missing or unparsable value becomes 0.0.
                String counterMinStr = 
                    getParameterValue(counters.get(i) + "-min");
                if (counterMinStr != null)
                {
                    try
                    {
                        counterMin[i] = Double.parseDouble(counterMinStr);
                    } 
                    catch (Exception e) 
                    {
                        counterMin[i] = 0.0d;    
                    }
                } 
                else 
                {
                    counterMin[i] = 0.0d;
                }
            }
        }

        // Instance condition depends on InstanceWildCard
        String instanceCondition = "";
        // Each entry is compared with upper case on both sides, and the stored instance name acts
        // as the LIKE pattern. For ["a","b"] this builds " and (upper('a') LIKE
        // upper(FSEC_INSTANCE_NAME) or upper('b') LIKE upper(FSEC_INSTANCE_NAME))". Any "%" entry
        // drops the filter entirely.
        if (reportParameters.containsKey("inst_id"))
        {
            ArrayList<String> instWildCard = ((Parameter) reportParameters.get("inst_id")).getListValue();
            for (int i = 0; i < instWildCard.size(); i++)
            {
                String inst = instWildCard.get(i);
                if (inst.equals("%"))
                {
                    instanceCondition = "";
                    break;
                }
                if (i == 0)
                {
                    instanceCondition = " and (upper('" + escapeSql(inst) + "') LIKE upper(FSEC_INSTANCE_NAME)";
                } 
                else
                {
                    instanceCondition = instanceCondition + " or upper('" + escapeSql(inst) + "') LIKE upper(FSEC_INSTANCE_NAME)"; 
                }
                if (i == instWildCard.size() - 1)
                {
                    instanceCondition = instanceCondition + ")";
                }
            }
        }

        // Instance filtering following user selection
        m_technology = getParameterValue(technologyParam);
        if (m_technology != null) 
        {
            setTechCondition(m_technology);
        }

        alertRepName = repDict.get(getParameterValue(repNameParam),
                reportParameters, null);
        // The id written to and deleted from the alert table, e.g. full context id "X" and report
        // 7 give "X_7".
        reportFullId = Environments.getEnvironments().getFullContexID(ctxId) + "_" + repId;

        Statement deleteFromAlertStmnt = null;
        Statement updateRportStmnt = null;
        try
        {
            // An app-tier context selects its instances by FSEC_APPTIER_ID; any other context
            // selects by FSEC_ENV_ID.
            if (Environments.getEnvironments().isApptierId(contextId))
            {
                allForAlertObjsQuery = "select FSEC_INSTANCE_ID,FSEC_INSTANCE_NAME from " + 
                    "PS_FSEC_ENV_CONTENTS" + " where FSEC_APPTIER_ID = " +
                    contextId;
            }
            else
            {
                allForAlertObjsQuery = "select FSEC_INSTANCE_ID,FSEC_INSTANCE_NAME from " + 
                    "PS_FSEC_ENV_CONTENTS" + " where FSEC_ENV_ID = " +
                    contextId;
            }

            // Earlier alerts for this report are removed first, so alert() only leaves the alerts
            // found in this run.
            String deleteStmnt = "delete from PS_FSPA_PULSE_ALERTS where FSPA_REPORT_ID = '" +
                reportFullId + "'"; 
            deleteFromAlertStmnt = m_connection.createStatement();
            deleteFromAlertStmnt.executeUpdate(deleteStmnt);

            // The instance filter is fixed here; the technology and server filters are added each
            // time sendAlert queries.
            allForAlertObjsQuery = allForAlertObjsQuery + instanceCondition;

            updateRportStmnt = m_connection.createStatement();
            // The flag goes back to 'F' here and is set to 'T' only by alert() when alerts were
            // recorded.
            updateRportStmnt.executeUpdate("update PS_FSRS_REPORT_SCHEDULING set FSRS_ALERT = 'F' where " +
                    "FSRS_FSRP_ID = " + reportId + " and FSRS_CTX_ID = " + contextId);
            updateRportStmnt.close();
        } 
        finally 
        {
            if (deleteFromAlertStmnt != null)
            {
                deleteFromAlertStmnt.close();
            }
        }
    }

    /**
     * With baseValue 100, expPct 20 and expPct1 10, the thresholds are 120 and 90. A value of 125
     * is an overload exception when overload is on and 125 is at least counterMin[cntrIdx]. A
     * value of exactly 120 is not, because the comparisons are strict. counterMin must have been
     * built, so counters must be non-null.
     */
    protected boolean isException(double value, double baseValue, int cntrIdx)
    {
        double expThreshUp = baseValue * (1 + expPct/100.0f);
        double expThreshDown = baseValue * (1 - expPct1/100.0f);
        if (((overload && value > expThreshUp) || (underload && value < expThreshDown)) && 
                value >= counterMin[cntrIdx])
        {
            return true;
        }
        return false;
    }

    protected void close() throws SQLException
    {
        super.close();
        if (alertInsertStmnt != null)
        {
            alertInsertStmnt.close();
            alertInsertStmnt = null;
        }
    }

    /**
     * Records an alert for the given object and metric, or for every object
     * of the context when toAlertId is alertAll. An already recorded alert
     * keeps the latest date.
     */
    protected void sendAlert(Object toAlertId, Object toAlertName, String metric, 
            int alertColor, Timestamp alertDate)
    throws SQLException
    {
        Statement allIdsStmnt = null;
        ResultSet allIds = null;
        ResultSetMetaData allIdsMeta = null;
        Object[] alertValue = null;
        try 
        {
            // Expands to every instance matched by the context query and the current filters; if
            // nothing matches, no alert is recorded.
            if (toAlertId.equals(alertAll))
            {
                allIdsStmnt = m_connection.createStatement();
                allIds = allIdsStmnt.executeQuery(allForAlertObjsQuery + techCondition + serverCondition);
                allIdsMeta = allIds.getMetaData();
                if (allIds.next())
                {
                    toAlertId = PerformanceRetriever.getObject(allIds, 1, allIdsMeta);
                    toAlertName = PerformanceRetriever.getObject(allIds, 2, allIdsMeta);
                } 
                else 
                {
                    return;
                }
            }
            // For a single id, allIds stays null and the loop runs once; for alertAll it runs once
            // per result row.
            do 
            {
                // A repeated id and metric keeps its first name and color and only moves the date
                // forward to the later of the two dates.
                if (!reportedToAlert.containsKey(toAlertId.toString() + "@" + metric))
                {
                    alertValue = new Object[] 
                                            { toAlertId, toAlertName, metric, 
                            new Integer(alertColor), alertDate };
                    reportedToAlert.put(toAlertId.toString() + "@" + metric, alertValue);
                }
                else 
                {
                    alertValue = reportedToAlert.get(toAlertId.toString() + "@" + metric);
                    Timestamp aDate = (Timestamp) alertValue[4];
                    if (aDate.before(alertDate))
                    {
                        alertValue[4] = alertDate;    
                    }
                }
                if (allIds != null && allIds.next())
                {
                    toAlertId = PerformanceRetriever.getObject(allIds, 1, allIdsMeta);
                    toAlertName = PerformanceRetriever.getObject(allIds, 2, allIdsMeta);
                } 
                else 
                {
                    break;
                }
            } 
            while(true);
        } 
        finally 
        {
            if (allIds != null)
            {
                allIds.close();
            }
            if (allIdsStmnt != null)
            {
                allIdsStmnt.close();
            }
        }
    }

    /**
     * Writes all recorded alerts. The report flag update and commit run only when the map is
     * non-empty, and an exception there is caught so the inserts still run.
     */
    protected void alert()
    throws SQLException
    {
        // hasNext does not consume an entry, so this same iterator still walks every key in the
        // insert loop below.
        Iterator<String> itor = reportedToAlert.keySet().iterator();
        if (itor.hasNext())
        {
            Statement reportUpdateStmnt = null;
            try 
            {
                reportUpdateStmnt = m_connection.createStatement();
                reportUpdateStmnt.executeUpdate("update PS_FSRS_REPORT_SCHEDULING set FSRS_ALERT = 'T' where " +
                        "FSRS_FSRP_ID = " + repId + " and FSRS_CTX_ID = " + ctxId);
                reportUpdateStmnt.close();
                m_connection.commit();
            } 
            catch (Exception exp) 
            {
                if (reportUpdateStmnt != null)
                {
                    reportUpdateStmnt.close();
                }
            }
        }
        // Parameters are date, metric, object id, formatted name and color; the report id and the
        // escaped report name are written into the SQL text once and reused for every row.
        alertInsertStmnt = m_connection.prepareStatement("insert into PS_FSPA_PULSE_ALERTS values"
                + "(?,'" + reportFullId + "','" + escapeSql(alertRepName) + "',?,?,?,?)");
        String key;
        while (itor.hasNext())
        {
            key = itor.next();
            Object[] alertArray = reportedToAlert.get(key);
            PWUtil.setTimestamp(alertInsertStmnt,1, (Timestamp) alertArray[4]);
            alertInsertStmnt.setString(2, (String) alertArray[2]);
            alertInsertStmnt.setObject(3, alertArray[0]);
            alertInsertStmnt.setObject(4, 
                    formatInstanceName(repDict, alertArray[1].toString()));
            alertInsertStmnt.setInt(5, ((Integer) alertArray[3]).intValue());
            alertInsertStmnt.executeUpdate();
        }
        alertInsertStmnt.close();
    }
    
    /**
     * The escaped value is appended to the instance query on each later sendAlert call.
     */
    protected void setTechCondition(String technology)
    {
        techCondition = " and FSEC_TECHNOLOGY = '" + escapeSql(technology) +"'";
    }

    /**
     * Like the technology filter, it only applies to sendAlert calls made after this one.
     */
    protected void setServerCondition(String server)
    {
        serverCondition = " and FSEC_SERVER = '" + escapeSql(server) + "'";
    }

    // Doubles single quotes so a value can sit inside an SQL string literal
    private static String escapeSql(String value)
    {
        return value == null ? null : value.replace("'", "''");
    }

}
