package com.sydalia.javaperf.j2c.plugin.remote;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.infra.sts.core.StsUnit;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.thin.core.ThinStreamer;
import com.sydalia.infra.thin.core.server.ThinPackageNew;
import com.sydalia.infra.thin.core.server.ThinPackageOld;
import com.sydalia.infra.thin.core.server.consumer.ThinConsumerWorker;
import com.sydalia.javaperf.InstalledHome;
import com.sydalia.javaperf.lib.aggregator.ClassMethod;
import com.sydalia.javaperf.lib.aggregator.Event;
import com.sydalia.javaperf.lib.aggregator.GenericInvocationName;
import com.sydalia.javaperf.lib.aggregator.GlobalData;
import com.sydalia.javaperf.lib.aggregator.GlobalDataSerializer;
import com.sydalia.javaperf.lib.aggregator.PerformanceTreeNode;
import com.sydalia.shared.util.dbms.InstalledRoot;
import com.sydalia.shared.util.dbms.RunningListener;
import com.sydalia.shared.util.string.EnhancedString;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A remote JVM's interval (package type data-jr, read from the thin server's JSON stream) as the
 * thin server's consumer worker runs it, in a JVM working in the installed root with the J2EE home
 * in products/j2ee: the J2EE remote consumer turns it into STS rows of the JVM's instance, which
 * reach the local listener's general queue. A .NET interval (data-dn: the activity XML in a "data"
 * table, or as the old package's data) goes the same way through the .NET consumers.
 */
class J2eeConsumerDecoupledTest {

	/** The consumer worker runs a package in the old format: version, header, data, as the thin server reads them. */
	private static void consumeOld(String type, int instance, long start, byte[] data) throws Exception {
		Parameters header = new Parameters();
		header.setParameter("type", type);
		header.setParameter("id", instance);
		header.setParameter("type-version", "9.6.1");
		header.setParameter("slice-time", start);
		byte[] headerBytes = EnhancedString.getBytes(header.toStringWithSeparator(false));
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// Old format: a version byte, then the header and the data, each written by
		// writeAmountAndBuffer.
		stream.write('A');
		ThinStreamer.writeAmountAndBuffer(stream, headerBytes, headerBytes.length);
		ThinStreamer.writeAmountAndBuffer(stream, data, data.length);
		new ThinConsumerWorker(new ThinPackageOld(new ByteArrayInputStream(stream.toByteArray()), null)).run();
	}

