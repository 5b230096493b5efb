package com.sydalia.javaperf.launcher.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.javaperf.InstalledHome;
import com.sydalia.javaperf.instrumenter.Instrumenter;
import com.sydalia.javaperf.launcher.LauncherPlugIn;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The launcher plug-in, found by the plug-in manager in a copy of the installed home when the
 * agent's launcher loader asks for it (PreciseLoader.initialize, which runs on Java 8 and older
 * only): it rewrites an application's class loader so that the classes it defines go to the
 * instrumenter first, which instruments them as the JVM's configuration says. In a JVM of its own,
 * since the plug-in's instrumenter stays registered.
 */
class LauncherPlugInTest {

	@TempDir
	Path dir;

	/** The logger that the instrumented class calls. */
	public static class Log {
		public static void loggerBeginCustom(Object object, String className, String methodName) {
			System.out.println("begin " + methodName);
		}

		public static void loggerEndCustom(Object object, String className, String methodName) {
			System.out.println("end " + methodName);
		}
	}

	/** Defines one class from its bytes, as the JVM loads an application's class loader. */
	static class Definer extends ClassLoader {
		Class<?> define(byte[] bytes) {
			// A null name lets the name come from the class bytes.
			return defineClass(null, bytes, 0, bytes.length);
		}
	}

	/**
	 * The JVM's part: the launcher's start asks for its plug-in; the application's class loader
	 * (args[0]/Loader.class) then loads, through the instrumenter, and defines the class
	 * args[0]/Greeter.class, which greets.
	 */
	public static void main(String[] args) throws Exception {
		// Asked for first, so the plug-in and its instrumenter are in place before the
		// application's loader is instrumented.
		LauncherPlugIn.getInstance();
		byte[] loader = Files.readAllBytes(new File(args[0], "Loader.class").toPath());
		// Loader goes through the instrumenter, which rewrites it so that the classes it defines
		// are instrumented in turn.
		Class<?> loaderClass = new Definer().define(Instrumenter.instrument(Definer.class.getClassLoader(), "Loader", loader, 0, loader.length));
		Object applicationLoader = loaderClass.getConstructor().newInstance();
		// Called reflectively because Loader and Greeter are on no class path of this JVM. Greeter
		// exists only as bytes.
		Class<?> greeter = (Class<?>) loaderClass.getMethod("define", String.class, byte[].class)
			.invoke(applicationLoader, "Greeter", Files.readAllBytes(new File(args[0], "Greeter.class").toPath()));
		System.out.println(greeter.getMethod("greet", String.class).invoke(greeter.getConstructor().newInstance(), "you"));
	}

	@Test
	void theClassesThatAnApplicationsClassLoaderDefinesAreInstrumented() throws Exception {
		// The home is copied under dir/products, so dir plays the installation root beside
		// infra/listener/etc.
		File home = InstalledHome.copy(dir.resolve("products").toFile());
		Files.write(Files.createDirectories(dir.resolve("infra/listener/etc")).resolve("i3fp.xml"),
			"<i3fp><local-machine>localhost</local-machine></i3fp>\n".getBytes(StandardCharsets.UTF_8));
		String logger = Log.class.getName();
		// Instruments only Greeter.greet with Log, whose lines the output check expects around the
		// greeting.
		Files.write(home.toPath().resolve("config/instrumenter/greeter.xml"), ("<instrumenter-config>"
			+ "<planner-config class-name='com.sydalia.javaperf.instrument.planner.CustomPlanner'/>"
			+ "<logger-config logger-class='" + logger + "'/><custom-config><logger-config logger-class='" + logger + "'/>"
			+ "<java-classes><java-class class-name='Greeter'><methods><method name='greet'/></methods>"
			+ "</java-class></java-classes></custom-config></instrumenter-config>").getBytes(StandardCharsets.UTF_8));
		Path jvm = Files.createDirectories(home.toPath().resolve("config/jvm1"));
		Files.write(jvm.resolve("InstrumenterConfigList.xml"),
			"<instrumenter-config-list><config-file>greeter.xml</config-file></instrumenter-config-list>".getBytes(StandardCharsets.UTF_8));
		// the application's classes, as Java 5 class files, on which the engine needs no stack map frames
		Path app = Files.createDirectories(dir.resolve("app"));
		Files.write(app.resolve("Loader.java"), ("public class Loader extends ClassLoader {"
			+ "public Class define(String name, byte[] bytes) { return defineClass(name, bytes, 0, bytes.length); } }").getBytes(StandardCharsets.UTF_8));
		Files.write(app.resolve("Greeter.java"), "public class Greeter { public String greet(String name) { return \"hello \" + name; } }"
			.getBytes(StandardCharsets.UTF_8));
		// --release 8 keeps string concatenation as StringBuilder calls, which a version 49 class
		// can hold.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "--release", "8", "-d", app.toString(),
			app.resolve("Loader.java").toString(), app.resolve("Greeter.java").toString()));
		for (String name : new String[] { "Loader.class", "Greeter.class" }) {
			byte[] bytes = Files.readAllBytes(app.resolve(name));
			// Only byte 7 changes: the compiler wrote major version 52, whose high byte 6 is
			// already 0, and 49 is Java 5.
			bytes[7] = 49;
			Files.write(app.resolve(name), bytes);
		}

		// Runs main in a JVM of its own with the app directory as args[0], since the plug-in's
		// instrumenter stays registered in the JVM.
		Object[] result = InstalledHome.run(new String[] { "-Dindepth.j2ee.home=" + home, "-Dindepth.j2ee.server=" + jvm,
			"-Dindepth.j2ee.useNative=false" }, LauncherPlugInTest.class.getName(), app.toString());

		// Begin and end come before the greeting because main prints greet's return value only
		// after greet finishes.
		assertTrue(((String) result[1]).contains("begin greet\nend greet\nhello you"), (String) result[1]);
		assertEquals(0, result[0], (String) result[1]);
	}
}
