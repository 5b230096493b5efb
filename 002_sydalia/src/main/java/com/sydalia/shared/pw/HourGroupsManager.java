package com.sydalia.shared.pw;

import com.sydalia.shared.dbms.utils.DateUtil;
import com.sydalia.shared.retriever.QueriesBuilder;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.logger.Level;
import com.sydalia.shared.util.logger.LogService;
import com.sydalia.shared.util.logger.Logger;
import com.sydalia.shared.util.time.PsDateFormat;
import com.sydalia.shared.util.xml.XmlUtility;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.GregorianCalendar;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;

/**
 * Maps each (day of week, hour of day) to an hour group id loaded from the hour-group query. Each
 * new instance loads a table of its own and only then puts it in place of the static one.
 */
public final class HourGroupsManager {

    private static final int ONE_SECOND = 1000;
    private static final int ONE_MINUTE = ONE_SECOND * 60;
    private static final int ONE_HOUR = ONE_MINUTE * 60;

    private static final long ONE_DAY = ONE_HOUR * 24L;
    private static final int DAYS_IN_WEEK = 7;

    private static final int HOURS_IN_DAY = 24;

    public static final int DISABLED_HOUR_GROUP = 0;

    static Logger logger = LogService.loadLogger("com.sydalia.shared.pw", null,
            "IN", "INBA", null, null, false, null);

    // Singleton instances:
    private static HourGroupsManager m_SingletonInstance = null;
    private static HourGroupsManager tempSingelTon = null;

    /**
     * Row index is the day of week, 1..7 as returned by getDayOfWeek; row 0 is never filled from
     * the day formula. Column is the hour, 0..23. Cells not covered by a loaded row stay 0, the
     * same value as DISABLED_HOUR_GROUP.
     */
    private static volatile int[][] hourGroupsMatrix = new int[DAYS_IN_WEEK + 1][HOURS_IN_DAY];

    /**
     * returns the singleton instance of the object.
     * 
     * @return HourGroupsManager
     */
    public static synchronized HourGroupsManager getInstance() throws PssInternalException {
        if (m_SingletonInstance == null) {
            m_SingletonInstance = new HourGroupsManager();
        }
        return m_SingletonInstance;
    }

