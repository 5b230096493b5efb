package com.sydalia.javaperf.j2c.management.plugin.adaptive;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.javaperf.j2c.Collector;
import com.sydalia.javaperf.j2c.listener.CollectorNotifier;
import com.sydalia.shared.util.dbms.InstalledRoot;
import com.sydalia.shared.util.dbms.RunningListener;
import com.sydalia.shared.util.requests.HandlerRequests;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Adaptive instrumentation asked of the collector's listener service, in a JVM working in a copy of
 * the installed root whose listener runs: the JVM jvm1 (installed, its cluster's registry laid out
 * by the setup, Heatseeker.xml left by an earlier run) gets Heatseeker.xml in its instrumenter
 * configuration list, both go to the platform's registry, and the adaptive run reports that the JVM,
 * which isn't running, can't be contacted.
 */
class AdaptiveManagerTest {

	public static void main(String[] arguments) throws Exception {
		System.setProperty("indepth.j2ee.home", arguments[0]);
		Collector.getInstance();
		Element request = new Element("request").setAttribute("id", "set-and-run-adaptive");
		request.addContent(new Element("jvmId").setText("jvm1"));
		request.addContent(new Element("budget").setText("5"));
		request.addContent(new Element("duration").setText("1"));
		request.addContent(new Element("collect-data").setText("true"));
		Document response = HandlerRequests.call(new CollectorNotifier(), "je-collector", new Document(request));
		System.out.println(new XMLOutputter().outputString(response));
		System.exit(0);
	}

	private static void copy(Path from, Path to) throws Exception {
		try (Stream<Path> paths = Files.walk(from)) {
			for (Path path : (Iterable<Path>) paths::iterator) {
				Path target = to.resolve(from.relativize(path).toString());
				if (Files.isDirectory(path)) Files.createDirectories(target);
				else Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}

	@Test
	void aJVMsAdaptiveRunIsSetUpAndSentToTheRegistry(@TempDir Path root, @TempDir Path home) throws Exception {
		copy(Paths.get(System.getProperty("indepth.j2ee.home")), home);
		copy(Paths.get("../033_management/src/main/j2ee"), home);
		Files.copy(Paths.get("../028_heatseeker/src/main/resources/HeatseekerPolicyConfiguration.xml"), home.resolve("config/HeatseekerPolicyConfiguration.xml"),
				StandardCopyOption.REPLACE_EXISTING);
		Path jvm = Files.createDirectories(home.resolve("config/jvm1"));
		Files.copy(home.resolve("config/InstrumenterConfigList.xml"), jvm.resolve("InstrumenterConfigList.xml"), StandardCopyOption.REPLACE_EXISTING);
		Files.write(jvm.resolve("Heatseeker.xml"), "<instrumenter-config/>".getBytes(StandardCharsets.UTF_8));
		RunningListener listener = new RunningListener(root);
		try {
			Path cluster = Files.createDirectories(root.resolve("products/i3fp/registry/clusters/j2ee/jvm1"));
			Files.copy(home.resolve("config/InstrumenterConfigList.xml"), cluster.resolve("InstrumenterConfigList.xml"));
			String out = InstalledRoot.run(root, getClass(), home.toString());

			assertTrue(out.contains("<response id=\"set-and-run-adaptive\">") && out.contains("jvm1 JVM cannot be contacted"), out);
			assertTrue(new String(Files.readAllBytes(jvm.resolve("InstrumenterConfigList.xml")), StandardCharsets.UTF_8).contains("/Heatseeker.xml"));
			assertTrue(new String(Files.readAllBytes(cluster.resolve("InstrumenterConfigList.xml")), StandardCharsets.UTF_8).contains("/Heatseeker.xml"));
			assertTrue(Files.exists(cluster.resolve("Heatseeker.xml")));
			assertTrue(Files.exists(jvm.resolve("Survey.xml")) && Files.exists(jvm.resolve("LeakSeeker.xml")));
		} finally {
			listener.stop();
		}
	}
}
