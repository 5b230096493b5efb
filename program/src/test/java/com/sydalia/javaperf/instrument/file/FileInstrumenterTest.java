/*
 * Checks that the file instrumenter and the class-loading plug-in rewrite Greeter so that its
 * methods report to Log, and that deinstrumenting restores the jar byte for byte. Before all tests
 * the agent is set up, a configuration with custom, calls-to and survey planners is written and
 * listed, and the instrumenters reload. After all tests both files are deleted and a reload drops
 * the planners. Each test loads the rewritten bytes in a class loader of its own, calls greet and
 * compares Log's events with the expected order.
 */
package com.sydalia.javaperf.instrument.file;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sydalia.javaperf.instrument.InstrumentConfiguration;
import com.sydalia.javaperf.instrumenter.Instrumenter;
import com.sydalia.javaperf.util.ConfigManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.Writer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileInstrumenterTest {
	private static final String GREETER = "com/sydalia/javaperf/instrument/file/Greeter.class";

	/** The logger that the instrumented Greeter calls. */
	public static class Log {
		/**
		 * Shared by every instrumented Greeter, because its calls to Log resolve through the
		 * parent loader to this class; tests clear it before each greeting.
		 */
		static final List events = new ArrayList();

		/**
		 * Called with the object around the bodies of the methods that the custom configuration
		 * names, here greet and add.
		 */
		public static void loggerBeginCustom(Object object, String className, String methodName) {
			events.add("begin " + methodName);
		}

		public static void loggerEndCustom(Object object, String className, String methodName) {
			events.add("end " + methodName);
		}

		/**
		 * The overloads without an object mark the calls to add that the calls-to configuration
		 * picks out, around the call site in greet, so call add comes before begin add.
		 */
		public static void loggerBeginCustom(String className, String methodName) {
			events.add("call " + methodName);
		}

		public static void loggerEndCustom(String className, String methodName) {
			events.add("return " + methodName);
		}
	}

	static byte[] read(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		// Stops when read returns -1 at the end of the stream; the stream is closed here.
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toByteArray();
	}

	static void write(File file, String text) throws Exception {
		file.getParentFile().mkdirs();
		Writer out = new java.io.FileWriter(file);
		out.write(text);
		out.close();
	}

	/** Greeter's bytes marked as a Java 5 class file: the engine adds no stack map frames. */
	static byte[] greeter() throws Exception {
		byte[] greeter = read(Greeter.class.getResourceAsStream("Greeter.class"));
		// Bytes 6 and 7 hold the major version, big-endian, so it becomes 49.
		greeter[6] = 0;
		greeter[7] = 49;
		return greeter;
	}

	/** Defines the instrumented Greeter apart from the test's own and greets through it. */
	static Object greet(final byte[] bytes) throws Exception {
		// defineClass is protected, hence the anonymous subclass. With the test's loader as
		// parent, this Greeter is a class apart from the test's own, while Log resolves to the
		// same class and list.
		Class greeterClass = new ClassLoader(FileInstrumenterTest.class.getClassLoader()) {
			Class define() {
				return defineClass(Greeter.class.getName(), bytes, 0, bytes.length);
			}
		}.define();
		// greet("hi") returns "hi", a space and add(1, 2), so instrumentation that keeps the
		// behaviour answers "hi 3".
		return greeterClass.getMethod("greet", new Class[] { String.class }).invoke(greeterClass.newInstance(), new Object[] { "hi" });
	}

	static File config() {
		return new File(ConfigManager.getConfigInstrumenterDirectoryName(), "file-instrumenter-test.xml");
	}

	static File list() {
		return new File(ConfigManager.getConfigDirectoryName(), "InstrumenterConfigList.xml");
	}

	/** Makes the instrumenters that are already set up read the configuration again. */
	static void reload() {
		// reset comes first, so that the listeners told of the change read the files anew.
		InstrumentConfiguration.getInstance().reset();
		InstrumentConfiguration.getInstance().fireConfigurationChanged();
	}

	@BeforeAll
	static void configureThePlanners() throws Exception {
		// the agent's start settles the folders its configuration is read from (indepth.j2ee.server):
		// it comes first, so that the planners are written where they are read
		com.sydalia.javaperf.instrument.Instrumenter.setUpInstance();
		String logger = Log.class.getName();
		write(config(), "<instrumenter-config>"
				+ "<planner-config class-name='com.sydalia.javaperf.instrument.planner.CustomPlanner'/>"
				+ "<planner-config class-name='com.sydalia.javaperf.instrument.planner.CallsToPlanner'/>"
				+ "<planner-config class-name='com.sydalia.javaperf.instrument.planner.SurveyPlanner'/>"
				+ "<logger-config logger-class='" + logger + "'/>"
				+ "<custom-config><logger-config logger-class='" + logger + "'/><java-classes>"
				+ "<java-class class-name='" + Greeter.class.getName() + "'><methods><method name='greet'/><method name='add'/></methods></java-class>"
				+ "</java-classes></custom-config>"
				+ "<all-calls-to-method><methods><method name='add'/></methods></all-calls-to-method>"
				+ "<survey-config survey-enabled='true' survey-counters-enabled='true' survey-timers-enabled='true'>"
				+ "<application-survey-filter survey-filter-enabled='true'><survey-include-filter>"
				+ "<if-package content='com.sydalia.javaperf.instrument.file'/></survey-include-filter></application-survey-filter>"
				+ "</survey-config></instrumenter-config>");
		write(list(), "<instrumenter-config-list><config-file>file-instrumenter-test.xml</config-file></instrumenter-config-list>");
		reload();
	}

	@AfterAll
	static void dropThePlanners() {
		// Without deleting and reloading, later tests that read this configuration would still get
		// these planners.
		config().delete();
		list().delete();
		reload();
	}

	@Test
	void instrumentsAJarAsItsPlannersPlanAndDeinstrumentsIt(@TempDir File dir) throws Exception {
		File jar = new File(dir, "app.jar");
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(jar));
		zip.putNextEntry(new ZipEntry(GREETER));
		zip.write(greeter());
		zip.close();
		byte[] original = Files.readAllBytes(jar.toPath());

		FileInstrumenter instrumenter = new FileInstrumenter();
		// A jar that doesn't exist is passed along with the real one; the run goes on and still
		// instruments app.jar.
		instrumenter.instrumentFiles(new String[] { jar.getPath(), new File(dir, "missing.jar").getPath() });
		instrumenter.close();

		JarFile instrumented = new JarFile(jar);
		byte[] bytes = read(instrumented.getInputStream(instrumented.getEntry(GREETER)));
		instrumented.close();
		Log.events.clear();
		assertEquals("hi 3", greet(bytes));
		assertEquals(Arrays.asList(new String[] { "begin greet", "call add", "begin add", "end add", "return add", "end greet" }), Log.events);

		FileInstrumenter deinstrumenter = new FileInstrumenter();
		// A separate instance deinstruments, and the jar must then equal the bytes kept before
		// instrumenting.
		deinstrumenter.deinstrument();
		deinstrumenter.close();
		assertArrayEquals(original, Files.readAllBytes(jar.toPath()));
	}

	@Test
	void theInstrumenterPlugInInstrumentsAClassAsTheJavaAgentHandsItOn() throws Exception {
		byte[] greeter = greeter();
		// Goes through the plug-in entry point that the Java agent hands each class to, with
		// offset 0 and the full length, and expects the same events as the jar path.
		byte[] bytes = Instrumenter.instrument(getClass().getClassLoader(), Greeter.class.getName(), greeter, 0, greeter.length);

		Log.events.clear();
		assertEquals("hi 3", greet(bytes));
		assertEquals(Arrays.asList(new String[] { "begin greet", "call add", "begin add", "end add", "return add", "end greet" }), Log.events);
	}
}
