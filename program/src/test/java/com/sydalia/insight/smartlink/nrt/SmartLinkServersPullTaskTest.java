package com.sydalia.insight.smartlink.nrt;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sydalia.api.sharedutil.utilities.Logger;
import com.sydalia.infra.sts.core.StsRegistrySettings;
import com.sydalia.infra.sts.core.StsUnit;
import com.sydalia.shared.util.communication.CommunicationForI3FP;
import com.sydalia.shared.util.dbms.InstalledRoot;
import com.sydalia.shared.util.dbms.RunningListener;
import com.sydalia.shared.util.sts.StsDataManager;
import com.sydalia.shared.util.sts.StsPull;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The focal point's smartlink pull from a server on this machine: the server's collector puts two
 * summary rows of its instance local-jvm into its listener's smartlink queue, and the pull, in a JVM
 * working in the installed root as the warehouse focal point does (its logger set up as its start
 * sets it up), loads them into the smartlink data file.
 */
class SmartLinkServersPullTaskTest {

	/**
	 * Entry point for the child JVM, run in the installed root. The slice must stay the last thing
	 * printed, because the test reads it from the last line of the output.
	 */
	public static void main(String[] arguments) throws Exception {
		CommunicationForI3FP.inI3FP = true;
		Logger.init();
		// The slice before the current one.
		long slice = StsUnit.getCurrentTimeSlice() - StsRegistrySettings.getInstance().getTimesliceSize();
		StsDataManager collector = new StsDataManager();
		collector.addActivityTable("SL_SUMMARY_TABLE", new String[] {"URL", "COUNT"});
		// Instance 9 and technology JE match the local-jvm row that the test adds to the database.
		collector.addSmartLinkActivityRecord("SL_SUMMARY_TABLE", 9, slice, new String[] {"/cart", "3"}, "JE");
		collector.addSmartLinkActivityRecord("SL_SUMMARY_TABLE", 9, slice, new String[] {"/pay", "1"}, "JE");
		collector.sendData("SL_SUMMARY_TABLE");
		StsPull.pullSmartlinkFromServer("localhost", slice, 1);
		System.out.println(slice);
		System.exit(0);
	}

	@Test
	void loadsTheUnitsOfTheServersSmartlinkQueue(@TempDir Path root) throws Exception {
		RunningListener listener = new RunningListener(root);
		try {
			Files.write(root.resolve("products/dbms/db/i3.script"), Arrays.asList("INSERT INTO IN_INSTANCES VALUES(9,9,1,'local-jvm','JE',3,'Tomcat','T',NULL,NULL,NULL,'F','T',20,'','','','')"),
					StandardOpenOption.APPEND);
			String out = InstalledRoot.run(root, getClass());
			String slice = out.substring(out.lastIndexOf('\n') + 1);
			// The data file is named by table, instance id and slice. Its rows are the records'
			// fields, tab-separated, in the order they were added.
			Path data = root.resolve("infra/sts/smartlink/localhost/SL_SUMMARY_TABLE_9_" + slice + ".dat");
			assertEquals(Arrays.asList("/cart\t3", "/pay\t1"), Files.readAllLines(data), out);
		} finally {
			listener.stop();
		}
	}
}
