/*
 * Abstract base for database reports. The constructor takes a pooled connection, the report's
 * parameter map and the context and report ids. It sets up a language dictionary and the summary
 * level, which defaults to "D". It computes the reporting interval and writes it back into the
 * parameter map as startDate and endDate. It turns off database storage when no table_name is
 * given. Subclasses implement executeReport and use the shared helpers. clearSummaryResults
 * deletes the previous summary rows once per run, prepareInsertSummaryValues builds the insert for
 * new rows, and afterReportDataRetrieval flags the schedule row as non-empty and re-arms clearing
 * for the next run.
 */
package com.sydalia.fs.reports.db;

import com.sydalia.fs.loc.DictionaryManager;
import com.sydalia.fs.loc.MultiLevelDictionary;
import com.sydalia.fs.reports.formats.PctNumberFormat;
import com.sydalia.fs.shared.Parameter;
import com.sydalia.fs.util.ForesightLogger;
import com.sydalia.shared.connectionpool.ConnectionTimestamp;
import com.sydalia.shared.util.time.I3Time;
import com.sydalia.shared.util.time.PsDateFormat;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;

public abstract class Reporter {
    public static final String reportPeriodParam = "reportPeriod";

    public static final String lastNParam = "lastN";

    public static final String lastNTypeParam = "lastNType";

    public static final String daysType = "Days";

    public static final String weeksType = "Weeks";

    public static final String monthsType = "Months";

    public static final String repTableNameParam = "table_name";

    public static final String summaryLevelParam = "summary_level";

    /**
     * Flag values written to and compared against single-character database columns.
     */
    public static final String trueValue = "T";

    public static final String falseValue = "F";

    protected static final PctNumberFormat pctFormat = new PctNumberFormat("0.##");

    protected static final DecimalFormat counterFormat = new DecimalFormat("0.##");

    protected static final SimpleDateFormat df =
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    protected int ctxId;

    protected int repId;

    protected Map<String, Object> reportParameters = null;

    protected Connection m_connection = null;

    /**
     * Starts true; a subclass calls setIsEmpty(false) once it finds data, and only then does
     * afterReportDataRetrieval update the schedule row.
     */
    protected boolean m_isEmpty = true;

    protected ArrayList<Object> resultArray = new ArrayList<>();

    protected ArrayList<String> summarySentencesArray = new ArrayList<>();

    /**
     * Turned off in the constructor when the parameters carry no table_name.
     */
    protected boolean isStoreToDB = true;

    protected String repTableName = null;

    protected Timestamp startDate = null;

    public static final String startDateParam = "startDate";

    protected Timestamp endDate = null;

    public static final String endDateParam =  "endDate";

    protected String m_summaryLevel = null;

    protected MultiLevelDictionary repDict = null;

    /**
     * Fixed once per report, so every interval computed by this instance is relative to the same
     * instant.
     */
    private Timestamp currentTime = null;

    public Reporter(Integer contextId, Integer reportId,
                    Connection conn, Map<String, Object> parameters) throws SQLException {
        ctxId = contextId.intValue();
        repId = reportId.intValue();
        m_connection = conn;
        ((ConnectionTimestamp) m_connection).setActivatePres(true);
        reportParameters = parameters;

        repDict = new MultiLevelDictionary();

        repDict.setDict(this.getParameterValue("language"),
                DictionaryManager.getTheDictionary());
        // m_summaryLevel must be set before evaluateTimeInterval runs, because it selects the unit
        // the interval is built from.
        String summaryLvl = this.getParameterValue(summaryLevelParam);
        if (summaryLvl == null) {
            m_summaryLevel = "D";
        } else {
            m_summaryLevel = summaryLvl;
        }

        // currentTime must be assigned before evaluateTimeInterval, which reads it as "now" for
        // the lastN interval.
        long currentTimeMillis = I3Time.getTime();
        currentTime = new Timestamp(currentTimeMillis);

        // Placeholder timestamps that evaluateTimeInterval fills in place through setTime.
        startDate = new Timestamp(0l);
        endDate = new Timestamp(0l);

        evaluateTimeInterval(reportPeriodParam, lastNParam, lastNTypeParam,
                startDate, endDate);
        // Publishing the computed bounds requires a mutable map, and it replaces any startDate or
        // endDate values the caller passed in.
        reportParameters.put(startDateParam, startDate);
        reportParameters.put(endDateParam, endDate);

        repTableName = getParameterValue(repTableNameParam);

        if (repTableName == null) {
            isStoreToDB = false;
        }
    }