	public static void main(String[] arguments) throws Exception {
		System.setProperty("indepth.j2ee.home", new File("products/j2ee").getAbsolutePath()); // the agent's side: its interval in the protocol's bytes
		// The interval is 30000 before the current time slice and ends on it (start + 30000),
		// matching configuredAggInterval 30.
		long start = StsUnit.getCurrentTimeSlice() - 30000;
		GlobalData gd = new GlobalData(start, start - 60000, "remote-jvm", "localhost", "SUN", 30);
		gd.setEndTime(start + 30000);
		gd.configuredAggInterval = 30;
		// An HTTP /pay request whose child is com.shop.Till.pay. consume looks for both names in
		// the queue.
		PerformanceTreeNode request = new PerformanceTreeNode(new Event("HTTP", "/pay", null, 0, "GET", "/pay", "GET", null, 0L, 0.0d, 7, 1),
				new GenericInvocationName("/pay", "http://shop/pay", null), 5, null);
		request.addChild(new PerformanceTreeNode(new Event("Java", "com.shop.Till", null, 0, "pay", null, null, null, 0L, 0.0d, 7, 2),
				new ClassMethod("com.shop.Till", "pay", null), 5, null));
		gd.performanceTree.addChild(request);
		StringBuilder hex = new StringBuilder();
		// Each serialized byte becomes two lowercase hex digits (byte 0x0a gives "0a"); the result
		// is the JSON data field.
		for (byte b : GlobalDataSerializer.instance().serializeData(gd)) hex.append(String.format("%02x", b));
		String json = "{\"headers\":{\"type\":\"data-jr\",\"technology\":\"JE\",\"instance\":\"remote-jvm\",\"server\":\"localhost\",\"folder\":\"f\","
			+ "\"unique-id\":\"u1\",\"type-version\":\"9.6.1\",\"slice-time\":\"" + start + "\"},\"data\":\"" + hex + "\"}";
		// arguments[1] is one of new, old, dn-new or dn-old. arguments[0] is the listener's port.
		if (arguments[1].startsWith("dn")) { // a .NET interval: the activity XML as the .NET consumers read it
			String xml = "<activity jvmName=\"remote-clr\" hostName=\"localhost\" vendor=\"NET\" configuredAggInterval=\"30\" availability=\"100\" cpuUsage=\"12.5\"/>";
			if (arguments[1].equals("dn-old")) {
				consumeOld("data-dn", 20, start, xml.getBytes("UTF-8"));
			} else {
				String tables = "{\"headers\":{\"type\":\"data-dn\",\"technology\":\"DN\",\"instance\":\"remote-clr\",\"server\":\"localhost\",\"folder\":\"f\","
					+ "\"unique-id\":\"u2\",\"type-version\":\"9.6.1\",\"slice-time\":\"" + start + "\"},\"tables\":[{\"name\":\"data\",\"columns\":[\"xml\"],"
					+ "\"rows\":[[\"" + xml.replace("\"", "\\\"") + "\"]]}]}";
				new ThinConsumerWorker(new ThinPackageNew(new ByteArrayInputStream(tables.getBytes("UTF-8")), false, null)).run();
			}
		} else if (arguments[1].equals("old")) { // the old format
			// The id 19 is the remote-jvm row that consume adds to IN_INSTANCES. The .NET package
			// uses 20, the remote-clr row.
			consumeOld("data-jr", 19, start, GlobalDataSerializer.instance().serializeData(gd));
		} else {
			new ThinConsumerWorker(new ThinPackageNew(new ByteArrayInputStream(json.getBytes("UTF-8")), false, null)).run();
		}

		// The queue is printed for the test to check in the run's output.
		System.out.println(RunningListener.generalQueue(Integer.parseInt(arguments[0])));
		System.exit(0);
	}

	@Test
	void aRemoteJVMsIntervalReachesTheListenersGeneralQueue(@TempDir Path root) throws Exception {
		consume(root, "new");
	}

	@Test
	void anIntervalInTheOldPackageFormatReachesTheListenersGeneralQueue(@TempDir Path root) throws Exception {
		consume(root, "old");
	}

	@Test
	void aDotnetIntervalReachesTheListenersGeneralQueueInBothFormats(@TempDir Path root) throws Exception {
		// Each format gets its own root and listener, so one format's rows cannot satisfy the
		// other's check.
		for (String format : new String[] {"dn-new", "dn-old"}) { // the .NET consumers: the JVM-level counters of the .NET instance
			String out = consume(root.resolve(format), format);
			assertTrue(out.contains("UNIT$LF$\n20$LF$\nPW_JECS_COUNTERS_STAT_S$LF$") && out.contains("remote-clr$LF$\n12.5$LF$"), format + ": " + out);
		}
	}

	private String consume(Path root, String format) throws Exception {
		RunningListener listener = new RunningListener(root);
		try {
			// These rows give instances 19 and 20 the names and technologies the packages carry.
			Files.write(root.resolve("products/dbms/db/i3.script"), Arrays.asList("INSERT INTO IN_INSTANCES VALUES(19,19,1,'remote-jvm','JE',3,'Remote','T',NULL,NULL,NULL,'F','T',20,'','','','')",
					"INSERT INTO IN_INSTANCES VALUES(20,20,1,'remote-clr','DN',3,'Remote','T',NULL,NULL,NULL,'F','T',20,'','','','')"),
					StandardOpenOption.APPEND);
			// The J2EE home goes under products, where main looks for products/j2ee.
			InstalledHome.copy(root.resolve("products").toFile());
			String out = InstalledRoot.run(root, getClass(), Integer.toString(listener.port), format);
			// The .NET formats are checked by the caller against their own rows.
			if (format.startsWith("dn")) return out;
			assertTrue(out.contains("UNIT$LF$\n19$LF$\nPW_TPNT_NODE_TEXT$LF$"), out);
			assertTrue(out.contains("http://shop/pay$LF$") && out.contains("com.shop.Till.pay$LF$"), out);
			return out;
		} finally {
			listener.stop();
		}
	}
}
