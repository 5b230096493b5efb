/*
 * Runs summary main classes in child JVMs and checks the files they leave. run makes a root folder
 * under the test's temp directory, starts a RunningListener on it, writes the slice's records as a
 * .dsa file, has start launch the given main there and, once the child exits, stops the listener
 * and reads the slice's .ssa summary. start runs java from this JVM's java.home with the same
 * class path and root as working directory, and fails the test with the child's captured output
 * unless it exits with 0. The dispatcher test instead launches this class's own main, which starts
 * the dispatcher and waits for its .nsa output.
 */
package com.sydalia.insight.shared.stc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.sts.core.StsRegistrySettings;
import com.sydalia.shared.util.communication.CommunicationForI3FP;
import com.sydalia.shared.util.dbms.InstalledRoot;
import com.sydalia.shared.util.dbms.RunningListener;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The smartlink summary mains, started as the README starts them from a copy of the installed root
 * whose focal point's listener runs: they read c:\tmp\TT_ID_TS.dsa, a relative name here, and leave
 * the slice's summary in c:\tmp\sts_previous_run/TT_ID_TS_30.ssa. The collector's dispatcher, in a
 * JVM that plays the focal point's main, takes the agent's signed slice files (.dsa with its .dok)
 * and writes the slice's nodes to TT_ID_TS_30.nsa beside them.
 */
class SmartlinkSummaryMainsTest {

	/**
	 * Entry point of the child JVM started by the dispatcher test: arguments[0] and arguments[1]
	 * go to startDispatcher (JE and the smartlink folder with a trailing slash), and arguments[2]
	 * is the slice's base name.
	 */
	public static void main(String[] arguments) throws Exception {
		// The three flags are set before the settings and the dispatcher are touched, so both run
		// with them already in place.
		CommunicationForI3FP.inI3FP = true;
		CommunicationForI3FP.inMain = true;
		MainThread.setMainThread(true);
		// The collector's part: its summary thread starts the dispatcher on the agent's smartlink folder. The
		// focal point's part: this host's STS settings are made in the registry on its main thread.
		StsRegistrySettings.getInstance();
		SmartlinkCollectors.startDispatcher(arguments[0], arguments[1]);
		// Polls for arguments[1] + arguments[2] + ".nsa", which forms a path only because the
		// folder argument ends in a slash; there are at most 200 checks 100 ms apart, about 20 s,
		// and on timeout the loop ends quietly, leaving the test's read of the .nsa file to fail.
		for (int i = 0; i < 200 && !new File(arguments[1], arguments[2] + ".nsa").exists(); i++) {
			Thread.sleep(100);
		}
		// The extra half second lets the dispatcher go on after the file first appears, since the
		// exit below stops whatever threads it still runs.
		Thread.sleep(500);
		// Ends the child with 0 even while dispatcher threads are alive; start asserts exactly
		// this exit code.
		System.exit(0);
	}

	/**
	 * Copies the installed root into temp/root and returns that folder, which start then uses as
	 * the child's working directory.
	 */
	private static Path copyOfTheRoot(Path temp) throws Exception {
		Path root = temp.resolve("root");
		InstalledRoot.copy(root);
		return root;
	}

	/**
	 * I3_ROOT_FOLDER is ".", which resolves to root, the child's working directory; stdout and
	 * stderr are merged into temp/out.txt, overwritten on each start, and that text becomes the
	 * assertion message when the exit code is not 0.
	 */
	private static void start(Path temp, Path root, String main, String... arguments) throws Exception {
		List<String> command = new ArrayList<String>(Arrays.asList(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				System.getProperty("java.class.path"), "-DI3_ROOT_FOLDER=.", main));
		command.addAll(Arrays.asList(arguments));
		Process process = new ProcessBuilder(command).directory(root.toFile()).redirectErrorStream(true).redirectOutput(temp.resolve("out.txt").toFile()).start();
		assertEquals(0, process.waitFor(), new String(Files.readAllBytes(temp.resolve("out.txt"))));
	}

	private static List<String> run(Path temp, Class<?> main, String slice, String... lines) throws Exception {
		Path root = Files.createDirectories(temp.resolve("root"));
		RunningListener listener = new RunningListener(root);
		// The listener runs across the child's whole life and is stopped in finally even when
		// start's assertion fails; the summary is read only after the child has exited.
		try {
			Files.write(root.resolve("c:\\tmp\\" + slice + ".dsa"), Arrays.asList(lines));
			start(temp, root, main.getName());
		} finally {
			listener.stop();
		}
		return Files.readAllLines(root.resolve("c:\\tmp\\sts_previous_run").resolve(slice + "_30.ssa"));
	}

	@Test
	void webPagesCompletedInThisSliceAreSummedUnderTheSliceTheyStartedIn(@TempDir Path temp) throws Exception {
		// Traced: Pg1#1 lasts 1202117403.0 − 1202117381.5 = 21.5 and Pg1#2 lasts 24.25, summed
		// under Pg1 to 45.75 with count 2; the parts past 1202117400, the slice's number, are 3
		// and 9.25, giving 12.25. Pg2 gives 22 and 12 the same way, and Pg3, ending before its
		// start, yields no line.
		List<String> summary = run(temp, SmartlinkSummaryWebTest.class, "WW_1044_1202117400",
				"-- the first two pages differ only in their sequence; the last one ends before it starts",
				"1202117381.5,1202117403.0,S,-1044:Pg1#1,WC,,u1,G,#~#/shop/index.jsp",
				"1202117385,1202117409.25,S,-1044:Pg1#2,WC,,u1,Y,#~#/shop/index.jsp",
				"1202117390,1202117412,S,-1044:Pg2,WC,,u2,R,#~#/shop/cart.jsp",
				"1202117420,1202117415,S,-1044:Pg3,WC,,u2,G,#~#/shop/late.jsp");

		// The first field, 1202117370, is 30 below the slice's number, and every counted page
		// starts between the two; comparing as sets leaves the order of the summary's lines free.
		assertEquals(new HashSet<String>(Arrays.asList("1202117370,45.75,45.75,2,0,0,0,0,24.25,12.25,2,0,0,0,0,0,S,-1044:Pg1,WC,null,|null||,0^1^1^0,0^0^0^0,",
				"1202117370,22,22,1,0,0,0,0,22,12,1,0,0,0,0,0,S,-1044:Pg2,WC,null,|null||,1^0^0^0,0^0^0^0,")), new HashSet<String>(summary));
	}

