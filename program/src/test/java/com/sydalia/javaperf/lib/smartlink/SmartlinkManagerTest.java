/*
 * Runs the smartlink manager in a child JVM over a copied installed home whose TAC domain names
 * JVM srv, then inspects the files it leaves in the home's smartlink folder. main is the child's
 * entry: it sets up the manager only if coloring is enabled, sends each further argument as one
 * batch of events, waits for the queue to drain, then ends the time slice. run prepares the home,
 * starts the child and asserts its result before returning the smartlink folder.
 */
package com.sydalia.javaperf.lib.smartlink;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.javaperf.InstalledHome;
import com.sydalia.javaperf.util.ConfigManager;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The smartlink manager as the aggregator drives it, in a JVM of its own (it keeps the TAC settings
 * and a writer thread): the TAC domain of the home turns smartlink on for JVM srv.
 */
class SmartlinkManagerTest {

	/** The aggregator's part: the interval in seconds, set up, a batch of events a line, the end of the slice. */
	public static void main(String[] arguments) throws Exception {
		ConfigManager.initializeConfiguration();
		ConfigManager.setSerialNumber("");
		SmartlinkManager manager = SmartlinkManager.getInstance();
		if (SmartlinkManager.isColoringEnabled()) {
			manager.setAggInterval(Long.parseLong(arguments[0]));
			manager.setUp();
			for (int i = 1; i < arguments.length; i++) {
				manager.sendEvents(arguments[i]);
			}
			// Waiting for the queue to empty and then 200 ms more lets the last batch be written
			// before the slice ends.
			while (manager.queue.size() > 0) {
				Thread.sleep(10);
			}
			Thread.sleep(200);
			manager.endTimeslice();
		}
		// Exits explicitly with 0, which run checks as the first element of the child's result.
		System.exit(0);
	}

	private static File run(File dir, String application, String... arguments) throws Exception {
		File home = InstalledHome.copy(new File(dir, "products"));
		new File(home, "config/srv").mkdirs();
		new File(home, "tac/tac_trim").mkdirs();
		write(new File(home, "config/TACDomain.xml"), "<rows><row><JVM_NAME>srv</JVM_NAME><JVM_ID>7</JVM_ID><ENV_ID>1</ENV_ID>"
				+ "<TAC_TYPE>SMT</TAC_TYPE><TAC_APPLICATION>" + application + "</TAC_APPLICATION></row></rows>");
		write(new File(home, "config/TACPatterns.xml"), "<patterns/>");
		// The JE folder of tac.xml points to the test's temporary folder.
		write(new File(home, "config/tac.xml"), "<tac><hash_types/><folders><JE>" + dir + "</JE></folders></tac>");
		Object[] result = InstalledHome.run(new String[] { "-Dindepth.j2ee.home=" + home, "-Dindepth.j2ee.server=" + new File(home, "config/srv"),
				"-Dindepth.j2ee.useNative=false" }, SmartlinkManagerTest.class.getName(), arguments);
		// The first element of the result must be 0; the second is shown as the failure message.
		assertEquals(0, result[0], (String) result[1]);
		return new File(home, "smartlink");
	}

	private static void write(File file, String text) throws Exception {
		FileWriter out = new FileWriter(file);
		out.write(text);
		out.close();
	}

	@Test
	void theEventsOfASliceGoToItsDataFileWhichIsSignedWhenTheSliceEnds(@TempDir File dir) throws Exception {
		// Interval 30, then three batches: first, an empty one, and second.
		File smartlink = run(dir, "AUT", "30", "first", "", "second");

		String events = "";
		String[] names = smartlink.list();
		Arrays.sort(names);
		for (String name : names) {
			if (name.endsWith(".dsa")) {
				String slice = name.substring(0, name.length() - 4);
				// Slice names are JE_7_, a number and _30, that is JE, the JVM_ID 7 from
				// TACDomain.xml and the interval 30; each .dsa file must have a .dok file of the
				// same slice name.
				assertTrue(slice.matches("JE_7_\\d+_30"), slice);
				assertTrue(new File(smartlink, slice + ".dok").exists(), slice);
				events += new String(Files.readAllBytes(new File(smartlink, name).toPath()), "UTF-8");
			}
		}
		// Sorted names join the slices in order; the empty batch adds no line, and carriage
		// returns are dropped so either line ending passes.
		assertEquals("first\nsecond\n", events.replace("\r", ""));
	}

	@Test
	void anUnknownTACApplicationTurnsSmartlinkOff(@TempDir File dir) throws Exception {
		// XYZ is no known TAC application, so coloring stays off and the smartlink folder is
		// missing or empty.
		File smartlink = run(dir, "XYZ", "90", "first");

		assertFalse(smartlink.exists() && smartlink.list().length > 0);
	}
}
