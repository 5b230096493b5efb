/*
 * Builds a month-based baseline by copying aggregated rows from a monthly statistics table into
 * the baseline table with one INSERT ... SELECT per call. The source name comes from the
 * statistics table name: everything after its last underscore is replaced with "_M".
 * insertIntoTempTable first fills PS_PWMS_MONTHS_SUM with one row per hour group. Each row holds
 * that group's monthly hours summed over the months between the start and end timestamps, stored
 * under the same "_M" name. The insert statements join on that name and divide by PWMS_SUM, so
 * they rely on those rows being present and matching the name getSelectTable derives.
 */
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
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.List;
import java.util.Properties;

import org.jdom.Element;

/**
 * This calss implements the baseline based on monthly history.
 */
public class BaselineMonth extends Baseline {


    /**
     * 
     * Constructs a new baseline.
     * 
     * @param alarmId
     *            the alarm id.
     * @param threadGroup
     *            the sub group.
     * @param jobGroup
     *            the job group.
     * @param baselineId
     *            the baseline id.
     * @param time
     *            the time.
     * @param timeUnits
     *            the time units.
     * @param statTable
     *            the stats table (DBY, ...).
     * @param definition
     *            the xml element representing the baseline.
     * @param jh
     *            the job history.
     */
    public BaselineMonth(int alarmId, String threadGroup, JobGroup jobGroup, 
                                int baselineId, int time, String timeUnits,
                                StatisticsTable statTable, Element definition,
                                JobHistory jh) {
        // The subclass adds no fields of its own; all state such as m_statTable, m_con, m_time and
        // m_baselineId comes from Baseline.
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
        // The shortcut prefixes every column of both the source and the baseline table, for
        // example X gives X_TIMESTAMP and X_PWII_INSTANCE_ID.
        String tablePrefix = m_statTable.getShortcut();
        String selectTable = m_statTable.getName();
        // This repeats getSelectTable, so a name such as A_B_C becomes A_B_M. A name with no
        // underscore makes lastIndexOf return -1 and substring throw
        // StringIndexOutOfBoundsException.
        selectTable = new StringBuffer().append(selectTable.substring(0, 
                selectTable.lastIndexOf("_"))).append("_M").toString();
        // INSERT columns are positional. The hour group, baseline id literal, weekday, day type
        // and instance id line up with the SELECT in that order. buildCountersList must name the
        // same columns in the same order as buildCountersSelect. checkAdditionalWhere is pasted
        // directly before the timestamp test with no connector, so its text must be empty or end
        // with AND. PWMS rows are matched by the derived source name, and only source rows whose
        // month and year equal a PWMG row of the same hour group are kept. Rows are grouped per
        // instance, hour group and weekday.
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
          .append(" ,PS_PWDG_DAILY_HOUR_GROUP, PS_PWMS_MONTHS_SUM , " +
                  "PS_PWMG_MONTHLY_HOUR_GROUP ").append(" WHERE ")
          .append(checkAdditionalWhere())
          .append(tablePrefix)
          .append(
                "_TIMESTAMP between ? and ? AND PWMS_HG_ID = PWDG_HG_ID AND "
                        + " PWMS_TABLE_NAME='").append(selectTable).append(
                "' AND ")
                        .append(tablePrefix).append(
                                "_PWHG_ID = PWMS_HG_ID AND PWMG_HG_ID = " +
                                "PWDG_HG_ID AND ")
                        .append(tablePrefix).append(
                                "_PWHG_ID = PWMG_HG_ID AND {pss MONTH(")
                        .append(tablePrefix).append(
                                "_TIMESTAMP)} = PWMG_MONTH ").append(
                                "AND {pss YEAR(").append(tablePrefix).append(
                                "_TIMESTAMP)} = PWMG_YEAR ")
                        .append(" GROUP BY ").append(tablePrefix).append(
                                "_PWII_INSTANCE_ID, PWDG_HG_ID,PWDG_WEEKDAY")
          .toString();
        m_logger.log(Level.FINE, "-1", new StringBuffer().append("insert " +
                "statement to preform: ").append(sqlText).toString(), null);
        // The SQL still holds two unbound ? placeholders for the timestamp range, which the
        // executing code must bind.
        runInsertStatement(sqlText);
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
        // The identifier expressions are used three times: as target columns, selected values and
        // GROUP BY terms. Each output row is therefore one instance, hour group, weekday and
        // identifier combination.
        String identifiersSelect = getIdentifiersList(identifiers);
        // The where clause is appended right after a trailing AND and right before GROUP BY, so it
        // must be a non-empty condition.
        String identifiersWhere = getIdentifiersWhereClause(identifiers);	
        selectTable = new StringBuffer().append(selectTable.substring(0, 
                selectTable.lastIndexOf("_"))).append("_M").toString();
        // This matches insertStatmentForInstance except that the instance column passes through
        // eliminateEnvString. Identifier columns follow it in the target list, the SELECT and the
        // GROUP BY, and identifiersWhere restricts the source rows.
        String sqlText = new StringBuffer().append("INSERT INTO ").append(
                m_statTable.getBaselineTable().getName()).append(" (").append(
                        tablePrefix).append("_PWHG_ID,").append(
                                tablePrefix).append("_PWBL_BASELINE_ID,")
          .append(tablePrefix).append("_DAY,").append(tablePrefix).append(
                "_DAY_TYPE,").append(eliminateEnvString(
                        new StringBuffer().append(tablePrefix).append(
                        "_PWII_INSTANCE_ID,")
          .toString()))
          .append(identifiersSelect).append(", ").append(buildCountersList())
          .append(")").append(" SELECT PWDG_HG_ID,")
          .append(m_baselineId).append(",PWDG_WEEKDAY ,").append(getDayType())
          .append(",").append(eliminateEnvString(new StringBuffer().append(
                    tablePrefix).append("_PWII_INSTANCE_ID,")
          .toString()))
          .append(identifiersSelect).append(", ").append(
                  buildCountersSelect()).append(" FROM ")
          .append(selectTable).append(" ," +
          		"PS_PWDG_DAILY_HOUR_GROUP, PS_PWMS_MONTHS_SUM , " +
          			"PS_PWMG_MONTHLY_HOUR_GROUP ").append(" WHERE ")
          			.append(checkAdditionalWhere())
          			.append(tablePrefix)
          			.append("_TIMESTAMP between ? and ? AND PWMS_HG_ID = " +
          					"PWDG_HG_ID AND ").append(tablePrefix).append(
          							"_PWHG_ID = PWMS_HG_ID AND PWMG_HG_ID = " +
          									"PWDG_HG_ID AND ")
          					.append(" PWMS_TABLE_NAME='").append(
          							selectTable).append("' AND ").append(
          							tablePrefix).append(
          									"_PWHG_ID = PWMG_HG_ID AND {pss " +
          											"MONTH(")
          					.append(tablePrefix).append(
          							"_TIMESTAMP)} = PWMG_MONTH ").append(
          									"AND {pss YEAR(").append(
          											tablePrefix).append(
          													"_TIMESTAMP)} = PWMG_YEAR AND ")
          					.append(identifiersWhere).append(
          							" GROUP BY ").append(
          							eliminateEnvString(new StringBuffer().append(
          									tablePrefix).append(
          											"_PWII_INSTANCE_ID,")
          							.toString()))
          							.append(" PWDG_HG_ID,PWDG_WEEKDAY ,")
          							.append(identifiersSelect).toString();
        m_logger.log(Level.FINE, "-1", new StringBuffer().append("insert " +
        		"statement to preform: ").append(sqlText).toString(), null);
        runInsertStatement(sqlText);
    }

