package com.sydalia.javaperf.j2c.management.plugin.adaptive;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.javaperf.AgentProgram;
import com.sydalia.javaperf.j2c.Collector;
import com.sydalia.javaperf.j2c.listener.CollectorNotifier;
import com.sydalia.shared.util.dbms.InstalledRoot;
import com.sydalia.shared.util.dbms.RunningListener;
import com.sydalia.shared.util.requests.HandlerRequests;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Pattern;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Adaptive instrumentation asked of the collector's listener service, in a collector working in a
 * copy of the installed root whose listener runs, for the JVM jvm1 (installed, its cluster's
 * registry laid out by the setup, Heatseeker.xml left by an earlier run). While jvm1 is down, it
 * gets Heatseeker.xml in its instrumenter configuration list, both go to the platform's registry,
 * and the run reports that the JVM can't be contacted. Once jvm1 runs with the agent and its survey
 * connected to the collector, a run collects its survey, analyses it and applies the result.
 */
class AdaptiveManagerTest {

	/**
	 * The program runs for 300000 ms, calling total every 2 ms, so the survey has invoked methods
	 * to count. total(3, 4) calls price three times: 3 × (4 × 2) = 24.
	 */
	private static final String SHOP = "public class Shop { public static void main(String[] args) throws Exception {"
		+ "for (long end = System.currentTimeMillis() + 300000; System.currentTimeMillis() < end; Thread.sleep(2)) total(3, 4); }"
		+ "static int total(int count, int price) { int total = 0; for (int i = 0; i < count; i++) total += price(price); return total; }"
		+ "static int price(int price) { return price * 2; } }";

	/** The request for jvm1, new survey data collected for 0 minutes (the end right after the start). */
	private static String adaptive(String id) throws Exception {
		// The request id names the command, and the response carries the same id.
		Element request = new Element("request").setAttribute("id", id);
		request.addContent(new Element("jvmId").setText("jvm1"));
		request.addContent(new Element("budget").setText("5"));
		request.addContent(new Element("duration").setText("0"));
		request.addContent(new Element("collect-data").setText("true"));
		Document response = HandlerRequests.call(new CollectorNotifier(), "je-collector", new Document(request));
		return new XMLOutputter().outputString(response);
	}

	/** Waits until the run for jvm1 ends; returns the last status. */
	private static String awaitEnd() throws Exception {
		String status = "";
		// Polls at most 600 times, one second apart, and stops at status 0. The last status is
		// returned even if the run never ended, and the caller's checks then fail on the files.
		for (int i = 0; i < 600 && !status.contains("<status>0</status>"); i++) {
			Thread.sleep(1000);
			status = adaptive("get-adaptive-status");
		}
		return status;
	}

	/** The collector, in the root, of the given home (args[0]) and port (args[1]), and the agent's root (args[2]). */
	public static void main(String[] arguments) throws Exception {
		// Set before the collector is created.
		System.setProperty("indepth.j2ee.home", arguments[0]);
		Collector collector = Collector.getInstance();
		AgentProgram.listen(Integer.parseInt(arguments[1]));
		// No agent runs yet, so this run finds jvm1 down.
		System.out.println("down: " + adaptive("set-and-run-adaptive"));
		// The down run ends before the agent starts, so the second run is never sent while the
		// first is still going.
		awaitEnd();
		Process agent = AgentProgram.start(Paths.get(arguments[2]), "Shop", SHOP);
		try {
			// The second run starts only after jvm1 has a command session with the collector.
			AgentProgram.awaitCommandSession(collector, "jvm1");
			System.out.println("up: " + adaptive("set-and-run-adaptive"));
			System.out.println("end: " + awaitEnd());
		} finally {
			// Destroyed even if a run throws, so the agent does not outlive this JVM.
			agent.destroy();
		}
		// Ends this JVM whatever threads the collector or the agent's listener left running.
		System.exit(0);
	}

	@Test
	void aJVMsAdaptiveRunIsSentToTheRegistryAndRunsWhenTheJVMIsUp(@TempDir Path root, @TempDir Path precise) throws Exception {
		Path home = AgentProgram.installWithConfiguration(precise, AgentProgram.SHOP_SURVEY);
		// The agent reaches the collector on this port through collector.xml.
		int port = InstalledRoot.freePort();
		Files.write(home.resolve("config/collector.xml"),
			("<agent-config><host>127.0.0.1</host><port>" + port + "</port><vendor>OTHER</vendor></agent-config>").getBytes());
		Files.write(home.resolve("config/servers.xml"), "<servers><server><name>jvm1</name></server></servers>".getBytes());
		Path jvm = home.resolve("config/jvm1");
		Files.write(jvm.resolve("Heatseeker.xml"), "<instrumenter-config/>".getBytes(StandardCharsets.UTF_8));
		RunningListener listener = new RunningListener(root);
		try {
			Path cluster = Files.createDirectories(root.resolve("products/i3fp/registry/clusters/j2ee/jvm1"));
			// The cluster's registry gets the JVM's configuration list, as the setup lays it out.
			Files.copy(jvm.resolve("InstrumenterConfigList.xml"), cluster.resolve("InstrumenterConfigList.xml"));
			// Runs main in a JVM of its own inside root. out holds what it printed.
			String out = InstalledRoot.run(root, getClass(), home.toString(), String.valueOf(port), precise.toString());

			assertTrue(out.contains("<response id=\"set-and-run-adaptive\">") && out.contains("jvm1 JVM cannot be contacted"), out);
			assertTrue(new String(Files.readAllBytes(jvm.resolve("InstrumenterConfigList.xml")), StandardCharsets.UTF_8).contains("/Heatseeker.xml"));
			assertTrue(new String(Files.readAllBytes(cluster.resolve("InstrumenterConfigList.xml")), StandardCharsets.UTF_8).contains("/Heatseeker.xml"));
			assertTrue(Files.exists(cluster.resolve("Heatseeker.xml")));
			assertTrue(Files.exists(jvm.resolve("Survey.xml")) && Files.exists(jvm.resolve("LeakSeeker.xml")));

			// the run with the JVM up: its survey collected and analysed, the result saved and applied
			String status = new String(Files.readAllBytes(jvm.resolve("AdaptiveRuntimeStatus.xml")), StandardCharsets.UTF_8);
			// The count must start with 1 to 9, so a survey with no invoked methods fails the
			// check.
			assertTrue(status.contains("Finished Data Collection") && Pattern.compile("out of [1-9][0-9]* Total Invoked Methods").matcher(status).find()
				&& status.contains("Applied Adaptive Instrumentation Policy Results"), out + status);
			String result = new String(Files.readAllBytes(jvm.resolve("Heatseeker.xml")), StandardCharsets.UTF_8);
			assertTrue(result.contains("generated") && result.contains("by Adaptive Instrumentation"), result);
			assertTrue(Files.exists(jvm.resolve("Conditional.xml")));
			String applied = new String(Files.readAllBytes(jvm.resolve("adaptive_status.xml")), StandardCharsets.UTF_8);
			assertTrue(applied.contains("<command>Configure</command>") && applied.contains("<result>SUCCESSFUL</result>"), applied);
		} finally {
			listener.stop();
		}
	}
}
