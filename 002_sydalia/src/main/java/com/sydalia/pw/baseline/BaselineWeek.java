package com.sydalia.pw.baseline;

import com.sydalia.shared.dbms.jobHistory.JobGroup;
import com.sydalia.shared.dbms.jobHistory.JobHistory;
import com.sydalia.shared.dbms.utils.DBUtilities;
import com.sydalia.shared.ddml.columns.Column;
import com.sydalia.shared.ddml.tables.StatisticsTable;
import com.sydalia.shared.util.logger.Level;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Properties;

import org.jdom.Element;

/**
 * This calss implements the baseline based on weekly history.
 */
public class BaselineWeek extends Baseline {


    /**
     * 
     * Constructs a new baseline.
     * 
     * @param alarmId
     *            - the alarm id.
     * @param threadGroup
     *            - the sub group.
     * @param jobGroup
     *            - the job group.
     * @param baselineId
     *            - the baseline id.
     * @param time
     *            -the time.
     * @param timeUnits
     *            the time units.
     * @param statTable
     *            the stats table (DBY, DBM ...).
     * @param definition
     *            the xml element representing the baseline.
     * @param jh
     *            the job history.
     */
    public BaselineWeek(int alarmId, String threadGroup, JobGroup jobGroup, 
                                int baselineId, int time, String timeUnits,
                                StatisticsTable statTable, Element definition,
                                JobHistory jh) {
        super(alarmId, threadGroup, jobGroup, baselineId, time, timeUnits, 
                    statTable, definition, jh);

    }

    /**
     * Inserts all the data for the instance id project.
     * 
     * @throws SQLException -
     *             if there is a sql problem.
     */
    protected void insertStatmentForInstance() throws SQLException {
        // Assumes the table name contains "_"; the part after the last "_" is replaced by "_W",
        // the weekly source table.
        String tablePrefix = m_statTable.getShortcut();
        String selectTable = m_statTable.getName();
        selectTable = new StringBuffer().append(selectTable.substring(0, 
                selectTable.lastIndexOf("_"))).append("_W").toString();
        // Column order in the INSERT list must match the SELECT order: hour group, baseline id,
        // day, day type, instance, then counters.
        String sqlText = new StringBuffer().append("INSERT INTO ").append(
                m_statTable.getBaselineTable().getName())
          .append(" (").append(tablePrefix).append("_PWHG_ID,").append(
                tablePrefix).append("_PWBL_BASELINE_ID,")
          .append(tablePrefix).append("_DAY,").append(tablePrefix).append(
                "_DAY_TYPE,").append(tablePrefix)
          .append("_PWII_INSTANCE_ID,").append(buildCountersList()).append(")")
          .append(" SELECT PWDG_HG_ID,") 
          .append(m_baselineId).append(",PWDG_WEEKDAY ,").append(getDayType())
          .append(",").append(tablePrefix).append("_PWII_INSTANCE_ID,")		   
          .append(buildCountersSelect()).append(" FROM ").append(selectTable)
          .append(" ,PS_PWDG_DAILY_HOUR_GROUP, PS_PWWG_WEEKLY_HOUR_GROUP ")
          .append(" WHERE ")
          .append(checkAdditionalWhere()).append(tablePrefix).append("_TIMESTAMP" +
                  " between ? " +
          		"and ? AND PWWG_HG_ID = PWDG_HG_ID AND ").append(tablePrefix).append(
                  "_PWHG_ID = PWWG_HG_ID") 
          .append(" GROUP BY ")
          .append(tablePrefix).append("_PWII_INSTANCE_ID, PWDG_HG_ID,PWDG_WEEKDAY")				  
          .toString();
        m_logger.log(Level.FINE, "-1", new StringBuffer().append("insert" +
                " statement to preform: ").append(sqlText).toString(), null);
        runInsertStatement(sqlText);
    }

    /**
     * 
     * Build the select calause of the insert statment.
     * 
     * @return String the select calause.
     */
    protected String buildCountersSelect()   {
        Properties types = m_statTable.getColumnsType();
        Column col = null;
        String colType = null;
        String text = new String();
        int numOfColumns = m_statTable.getColumnsNumber();
        for (int i = 0; i < numOfColumns ; i++) {
            col = m_statTable.getColumn(i);
            colType = types.getProperty(col.getName());
            if (colType.equals("SUM")) {
                if (col.getName().endsWith("MINUTES_COUNT_SUM"))  {
                    text = new StringBuffer().append(text).append(
                            "AVG(PWDG_HOURS*60),").toString();
                } else {
                    // SUM counters are scaled from weekly to one daily hour group and averaged
                    // over m_time weeks. Example: value 100, 8 daily hours, 40 weekly hours,
                    // m_time 4 gives 100*8/(40*4) = 5 per row, and the rows are then summed.
                    text = new StringBuffer().append(text).append(
                            "SUM(").append(col.getName()).append("* PWDG_HOURS" +
                            "/ (PWWG_HOURS *").append(m_time)
                            .append(")),").toString();
                }
            } else if (colType.equals("CONTINUED") || 
                    colType.equals("NOT_ENDED")) {
                text = new StringBuffer().append(text).append("AVG(").
                append(col.getName()).append("),").toString();
            } else if (colType.equals("MIN") || colType.equals("MAX")  
                    || colType.equals("AVG")) {
                text = new StringBuffer().append(text).append(colType).
                append("(").append(col.getName()).append("),").toString();
            }
        }
        // Drops the trailing comma. If no column has a recognised type, text is empty and
        // substring throws; a column without a type entry throws earlier.
        text  = text.substring(0, text.length() - 1);
        return text;
    }

    
    /**
     * 
     * Get the name of the statistics table to select the data from. For
     * example: if the statistics table is PW_DBY_DATABASE_STATISTICS, the
     * method will return the PW_DBW_DATABASE_STATISTICS as the table from where
     * we will take the data.
     * 
     * @return the name of the statitics table that we should select from.
     */
    protected String getSelectTable() {
        String selectTable = m_statTable.getName();
        return (new StringBuffer().append(selectTable.substring(0, 
                        selectTable.lastIndexOf("_"))).append("_W").toString());
    }
    