    /**
     * 
     * Build the select calause of the insert statment.
     * 
     * @return String the select calause.
     */
    protected String buildCountersSelect()   {
        // Each counter column's aggregation type is looked up by column name. A column with no
        // entry yields null, and the equals call below then throws NullPointerException.
        Properties types = m_statTable.getColumnsType();
        Column col = null;
        String colType = null;
        String text = new String();
        int numOfColumns = m_statTable.getColumnsNumber();
        // Expressions are emitted in column index order, which fixes their position in the INSERT.
        for (int i = 0; i < numOfColumns ; i++) {
            col = m_statTable.getColumn(i);
            colType = types.getProperty(col.getName());
            // Any type other than SUM, MIN, MAX, CONTINUED, NOT_ENDED or AVG adds no expression
            // for that column.
            if (colType.equals("SUM")) {
                if (col.getName().endsWith("MINUTES_COUNT_SUM"))  {
                    // Minute-count columns are not read from the source; they become the hour
                    // group's daily hours in minutes, for example 8 hours gives 480.
                    text = new StringBuffer().append(text).append(
                            "AVG(PWDG_HOURS*60),").toString();
                } else {
                    // This spreads the period total over the group's daily hours. A total of 3100
                    // with 10 daily hours and a PWMS_SUM of 310 period hours gives 3100 * 10 / 310
                    // = 100.
                    text = new StringBuffer().append(text).append(
                            "SUM(").append(col.getName()).append(")* AVG" +
                            		"(PWDG_HOURS)/ AVG(PWMS_SUM),").toString();
                }
            } else if (colType.equals("MIN") || colType.equals("MAX")) {
                text = new StringBuffer().append(text).append(colType).append(
                        "(").append(col.getName()).append("),").toString();
            } else if (colType.equals("CONTINUED") || 
                    colType.equals("NOT_ENDED")) {
                text = new StringBuffer().append(text).append("AVG(").
                append(col.getName()).append("),").toString();
            } else if (colType.equals("AVG")) {
                // This gives an hour-weighted average. Each monthly value is multiplied by that
                // month's group hours and divided by the total hours of the period.
                text = new StringBuffer().append(text).append("SUM(").
                append(col.getName()).append("* PWMG_HOURS)/ AVG(PWMS_SUM),"
                        ).toString();
            }
        }
        // This drops the trailing comma. If no column produced an expression, text is empty and
        // substring(0, -1) throws.
        text = text.substring(0, text.length() - 1);
        return text;
    }