    public abstract void executeReport(String where) throws SQLException;

    public boolean isEmpty() {
        return m_isEmpty;
    }

    public void setIsEmpty(boolean isEmpty) {
        m_isEmpty = isEmpty;
    }

    public void setSummaryLevel(String summaryLevel) {
        m_summaryLevel = summaryLevel;
    }

    public char[] getCntAggr() {
        return null;
    }

    public ArrayList<Object> getReportResults() {
        return resultArray;
    }

    public ArrayList<String> getSummarySentences() {
        return summarySentencesArray;
    }

    /**
     * This update is not committed here, unlike the delete in clearSummaryResults.
     */
    protected void afterReportDataRetrieval() throws SQLException {
        if (!m_isEmpty) {
            String str = "UPDATE PS_FSRS_REPORT_SCHEDULING SET FSRS_IS_EMPTY = 'F' " +
                    "WHERE FSRS_FSRP_ID = ? AND FSRS_CTX_ID = ?";
            PreparedStatement pstmt = null;

            try {
                pstmt = m_connection.prepareStatement(str);
                pstmt.setInt(1, repId);
                pstmt.setInt(2, ctxId);
                pstmt.executeUpdate();
            } finally {
                if (pstmt != null) {
                    pstmt.close();
                }
            }
        }
        // Resetting the flag lets the next run's clearSummaryResults delete old summary rows
        // again.
        cleared = false;
    }

    /**
     * Strings are returned as they are and Parameter objects through getRealValue; a missing key,
     * a null value or any other type yields null.
     */
    public String getParameterValue(String parameterName) {
        if (!reportParameters.containsKey(parameterName)) {
            return null;
        }
        Object param = reportParameters.get(parameterName);
        if (param instanceof String) {
            return (String) param;
        }
        if (param instanceof Parameter) {
            return ((Parameter) param).getRealValue();
        }
        return null;
    }

    public Object getParameterObjectValue(String parameterName) {
        return reportParameters.get(parameterName);
    }

