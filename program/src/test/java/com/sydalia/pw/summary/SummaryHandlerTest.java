package com.sydalia.pw.summary;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.dbms.jobHistory.JobGroup;
import com.sydalia.shared.dbms.jobHistory.JobHistory;
import com.sydalia.shared.util.communication.CommunicationConsts;
import com.sydalia.shared.util.dbms.InstalledRoot;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;

/**
 * The warehouse summary as its main starts it, on the warehouse of a copy of the installed root
 * (the "pw" pool on HSQLDB, which uses no partitions), in a JVM of its own: it goes through the
 * summary controller and closes its job history.
 */
class SummaryHandlerTest
{
    @Test
    void runsTheSummaryCycleToItsEndAndClosesItsJobHistory() throws Exception
    {
        InstalledRoot.use();
        File root = new File(System.getProperty(CommunicationConsts.ROOT_FOLDER_PROPERTY));
        File log = File.createTempFile("summary", ".txt");
        Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-DI3_ROOT_FOLDER=.", "-cp",
                System.getProperty("java.class.path"), SummaryHandlerTest.class.getName()).directory(root)
                .redirectErrorStream(true).redirectOutput(log).start();
        assertEquals(0, process.waitFor());
        String out = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        log.delete();
        assertTrue(out.contains("SUMMARY HANDLER SUMMARY " + JobHistory.OK + " null"), out);
    }

    /** Runs the summary as SummaryHandler's main does, then prints its job history. */
    public static void main(String[] args) throws Exception
    {
        new SummaryHandler(-1, -1, 55, 0, "HOUR", 1, 5, SummaryHandler.SUMMARY, -1, JobGroup.produce(5)).runSummaryHandler();
        ResultSet rs = ConnectionManager.getInstance().getConnection("pw").createStatement().executeQuery(
                "select PWJH_PROCESSED_OBJECT, PWJH_SUB_PROCESS, PWJH_STATUS, PWJH_ERROR_MESSAGE from PW_PWJH_JOB_HISTORY");
        while (rs.next())
            System.out.println(rs.getString(1) + " " + rs.getString(2) + " " + rs.getString(3) + " " + rs.getString(4));
        System.out.flush();
        System.exit(0);
    }
}
