package com.sydalia.javaperf;

import com.sydalia.javaperf.bootstrap.BootstrapProperties;
import com.sydalia.javaperf.j2c.Collector;
import com.sydalia.javaperf.j2c.plugin.Connection;
import com.sydalia.javaperf.j2c.plugin.ConnectionType;
import com.sydalia.javaperf.j2c.plugin.J2CPlugIn;
import com.sydalia.javaperf.j2c.plugin.PlugInCollector;
import com.sydalia.javaperf.j2c.plugin.ProductCollectorAbstract;
import com.sydalia.javaperf.j2c.plugin.mina.CollectorHandler;
import com.sydalia.javaperf.j2c.plugin.mina.codec.CollectorCodecFactory;
import com.sydalia.javaperf.javaagent.JavaAgentPreProcessor;
import com.sydalia.javaperf.plugin.PlugInManager;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.tools.ToolProvider;

import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.SocketAcceptor;
import org.apache.mina.transport.socket.nio.SocketAcceptorConfig;

/**
 * For tests of the agent's instrumentation: a small program of the test's own, outside the agent's
 * packages, started with the java agent on a copy of the build's installed home, as an application
 * server is started.
 */
public class AgentProgram {

	/** A survey of the program's class Shop; the global filter keeps the JDK's own classes out. */
	public static final String SHOP_SURVEY = "<planner-config class-name='com.sydalia.javaperf.instrument.planner.SurveyPlanner'/>"
		+ "<survey-config survey-enabled='true' survey-counters-enabled='true' survey-timers-enabled='true'>"
		+ "<global-survey-filter survey-filter-enabled='true'><survey-exclude-filter><if-package content='java'/>"
		+ "<if-package content='jdk'/><if-package content='sun'/></survey-exclude-filter></global-survey-filter>"
		+ "<application-survey-filter survey-filter-enabled='true'><survey-include-filter><if-class content='Shop'/>"
		+ "</survey-include-filter></application-survey-filter></survey-config>";

	/**
	 * Copies the build's home to root/products/j2ee, with the JVM jvm1 whose instrumenter list names
	 * the given files of config/instrumenter, and the agent's jar; returns the home.
	 */
	public static Path install(Path root, String... configFiles) throws Exception {
		Path j2ee = InstalledHome.copy(root.resolve("products").toFile()).toPath();
		StringBuilder list = new StringBuilder("<instrumenter-config-list>");
		for (String file : configFiles) list.append("<config-file>").append(file).append("</config-file>");
		// The list names files of config/instrumenter by name only. The JVM's folder config/jvm1
		// is what start passes as indepth.j2ee.server.
		Files.write(Files.createDirectories(j2ee.resolve("config/jvm1")).resolve("InstrumenterConfigList.xml"),
			list.append("</instrumenter-config-list>").toString().getBytes(StandardCharsets.UTF_8));
		Files.write(Files.createDirectories(root.resolve("infra/listener/etc")).resolve("i3fp.xml"),
			"<i3fp><local-machine>localhost</local-machine></i3fp>\n".getBytes(StandardCharsets.UTF_8));
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		// -javaagent needs a jar whose manifest names a Premain-Class. The jar itself holds no
		// classes, and JavaAgentPreProcessor is loaded from the class path that start gives the
		// program.
		manifest.getMainAttributes().putValue("Premain-Class", JavaAgentPreProcessor.class.getName());
		new JarOutputStream(new FileOutputStream(Files.createDirectories(j2ee.resolve("lib")).resolve("indepthj2ee-agent.jar").toFile()), manifest).close();
		return j2ee;
	}

	/**
	 * As install, with the one instrumenter configuration test.xml, of the given content (what stands
	 * inside its instrumenter-config); returns the home.
	 */
	public static Path installWithConfiguration(Path root, String configuration) throws Exception {
		// This name must match the file written below.
		Path j2ee = install(root, "test.xml");
		Files.write(j2ee.resolve("config/instrumenter/test.xml"),
			("<instrumenter-config>" + configuration + "</instrumenter-config>").getBytes(StandardCharsets.UTF_8));
		return j2ee;
	}

	/**
	 * Compiles the class (default package) to Java 5 class files, on which the engine needs no stack
	 * map frames, and runs it with the agent of the home that install made; returns its output.
	 */
	public static String run(Path root, String className, String source, String... arguments) throws Exception {
		Process process = start(root, className, source, arguments);
		// The output file is complete only after the process ends. A nonzero exit throws with that
		// output as the message.
		int exit = process.waitFor();
		String text = new String(Files.readAllBytes(root.resolve("output.txt")), StandardCharsets.UTF_8);
		if (exit != 0) throw new IllegalStateException(text);
		return text;
	}