    /**
     * Fills start and end in place. A "from,to" period wins over the lastN settings. Otherwise the
     * interval covers the last lastN completed units at the summary level and ends just before the
     * current unit. For example, at level D with lastN=7 and lastNType Days: end is yesterday
     * 23:59:59 and start is seven days back at 00:00, so exactly seven full days are covered.
     */
    public void evaluateTimeInterval(String periodParamName, String lastNParamName,
                                     String lastNTypeParamName, Timestamp start, Timestamp end) {
        // an explicit "from,to" period takes precedence over the lastN parameters
        try {
            // A missing period makes indexOf throw NullPointerException. That exception, and any
            // parse failure, is caught below and leads to the lastN path.
            String period = this.getParameterValue(periodParamName);
            int separator = period.indexOf(',');
            if (separator != -1) {
                Calendar c = Calendar.getInstance();
                c.setTime(PsDateFormat.parse(period.substring(0, separator)));

                c.set(Calendar.MILLISECOND, 0);
                c.set(Calendar.SECOND, 0);
                c.set(Calendar.MINUTE, 0);
                c.set(Calendar.HOUR_OF_DAY, 0);
                start.setTime(c.getTime().getTime()); // set to 00:00

                // The end day is pushed to its latest second with milliseconds at zero, so end is
                // 23:59:59.000 of the "to" day.
                c.setTime(PsDateFormat.parse(period.substring(separator + 1)));
                c.set(Calendar.MILLISECOND, 0);
                c.set(Calendar.MINUTE, c.getMaximum(Calendar.MINUTE));
                c.set(Calendar.SECOND, c.getMaximum(Calendar.SECOND));
                c.set(Calendar.HOUR_OF_DAY, c.getMaximum(Calendar.HOUR_OF_DAY));
                end.setTime(c.getTime().getTime()); // 23:59:59

                ForesightLogger.log(ForesightLogger.DEBUG, "-1",
                        "summaryLevel: " + m_summaryLevel + " start "
                                + start + " end " + end
                );
                return;
            }
        } catch (Exception e) {
            // fall back to the lastN interval below
        }

        Calendar today = Calendar.getInstance();
        today.setFirstDayOfWeek(Calendar.MONDAY);
        today.setTime(currentTime);
        today.set(Calendar.MILLISECOND, 0);
        // Minutes and seconds go to their maximum here. The hour is kept for H and G and is pushed
        // to 23 further down for every other level.
        today.set(Calendar.MINUTE, today.getMaximum(Calendar.MINUTE));
        today.set(Calendar.SECOND, today.getMaximum(Calendar.SECOND));
        // Here lastN must parse as an integer; a missing or non-numeric value throws
        // NumberFormatException out of the constructor.
        int lastN = Integer.parseInt(this.getParameterValue(lastNParamName));
        int fieldType = 0;
        String lastNType = this.getParameterValue(lastNTypeParamName);

        if (m_summaryLevel.equals("H") || m_summaryLevel.equals("G")) {
            if (lastNType.equals(daysType)) {
                // Hourly levels count in hours, minus one because the step back below supplies one
                // unit. For example, Days with lastN=1 gives 23: at 10:15, end becomes 09:59:59
                // and start becomes 10:00:00 the day before, which is 24 hours.
                lastN = lastN * 24 - 1;
            } else if (lastNType.equals(weeksType)) {
                lastN = lastN * 24 * 7 - 1;
            } else { // (lastNType.equals(monthsType)) default
                lastN = lastN * 24 * 30 - 1;
            }
            fieldType = Calendar.HOUR_OF_DAY;
        } else {

            today.set(Calendar.HOUR_OF_DAY, today.getMaximum(Calendar.HOUR_OF_DAY));

            if (m_summaryLevel.equals("D")) {
                fieldType = Calendar.DAY_OF_MONTH;

                if (lastNType.equals(daysType)) {
                    lastN--;
                } else if (lastNType.equals(weeksType)) {
                    lastN = lastN * 7 - 1;
                } else { //  (lastNType.equals(monthsType))
                    lastN = lastN * 30 - 1;
                }
            } else if (m_summaryLevel.equals("W")) {
                // Moves to the Sunday that ends the current Monday-first week, so stepping back in
                // weeks lands on whole-week boundaries.
                while (today.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY) {
                    today.add(Calendar.DAY_OF_MONTH, 1);
                }
                fieldType = Calendar.WEEK_OF_YEAR;

                if (lastNType.equals(daysType)) {
                    lastN--;
                } else if (lastNType.equals(weeksType)) {
                    // weeks are counted directly in the week field
                } else { //  (lastNType.equals(monthsType))
                    // Months are approximated as four weeks each at the weekly level.
                    lastN = lastN * 4;
                }
            } else if (m_summaryLevel.equals("M")) {
                lastN--;
                fieldType = Calendar.MONTH;
                // The day is pinned to the month's last day, so after the step back end falls on a
                // month end.
                today.set(Calendar.DAY_OF_MONTH, today.getActualMaximum(Calendar.DAY_OF_MONTH));
            } else if (m_summaryLevel.equals("Q")) {
                lastN--;
                fieldType = Calendar.MONTH;
                int calcQuarter = today.get(Calendar.MONTH) / 3 * 3 - 1;
                if (calcQuarter < 0) {
                    calcQuarter = 11;
                }

                today.set(Calendar.DAY_OF_MONTH, today.getActualMaximum(Calendar.DAY_OF_MONTH));
            }
        }

        // Every level except Q steps back one more unit, so the interval ends at the last
        // completed unit and excludes the current partial one. Q keeps end at the last day of the
        // current month.
        if (!m_summaryLevel.equals("Q")) {
            today.add(fieldType, -1); // step back one more unit
        }
        if (m_summaryLevel.equals("M")) {
            // Calendar.add clamps the day rather than moving to month end; for example, April 30
            // minus one month is March 30, and this line moves it to March 31.
            today.set(Calendar.DAY_OF_MONTH, today.getActualMaximum(Calendar.DAY_OF_MONTH));
        }
        end.setTime(today.getTime().getTime()); // end of the previous unit, 23:59:59

        // Goes back lastN further units from the end point. For example, at level M with lastN=3,
        // lastN is 2 at this point; end is March 31, so start lands in January and is then set to
        // January 1 at 00:00.
        today.add(fieldType, -1 * lastN);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);

