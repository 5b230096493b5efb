/*
 * Adds a statistics table PW_TEST_CPU_S, with an hourly summary PW_TEST_CPU_H, to the table
 * definitions of a copied root, then runs main in its own JVM on that root. main creates both
 * tables and inserts one row. It then runs the summary three times on the same connection,
 * counting the pool's used connections before and after. The test passes when both counts are 1,
 * showing that no run kept a pooled connection.
 */
package com.sydalia.pw.summary;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.connectionpool.ConnectionPool;
import com.sydalia.shared.connectionpool.ConnectionTimestamp;
import com.sydalia.shared.dbms.jobHistory.JobGroup;
import com.sydalia.shared.ddml.DdmlFilesReader;
import com.sydalia.shared.ddml.tables.StatisticsTable;
import com.sydalia.shared.util.dbms.InstalledRoot;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;
import java.sql.Timestamp;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A partition summary as the purge runs it, on the warehouse of a copy of the installed root, in a
 * JVM of its own: the purge hands it its own connection and the summary takes one of the "pw" pool
 * for its work.
 */
class SummarizePartitionTest
{
    @TempDir
    Path root;

    @Test
    void eachSummaryGivesItsPooledConnectionBack() throws Exception
    {
        // The copy's table definitions are edited next, leaving the installed root unchanged.
        InstalledRoot.copy(root);
        Path tables = root.resolve("products/dbms/files/tables_definition/pw_hsql_tables.xml");
        // The definition is spliced in before the closing tag, so it joins the existing ones; its
        // columns match the CREATE TABLE in main.
        Files.write(tables, new String(Files.readAllBytes(tables), StandardCharsets.UTF_8).replace("</tables-definition>",
                "<table-definition name=\"PW_TEST_CPU_S\" type=\"STATISTICS\">"
                + "<column-definition name=\"TEST_TIMESTAMP\" data-type=\"TIMESTAMP\" null=\"false\" type=\"DATE\"/>"
                + "<column-definition name=\"TEST_PWHG_ID\" data-type=\"INTEGER\" data-length=\"4\" null=\"false\" type=\"IDENTIFIER\"/>"
                + "<column-definition name=\"TEST_PWII_INSTANCE_ID\" data-type=\"INTEGER\" data-length=\"9\" null=\"false\" type=\"IDENTIFIER\"/>"
                + "<column-definition name=\"TEST_RECIEVED_TIMESTAMP\" data-type=\"TIMESTAMP\" null=\"false\" type=\"DATE\"/>"
                + "<column-definition name=\"TEST_CPU_SUM\" data-type=\"INTEGER\" data-length=\"9\" null=\"true\" type=\"SUM\"/>"
                + "<summary-hour name=\"PW_TEST_CPU_H\"/></table-definition></tables-definition>").getBytes(StandardCharsets.UTF_8));

        String out = InstalledRoot.run(root, SummarizePartitionTest.class);
        // The single used connection, before and after, is main's own, so the three summaries left
        // none in use.
        assertTrue(out.contains("used before 1 after 1"), out);
    }

    /** Runs the summary of a statistics table's partition three times, then prints how many of the pool's connections are in use. */
    public static void main(String[] args) throws Exception
    {
        // main keeps this connection open throughout and hands it to the summary on each run.
        Connection con = ConnectionManager.getInstance().getConnection("pw");
        Statement st = con.createStatement();
        // The statistics table and its hour summary table get the same five columns.
        for (String table : new String[] {"PW_TEST_CPU_S", "PW_TEST_CPU_H"})
            st.execute("CREATE TABLE " + table + "(TEST_TIMESTAMP TIMESTAMP,TEST_PWHG_ID INTEGER,TEST_PWII_INSTANCE_ID INTEGER,"
                    + "TEST_RECIEVED_TIMESTAMP TIMESTAMP,TEST_CPU_SUM INTEGER)");
        // The one row is for instance 2, within the hour that runSummary covers below.
        st.execute("INSERT INTO PW_TEST_CPU_S VALUES('2026-12-10 10:15:00',0,2,'2026-12-10 10:59:00',5)");
        con.commit();
        // The pool is found by the connection's pool name, which needs the connection to be a
        // ConnectionTimestamp.
        ConnectionPool pool = ConnectionManager.getInstance().getPools().get(((ConnectionTimestamp) con).getPoolName());
        // The count is taken after main's connection is held, so it includes that connection.
        int used = pool.getUsedConnections().size();
        SummarizePartition summary = new SummarizePartition(-1, 0, "PW", JobGroup.produce(5), 0);
        summary.setStatisticTable((StatisticsTable) DdmlFilesReader.getInstance("pw").getTable("PW_TEST_CPU_S", true));
        Timestamp start = Timestamp.valueOf("2026-12-10 10:00:00");
        for (int i = 0; i < 3; i++)
        {
            // The connection is set before every run, so each run is handed main's connection as
            // the purge hands over its own.
            summary.setConnection(con);
            // The window ends 3600000 ms, one hour, after start.
            System.out.println(summary.runSummary(2, start, new Timestamp(start.getTime() + 3600000)));
        }
        // Any pooled connection that a run took and kept would raise the after count above the
        // before count.
        System.out.println("used before " + used + " after " + pool.getUsedConnections().size());
        // Output is flushed before exit, so the parent process reads the whole line.
        System.out.flush();
        System.exit(0);
    }
}