	/** As run, but returns the started program's process at once; its output goes to root/output.txt. */
	public static Process start(Path root, String className, String source, String... arguments) throws Exception {
		Path app = Files.createDirectories(root.resolve("app"));
		Files.write(app.resolve(className + ".java"), source.getBytes(StandardCharsets.UTF_8));
		String classPath = System.getProperty("java.class.path");
		// It compiles with --release 8 against the test's class path, so the source can name the
		// agent's classes. Any compile error throws with the source.
		if (ToolProvider.getSystemJavaCompiler().run(null, null, null, "--release", "8", "-cp", classPath, "-d", app.toString(),
				app.resolve(className + ".java").toString()) != 0) throw new IllegalArgumentException(source);
		// Every class file written is patched, nested ones such as Walk$Base included; the .java
		// file is skipped.
		for (File file : app.toFile().listFiles()) {
			if (!file.getName().endsWith(".class")) continue;
			byte[] program = Files.readAllBytes(file.toPath());
			// Byte 7 is the low byte of the class file's major version: 52 from --release 8
			// becomes 49, Java 5's. Only the number changes, so the source must use nothing that
			// needs a later version, such as lambdas, which compile to invokedynamic.
			program[7] = 49;
			Files.write(file.toPath(), program);
		}

		Path j2ee = root.resolve("products/j2ee");
		Path agentJar = j2ee.resolve("lib/indepthj2ee-agent.jar");
		File output = root.resolve("output.txt").toFile();
		// The program's own classes come first on the class path, then the test class path, then
		// the agent jar.
		List command = new ArrayList(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-javaagent:" + agentJar,
			"-Dindepth.j2ee.server=" + j2ee.resolve("config/jvm1"), "-Dindepth.j2ee.useNative=false", "-cp", app + File.pathSeparator + classPath + File.pathSeparator + agentJar,
			className));
		command.addAll(Arrays.asList(arguments));
		return new ProcessBuilder(command).directory(root.toFile()).redirectErrorStream(true).redirectOutput(output).start();
	}

	/**
	 * Puts a collector of the j2c plug-in (its home root/collector, its server list naming the JVM)
	 * in this JVM's collector's place, listening on the loopback port as the collector listens;
	 * returns its acceptor, to unbind at the end.
	 */
	public static SocketAcceptor startCollector(Path root, String jvm, int port) throws Exception {
		collector(Files.createDirectories(root.resolve("collector")), jvm);
		return listen(port);
	}

	/** Puts a collector of the j2c plug-in, of the given home whose server list it writes naming the JVM, in this JVM's collector's place. */
	public static void collector(Path collectorHome, String jvm) throws Exception {
		J2CPlugIn plugIn = (J2CPlugIn) PlugInManager.getInstance().getPlugIn("com.sydalia.javaperf.j2c");
		Files.createDirectories(collectorHome.resolve("config"));
		Files.write(collectorHome.resolve("config/servers.xml"), ("<servers><server><name>" + jvm + "</name></server></servers>").getBytes());
		// The collector home is set only while the collector is built. finally removes it even
		// when construction throws, so nothing later in this JVM sees it.
		BootstrapProperties.getInstance().setProperty("indepth.j2ee.home", collectorHome.toString());
		Constructor create = PlugInCollector.class.getDeclaredConstructor(J2CPlugIn.class);
		// setAccessible lets the test call the constructor whatever its access.
		create.setAccessible(true);
		PlugInCollector collector;
		try {
			collector = (PlugInCollector) create.newInstance(plugIn);
		} finally {
			BootstrapProperties.getInstance().getProperties().remove("indepth.j2ee.home");
		}
		Collector.setInstance(collector);
	}

	/** Lets agents reach this JVM's collector on the loopback port, through the collector's MINA codec and handler; returns the acceptor. */
	public static SocketAcceptor listen(int port) throws Exception {
		SocketAcceptor acceptor = new SocketAcceptor();
		SocketAcceptorConfig cfg = new SocketAcceptorConfig();
		// The codec sits in the filter chain, so the handler receives decoded messages rather than
		// bytes.
		cfg.getFilterChain().addLast("codec", new ProtocolCodecFilter(new CollectorCodecFactory()));
		// The acceptor is bound to the loopback address only; the caller unbinds the returned
		// acceptor.
		acceptor.bind(new InetSocketAddress("127.0.0.1", port), new CollectorHandler(), cfg);
		return acceptor;
	}

	/**
	 * Waits, three minutes at most, until the collector holds the JVM's command session: the
	 * collector drops a command to a JVM whose session isn't there yet, and the JVM's logger
	 * connects before it.
	 */
	public static void awaitCommandSession(Collector collector, String jvm) throws InterruptedException {
		// 1800 rounds of 100 ms make the three minutes. On timeout the method returns normally,
		// without throwing.
		for (int i = 0; i < 1800; i++) {
			for (Object connection : ((ProductCollectorAbstract) collector).getConnections(ConnectionType.CMD_SERVER)) {
				String id = ((Connection) connection).getJVMID();
				// The JVM's command connection may carry its name, or its name with _0 appended.
				if (jvm.equals(id) || (jvm + "_0").equals(id)) return;
			}
			Thread.sleep(100);
		}
	}
}
