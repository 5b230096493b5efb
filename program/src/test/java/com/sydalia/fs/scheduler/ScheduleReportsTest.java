package com.sydalia.fs.scheduler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.shared.util.dbms.InstalledRoot;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Timestamp;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * ScheduleReports' main, from a copy of the installed root: each row of PS_FSRS_REPORT_SCHEDULING
 * is resampled in the report scheduler's task manager under the key the scheduler gave it
 * ("report context"); report 1 of context 2 has time unit 7, which the scheduler never schedules,
 * so the task manager does not know it and the run stops there.
 */
class ScheduleReportsTest {

	@TempDir
	Path root;

	@Test
	void resamplesTheScheduledReportsInTheReportSchedulersTaskManager() throws Exception {
		// The child runs with the copy as working folder and I3_ROOT_FOLDER=., so it reads that
		// copy's settings.
		InstalledRoot.copy(root);
		Path out = root.resolve("out.txt");
		Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-DI3_ROOT_FOLDER=.", "-cp",
				System.getProperty("java.class.path"), ScheduleReports.class.getName()).directory(root.toFile())
				.redirectErrorStream(true).redirectOutput(out.toFile()).start();
		// The run ends with code 0 even though it stops at the unknown task.
		assertEquals(0, process.waitFor());
		String text = new String(Files.readAllBytes(out), StandardCharsets.UTF_8);
		// Key "1 2" is report 1 of context 2. Keys "1 1" and "2 1" must resample without error.
		assertTrue(text.contains("resample: Task with 1 2 key does not exist"), text);
		assertFalse(text.contains("Task with 1 1 key") || text.contains("Task with 2 1 key"), text);
	}

	@Test
	void aMonthlyRunOnADayPastTheMonthsEndFallsOnItsLastDay() {
		// Asked for day 31 of April, which has 30 days, the next run falls on the 30th at 08:00.
		assertEquals(Timestamp.valueOf("2021-04-30 08:00:00"),
				ScheduledReportJob.getNextRun(31, 0, 8, 0, 0, 4, 1, Timestamp.valueOf("2021-04-10 00:00:00")));
	}
}