    /**
     * 
     * The method fill the PS_PWMS_MONTHS_SUM table.
     * 
     * @throws SQLException -
     *             if there is a sql problem.
     * 
     */
    private void fillTempSumTable() throws SQLException {
        Statement stmt = null;
        PreparedStatement pstmt = null;
        ResultSet rset = null;
        try {
            stmt = m_con.createStatement();
            // One row per hour group found in PS_PWMG_MONTHLY_HOUR_GROUP, stored under the
            // monthly source table name.
            pstmt = m_con.prepareStatement("INSERT INTO " +
                    "PS_PWMS_MONTHS_SUM " +
                    "(PWMS_TABLE_NAME,PWMS_HG_ID,PWMS_SUM) VALUES (?,?,?)");
            // The plain statement only supplies the distinct hour group ids; the period sum for
            // each comes from getPeriodHoursSum.
            rset = stmt.executeQuery("SELECT DISTINCT PWMG_HG_ID FROM " +
            		"PS_PWMG_MONTHLY_HOUR_GROUP");
            // The table name must match the PWMS_TABLE_NAME the insert statements compare against,
            // so both come from the same "_M" derivation.
            String tableName = getSelectTable();
            while (rset.next()) {
                int hgId = rset.getInt(1);
                // This runs further queries on the same connection while rset is still open.
                int hours = getPeriodHoursSum(hgId);
                pstmt.setString(1, tableName);
                pstmt.setInt(2, hgId);
                pstmt.setInt(3, hours);
                pstmt.execute();
            }
            // All hour group rows are committed together, so a failure part way leaves none of
            // this batch behind.
            m_con.commit();
        } catch (SQLException sqle) {
            m_logger.log(Level.FINE, "-1", new StringBuffer().append("Fail to" +
            		" execute INSERT, UPDATE or DELETE statement. Rollback. ")
                          .append(sqle.getMessage()).toString(), null);
            // On failure the rows already inserted are rolled back and the original exception is
            // rethrown to the caller.
            m_con.rollback();
            throw sqle; 
        } finally {
            // Closing the statement also closes rset under JDBC rules, so rset is not closed
            // separately.
            if (stmt != null) {
                stmt.close();
            }
            if (pstmt != null) {
                pstmt.close();
            }
        }
    }