    /*
     * To refresh the static singleton and the matrix
     */
    public static synchronized void refreshHourGroupManager() {
        try {
            tempSingelTon = new HourGroupsManager();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "2050066", null, null, e);
        }
        // If construction fails, the exception is only logged, and the last value of tempSingelTon
        // is kept, which may be null on the first failure. getInstance then builds a new instance
        // when it sees null.
        m_SingletonInstance = tempSingelTon;
    }

    private HourGroupsManager() throws PssInternalException {
        Element e = null;
        QueriesBuilder qb = new QueriesBuilder("pw", false);
        qb.addPreDefinedRequest("1", "all_enabled_hour_groups",
                                "ps_pw_predefined_queries.xml", null, null, null);
        Document inputXmlDoc = qb.runRequestInFocal();

        Element root = inputXmlDoc.getRootElement();
        Element error = root.getChild("error");
        // A non-zero error code stops loading before any matrix cell is written.
        int code = Integer.parseInt(error.getChild("code").getText());
        if (code != 0) {
            Integer externalCode = null;
            // The external code is parsed with Integer.decode, so values such as "0x1F" or "#1F"
            // are accepted.
            if (error.getChild("external-code").getText() != null) {
                externalCode = Integer.decode(error.getChild("external-code").getText());
            }
            String desc = error.getChild("description").getText();
            String extDesc = error.getChild("external-description").getText();
            throw ErrorCodesHolder.rebuildException(code, desc, externalCode, extDesc);
        }

        Element rowset = root.getChild("rowset");

        List<Element> rowsList = XmlUtility.getChildren(rowset, "row");

        int[][] matrix = new int[DAYS_IN_WEEK + 1][HOURS_IN_DAY];
        int counter = 0;
        // The counter advances only after a row parses. A bad number throws at once, and the
        // static matrix keeps the last table loaded in full.
        while (counter < rowsList.size()) {
            Element rowElement = rowsList.get(counter);
            try {
                e = rowElement.getChild("hour");
                int hour = Integer.parseInt(e.getText());
                e = rowElement.getChild("day");
                int day = Integer.parseInt(e.getText());
                e = rowElement.getChild("group_id");
                int groupId = Integer.parseInt(e.getText());
                // A day or hour outside the matrix bounds throws ArrayIndexOutOfBoundsException,
                // which this catch does not handle.
                matrix[day][hour] = groupId;
                counter++;
            } catch (NumberFormatException nfe) {
                throw new InfraException(nfe, logger.getMSGTranslation("2050065",
                        null, new Object[] {rowElement.getName()}));
            }
        }
        hourGroupsMatrix = matrix;
    }

    /**
     * @param timestamp represents the time
     * @return the hour group id of the PW that the manager is servicing, according to it's TimeZone.
     */
    public int getHourGroupIdOfPWLocal(Timestamp timestamp) {
        // Day and hour come from the raw epoch value, with no zone adjustment.
        return hourGroupsMatrix[getDayOfWeek(timestamp.getTime())][getHourOfDay(timestamp.getTime())];

    }

    /**
     * @param millis represents the time
     * @return the hour group id of the PW that the manager is servicing, according to it's TimeZone.
     */
    public int getHourGroupIdOfPWLocal(long millis) {
        return hourGroupsMatrix[getDayOfWeek(millis)][getHourOfDay(millis)];
    }

    /**
     * @param millis represents the time
     * @return the hour group id of the PW that the manager is servicing, according to it's TimeZoneOffSet, originally
     *         defined for the Agent.
     */
    public int getHourGroupIdOfGMT(long millis) {
        double hourDiff = HourOfOffSet.getHourOfOffSet();
        // Shifts the UTC instant by the configured offset in hours; a fractional offset such as
        // 5.5 adds 5.5 * 3,600,000 ms. The double result is narrowed back to long by the compound
        // assignment.
        millis += hourDiff * 60L * 60000L;
        return hourGroupsMatrix[getDayOfWeek(millis)][getHourOfDay(millis)];

    }

    /**
     * @param timeStamp represents the time String, formated : "yyyy-mm-dd hh:mi:ss"
     * @return the hour group id of the PW that the manager is servicing, according to the inputed timeStamp String.
     */
    public int getHourGroupId(String timeStamp) throws PssInternalException {
        long millis = 0;
        try {
            millis = PsDateFormat.parseGMT(timeStamp).getTime();
        } catch (ParseException pe) {
            throw new InfraException(pe, logger.getMSGTranslation("2050064", null, new Object[] {timeStamp}));
        }
        return hourGroupsMatrix[getDayOfWeek(millis)][getHourOfDay(millis)];
    }

    /**
     * @param millis represents the time
     * @return the hour of the day that the time represents.
     */
    public static int getHourOfDay(long millis) {
        // Uses whole hours since the epoch in UTC, with no time zone applied. For negative millis
        // the remainder is negative and is clamped to 0 instead of wrapped.
        int hour = ((int) ((millis / ONE_HOUR) % HOURS_IN_DAY));
        if (hour < 0) {
            return 0;
        }
        return hour;
    }

    /**
     * @param millis represents the time
     * @return the day of the week that the time represents.
     */
    public static int getDayOfWeekOfGMT(long millis) {
        double hourDiff = HourOfOffSet.getHourOfOffSet();
        millis += hourDiff * 60L * 60000L;
        return getDayOfWeek(millis);
    }

    /**
     * @param millis represents the time
     * @return the day of the week that the time represents.
     */
    public static int getDayOfWeek(long millis) {

        // Epoch day 4 (5 January 1970) was a Monday, so Monday = 1 and Sunday = 7, the days of the
        // hour mapping (1..5 the working week). Millis 0 gives (0 - 4) % 7 + 1 = -3, and the
        // negative-millis branch is not taken, so the first four days after the epoch come out
        // non-positive; for millis >= 4 days the result is in 1..7.
        int day = ((int) ((millis / ONE_DAY) - 4) % DAYS_IN_WEEK) + 1;
        // For negative millis, Java's remainder keeps the sign, so 5 is added to move the value
        // back into range, and 0 is mapped to 7.
        if (millis < 0) {
            day = day + 5;
            if (day == 0) {
                day = 7;
            }
        }
        return day;
    }

    public static void restoreDefaultHourGroups(Connection con) throws SQLException {

        Statement stmt = con.createStatement();

        // Mappings are deleted before groups. Both deletes are committed before any insert, so if
        // an insert fails the tables are left empty.
        stmt.execute("DELETE FROM PW_PWHM_HOUR_MAPPING");
        stmt.execute("DELETE FROM PW_PWHG_HOUR_GROUPS");

        con.commit();

        stmt.close();

        insertHourGroups(con);
        insertHourMapping(con);
    }

    private static void insertHourGroups(Connection con) throws SQLException {

        // The array index becomes the group id, so 0 is "Disabled", matching DISABLED_HOUR_GROUP,
        // and ids 1..3 are Day, Night and Weekend. This array and enabled must keep the same
        // length.
        String[] values = {
                "Disabled",
                "Day",
                "Night", "Weekend", "Customized 4", "Customized 5", "Customized 6", "Customized 7", "Customized 8",
                "Customized 9", "Customized 10"};

        String[] enabled = {"T",
                "F",
                "F", "F", "F", "F", "F", "F", "F", "F", "F"};

        String sqlInsert = "INSERT INTO PW_PWHG_HOUR_GROUPS VALUES(?,?,?)";

        PreparedStatement pstmt = null;
        try {

            // Auto-commit is turned off so the whole batch commits as one unit, and it is restored
            // to true even on failure.
            con.setAutoCommit(false);

            pstmt = con.prepareStatement(sqlInsert);

            for (int i = 0; i < values.length; i++) {
                pstmt.setInt(1, i);
                pstmt.setString(2, values[i]);
                pstmt.setString(3, enabled[i]);

                pstmt.addBatch();
            }

            pstmt.executeBatch();
            pstmt.close();

            con.commit();

        } finally {
            con.setAutoCommit(true);

            // close the statement
            if (pstmt != null) {
                pstmt.close();
            }
        }

    }

    private static void addDisabledHourMappings(PreparedStatement pstmt) throws SQLException {
        for (int day = 1; day <= DAYS_IN_WEEK; day++) {

            for (int hour = 0; hour < HOURS_IN_DAY; hour++) {
                pstmt.setInt(1, DISABLED_HOUR_GROUP);
                pstmt.setInt(2, day);
                pstmt.setInt(3, hour);
                pstmt.addBatch();
            }
        }
    }

    private static void insertHourMapping(Connection con) throws SQLException {
        String sqlInsert = "INSERT INTO PW_PWHM_HOUR_MAPPING VALUES(?, ?, ?)";

        PreparedStatement pstmt = null;
        try {

            pstmt = con.prepareStatement(sqlInsert);

            // Default layout: days 1..5 use group 1 for hours 7..19 and group 2 for hours 20..23
            // and 0..6. Days 6 and 7 use group 3 all day.
            for (int day = 1; day <= 5; day++) {
                for (int hour = 7; hour <= 19; hour++) {
                    pstmt.setInt(1, 1);
                    pstmt.setInt(2, day);
                    pstmt.setInt(3, hour);

                    pstmt.addBatch();
                }

                for (int hour = 20; hour <= 23; hour++) {
                    pstmt.setInt(1, 2);
                    pstmt.setInt(2, day);
                    pstmt.setInt(3, hour);

                    pstmt.addBatch();
                }

                for (int hour = 0; hour <= 6; hour++) {
                    pstmt.setInt(1, 2);
                    pstmt.setInt(2, day);
                    pstmt.setInt(3, hour);

                    pstmt.addBatch();
                }

            }
            for (int day = 6; day <= 7; day++) {
                for (int hour = 0; hour < HOURS_IN_DAY; hour++) {
                    pstmt.setInt(1, 3);
                    pstmt.setInt(2, day);
                    pstmt.setInt(3, hour);

                    pstmt.addBatch();
                }
            }
            // Adds rows for every day and hour under group 0, so each slot also has a mapping to
            // the disabled group.
            addDisabledHourMappings(pstmt);

            pstmt.executeBatch();
            pstmt.close();

            // This relies on the connection's current auto-commit mode, which insertHourGroups
            // leaves set to true.
            con.commit();
        } finally {
            // close the statement
            if (pstmt != null) {
                pstmt.close();
            }
        }
    }

    public static void main(String[] args) throws Exception {

        GregorianCalendar gc = new GregorianCalendar();

        long hourDiff = gc.getTimeZone().getRawOffset();
        Timestamp t = Timestamp.valueOf("2004-02-29 00:00:00.0");

        HourGroupsManager hg = new HourGroupsManager();

        // Prints one week, 168 hourly steps, comparing GMT-shifted and local day and hour results.
        for (int i = 0; i < HOURS_IN_DAY * DAYS_IN_WEEK; i++) {
            long gmtMillis = t.getTime() + hourDiff;
            System.out.print(t.toString() + " ");
            System.out.println("hg: " + hg.getHourGroupIdOfGMT(gmtMillis));
            System.out.println("day: " + getDayOfWeek(gmtMillis));
            System.out.println("day local: " + getDayOfWeek(t.getTime()));

            System.out.println("hour: " + getHourOfDay(gmtMillis));
            System.out.println("hour in local: " + getHourOfDay(t.getTime()));

            t = DateUtil.addHour(t);

        }

    }
}