    /**
     * 
     * Prepare all tables and attributes that must exsit when the insert is
     * executed.
     * 
     * @throws SQLException -
     *             if there is a sql problem.
     */
    protected void insertIntoTempTable() throws SQLException {
        // Counts distinct sample timestamps in the period; buildCountersSelect divides by this
        // count.
        String tablePrefix = m_statTable.getShortcut();
        String selectTable = m_statTable.getName();
        selectTable = new StringBuffer().append(selectTable.substring(
                0, selectTable.lastIndexOf("_"))).append("_W").toString();
        PreparedStatement pstmt = null;
        try {
            pstmt = m_con.prepareStatement(new StringBuffer().append("SELECT " +
            		"COUNT(DISTINCT ").append(tablePrefix)
                 .append("_TIMESTAMP) FROM ").append(selectTable).append(" " +
                 		"where ")
                 .append(tablePrefix).append("_TIMESTAMP between ? and ?")
                 .toString());
            DBUtilities.setPwNotNullableTimestamp(pstmt, 1, 
                    getStartTimestamp());
            DBUtilities.setPwNotNullableTimestamp(pstmt, 2, 
                    getEndTimestamp());
            ResultSet rset = pstmt.executeQuery();
            if (rset.next()) {
                m_time = rset.getInt(1);
                // A count of 0, no row, or a failed query all leave m_time at 1, so the generated
                // SQL never divides by zero.
                if (m_time == 0) {
                    m_time = 1;
                }
            } else {
                m_time = 1;
            }
            pstmt.close();
        } catch (SQLException sqle) {
            m_time = 1;
            if (pstmt != null) {
                pstmt.close();
            }
            // m_time is reset to 1 before the error is rethrown, so a later retry does not reuse
            // an old count.
            throw sqle;
        }
    }
    
    /**
     * Inserts all the data for a specific identifier.
     * 
     * @param identifiers
     *            a list of identifiers containing only one element.
     * @throws SQLException -
     *             if there is a sql problem.
     */
    protected void insertStatmentForIdentifier(List<String> identifiers) 
        throws SQLException {
        String tablePrefix = m_statTable.getShortcut();
        String selectTable = m_statTable.getName();
        // identifiersSelect goes in the column list, the SELECT and the GROUP BY in the same
        // position; identifiersWhere must be one complete predicate between "AND " and GROUP BY.
        String identifiersSelect = getIdentifiersList(identifiers);
        String identifiersWhere = getIdentifiersWhereClause(identifiers);
        selectTable = new StringBuffer().append(selectTable.substring(0, 
                selectTable.lastIndexOf("_"))).append("_W").toString();
        // The instance column text passes through eliminateEnvString before it is used in the
        // column list, the SELECT and the GROUP BY alike, so all three stay consistent.
        String sqlText = new StringBuffer().append("INSERT INTO ").append(
                m_statTable.getBaselineTable().getName()).append(" (").append(
                        tablePrefix).append("_PWHG_ID,").append(tablePrefix).
                        		append("_PWBL_BASELINE_ID,")
        .append(tablePrefix).append("_DAY,").append(tablePrefix).append(
                "_DAY_TYPE,").append(eliminateEnvString(new StringBuffer().
                        append(tablePrefix).append("_PWII_INSTANCE_ID,")
        .toString()))
        .append(identifiersSelect).append(", ").append(buildCountersList())
        .append(")").append(" SELECT PWDG_HG_ID,")
        .append(m_baselineId).append(",PWDG_WEEKDAY ,").append(getDayType())
        .append(",").append(eliminateEnvString(new StringBuffer().append(
                tablePrefix).append("_PWII_INSTANCE_ID,")
        .toString()))
        .append(identifiersSelect).append(", ").append(
                buildCountersSelect()).append(" FROM ")
        .append(selectTable).append(" ,PS_PWDG_DAILY_HOUR_GROUP, " +
        		"PS_PWWG_WEEKLY_HOUR_GROUP ").append(" WHERE ")
        .append(checkAdditionalWhere()).append(tablePrefix).append(
        		"_TIMESTAMP between ? and ?" +
         " AND PWWG_HG_ID = PWDG_HG_ID AND ").append(tablePrefix).append(
        		 "_PWHG_ID = PWWG_HG_ID AND ")
         .append(identifiersWhere).append(" GROUP BY ").append(
        		 eliminateEnvString(new StringBuffer().append(tablePrefix)
        		                    .append("_PWII_INSTANCE_ID,")
         .toString()))
         .append(" PWDG_HG_ID,PWDG_WEEKDAY,")
         .append(identifiersSelect).toString();
        m_logger.log(Level.FINE, "-1", new StringBuffer().
                append("insert statement to preform: ").append(
                        sqlText).toString(), null);
        runInsertStatement(sqlText);
    }
}
