package com.sydalia.javaperf.j2c.plugin.sink;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.infra.sts.core.StsUnit;
import com.sydalia.javaperf.lib.aggregator.AppServerMetrics;
import com.sydalia.javaperf.lib.aggregator.ClassMethod;
import com.sydalia.javaperf.lib.aggregator.Event;
import com.sydalia.javaperf.lib.aggregator.GenericInvocationName;
import com.sydalia.javaperf.lib.aggregator.GlobalData;
import com.sydalia.javaperf.lib.aggregator.MetricData;
import com.sydalia.javaperf.lib.aggregator.MetricInfo;
import com.sydalia.javaperf.lib.aggregator.MetricInstance;
import com.sydalia.javaperf.lib.aggregator.MetricsGroup;
import com.sydalia.javaperf.lib.aggregator.PerformanceTreeNode;
import com.sydalia.javaperf.lib.event.AggregatorEvent;
import com.sydalia.shared.util.dbms.InstalledRoot;
import com.sydalia.shared.util.dbms.RunningListener;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The collector's aggregated data, in a JVM working in the installed root as the collector does: an
 * agent's interval for the JVM local-jvm, whose instance id the collector looks up by its name, is
 * processed and sent to the local listener's general STS queue, where the focal point's pull finds
 * it. An interval of a JVM that the platform doesn't know is dropped. The JVM's row counts no
 * availability while the JVM is not connected, and gives its times in seconds; a metric's ratio
 * keeps three decimals.
 */
class AggregatorEventSinkTest {

	/**
	 * One interval for the JVM, ending at the current time slice and starting 30000 ms before it.
	 * It holds an HTTP request calling one method, a maximum response of 1234 ms and a pool usage
	 * of 2 over 3.
	 */
	private static GlobalData interval(String jvm, String url) throws Exception {
		long start = StsUnit.getCurrentTimeSlice() - 30000;
		GlobalData gd = new GlobalData(start, start - 60000, jvm, "localhost", "SUN", 30);
		gd.setEndTime(start + 30000);
		gd.configuredAggInterval = 30;
		PerformanceTreeNode request = new PerformanceTreeNode(new Event("HTTP", url, null, 0, "GET", url, "GET", null, 0L, 0.0d, 7, 1),
				new GenericInvocationName(url, "http://shop" + url, null), 5, null);
		request.addChild(new PerformanceTreeNode(new Event("Java", "com.shop.Cart", null, 0, "total", null, null, null, 0L, 0.0d, 7, 2),
				new ClassMethod("com.shop.Cart", "total", null), 5, null));
		gd.performanceTree.addChild(request);
		// Given in seconds, this becomes 1.234 in JEIS_SERVICE_TIME_MAX.
		gd.performanceTree.setMaxResponseTime(1234);
		MetricData usage = new MetricData(new MetricInfo("Pools.usage", null));
		// 2 over 3 is written with three decimals as 0.667.
		usage.getValues().put("value_num", "2");
		usage.getValues().put("value_denom", "3");
		MetricInstance pool = new MetricInstance("pool1", "pool1", null);
		pool.getMetrics().add(usage);
		MetricsGroup pools = new MetricsGroup("Pools");
		pools.getInstances().put("pool1", pool);
		gd.setAppServerMetrics(new AppServerMetrics());
		gd.getAppServerMetrics().getGroups().add(pools);
		return gd;
	}

	/** The value of a column in the first row of a table, in the queue's text. */
	private static String value(String out, String table, String column) {
		// Fields are separated by "$LF$" and a newline. From the table's name on, a value's offset
		// past ROW equals its column's offset past COLUMNS_START. For example, COLUMNS_START at 3,
		// the column at 7 and ROW at 20 give the value at 24. Only the first row of the table's
		// first occurrence is read.
		List<String> fields = Arrays.asList(out.split("\\$LF\\$\n"));
		List<String> unit = fields.subList(fields.indexOf(table), fields.size());
		return unit.get(unit.indexOf("ROW") + unit.indexOf(column) - unit.indexOf("COLUMNS_START"));
	}

	/**
	 * Runs in the separate JVM that InstalledRoot.run starts: the first argument is the listener's
	 * port, the second the home. The stranger's interval is sent as well, so the queue shows it
	 * dropped.
	 */
	public static void main(String[] arguments) throws Exception {
		System.setProperty("indepth.j2ee.home", arguments[1]);
		AggregatorEventSink sink = new AggregatorEventSink(null);
		sink.receiveEvent(new AggregatorEvent(interval("local-jvm", "/cart")));
		sink.receiveEvent(new AggregatorEvent(interval("stranger", "/wrong")));

		System.out.println(RunningListener.generalQueue(Integer.parseInt(arguments[0])));
		// exit ends this JVM even if threads the sink started are still running.
		System.exit(0);
	}

	@Test
	void anIntervalOfAKnownJVMReachesTheListenersGeneralQueue(@TempDir Path root) throws Exception {
		RunningListener listener = new RunningListener(root);
		try {
			// the JVM's instance on this server (the listener opens its database at the first query)
			Files.write(root.resolve("products/dbms/db/i3.script"), Arrays.asList("INSERT INTO IN_INSTANCES VALUES(9,9,1,'local-jvm','JE',3,'Tomcat','T',NULL,NULL,NULL,'F','T',20,'','','','')"),
					StandardOpenOption.APPEND);
			// The sink works in a JVM of its own, given the listener's port and this JVM's home
			// property; what that JVM prints comes back as out.
			String out = InstalledRoot.run(root, getClass(), Integer.toString(listener.port), System.getProperty("indepth.j2ee.home"));
			assertTrue(out.contains("UNIT$LF$\n9$LF$\nPW_TPNT_NODE_TEXT$LF$"), out);
			assertTrue(out.contains("http://shop/cart$LF$") && out.contains("com.shop.Cart.total$LF$"), out);
			assertFalse(out.contains("/wrong"), out);
			assertEquals("0", value(out, "PW_JEIS_INVOC_INST_STAT_S", "JEIS_AVAILABILITY_SUM"), out);
			assertEquals("1.234", value(out, "PW_JEIS_INVOC_INST_STAT_S", "JEIS_SERVICE_TIME_MAX"), out);
			assertTrue(out.contains("$LF$\npool1$LF$\n0.667$LF$"), out);
		} finally {
			listener.stop();
		}
	}
}
