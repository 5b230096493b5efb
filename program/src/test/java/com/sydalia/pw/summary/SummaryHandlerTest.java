package com.sydalia.pw.summary;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.dbms.jobHistory.JobGroup;
import com.sydalia.shared.dbms.jobHistory.JobHistory;
import com.sydalia.shared.util.dbms.InstalledRoot;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The warehouse summary as its main starts it, on the warehouse of a copy of the installed root
 * (the "pw" pool on HSQLDB, which uses no partitions), in a JVM of its own, with no scheduler
 * started: it goes through the summary controller, sums a statistics table's rows of an instance
 * into its hour table and closes its job histories. The shipped definitions hold no statistics
 * table, so the test adds one; an instance whose interval (the process's INTERVAL parameter) is
 * not due on this run is skipped.
 */
class SummaryHandlerTest
{
    @TempDir
    Path root;

    @Test
    void sumsAStatisticsTableIntoItsHourTableAndClosesItsJobHistories() throws Exception
    {
        InstalledRoot.copy(root);
        // The added table names its hour table through summary-hour; without that the summary has
        // no table to fill.
        Path tables = root.resolve("products/dbms/files/tables_definition/pw_hsql_tables.xml");
        Files.write(tables, new String(Files.readAllBytes(tables), StandardCharsets.UTF_8).replace("</tables-definition>",
                "<table-definition name=\"PW_TEST_CPU_S\" type=\"STATISTICS\">"
                + "<column-definition name=\"TEST_TIMESTAMP\" data-type=\"TIMESTAMP\" null=\"false\" type=\"DATE\"/>"
                + "<column-definition name=\"TEST_PWHG_ID\" data-type=\"INTEGER\" data-length=\"4\" null=\"false\" type=\"IDENTIFIER\"/>"
                + "<column-definition name=\"TEST_PWII_INSTANCE_ID\" data-type=\"INTEGER\" data-length=\"9\" null=\"false\" type=\"IDENTIFIER\"/>"
                + "<column-definition name=\"TEST_RECIEVED_TIMESTAMP\" data-type=\"TIMESTAMP\" null=\"false\" type=\"DATE\"/>"
                + "<column-definition name=\"TEST_CPU_SUM\" data-type=\"INTEGER\" data-length=\"9\" null=\"true\" type=\"SUM\"/>"
                + "<summary-hour name=\"PW_TEST_CPU_H\"/></table-definition></tables-definition>").getBytes(StandardCharsets.UTF_8));

        // The test's own main runs in another JVM with an interval of 1, which is due on this run.
        String out = InstalledRoot.run(root, SummaryHandlerTest.class, "1");
        assertTrue(out.contains("SUMMARY HANDLER SUMMARY " + JobHistory.OK + " null"), out);
        assertTrue(out.contains("PW_TEST_CPU_H SUMMARY " + JobHistory.OK + " null"), out);
        // Instance 2's 11:00 hour sums the 11:00 and 11:30 rows: 4 + 6 = 10.
        assertTrue(out.contains("hour 2 2026-12-10 11:00:00.0 10"), out);

        // An interval of 2 is not due on this run, so the instance is skipped: the table gets no
        // job history and the hour table no rows.
        out = InstalledRoot.run(root, SummaryHandlerTest.class, "2");
        assertTrue(out.contains("SUMMARY HANDLER SUMMARY " + JobHistory.OK + " null"), out);
        assertFalse(out.contains("PW_TEST_CPU_H"), out);
        assertFalse(out.contains("hour "), out);
    }

    /**
     * Lays out the statistics table's rows (in the JVM's copy of the read-only database), sets
     * the summary's interval for instance 2, runs the summary as SummaryHandler's main does, then
     * prints its job histories and the hour table (in GMT, which the hour groups follow).
     */
    public static void main(String[] args) throws Exception
    {
        // In GMT, so that the stored times, the hour groups and the printed timestamps all use one
        // zone.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT"));
        Connection con = ConnectionManager.getInstance().getConnection("pw");
        Statement st = con.createStatement();
        // Both tables are created with the same columns, in this JVM's copy of the database.
        for (String table : new String[] {"PW_TEST_CPU_S", "PW_TEST_CPU_H"})
            st.execute("CREATE TABLE " + table + "(TEST_TIMESTAMP TIMESTAMP,TEST_PWHG_ID INTEGER,TEST_PWII_INSTANCE_ID INTEGER,"
                    + "TEST_RECIEVED_TIMESTAMP TIMESTAMP,TEST_CPU_SUM INTEGER)");
        // The controller and table range rows give instance 2 and the statistics table a span from
        // 10:00 to 12:00 that covers every row below.
        st.execute("INSERT INTO PS_PWSC_SUMMARY_CONTROLLER VALUES(2,'PW_TEST_CPU_S','2026-12-10 10:00:00','2026-12-10 12:00:00')");
        st.execute("INSERT INTO PS_PWTR_TABLE_RANGE VALUES(2,'PW_TEST_CPU_S','2026-12-10 10:00:00','2026-12-10 12:00:00',10)");
        // The INTERVAL parameter of instance 2 comes from the run's argument.
        st.execute("INSERT INTO PW_PWIP_INSTANCE_PARAM VALUES(5,'INTERVAL',2,'" + args[0] + "')");
        int[] cpu = {5, 7, 3, 4, 6};
        String[] times = {"10:00", "10:15", "10:45", "11:00", "11:30"};
        for (int i = 0; i < cpu.length; i++)
            st.execute("INSERT INTO PW_TEST_CPU_S VALUES('2026-12-10 " + times[i] + ":00',0,2,'2026-12-10 11:59:00'," + cpu[i] + ")");
        // Committed before the connection is freed, so the summary sees the rows on a connection
        // of its own.
        con.commit();
        ConnectionManager.getInstance().freeConnection("pw", con);

        new SummaryHandler(-1, -1, 55, 0, "HOUR", 1, 5, SummaryHandler.SUMMARY, -1, JobGroup.produce(5)).runSummaryHandler();
        con = ConnectionManager.getInstance().getConnection("pw");
        ResultSet rs = con.createStatement().executeQuery(
                "select PWJH_PROCESSED_OBJECT, PWJH_SUB_PROCESS, PWJH_STATUS, PWJH_ERROR_MESSAGE from PW_PWJH_JOB_HISTORY");
        while (rs.next())
            System.out.println(rs.getString(1) + " " + rs.getString(2) + " " + rs.getString(3) + " " + rs.getString(4));
        rs = con.createStatement().executeQuery("select TEST_PWII_INSTANCE_ID, TEST_TIMESTAMP, TEST_CPU_SUM from PW_TEST_CPU_H");
        while (rs.next())
            System.out.println("hour " + rs.getInt(1) + " " + rs.getTimestamp(2) + " " + rs.getInt(3));
        // Flushed before the explicit exit so that the printed rows reach the output file.
        System.out.flush();
        System.exit(0);
    }
}
