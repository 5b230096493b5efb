package com.sydalia.fs.fp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.util.dbms.InstalledRoot;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The focal services' command-line tools, each in a JVM of its own on a copy of the installed root. */
class FocalServicesToolsTest
{
    @TempDir
    Path root;

    /** PrintTableContent prints the report scheduling table: its columns, then one line a row. */
    @Test
    void printsTheReportSchedulingTable() throws Exception
    {
        // Each test copies the root into its own temp folder because the tools change that copy's
        // database.
        InstalledRoot.copy(root);
        // Splitting on \R accepts any line ending the tool prints.
        String[] lines = InstalledRoot.run(root, PrintTableContent.class).split("\\R");
        assertEquals("==============>Foresight PS_FSRS_REPORT_SCHEDULING Table Content", lines[0]);
        assertTrue(lines[1].startsWith("FSRS_FSRP_ID,FSRS_CTX_ID,"), lines[1]);
        assertEquals(6, lines.length);
        assertTrue(lines[4].startsWith("1,2,null,null,0,,F,WAITING,F,null,F,0,7,"), lines[4]);
    }

    /**
     * EnvironmentCreator syncs the scheduled reports with the environments: a report scheduled on
     * an application tier that no longer exists goes, and each original report gets a row on each
     * tier of its technology and each environment that lacks one.
     */
    @Test
    void syncsTheScheduledReportsWithTheEnvironments() throws Exception
    {
        InstalledRoot.copy(root);
        // Rows read "report context;" in order. Before the run, the inserted 2 99 names a context
        // that no environment holds. After the run, 2 99 is gone, and 2 3 and 3 2 are added where
        // a tier lacked the report.
        assertEquals("before 1 1;1 2;2 1;2 99;3 1;\nafter 1 1;1 2;2 1;2 3;3 1;3 2;",
                InstalledRoot.run(root, FocalServicesToolsTest.class));
    }

    /** ForesightUpgradeData copies the reports of an older warehouse, the "pw-upgraded" pool: without one it upgrades nothing. */
    @Test
    void theUpgradeStopsWithoutTheOlderWarehousePool() throws Exception
    {
        InstalledRoot.copy(root);
        String output = InstalledRoot.run(root, ForesightUpgradeData.class);
        assertTrue(output.contains("+ 10 100 ST1 UPGRADE FAIL Unable to connect to v7 Performance Warehouse. The following error occurred: "
                + "Error unable to read pool information from registry. URL=registry/connection-pools/jdbc/pools/pw-upgraded"), output);
        // No START line shows the upgrade stopped before initializing the environment.
        assertFalse(output.contains("ST1 UPGRADE START Initialize environment"), output);
    }

    /** Adds a report on a missing tier, then runs what EnvironmentCreator's main runs. */
    public static void main(String[] args) throws Exception
    {
        // Runs in the tool's JVM started by InstalledRoot.run, on the copied root's pw pool.
        Connection con = ConnectionManager.getInstance().getConnection("pw");
        con.createStatement().executeUpdate("insert into PS_FSRS_REPORT_SCHEDULING (FSRS_FSRP_ID, FSRS_CTX_ID, FSRS_INTERVAL, FSRS_TIME_UNITS) values (2, 99, 1, 2)");
        // The insert is committed so it is visible beyond this connection before
        // EnvironmentCreator runs.
        con.commit();
        System.out.println("before " + scheduled(con));
        new EnvironmentCreator();
        System.out.println("after " + scheduled(con));
        // exit(0) ends the JVM whatever threads are still running. The parent reads what was
        // printed.
        System.exit(0);
    }

    private static String scheduled(Connection con) throws Exception
    {
        // Ordered by report, then context, so the string is the same on every run.
        ResultSet rs = con.createStatement().executeQuery("select FSRS_FSRP_ID, FSRS_CTX_ID from PS_FSRS_REPORT_SCHEDULING order by 1, 2");
        StringBuilder rows = new StringBuilder();
        while (rs.next())
            rows.append(rs.getInt(1)).append(' ').append(rs.getInt(2)).append(';');
        return rows.toString();
    }
}
