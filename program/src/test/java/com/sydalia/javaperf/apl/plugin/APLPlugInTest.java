/*
 * Tests how the APL plug-in picks a command launcher and how a compiled host launches a Java
 * command. Before each test, installedHome copies the j2ee tree into a fresh temporary home and
 * writes a trace configuration plus OS and command rules there. launch runs this class's main in a
 * child JVM pointed at that home; main hands its arguments, its environment as NAME=value strings
 * and the optional rule id to APLPlugIn.launch, and run captures the child's merged output and
 * leaves its exit code in exitValue. The last test is skipped unless gcc builds the C host against
 * this JDK.
 */
package com.sydalia.javaperf.apl.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The apl executable starts a JVM, finds the plug-in through the plug-in manager and hands it the
 * command line, its environment and properties; main below does that host's part up to the first
 * native call, and the stand-in host in stubs/src/main/c/apl.c does all of it.
 */
class APLPlugInTest {

	/**
	 * Injected anew for each test before installedHome runs, so each test starts from an unchanged
	 * copy of the tree.
	 */
	@TempDir
	File home;

	/**
	 * Written by run after each child exits and read by the test afterwards; being static, it
	 * holds only the last process's exit code.
	 */
	private static int exitValue;

	public static void main(String[] command) throws Exception {
		List<String> environment = new ArrayList<>();
		for (Map.Entry<String, String> variable : System.getenv().entrySet()) {
			environment.add(variable.getKey() + "=" + variable.getValue());
		}
		// When the child was started without -Dapl.command.rule, System.getProperty returns null
		// and null is passed as the rule's value.
		com.sydalia.javaperf.apl.APLPlugIn.getInstance().launch(command, environment.toArray(new String[0]),
			new String[] { "apl.command.rule", System.getProperty("apl.command.rule") });
	}

