/*
 * Runs six kinds of performance reporters in a child JVM whose working folder is the shared
 * installed root, and captures that JVM's combined output once. Separate tests then search that
 * output for expected lines. In the child, main opens the warehouse connection shared by every
 * helper and calls each report in turn. run builds a reporter by reflection, executes its query
 * lists, and prints its result rows, the summary values and alerts found for its report id, and
 * its summary sentences, each line prefixed with the class name. The query lists are literal
 * VALUES queries, so each expected number follows from the rows written here.
 */
package com.sydalia.fs.reports.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.fs.shared.Environments;
import com.sydalia.fs.util.PWUtil;
import com.sydalia.shared.util.communication.CommunicationConsts;
import com.sydalia.shared.util.dbms.InstalledRoot;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The reporters of the performance reports, made by their class name with the constructor that the
 * report's parameter list calls, run on the warehouse of a copy of the installed root. As in the
 * focal point, the root is the working folder (the report dictionaries are read from there), so
 * the reports run in a JVM of their own (this class's main); their query lists write their rows out
 * in the queries.
 */
class PeriReportersTest
{
    /**
     * Filled once by the BeforeAll method; every test only searches it.
     */
    private static String out;

    @BeforeAll
    static void runTheReportsOnACopyOfTheRoot() throws Exception
    {
        // Sets the root folder property that the next line reads.
        InstalledRoot.use();
        File root = new File(System.getProperty(CommunicationConsts.ROOT_FOLDER_PROPERTY));
        File log = File.createTempFile("reports", ".txt");
        // The child sees the root as ".", runs main below on the test's class path, and writes
        // stdout and stderr together to the log, so a failure shows everything the child printed.
        Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-DI3_ROOT_FOLDER=.", "-cp",
                System.getProperty("java.class.path"), PeriReportersTest.class.getName()).directory(root)
                .redirectErrorStream(true).redirectOutput(log).start();
        int exit = process.waitFor();
        out = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        log.delete();
        // The exit status is checked only after the output is read, so a nonzero exit reports that
        // output.
        assertEquals(0, exit, out);
    }

    /**
     * Set only by main in the child JVM; null in the JVM running the tests.
     */
    private static Connection con;

    public static void main(String[] args) throws Exception
    {
        con = PWUtil.getPWConnection();
        exceptionReport();
        logReports();
        availReport();
        loadBalanceReport();
        profileReport();
        forecastReport();
        // Flushed before System.exit so no buffered line is lost from the log.
        System.out.flush();
        System.exit(0);
    }

    /** Makes the reporter by its class name, with the constructor that the parameter list calls. */
    private static Reporter run(String className, int repId, Map<String, Object> params, String... queryLists) throws Exception
    {
        params.put("language", "en");
        // Context 1 and the given report id are the first two arguments. Each report uses its own
        // id, so its summary and alert rows are found by that id below.
        Reporter reporter = (Reporter) Class.forName("com.sydalia.fs.reports.db." + className)
                .getConstructor(Integer.class, Integer.class, Connection.class, Map.class)
                .newInstance(new Integer(1), new Integer(repId), con, params);
        // Each query list is executed in the order given, before the results are read.
        for (String queryList : queryLists)
            reporter.executeReport(queryList);
        for (Object row : reporter.getReportResults())
            System.out.println(className + " row " + Arrays.toString((Object[]) row));
        System.out.println(className + " summary " + query("select FSSV_KEY, FSSV_VALUE from PS_FSSV_SUMMARY_VALUES where FSSV_FSRP_ID = " + repId + " order by FSSV_KEY"));
        // Alerts are found by a report id made of context 1's full context id, an underscore and
        // the report id.
        System.out.println(className + " alerts " + query("select FSPA_METRIC, FSPA_INSTANCE_ID, FSPA_REPORT_DATE from PS_FSPA_PULSE_ALERTS where FSPA_REPORT_ID = '"
                + Environments.getEnvironments().getFullContexID(1) + "_" + repId + "'"));
        System.out.println(className + " sentences " + reporter.getSummarySentences());
        return reporter;
    }

    private static Map<String, Object> params(String... keyValues)
    {
        Map<String, Object> params = new HashMap<String, Object>();
        // Reads name-value pairs; an odd number of strings throws ArrayIndexOutOfBoundsException
        // at the last name.
        for (int i = 0; i < keyValues.length; i += 2)
            params.put(keyValues[i], keyValues[i + 1]);
        return params;
    }

    /** A query whose rows are the given values (each row "v1,v2,..."), columns C1, C2, ... */
    private static String rows(int columns, String... rows)
    {
        // For example, rows(2, "1,'a'", "2,'b'") gives select * from (values (1,'a'),(2,'b')) as
        // T(C1,C2).
        StringBuilder cols = new StringBuilder();
        for (int i = 1; i <= columns; i++)
            cols.append(i == 1 ? "" : ",").append("C").append(i);
        return "select * from (values (" + String.join("),(", rows) + ")) as T(" + cols + ")";
    }

    private static List<String> query(String sql) throws SQLException
    {
        List<String> values = new ArrayList<String>();
        // Each row becomes its column values joined by spaces, with a null printed as "null".
        ResultSet rs = con.createStatement().executeQuery(sql);
        while (rs.next())
        {
            StringBuilder row = new StringBuilder();
            for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
                row.append(i == 1 ? "" : " ").append(rs.getString(i));
            values.add(row.toString());
        }
        rs.close();
        return values;
    }

    private static void exceptionReport() throws Exception
    {
        // The baseline is 100 on each of three days and the samples are 90, 110 and 300. With
        // exp_pct 50, the expected rows flag only the 300 sample within the exception period, and
        // 300 - 100 = 200 is the expected maxExp and avgExp.
        String baseline = rows(4, "1,10,timestamp '2020-01-01 00:00:00',100.0", "1,10,timestamp '2020-01-02 00:00:00',100.0",
                "1,10,timestamp '2020-01-03 00:00:00',100.0");
        String summary = rows(7, "1,10,timestamp '2020-01-01 00:00:00','inst1','stmtA',90.0,90.0",
                "1,10,timestamp '2020-01-02 00:00:00','inst1','stmtA',110.0,110.0",
                "1,10,timestamp '2020-01-03 00:00:00','inst1','stmtA',300.0,300.0");
        // The parts of a query list are separated by semicolons. Only this run names a metric for
        // InOraTime, and the test expects an alert under that metric.
        run("ExceptionReporter", 31, params("reportPeriod", "2020-01-01,2020-01-03",
                "exceptionPeriod", "2020-01-02,2020-01-03", "counters", "InOraTime", "exp_pct", "50",
                "report_name", "Exceptions", "InOraTime-metric", "inOra"), "1;" + baseline + ";" + summary);
        // Report 38 puts "left" between the baseline and summary queries, and the test expects its
        // third-day row to appear in the output a second time.
        run("ExceptionReporter", 38, params("reportPeriod", "2020-01-01,2020-01-03", "exceptionPeriod", "2020-01-02,2020-01-03",
                "counters", "InOraTime", "exp_pct", "50", "report_name", "Exceptions"), "1;" + baseline + ";left;" + summary);
    }

    private static String day(int d, String... values)
    {
        // d must be a single digit, as it follows a fixed leading zero.
        return "timestamp '2020-01-0" + d + " 00:00:00'," + String.join(",", values);
    }

    private static void logReports() throws Exception
    {
        // The reporter binds the "?". The test expects row "a", dated inside the report period,
        // and not row "b", dated before it.
        run("LogReporter", 32, params("reportPeriod", "2020-01-01,2020-01-02", "repRecord", "T"),
                "x; SELECT C1, C3 FROM (VALUES ('a',1,timestamp '2020-01-01 10:00:00'),('b',2,timestamp '2019-12-01 10:00:00'))"
                        + " AS T(C1,C2,C3) WHERE C3 >= ?");
        // Availabilities of 100 and 90 give the expected average of 95 and minimum of 90.
        run("AvailOverviewReporter", 33, params("reportPeriod", "2020-01-01,2020-01-02"),
                " SELECT * FROM (VALUES ('Instance','i1',100.0),('Instance','i2',90.0)) AS T(C1,C2,C3)");
    }

    private static void availReport() throws Exception
    {
        // Only "down" and "restart" count as unavailability events, so the expected summary has
        // two downs and no restarts. The metric rows cover only the first day of the two-day
        // period, and the test expects a row for the second day as well.
        run("AvailReporter", 34, params("reportPeriod", "2020-01-01,2020-01-02", "numEntityIds", "1", "unavailEv", "down,restart",
                "availmetric", "avail", "report_name", "Availability"),
                "select * from (values ('down',timestamp '2020-01-02 05:00:00'),('up',timestamp '2020-01-02 06:00:00'),"
                        + "('down',timestamp '2020-01-02 07:00:00')) as T(C1,C2) where C2 between ? and ?",
                "0;" + rows(7, "1," + day(1, "'inst1',99.0,90.0,0.0,24.0")));
    }

    private static void loadBalanceReport() throws Exception
    {
        // Maps server srvA to entity 7 in context 1, the instance that the expected balance alert
        // names.
        con.createStatement().executeUpdate("insert into PS_FSEC_ENV_CONTENTS values(1,1,7,'web(srvA)','JE','srvA')");
        String avg = ",100.0,100.0,100.0,100.0,100.0,100.0";
        // srvA's first counter is 200 against an average of 100, beyond the 50 percent margin. The
        // test therefore expects one server above average on c1 and none on the other counters.
        // The $ids in the metric query is left for the reporter to fill.
        run("LoadBalanceReporter", 35, params("reportPeriod", "2020-01-01,2020-01-02", "exceptionPeriod", "2020-01-01,2020-01-02",
                "counters", "c1,c2,c3,c4,c5,c6", "exp_pct", "50", "blncmetric", "balance", "report_name", "Balance"),
                "select * from (values ('srvA'),('srvB')) as T(C1)",
                "0;" + rows(17, "0,'srvA'," + day(1, "'all','srvA',200.0,100.0,100.0,100.0,100.0,100.0" + avg),
                        "0,'srvB'," + day(1, "'all','srvB',0.0,100.0,100.0,100.0,100.0,100.0" + avg))
                        + " where C2 in ($ids)");
    }

    private static void profileReport() throws Exception
    {
        // Entities 10, 11 and 12 rank by 50, 30 and 5, against base values of 40 for 11 and 20 for
        // 10. With topNentities 2, entity 12 is expected to have no row.
        String topN = rows(4, "'cpu',1,10,50.0", "'cpu',1,11,30.0", "'cpu',1,12,5.0");
        String base = rows(4, "'cpu',1,11,40.0", "'cpu',1,10,20.0");
        run("ProfileReporter", 36, params("reportPeriod", "2020-01-01,2020-01-02", "summaryPeriod", "2020-01-02,2020-01-02",
                "counters", "cpu", "topNentities", "2", "cntGrp1", "cpu a"),
                topN + ";" + base,
                "0;" + rows(7, "1,10," + day(1, "'i1','e10',1,50.0"), "1,11," + day(2, "'i1','e11',1,30.0"),
                        "1,12," + day(2, "'i1','e12',1,5.0")));
    }

    /** Three weeks of history up to yesterday, 10 on week days and 4 at weekends, then a week ahead. */
    private static void forecastReport() throws Exception
    {
        // Dates are relative to today, so the expected forecast row falls six days after the run.
        LocalDate today = LocalDate.now();
        List<String> history = new ArrayList<String>();
        List<String> baseline = new ArrayList<String>();
        for (int d = 21; d > 0; d--)
        {
            LocalDate day = today.minusDays(d);
            String time = "timestamp '" + day + " 00:00:00'";
            // ISO day numbers 6 and 7 are Saturday and Sunday.
            history.add("'web1'," + time + "," + (day.getDayOfWeek().getValue() < 6 ? "10.0" : "4.0") + ",1.0");
            baseline.add("1," + time + ",8.0");
        }
        // Rewrites each history row as a summary row: 'web1',t,10.0,1.0 becomes
        // 1,t,'web1','cpu',10.0.
        String summary = rows(5, history.stream().map(h -> h.replaceFirst("'web1',(.*),(.*),1.0", "1,$1,'web1','cpu',$2"))
                .toArray(String[]::new));
        // The reporter binds the four "?" markers; with nextNweeks 1, the test expects nextWk 1
        // and rows in the week ahead.
        run("ForecastReporter", 37, params("reportPeriod", today.minusDays(21) + "," + today.minusDays(1), "historyPeriod",
                today.minusDays(14) + "," + today.minusDays(1), "nextNweeks", "1", "counters", "cpu", "exp_pct", "10",
                "cpu-metric", "cpuForecast", "report_name", "Forecast"),
                "a;" + rows(4, history.toArray(new String[0])) + " where C2 >= ? and C2 >= ? and C2 >= ? and C2 <= ?;1;"
                        + rows(3, baseline.toArray(new String[0])) + ";" + summary);
    }

    private static void assertOut(String... lines)
    {
        // Each expected line must be followed by a newline, so a line that only begins the same
        // way does not pass.
        for (String line : lines)
            assertTrue(out.contains(line + "\n"), line + " in\n" + out);
    }

    @Test
    void exceptionReportFlagsTheSampleAboveItsBaselineAndAlertsOnIt()
    {
        assertOut("ExceptionReporter row [1.0, 10.0, inst1, stmtA, 2020-01-02 00:00:00.0, 0, 110.0, 100.0, 0]",
                "ExceptionReporter row [1.0, 10.0, inst1, stmtA, 2020-01-03 00:00:00.0, 0, 300.0, 100.0, 1]",
                "ExceptionReporter summary [InOraTime-Exp 1.0E0, avgExp 200.0E0, expEnt 1.0E0, maxExp 200.0E0]",
                "ExceptionReporter alerts [inOra 1 2020-01-03 00:00:00.000000]");
    }

    @Test
    void aJoinTypeAfterTheBaselineJoinsTheSummaryQuery()
    {
        String row = "ExceptionReporter row [1.0, 10.0, inst1, stmtA, 2020-01-03 00:00:00.0, 0, 300.0, 100.0, 1]\n";
        // The first index being below the last means the row was printed at least twice, once per
        // ExceptionReporter run.
        assertTrue(out.indexOf(row) < out.lastIndexOf(row), out);
    }

    @Test
    void logReportsBindTheReportStartAndSummarizeAvailability()
    {
        assertOut("LogReporter row [a, 2020-01-01 10:00:00.0]", "AvailOverviewReporter summary [availAvg 95.0E0, availMin 90.0E0]");
        assertFalse(out.contains("LogReporter row [b"), out);
    }

    @Test
    void availabilityReportCompletesTheMissingDayAndCountsTheListedEvents()
    {
        assertOut("AvailReporter row [event:, down, 2020-01-02 07:00:00.0]",
                "AvailReporter row [1.0, 2020-01-02 00:00:00.0, 2020-01-02 23:59:59.0, inst1, 99.0, 0.0, 100.0, 24.0]",
                "AvailReporter row [summary:, inst1, 1, 1, 45.0]",
                "AvailReporter summary [availAvg 45.0E0, availMin 45.0E0, down 2.0E0, entNum 1.0E0, restart 0.0E0]",
                "AvailReporter alerts [avail 1 2020-01-01 00:00:00.000000]");
    }

    @Test
    void loadBalanceReportFindsTheServerAboveTheAverageAndAlertsItsInstances()
    {
        assertOut("LoadBalanceReporter row [0.0, srvA, null, null, all, srvA, 1, 0, 0, 0, 0, 0, null, null, null, null, null, null, null, null]",
                "LoadBalanceReporter summary [c1-expU 1.0E0, c2-expU 0.0E0, c3-expU 0.0E0, c4-expU 0.0E0, c5-expU 0.0E0, c6-expU 0.0E0, expDown 0.0E0, expUp 1.0E0, svrNum 2.0E0]",
                "LoadBalanceReporter alerts [balance 7 2020-01-01 00:00:00.000000]");
    }

    @Test
    void profileReportRanksTheTopEntitiesAgainstTheirBaseRanks()
    {
        assertOut("ProfileReporter row [1.0, null, null, null, i1, e10, 1.0, -40.0, -30.0]",
                "ProfileReporter row [1.0, 11.0, 2020-01-02 00:00:00.0, 2020-01-02 23:59:59.0, i1, e11, 1.0, 30.0, 2, 1, T]",
                "ProfileReporter summary [newEnt 0.0E0, newInTop 0.0E0]");
        assertFalse(out.contains("ProfileReporter row [1.0, 12.0"), out);
    }

    @Test
    void forecastReportForecastsTheWeekAfterTheHistory()
    {
        assertTrue(out.contains("ForecastReporter summary [cpu-Add "), out);
        assertTrue(out.contains("nextWk 1.0E0]\n"), out);
        // The expected row is dated six days from today, and its forecast values start with 0.0,
        // 0.0.
        assertTrue(out.contains("ForecastReporter row [1.0, web1, cpu, " + LocalDate.now().plusDays(6) + " 00:00:00.0, 0.0, 0.0, "), out);
        assertTrue(out.contains("ForecastReporter alerts [cpuForecast 1 "), out);
    }
}
