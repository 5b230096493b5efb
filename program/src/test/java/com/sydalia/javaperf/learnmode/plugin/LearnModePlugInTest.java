package com.sydalia.javaperf.learnmode.plugin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.javaperf.AgentProgram;
import com.sydalia.javaperf.j2c.Collector;
import com.sydalia.javaperf.javaagent.JavaAgentPreProcessor;

import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.apache.mina.transport.socket.nio.SocketAcceptor;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Learn mode through the installed home: an agent whose jar can redefine classes starts the learn
 * mode thread from its JVM's collector.xml; once the JVM is connected to a collector, the log
 * plug-in's aggregator has the threads of its invocations sampled, and the method that a program
 * spends its time in below an instrumented one is written to the JVM's LearnMode.xml.
 */
class LearnModePlugInTest {

	@TempDir
	Path precise;

	@Test
	void theMethodThatAProgramSpendsItsTimeInIsLearned() throws Exception {
		// The log plug-in's logger, whose aggregator has the invocations of work sampled.
		String logger = "<logger-config logger-class='com.sydalia.javaperf.log.Logger'/>";
		Path j2ee = AgentProgram.installWithConfiguration(precise,
			"<planner-config class-name='com.sydalia.javaperf.instrument.planner.CustomPlanner'/>" + logger
			+ "<custom-config>" + logger + "<java-classes><java-class class-name='Busy'><methods><method name='work'/></methods>"
			+ "</java-class></java-classes></custom-config>");
		// Learn mode needs an agent jar that can redefine classes, so the jar's manifest says so.
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		manifest.getMainAttributes().putValue("Premain-Class", JavaAgentPreProcessor.class.getName());
		manifest.getMainAttributes().putValue("Can-Redefine-Classes", "true");
		new JarOutputStream(new FileOutputStream(j2ee.resolve("lib/indepthj2ee-agent.jar").toFile()), manifest).close();
		int port;
		// A port that was free a moment ago. The socket is closed so the collector can bind to it.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		// Samples every 20 ms for 2 s after a 1 s delay, about 100 samples. One sample and 0
		// percent let any method qualify. The 60 s rest exceeds the program's 30 s bound, so there
		// is at most one sampling round.
		byte[] collectorXml = ("<agent-config><host>127.0.0.1</host><port>" + port + "</port><vendor>OTHER</vendor>"
			+ "<learn-mode><isEnabled>true</isEnabled><samplingIntervalMS>20</samplingIntervalMS><samplingDurationSec>2</samplingDurationSec>"
			+ "<restDurationSec>60</restDurationSec><startUpDelaySec>1</startUpDelaySec><methodMinSamplesCount>1</methodMinSamplesCount>"
			+ "<methodMinPercent>0</methodMinPercent><topNMethods>5</topNMethods><oipFilterMinInvocationsCount>1</oipFilterMinInvocationsCount>"
			+ "<oipFilterMaxAvgServiceTime>100000</oipFilterMaxAvgServiceTime></learn-mode></agent-config>").getBytes(StandardCharsets.UTF_8);
		// Written both to the shared config and to the JVM's own directory.
		Files.write(j2ee.resolve("config/collector.xml"), collectorXml);
		Files.write(j2ee.resolve("config/jvm1/collector.xml"), collectorXml);

		// the collector that the JVM connects to, as in the survey's test
		Collector previous = Collector.getInstance();
		SocketAcceptor acceptor = AgentProgram.startCollector(precise, "jvm1", port);
		// the program works until learn mode writes the file, and lets it finish writing
		Path learned = j2ee.resolve("config/jvm1/LearnMode.xml");
		try {
			// work is instrumented, but its time is spent in spin, the method below it that learn
			// mode should find. The loop stops once LearnMode.xml exists or 30 s pass, and the 1 s
			// sleep lets the file be finished.
			AgentProgram.run(precise, "Busy", "public class Busy { static double sink;"
				+ "static void spin(long until) { while (System.currentTimeMillis() < until) sink += Math.sqrt(sink + 1); }"
				+ "void work(long until) { spin(until); }"
				+ "public static void main(String[] args) throws Exception { java.io.File learned = new java.io.File(args[0]);"
				+ "for (long end = System.currentTimeMillis() + 30000; !learned.exists() && System.currentTimeMillis() < end;)"
				+ " new Busy().work(System.currentTimeMillis() + 100);"
				+ "Thread.sleep(1000); } }", learned.toString());
		} finally {
			// Unbound in finally so the port is released even if the program fails.
			acceptor.unbindAll();
			Collector.setInstance(previous);
		}

		String xml = new String(Files.readAllBytes(learned), StandardCharsets.UTF_8);
		// (?s) lets .* cross line breaks. The file must propose spin in Busy under custom-config.
		assertTrue(xml.matches("(?s).*<custom-config>.*<java-class.*<name>spin</name>.*<class-name>Busy</class-name>.*"), xml);
	}
}
