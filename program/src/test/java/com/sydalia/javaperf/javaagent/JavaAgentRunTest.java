/*
 * Builds an installation in a temporary directory: a copied J2EE home whose instrumenter
 * configuration wraps SmallProgram.sum in calls to Log. It then compiles SmallProgram and starts
 * it in a forked JVM with -javaagent on a jar whose manifest names JavaAgentPreProcessor. The
 * forked JVM must exit with 0 and print the begin and end lines before the sum, with no startup
 * error on stderr.
 */
package com.sydalia.javaperf.javaagent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Stream;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts a small program in a forked JVM with -javaagent, as an application server is started: the
 * agent finds its installation from its jar, loads the instrumenter plug-in and instruments the
 * program as the installation's instrumenter configuration says.
 */
class JavaAgentRunTest {

	@TempDir
	Path precise;

	@Test
	void agentInstrumentsTheProgramItStartsAround() throws Exception {
		Path j2ee = precise.resolve("products/j2ee");
		// The source is the indepth.j2ee.home of the test's own JVM; it is placed under
		// products/j2ee, matching the products/j2ee/lib directory the agent jar goes into below.
		copy(new File(System.getProperty("indepth.j2ee.home")).toPath(), j2ee);
		Path instrumenter = Files.createDirectories(j2ee.resolve("config/instrumenter"));
		String logger = Log.class.getName();
		// The logger class is named twice, at top level and in custom-config, and only the method
		// sum of SmallProgram is selected.
		Files.write(instrumenter.resolve("agent-run.xml"), ("<instrumenter-config>"
			+ "<planner-config class-name='com.sydalia.javaperf.instrument.planner.CustomPlanner'/>"
			+ "<logger-config logger-class='" + logger + "'/><custom-config><logger-config logger-class='" + logger + "'/>"
			+ "<java-classes><java-class class-name='SmallProgram'><methods><method name='sum'/></methods>"
			+ "</java-class></java-classes></custom-config></instrumenter-config>").getBytes(StandardCharsets.UTF_8));
		// The list in config/jvm1 names the configuration file; the forked JVM is pointed at this
		// directory through indepth.j2ee.server.
		Files.write(Files.createDirectories(j2ee.resolve("config/jvm1")).resolve("InstrumenterConfigList.xml"),
			"<instrumenter-config-list><config-file>agent-run.xml</config-file></instrumenter-config-list>".getBytes(StandardCharsets.UTF_8));
		// a small program outside the agent's own packages, as a Java 5 class file, on which the engine
		// needs no stack map frames
		Path app = Files.createDirectories(precise.resolve("app"));
		Files.write(app.resolve("SmallProgram.java"), ("public class SmallProgram {"
			+ "public static void main(String[] args) { System.out.println(\"sum \" + new SmallProgram().sum(Integer.parseInt(args[0]), Integer.parseInt(args[1]))); }"
			+ "int sum(int x, int y) { return x + y; } }").getBytes(StandardCharsets.UTF_8));
		// The compiler returns 0 on success; the class file written for release 8 is then patched
		// below.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "--release", "8", "-d", app.toString(), app.resolve("SmallProgram.java").toString()));
		byte[] program = Files.readAllBytes(app.resolve("SmallProgram.class"));
		// Bytes 6 and 7 of a class file hold the major version, high byte first, so 0 and 49 give
		// version 49.
		program[6] = 0;
		program[7] = 49;
		Files.write(app.resolve("SmallProgram.class"), program);
		Path etc = Files.createDirectories(precise.resolve("infra/listener/etc"));
		Files.write(etc.resolve("i3fp.xml"), "<i3fp><local-machine>localhost</local-machine></i3fp>\n".getBytes(StandardCharsets.UTF_8));
		File agentJar = Files.createDirectories(j2ee.resolve("lib")).resolve("indepthj2ee-agent.jar").toFile();
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		manifest.getMainAttributes().putValue("Premain-Class", JavaAgentPreProcessor.class.getName());
		manifest.getMainAttributes().putValue("Can-Redefine-Classes", "true");
		// The jar holds only its manifest; the agent's classes come from the test's class path
		// passed with -cp.
		new JarOutputStream(new FileOutputStream(agentJar), manifest).close();

		ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
			"-javaagent:" + agentJar,
			"-Dindepth.j2ee.server=" + j2ee.resolve("config/jvm1"),
			"-cp", app + File.pathSeparator + System.getProperty("java.class.path") + File.pathSeparator + agentJar,
			"SmallProgram", "2", "3");
		// The working directory is the installation root.
		builder.directory(precise.toFile());
		File out = precise.resolve("out.txt").toFile();
		File err = precise.resolve("err.txt").toFile();
		Process process = builder.redirectOutput(out).redirectError(err).start();
		// waitFor returns false if the JVM is still running after 60 seconds, which fails the test
		// before exitValue is read.
		assertTrue(process.waitFor(60, TimeUnit.SECONDS));
		String stdout = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
		String stderr = new String(Files.readAllBytes(err.toPath()), StandardCharsets.UTF_8);

		assertEquals(0, process.exitValue(), stderr);
		// With arguments 2 and 3, sum runs between the begin and end lines, and main then prints
		// sum 5.
		assertTrue(stdout.contains("begin sum\nend sum\nsum 5"), stdout);
		assertFalse(stderr.contains("error occurred during precise startup"), stderr);
	}

	private static void copy(Path from, Path to) throws IOException {
		// Files.walk visits a directory before its contents, so each target directory exists
		// before files are copied into it; try-with-resources closes the stream.
		try (Stream<Path> files = Files.walk(from)) {
			for (Path file : (Iterable<Path>) files::iterator) {
				// The relative path is resolved as a string, so the source and the target may be
				// on different file systems.
				Path target = to.resolve(from.relativize(file).toString());
				if (Files.isDirectory(file)) Files.createDirectories(target);
				else Files.copy(file, target);
			}
		}
	}

	/** The logger that the instrumented small program calls. */
	public static class Log {
		/**
		 * The method name printed here gives the line begin sum.
		 */
		public static void loggerBeginCustom(Object object, String className, String methodName) {
			System.out.println("begin " + methodName);
		}

		public static void loggerEndCustom(Object object, String className, String methodName) {
			System.out.println("end " + methodName);
		}
	}
}
