/*
 * Runs the runtime jar tool in a class loader that plays an old JVM, then checks the jar it writes
 * three ways. BCEL must find the wrapper method in ClassLoader and the added field in Thread. The
 * jar's own main must print XML with the executable path. The APL plug-in's JVMXMLFile must read
 * the same JVM back. A second test checks that malformed options write no jar.
 */
package com.sydalia.javaperf.apl.tools.modrt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.javaperf.apl.plugin.jvm.JVM;
import com.sydalia.javaperf.apl.plugin.jvm.persistence.JVMXMLFile;
import com.sydalia.javaperf.lib.io.FileHandle;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.jar.JarFile;

import javax.tools.ToolProvider;

import org.apache.bcel.classfile.ClassParser;
import org.apache.bcel.classfile.Field;
import org.apache.bcel.classfile.JavaClass;
import org.apache.bcel.classfile.Method;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The runtime jar tool patches the runtime classes that its class loader shows it. This JVM's own
 * are newer than BCEL reads, so the test plays an old runtime: a class loader that shows a made
 * java.lang.ClassLoader and Thread first, as an old JVM's rt.jar would.
 */
class ModRTTest {

	@TempDir
	File dir;

	@Test
	void patchesTheRuntimeClassesAndRTJarMainShowsTheJVMXML() throws Exception {
		File runtime = new File(dir, "runtime");
		// Gives defineClass a native defineClass1 to call, the method whose wrapper the test later
		// looks for.
		compile(runtime, "ClassLoader", "public abstract class ClassLoader {\n"
			+ "  protected final Class defineClass(String n, byte[] b, int o, int l, java.security.ProtectionDomain d) { return defineClass1(n, b, o, l, d, null); }\n"
			+ "  private native Class defineClass1(String n, byte[] b, int o, int l, java.security.ProtectionDomain d, String s);\n}\n");
		compile(runtime, "Thread", "public class Thread implements Runnable { public void run() { } }\n");
		File rtJAR = new File(dir, "out/rtdiag.jar");

		// Location of the tool's compiled classes, so the loader below can define them itself.
		URL classes = ModRT.class.getProtectionDomain().getCodeSource().getLocation();
		ClassLoader oldRuntime = new URLClassLoader(new URL[] { runtime.toURI().toURL(), classes }, ModRT.class.getClassLoader()) {
			// Looks in its own URLs first, so java/lang/ClassLoader.class and Thread.class resolve
			// to the made ones before the running JVM's.
			public URL getResource(String name) {
				URL url = findResource(name);
				return (url != null) ? url : super.getResource(name);
			}

			// The tool's package is loaded child-first, so its classes are defined by this loader
			// and their resource lookups go through the override above; every other class is
			// delegated as usual.
			protected Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
				if (!name.startsWith("com.sydalia.javaperf.apl.tools.modrt.")) {
					return super.loadClass(name, resolve);
				}
				synchronized (getClassLoadingLock(name)) {
					// Returning an already defined class avoids a second definition, which the JVM
					// rejects with a LinkageError.
					Class loaded = findLoadedClass(name);
					return (loaded != null) ? loaded : findClass(name);
				}
			}
		};
		// The tool's Main, as defined by this loader, writes the jar to out/rtdiag.jar with the
		// given executable path.
		oldRuntime.loadClass(Main.class.getName()).getMethod("main", String[].class)
			.invoke(null, new Object[] { new String[] { "-o", rtJAR.getPath(), "--executable-path", "/opt/java/bin/java" } });

		JarFile jar = new JarFile(rtJAR);
		try {
			JavaClass classLoader = new ClassParser(jar.getInputStream(jar.getEntry("java/lang/ClassLoader.class")), "ClassLoader.class").parse();
			boolean wrapped = false;
			for (Method method : classLoader.getMethods()) {
				wrapped |= method.getName().equals("$com$precise$javaperf$instrumenter$Instrumenter$defineClass1");
			}
			assertTrue(wrapped);
			JavaClass thread = new ClassParser(jar.getInputStream(jar.getEntry("java/lang/Thread.class")), "Thread.class").parse();
			boolean field = false;
			for (Field each : thread.getFields()) {
				field |= each.getName().equals("$com$precise$javaperf$runtime$threadLocal0");
			}
			assertTrue(field);
			assertEquals(RTJarMain.class.getName(), jar.getManifest().getMainAttributes().getValue("Main-Class"));
		} finally {
			jar.close();
		}

		ByteArrayOutputStream shown = new ByteArrayOutputStream();
		PrintStream out = System.out;
		// A null parent leaves only the bootstrap loader, so RTJarMain must come from the jar
		// itself.
		URLClassLoader rtJARLoader = new URLClassLoader(new URL[] { rtJAR.toURI().toURL() }, null);
		try {
			// Captures what RTJarMain prints; the finally block restores System.out even if main
			// fails.
			System.setOut(new PrintStream(shown, true));
			rtJARLoader.loadClass(RTJarMain.class.getName()).getMethod("main", String[].class).invoke(null, new Object[] { new String[0] });
		} finally {
			System.setOut(out);
			rtJARLoader.close();
		}
		String xml = shown.toString();
		assertTrue(xml.contains("<executable-path>/opt/java/bin/java</executable-path>"), xml);

		// the APL plug-in reads the JVM that the jar describes
		JVM jvm = new JVMXMLFile(new FileHandle(rtJAR), "test").getJVM();
		assertEquals("/opt/java/bin/java", jvm.getExecutablePath());
		// The test expects the jar to record the java.version of this JVM, which ran the tool.
		assertEquals(System.getProperty("java.version"), jvm.getProperty("java.version"));
	}

	@Test
	void anOptionWithoutItsValueWritesNoJAR() throws Exception {
		File rtJAR = new File(dir, "rtdiag.jar");
		// Here -o is the last argument and has no value; the next call passes an unknown option.
		// Neither may produce a jar.
		Main.main(new String[] { "--diagnostic", "true", "-o" });
		Main.main(new String[] { "-o", rtJAR.getPath(), "--unknown", "x" });
		assertFalse(rtJAR.exists());
	}

	private static void compile(File classes, String name, String body) throws Exception {
		File source = new File(classes.getParentFile(), "src/java/lang/" + name + ".java");
		source.getParentFile().mkdirs();
		FileWriter writer = new FileWriter(source);
		writer.write("package java.lang;\n" + body);
		writer.close();
		classes.mkdirs();
		// --release 8 keeps the class files at a version BCEL reads; a nonzero return from the
		// compiler means compilation failed.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "--release", "8", "-d", classes.getPath(), source.getPath()));
	}
}