	@BeforeEach
	void installedHome() throws Exception {
		Path source = Paths.get("../005_javaperf/src/main/j2ee");
		try (Stream<Path> files = Files.walk(source)) {
			// Files.walk yields a directory before its contents, starting with the source itself,
			// whose empty relative path makes home its target; folders are thus created before any
			// file is copied into them.
			for (Path file : (Iterable<Path>) files::iterator) {
				Path target = home.toPath().resolve(source.relativize(file).toString());
				if (Files.isDirectory(file)) {
					Files.createDirectories(target);
				} else {
					Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
		// Sends the apl subsystem's INFO messages to a console handler; the tests look for those
		// messages in the child's output.
		write("config/AplTrace.xml", "<?xml version=\"1.0\"?>\n<trace><handler-config><name>Out</name>"
			+ "<type>com.sydalia.javaperf.trace.ConsoleHandler</type><level>INFO</level></handler-config>"
			+ "<formatter-config><name>Default</name><type>com.sydalia.javaperf.trace.DefaultFormatter</type></formatter-config>"
			+ "<subsystem-config><name>com.sydalia.javaperf.apl</name><level>INFO</level>"
			+ "<handler-ref><name>Out</name><formatter-ref><name>Default</name></formatter-ref></handler-ref></subsystem-config></trace>\n");
		write("etc/apl/rules/os-rules/os-rules-test.xml", "<os-rules>"
			+ "<os-rule><os-family>unix</os-family><system-property name=\"os.name\" if=\"name\">${name}</system-property>"
			+ "<system-property name=\"file.separator\">/</system-property></os-rule>"
			+ "<os-rule><os-family>windows</os-family><system-property name=\"os.name\">Windows*</system-property></os-rule></os-rules>");
		// The six rules are numbered 0 to 5 in this order: any, echo, windows, java, true and
		// true-env, which is what the command-rule[n] indexes in the assertions refer to; the echo
		// rule also names this JVM's os.name.
		write("etc/apl/rules/command-rules/command-rules-test.xml", "<command-rules>"
			+ rule("any", "<os-family>unix</os-family>", "*", "BSHCommandLauncher")
			+ rule("echo", "<os-family>unix</os-family><os-name>" + System.getProperty("os.name") + "</os-name>", "*/echo", "JavaCommandLauncher")
			+ rule("windows", "<os-family>windows</os-family>", "*", "JavaCommandLauncher")
			+ rule("java", "<os-family>unix</os-family>", "*/java", "JavaCommandLauncher")
			+ rule("true", "<os-family>unix</os-family>", "*/true", "BSHCommandLauncher")
			+ rule("true-env", "<os-family>unix</os-family><env name=\"PATH\">*</env>", "*/true", "JavaCommandLauncher") + "</command-rules>");
	}

	@Test
	void theMostSpecificRuleOfThisOsChoosesTheLauncher() throws Exception {
		// /bin/echo matches rules 0 and 1 and rule 1 wins, /bin/ls matches only rule 0, and
		// /bin/true matches rules 0, 4 and 5.
		String output = launch(null, "/bin/echo", "hello");
		assertTrue(output.contains("command.launcher: [class com.sydalia.javaperf.apl.plugin.command.JavaCommandLauncher, "
			+ "command-rules/command-rule[1] in "), output);

		output = launch(null, "/bin/ls");
		assertTrue(output.contains("command.launcher: [class com.sydalia.javaperf.apl.plugin.command.BSHCommandLauncher, "
			+ "command-rules/command-rule[0] in "), output);

		// same os and path: the rule that also checks the environment wins
		output = launch(null, "/bin/true");
		assertTrue(output.contains("command.launcher: [class com.sydalia.javaperf.apl.plugin.command.JavaCommandLauncher, "
			+ "command-rules/command-rule[5] in "), output);
	}

	@Test
	void aRuleAskedForByAnUnknownIdEndsTheLaunch() throws Exception {
		// hello, the word after the executable, is logged as argument 0, and the unknown id ends
		// the child with exit code 1.
		String output = launch("nosuch", "/bin/echo", "hello");
		assertTrue(output.contains("command.rule.notFoundByID: [nosuch]"), output);
		assertTrue(output.contains("argument: [0, hello]"), output);
		assertEquals(1, exitValue, output);
	}

	@Test
	void theHostLaunchesAJavaCommandThroughItsRules() throws Exception {
		File javaHome = new File(System.getProperty("java.home"));
		File apl = new File(home, "bin/apl");
		apl.getParentFile().mkdirs();
		try {
			// gcc builds bin/apl in the home, linking this JDK's libjvm with an rpath to its
			// lib/server folder so the executable finds the library when run; the include/linux
			// folder ties the build to Linux.
			Process gcc = new ProcessBuilder("gcc", "-o", apl.getPath(), "../stubs/src/main/c/apl.c", "-I" + javaHome + "/include",
				"-I" + javaHome + "/include/linux", "-L" + javaHome + "/lib/server", "-ljvm", "-Wl,-rpath," + javaHome + "/lib/server")
				.inheritIO().start();
			// assumeTrue skips the test instead of failing it when gcc exits non-zero or jni.h is
			// absent, and the catch does the same when gcc cannot be started at all.
			assumeTrue(gcc.waitFor() == 0 && new File(javaHome, "include/jni.h").exists(), "gcc or the JDK headers are missing");
		} catch (java.io.IOException noGCC) {
			assumeTrue(false, "gcc is missing");
		}
		// An old JVM gets its descriptor from the runtime jar tool; this one is written by hand.
		File rtJAR = new File(home, "etc/apl/jvms/java-vm-test/lib/rt.jar");
		rtJAR.getParentFile().mkdirs();
		// The descriptor goes into a jar under etc/apl/jvms/java-vm-test/lib and declares version
		// 1.1 and an executable path of *.
		try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(rtJAR))) {
			jar.putNextEntry(new JarEntry("com/sydalia/javaperf/apl/plugin/jvm/rt.xml"));
			jar.write("<java-vm><version>1.1</version><executable-path>*</executable-path></java-vm>".getBytes(StandardCharsets.UTF_8));
		}
		// The java rule ties main class Hello on unix to PassThruJavaLauncher, the launcher the
		// output must name.
		write("etc/apl/rules/java-rules/java-rules-test.xml", "<java-rules><java-rule id=\"hello\"><os-family>unix</os-family>"
			+ "<main-class>Hello</main-class><java-launcher><class>com.sydalia.javaperf.apl.plugin.java.PassThruJavaLauncher</class>"
			+ "</java-launcher></java-rule></java-rules>");
		write("bin/apl.properties", "apl.surrogate.java=java\n");
		write("hello/Hello.java", "public class Hello { public static void main(String[] a) { System.out.println(\"hello \" + a[0]); } }");
		// javac writes Hello.class beside its source in home/hello, the folder the launched
		// command uses as its class path; the compiler's result code is not checked.
		ToolProvider.getSystemJavaCompiler().run(null, null, null, new File(home, "hello/Hello.java").getPath());

		// The apl arguments before the java executable are options for the JVM the host embeds;
		// the rest, java -cp hello Hello world, is the command it launches, and "hello world" must
		// begin a line of the output.
		String output = run(apl.getPath(), "-Djava.class.path=" + System.getProperty("java.class.path"), "-Dindepth.j2ee.home=" + home,
			"-Dindepth.j2ee.trace.config=" + new File(home, "config/AplTrace.xml"), new File(javaHome, "bin/java").getPath(),
			"-cp", new File(home, "hello").getPath(), "Hello", "world");
		assertTrue(output.contains("Using java launcher com.sydalia.javaperf.apl.plugin.java.PassThruJavaLauncher"), output);
		assertTrue(output.contains("\nhello world"), output);
	}

	/**
	 * Adds java, the home and trace properties, the optional rule property, this JVM's class path,
	 * this class as main and then the command, in that order, so the command's words reach main as
	 * its arguments.
	 */
	private String launch(String ruleID, String... command) throws Exception {
		List<String> java = new ArrayList<>();
		java.add(new File(System.getProperty("java.home"), "bin/java").getPath());
		java.add("-Dindepth.j2ee.home=" + home);
		java.add("-Dindepth.j2ee.trace.config=" + new File(home, "config/AplTrace.xml"));
		if (ruleID != null) {
			java.add("-Dapl.command.rule=" + ruleID);
		}
		java.add("-cp");
		java.add(System.getProperty("java.class.path"));
		java.add(APLPlugInTest.class.getName());
		for (String argument : command) {
			java.add(argument);
		}
		return run(java.toArray(new String[0]));
	}

	private static String run(String... command) throws Exception {
		// stderr is merged into stdout so one stream holds all the text the assertions search.
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		InputStream in = process.getInputStream();
		byte[] buffer = new byte[4096];
		// Reading to end of stream before waitFor keeps a child with much output from blocking on
		// a full pipe; read returns 0 only for an empty buffer, so the loop ends at -1.
		for (int n; (n = in.read(buffer)) > 0;) {
			output.write(buffer, 0, n);
		}
		exitValue = process.waitFor();
		return new String(output.toByteArray(), StandardCharsets.UTF_8);
	}

	/**
	 * os is XML inserted as given, and launcher is a simple class name in the command package.
	 */
	private static String rule(String id, String os, String executable, String launcher) {
		return "<command-rule id=\"" + id + "\">" + os + "<executable-path>" + executable + "</executable-path>"
			+ "<command-launcher><class>com.sydalia.javaperf.apl.plugin.command." + launcher + "</class></command-launcher></command-rule>";
	}

	/**
	 * Creates missing parent folders and overwrites any existing file at the same path.
	 */
	private void write(String path, String text) throws Exception {
		File file = new File(home, path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}
}
