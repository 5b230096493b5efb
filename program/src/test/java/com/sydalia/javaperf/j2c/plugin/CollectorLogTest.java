package com.sydalia.javaperf.j2c.plugin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.infra.agents.HandlerAgentsSimple;
import com.sydalia.infra.agents.requests.RequestIvpAnalyzer;
import com.sydalia.javaperf.j2c.plugin.sink.AggregatorEventSink;
import com.sydalia.javaperf.log.plugin.EventOutputBuffer;
import com.sydalia.javaperf.trace.plugin.I3LoggerParser;
import com.sydalia.javaperf.util.ConfigManager;
import com.sydalia.shared.util.dbms.InstalledRoot;
import com.sydalia.shared.util.dbms.RunningListener;
import com.sydalia.shared.util.requests.Requestor;
import com.sydalia.shared.util.xml.XmlPrinter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.jdom.Element;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The collector's log, from a collector working in the installed root as the collector does, its
 * trace file sending its trace to the trace plug-in's J2C handler: app1 and app2 connect, app1
 * disconnects. I3LoggerParser and the IVP analyzer of JVM connections read the root's
 * logs/j2ee.j2c.trc.
 */
class CollectorLogTest {

	static Path root;
	static RunningListener listener;

	/** The collector, listening as PlugInCollectorTest sets it up, with the home, trace file and servers' home given. */
	public static void main(String[] args) throws Exception {
		System.setProperty("indepth.j2ee.home", args[0]);
		System.setProperty("indepth.j2ee.trace.config", args[1]);
		PlugInCollectorTest.listen(new File(args[2]));
		// the collector's start (startCollector0) reads its trace file and, behind the licence check, adds its sink
		ConfigManager.initializeStandAloneConfiguration("J2C");
		PlugInCollectorTest.collector.addEventSink(new AggregatorEventSink(PlugInCollectorTest.collector));
		// app1 is kept so that it can be closed. app2 is never closed, so the log never shows it
		// disconnected.
		EventOutputBuffer app1 = new EventOutputBuffer(PlugInCollectorTest.agentSink);
		app1.open("127.0.0.1", PlugInCollectorTest.port, "app1");
		new EventOutputBuffer(PlugInCollectorTest.agentSink).open("127.0.0.1", PlugInCollectorTest.port, "app2");
		// app1 closes once its connect is logged: the collector logs it when app1's transport sends its hello, after the connection counts
		Path log = new File("logs/j2ee.j2c.trc").toPath();
		// Waits at most 100 × 100 ms = 10 s, then goes on even if the record is not there.
		for (int i = 0; i < 100 && !logHolds(log, "app1,N/A) connected"); i++) Thread.sleep(100);
		app1.close();
		// the collector runs until its log holds the last record of each JVM
		for (int i = 0; i < 100 && !logHolds(log, "app1,N/A) disconnected", "app2,N/A) connected"); i++) Thread.sleep(100);
		// Ends the JVM whatever threads the collector left running.
		System.exit(0);
	}

	private static boolean logHolds(Path log, String... records) throws Exception {
		if (!Files.exists(log)) return false;
		String text = new String(Files.readAllBytes(log));
		for (String record : records) if (!text.contains(record)) return false;
		return true;
	}

	@BeforeAll
	static void collectorRuns(@TempDir Path dir) throws Exception {
		root = dir.resolve("root");
		listener = new RunningListener(root);
		Path trace = dir.resolve("J2CTrace.xml");
		Files.write(trace, ("<trace><handler-config><name>J2CLog</name><type>com.sydalia.javaperf.trace.J2CI3LoggerHandler</type></handler-config>"
				+ "<subsystem-config><name>com.sydalia.javaperf.j2c</name><level>SYSTEM</level><handler-ref><name>J2CLog</name></handler-ref></subsystem-config></trace>").getBytes());
		// The tests read the log this run leaves behind. The collector gets the home of this JVM's
		// indepth.j2ee.home.
		InstalledRoot.run(root, CollectorLogTest.class, System.getProperty("indepth.j2ee.home"), trace.toString(), dir.resolve("home").toString());
	}

	@AfterAll
	static void stop() throws Exception {
		// Stopped only after all tests, because the analyzer test sends its request to this
		// listener.
		listener.stop();
	}

	@Test
	void theParserPrintsLevelTimeAndMessageOfEachRecord() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			I3LoggerParser.main(new String[] {root.resolve("logs/j2ee.j2c.trc").toString()});
		} finally {
			System.setOut(out);
		}
		// The level in brackets, then the date and time in brackets, two spaces, and the message.
		// (?s) lets the dots span lines.
		assertTrue(printed.toString().matches("(?s).*\n\\[INFO\\] \\[[-0-9]+ [:.0-9]+\\]  Logger\\(app2,N/A\\) connected\n.*"), printed.toString());
	}

	@Test
	void theAnalyzerReportsTheJVMThatDisconnectedAndNotTheConnectedOne() throws Exception {
		Element agent = new Element("agent-xml");
		String[][] values = {{"PRODUCT_CODE", "JE"}, {"INSTALLATION_CODE", "JECOL"}, {"SERVER_NAME", "localhost"}, {"SERVER_ID", "1"},
				{"INSTANCE_NAME", "collector"}, {"AGENT_KEY", "JE_JECOL"}, {"PROXY_ID", "1"}, {"INSTALLATION_ID", "1"}};
		for (String[] value : values) agent.addContent(new Element(value[0]).setText(value[1]));
		Element settings = new Element("analyzer-settings").addContent(new Element("name").setText("AnalyzerJ2eeJvmConnect"));
		Requestor requestor = new Requestor(HandlerAgentsSimple.SERVICE_ID, "localhost", listener.port);
		requestor.addRequest(RequestIvpAnalyzer.REQUEST_CODE, new Element("root").addContent(agent).addContent(settings));
		requestor.sendRequests();
		String answer = new XmlPrinter(requestor.getFirstResponse()).toString();
		// The answer names app1, which disconnected. app2 was still connected when the collector
		// exited, so it must not appear.
		assertTrue(answer.contains("<code>11237</code>") && answer.contains("value=\"app1\""), answer);
		assertFalse(answer.contains("app2"), answer);
	}
}