        if (!m_summaryLevel.equals("H") && !m_summaryLevel.equals("G")) {
            today.set(Calendar.HOUR_OF_DAY, 0);
            if (m_summaryLevel.equals("W")) {
                // Goes from the Sunday reached by stepping back to the following Monday, so start
                // is the first day of a full week.
                today.add(Calendar.DAY_OF_MONTH, 1);
            }
            if (m_summaryLevel.equals("M")) {
                today.set(Calendar.DAY_OF_MONTH, 1);
            }
        } // 00:00

        start.setTime(today.getTime().getTime());

        ForesightLogger.log(ForesightLogger.DEBUG, "-1",
                m_summaryLevel + " start "
                        + start + " end " + end);
    }

    /**
     * Makes sure summary rows are deleted at most once between afterReportDataRetrieval calls,
     * even if several code paths call clearSummaryResults.
     */
    protected boolean cleared = false;

    protected void clearSummaryResults() throws SQLException {
        if (cleared) {
            return;
        }
        cleared = true;
        PreparedStatement pstmt = null;

        try {
            // Clears the in-memory sentences along with the stored summary rows for this report
            // and context.
            summarySentencesArray.clear();
            String query = "DELETE FROM PS_FSSV_SUMMARY_VALUES WHERE " +
                    "FSSV_FSRP_ID = ? AND FSSV_CTX_ID = ?";
            pstmt = m_connection.prepareStatement(query);
            pstmt.setInt(1, repId);
            pstmt.setInt(2, ctxId);

            pstmt.execute();
            pstmt.close();
        } finally {
            if (pstmt != null) {
                pstmt.close();
            }
            // The commit sits in finally, so it runs whether or not the delete succeeded.
            m_connection.commit();
        }
    }

    /**
     * Binds the report id, context id and a null third column. The caller binds columns 4 and 5,
     * executes the statement and closes it; the table is expected to have exactly five columns in
     * this order.
     */
    protected PreparedStatement prepareInsertSummaryValues() throws SQLException {
        PreparedStatement pstmt = m_connection.prepareStatement(
                "INSERT INTO PS_FSSV_SUMMARY_VALUES VALUES(?,?,?,?,?)");

        pstmt.setInt(1, repId);
        pstmt.setInt(2, ctxId);
        pstmt.setNull(3, java.sql.Types.VARCHAR);

        return pstmt;
    }


    /**
     * A name of the form "instance(host)" is rewritten through the ${InstOnServer} dictionary
     * entry. For example, "db1(srv)" passes "db1" and "srv". Because the last "(" is used,
     * "a(b)(c)" splits into "a(b)" and "c". Any name not ending in ")" or without "(" is returned
     * unchanged.
     */
    static protected String formatInstanceName(MultiLevelDictionary repDict,
                                               String instanceName) {

        if (instanceName.endsWith(")")) {
            int hstIdx = instanceName.lastIndexOf("(");
            int hstEndIdx = instanceName.length() - 1;
            if (hstIdx != -1) {
                String instance = instanceName.substring(0, hstIdx);
                String host = instanceName.substring(hstIdx + 1, hstEndIdx);
                instanceName = repDict.get("${InstOnServer}", null,
                        new Object[]{instance, host});
            }
        }
        return instanceName;
    }

}