    /**
     * 
     * Get the sum of the hours in a specific hour group for the period the
     * baseline is backward looking for.
     * 
     * @param hgId
     *            the hour group ID.
     * @return a number of hour.
     * @throws SQLException -
     *             if there is a sql problem.
     * 
     */
    private int getPeriodHoursSum(int hgId) throws SQLException {
        int sumHours = 0;
        PreparedStatement pstmt = null;
        Statement stmt = null;
        ResultSet rset = null;
        ResultSet rset2 = null;
        try {
            // PW_PWGI_GENERAL_INFORMATION serves only as the FROM target for evaluating year and
            // month of the bound timestamps. If it has no row, the method returns 0.
            pstmt = m_con.prepareStatement("SELECT {pss" +
                    " year(?)} startYear, {pss month(?)} startMonth," +
                    "{pss year(?)} endYear, {pss month(?)} endMonth FROM " +
                    "PW_PWGI_GENERAL_INFORMATION");
            // The same timestamp is bound twice, once for its year and once for its month; the end
            // timestamp is then bound for the last two placeholders.
            Timestamp t = getStartTimestamp();
            DBUtilities.setPwNotNullableTimestamp(pstmt, 1, t);
            DBUtilities.setPwNotNullableTimestamp(pstmt, 2, t);
            t = getEndTimestamp();
            DBUtilities.setPwNotNullableTimestamp(pstmt, 3, t);
            DBUtilities.setPwNotNullableTimestamp(pstmt, 4, t);
            rset = pstmt.executeQuery();
            if (rset.next()) {
                int startYear = rset.getInt(1);
                int startMonth = rset.getInt(2);
                int endYear = rset.getInt(3);
                int endMonth = rset.getInt(4);
                stmt = m_con.createStatement();
                String sqlText = null;
                // One query runs per calendar year of the range. If endYear is below startYear the
                // loop never runs and the sum stays 0.
                for (int i = startYear; i <= endYear; i++) {
                    if (i == endYear) {
                        // When the range lies within one year, only months startMonth to endMonth
                        // of that year are counted.
                        if (startYear == endYear) {
                            sqlText = new StringBuffer().append("SELECT " +
                                    "SUM(PWMG_HOURS) FROM " +
                                                                "PS_PWMG_MONTHLY_HOUR_GROUP "
                                                                        + "" +
                                                                        		"WHERE PWMG_YEAR = ")
                                .append(i).append(" AND PWMG_MONTH BETWEEN "
                                        ).append(startMonth)
                                .append(" AND ").append(endMonth)
                                .append(" AND PWMG_HG_ID= ").append(hgId)
                                .toString();
                        } else {
                            // For the last year of a range spanning several years, the months run
                            // from January to endMonth. For example, month 11 of year Y through
                            // month 2 of year Y+1 counts 11 to 12 of Y and 1 to 2 of Y+1.
                            sqlText = new StringBuffer().append("SELECT " +
                            		"SUM(PWMG_HOURS) FROM " +
                                          "PS_PWMG_MONTHLY_HOUR_GROUP WHERE" +
                                          		" PWMG_YEAR = ").append(i)
                                .append(" AND PWMG_MONTH BETWEEN 1 AND ")
                                .append(endMonth)
                                .append(" AND PWMG_HG_ID= ").append(hgId)
                                .toString(); 
                        }
                    } else {
                        // only the first year starts at startMonth; later years start in January
                        sqlText = new StringBuffer().append("SELECT " +
                                "SUM(PWMG_HOURS) FROM" +
                                    " PS_PWMG_MONTHLY_HOUR_GROUP WHERE " +
                                    "PWMG_YEAR = ")
                                    .append(i).append(" AND PWMG_MONTH " +
                                    		"BETWEEN ")
                                    .append(i == startYear ? startMonth : 1).append(" AND "
                                            ).append(12)
                                    .append(" AND PWMG_HG_ID= ").
                                     append(hgId).toString();
                    }
                    // SUM over no matching rows returns SQL NULL, which getInt reads as 0, so
                    // empty years add nothing.
                    rset2 = stmt.executeQuery(sqlText);
                    if (rset2.next()) { 
                        sumHours += rset2.getInt(1);
                    }
                    // Each per-year result set is closed before the next query reuses the same
                    // statement.
                    rset2.close();
                }
                
            }
            return sumHours;
        } finally {
            // pstmt and stmt are closed even on failure; their result sets close with them.
            if (pstmt != null) {
                pstmt.close();
            }
            if (stmt != null) {
                stmt.close();
            }
        } 
    }
    
    /**
     * 
     * Get the name of the statistics table to select the data from. For
     * example: if the statistics table is PW_DBY_DATABASE_STATISTICS, the
     * method will return the PW_DBM_DATABASE_STATISTICS as the table from where
     * we will take the data.
     * 
     * @return the name of the statitics table that we should select from.
     */
    protected String getSelectTable() {
        String selectTable = m_statTable.getName();
        // The text from the last underscore onward is replaced by "_M", so
        // PW_DBY_DATABASE_STATISTICS gives PW_DBY_DATABASE_M.
        return (new StringBuffer().append(selectTable.substring(0, 
                selectTable.lastIndexOf("_")))
                .append("_M").toString());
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
        // The monthly variant prepares only the period hour sums; the insert statements read them
        // by table name and hour group.
        fillTempSumTable(); 
    }   
    
}
