package com.sydalia.fs.util;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.util.dbms.InstalledRoot;
import com.sydalia.shared.util.dbms.RunningListener;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The focal services patch "apptier-changes" as its main runs it on the focal services point's
 * root, with that server's listener running on a free port (the port that the database records
 * for the server): it lists the user-defined report files of the point through the listener
 * (in-file-list-all), writes an Excel report's file for each tier of its technology, its query
 * not edited by hand kept as the old query, and schedules the report on that tier.
 */
class PatchUtilTest {

	@TempDir
	Path root;

	@Test
	void anExcelReportOfATierThatIsGoneIsWrittenForEachTierOfItsTechnology() throws Exception {
		// The listener must run before the patch, which lists the report files through it; it is
		// stopped in finally, so a failed assertion does not leave it running.
		RunningListener listener = new RunningListener(root);
		try {
			Path storage = Files.createDirectories(root.resolve("products/foresight/etc/reports/udr/storage"));
			// Files are named tier_report.xml; tier 99 is not a tier of the report's technology,
			// and the query has no updated_manually attribute.
			Files.write(storage.resolve("99_100.xml"), ("<report name=\"CpuByTier\"><subreport><query>SELECT 1 FROM PS_INCE_INSTANCE"
					+ "</query></subreport></report>").getBytes(StandardCharsets.UTF_8));
			// This class's main runs in another JVM on the root; its printed output comes back
			// here.
			String out = InstalledRoot.run(root, PatchUtilTest.class);
			assertTrue(out.contains("Create the report for the Apptier: 3"), out);
			assertTrue(out.contains("scheduled 100 3"), out);
			// The rewritten file takes the new tier's number, 3, in front of the report id.
			String written = new String(Files.readAllBytes(storage.resolve("3_100.xml")), StandardCharsets.UTF_8);
			assertTrue(written.contains("<subreport><old-query>SELECT 1 FROM PS_INCE_INSTANCE</old-query></subreport>"), written);
		} finally {
			listener.stop();
		}
	}

	/**
	 * Adds an Excel report of the J2EE technology (in this JVM's copy of the read-only database),
	 * runs the patch as PatchUtil's main does, then prints its output file and the report's
	 * scheduling rows.
	 */
	public static void main(String[] args) throws Exception {
		Connection con = ConnectionManager.getInstance().getConnection("pw");
		// The rows are committed and the connection freed before the patch runs, so the patch's
		// own connections see them.
		con.createStatement().execute("INSERT INTO PS_FSRP_REPORTS VALUES(100,'cpu by tier','CpuByTier','excel',2,'F',NULL,NULL,NULL)");
		// Linking report 100 to technology JE decides which tiers get a file.
		con.createStatement().execute("INSERT INTO PS_FSRT_REPORT_APP_TIERS VALUES(100,'JE',NULL,NULL)");
		con.commit();
		ConnectionManager.getInstance().freeConnection("pw", con);
		PatchUtil.main(new String[] {"apptier-changes"});
		// The patch writes its log to PatchUtil.out in the working directory; printing it lets the
		// test read it.
		System.out.println(new String(Files.readAllBytes(new java.io.File("PatchUtil.out").toPath()), StandardCharsets.UTF_8));
		con = ConnectionManager.getInstance().getConnection("pw");
		ResultSet rs = con.createStatement().executeQuery("SELECT FSRS_FSRP_ID, FSRS_CTX_ID FROM PS_FSRS_REPORT_SCHEDULING WHERE FSRS_FSRP_ID = 100");
		while (rs.next())
			System.out.println("scheduled " + rs.getInt(1) + " " + rs.getInt(2));
		System.out.flush();
		// exit ends the JVM whatever threads the patch left running, so the run returns to the
		// test.
		System.exit(0);
	}
}