	@Test
	void javaActivitiesAreSummedWithTheActivitiesTheyInvoked(@TempDir Path temp) throws Exception {
		// Ab#1 (2.25 − 1.5 = 0.75) and Ab#2 (1.5) sum to 2.25 with count 2; their insert calls,
		// 0.4 and 0.8, sum to 1.2, and the mail call lasts 0.1. Of the two Cd records only the one
		// from 7.0 to 9.0 counts, giving 2.
		List<String> summary = run(temp, SmartlinkSummaryJEDNTest.class, "DN_1045_1205414100",
				"1.5,2.25,S-1044:Pg1,-1045:Ab#1,Qx9,,#~#com.shop.Cart.add",
				"\t@1.6,2.0,-1045:Ab#1~7:Jd,JD,,#~#com.shop.CartDao.insert",
				"\t@2.0,2.1,-1045:Ab#1~7:Jm,JM,,#~#com.shop.Mail.send",
				"3.0,4.5,S-1044:Pg1,-1045:Ab#2,Qx9,,#~#com.shop.Cart.add",
				"\t@3.2,4.0,-1045:Ab#2~7:Jd,JD,,#~#com.shop.CartDao.insert",
				"6.0,5.0,S-1044:Pg2,-1045:Cd,Qy1,,#~#com.shop.Cart.view",
				"7.0,9.0,S-1044:Pg2,-1045:Cd,Qy1,,#~#com.shop.Cart.view");

		// Four lines: the merged Ab activity, its two invoked calls, and Cd.
		assertEquals(4, summary.size());
		assertTrue(summary.contains("2,2,1,0,0,0,0,2,2,S-1044:Pg2,-1045:Cd,Qy1,"));
		// The two lines after the Ab summary are its invoked activities, in either order, each
		// still starting with a tab and @.
		int cart = summary.indexOf("2.25,2.25,2,0,0,0,0,1.5,2.25,S-1044:Pg1,-1045:Ab,Qx9,");
		assertEquals(new HashSet<String>(Arrays.asList("\t@1.2,1.2,2,0,0,0,0,0.8,1.2,-1045:Ab~7:Jd,JD,", "\t@0.1,0.1,1,0,0,0,0,0.1,0.1,-1045:Ab~7:Jm,JM,")),
				new HashSet<String>(summary.subList(cart + 1, cart + 3)));
	}

	@Test
	void theCollectorsDispatcherSummarizesTheAgentsSignedSliceFiles(@TempDir Path temp) throws Exception {
		// The dispatcher works on the copied installed root and the agent's .dsa with its .dok
		// beside it. The Pg1 records last 0.75 and 1.5, giving total 2.25, count 2, 1.5 and 0.75
		// as the extremes, and 0.75² + 1.5² = 2.8125, written 2.812; the insert call's 0.4 gives
		// 0.16.
		Path root = copyOfTheRoot(temp);
		Path smartlink = Files.createDirectories(root.resolve("products/j2ee/smartlink"));
		Files.write(smartlink.resolve("JE_1045_1205414100_30.dsa"), Arrays.asList("1.5,2.25,S-1044:Pg1#1,-1045:Ab,Qx9,,#~#com.shop.Cart.add",
				"\t@1.6,2.0,-1045:Ab~7:Jd,JD,,#~#com.shop.CartDao.insert", "3.0,4.5,S-1044:Pg1#2,-1045:Ab,Qx9,,#~#com.shop.Cart.add",
				"7.0,9.0,S-1044:Pg2,-1045:Cd,Qy1,,#~#a record without its sequence is dropped"));
		Files.createFile(smartlink.resolve("JE_1045_1205414100_30.dok"));
		start(temp, root, SmartlinkSummaryMainsTest.class.getName(), "JE", smartlink + "/", "JE_1045_1205414100_30");

		List<String> summary = Files.readAllLines(smartlink.resolve("JE_1045_1205414100_30.nsa"));
		int nodes = summary.indexOf("<Complete-nodes>");
		// The third line after <Complete-nodes> is empty, so only Pg1's activity and its JD call
		// are listed; the Pg2 record, which has no sequence, is not among them.
		assertEquals(Arrays.asList("JE,S-1044:Pg1,-1045:Ab,AAAAAAAAQx9,2.25,2,1.5,0.75,2.812,2.25,[(1,0.75,0.75,1,0.75,0.75),(2,1.5,1.5,1,1.5,1.5)]",
				"@JD,S-1044:Pg1-1045:Ab,-1045:Ab~7:Jd^1234567890A^999,0.4,1,0.4,0.4,0.16,0.4,[(1,0.4,0.4,1,0.4,0.4)]", ""), summary.subList(nodes + 1, nodes + 4));
		// After summarizing, the dispatcher has removed the .dok file.
		assertFalse(Files.exists(smartlink.resolve("JE_1045_1205414100_30.dok")));
	}
}
