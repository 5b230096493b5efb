/*
 * Runs the bulk instrumenter and the admin tool as separate JVMs against a copied installed home.
 * That home's configuration instruments Greeter with the custom and calls-to planners. The tests
 * then load what the tools wrote through FileInstrumenterTest's helpers and check that greet
 * reports to its Log in the expected order. Each run gives back the exit code and the output, and
 * the output serves as the assertion message. The last test uses the archive pool inside this JVM
 * to replace one entry of a jar.
 */
package com.sydalia.javaperf.instrument.file;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.javaperf.Admin;
import com.sydalia.javaperf.InstalledHome;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The file instrumenters' mains, each in a JVM of its own, on a home whose planners instrument Greeter. */
class InstrumenterMainsTest {
	private static final String GREETER = "com/sydalia/javaperf/instrument/file/Greeter.class";
	/**
	 * The same order FileInstrumenterTest expects: begin and end around each method body, call and
	 * return around the call to add.
	 */
	private static final Object[] EVENTS = { "begin greet", "call add", "begin add", "end add", "return add", "end greet" };

	/** A copy of the installed home at dir/products/j2ee, with the planners of FileInstrumenterTest and a server srv. */
	private static File home(File dir) throws Exception {
		File home = InstalledHome.copy(new File(dir, "products"));
		String logger = FileInstrumenterTest.Log.class.getName();
		// No survey planner here, unlike FileInstrumenterTest; the file goes under
		// config/instrumenter and is listed by name from the server's folder config/srv.
		FileInstrumenterTest.write(new File(home, "config/instrumenter/mains.xml"), "<instrumenter-config>"
				+ "<planner-config class-name='com.sydalia.javaperf.instrument.planner.CustomPlanner'/>"
				+ "<planner-config class-name='com.sydalia.javaperf.instrument.planner.CallsToPlanner'/>"
				+ "<logger-config logger-class='" + logger + "'/>"
				+ "<custom-config><logger-config logger-class='" + logger + "'/><java-classes>"
				+ "<java-class class-name='" + Greeter.class.getName() + "'><methods><method name='greet'/><method name='add'/></methods></java-class>"
				+ "</java-classes></custom-config>"
				+ "<all-calls-to-method><methods><method name='add'/></methods></all-calls-to-method></instrumenter-config>");
		FileInstrumenterTest.write(new File(home, "config/srv/InstrumenterConfigList.xml"),
				"<instrumenter-config-list><config-file>mains.xml</config-file></instrumenter-config-list>");
		return home;
	}

	private static File jar(File file) throws Exception {
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file));
		zip.putNextEntry(new ZipEntry(GREETER));
		// The jar holds only Greeter, marked as the older class file version by
		// FileInstrumenterTest.greeter().
		zip.write(FileInstrumenterTest.greeter());
		zip.close();
		return file;
	}

	private static byte[] entry(File jar, String name) throws Exception {
		JarFile file = new JarFile(jar);
		try {
			return FileInstrumenterTest.read(file.getInputStream(file.getEntry(name)));
		} finally {
			file.close();
		}
	}

	private static void assertGreetsThroughTheLogger(byte[] greeter) throws Exception {
		// Clears the shared event list first, so only this greeting's events are compared.
		FileInstrumenterTest.Log.events.clear();
		assertEquals("hi 3", FileInstrumenterTest.greet(greeter));
		assertEquals(Arrays.asList(EVENTS), FileInstrumenterTest.Log.events);
	}

	private static Object[] run(File home, Class main, String... arguments) throws Exception {
		// The home reaches the new JVM as a system property, and native support is turned off
		// there.
		return InstalledHome.run(new String[] { "-Dindepth.j2ee.home=" + home, "-Dindepth.j2ee.useNative=false" }, main.getName(), arguments);
	}

	@Test
	void bulkInstrumenterWritesTheInstrumentedClassesOfADirectoryAndAJarToItsOutputDirectory(@TempDir File dir) throws Exception {
		File home = home(dir);
		File in = new File(dir, "in");
		FileInstrumenterTest.write(new File(in, "classes/readme.txt"), "kept as it is");
		File greeter = new File(in, "classes/" + GREETER);
		greeter.getParentFile().mkdirs();
		Files.write(greeter.toPath(), FileInstrumenterTest.greeter());
		jar(new File(in, "app.jar"));
		File out = new File(dir, "out");

		// Takes the server's configuration folder, the output folder and an input folder with a
		// trailing slash; results land under out at the same relative paths they had under in.
		Object[] result = run(home, BulkInstrumenter.class, "-server", new File(home, "config/srv").getPath(), "-d", out.getPath(), in.getPath() + "/");

		assertEquals(0, result[0], (String) result[1]);
		assertGreetsThroughTheLogger(Files.readAllBytes(new File(out, "classes/" + GREETER).toPath()));
		assertGreetsThroughTheLogger(entry(new File(out, "app.jar"), GREETER));
		// A file that is no class is copied to the output unchanged.
		assertEquals("kept as it is", new String(Files.readAllBytes(new File(out, "classes/readme.txt").toPath())));
	}

	@Test
	void bulkInstrumenterKeepsAJarThatItsOutputWouldOverwriteAndFails(@TempDir File dir) throws Exception {
		File home = home(dir);
		File jar = jar(new File(dir, "app.jar"));
		byte[] original = Files.readAllBytes(jar.toPath());

		// The output folder is the jar's own folder, so writing app.jar there would replace the
		// input; the main exits with 1 and the jar keeps its bytes.
		Object[] result = run(home, BulkInstrumenter.class, "-server", new File(home, "config/srv").getPath(), "-d", dir.getPath(), jar.getPath());

		assertEquals(1, result[0], (String) result[1]);
		assertArrayEquals(original, Files.readAllBytes(jar.toPath()));
	}

	@Test
	void adminInstrumentsTheFilesOfItsJVMsApplicationAndDeinstrumentKeepRestoresThem(@TempDir File dir) throws Exception {
		File home = home(dir);
		File jar = jar(new File(dir, "app.jar"));
		byte[] original = Files.readAllBytes(jar.toPath());
		// The application's classpath and file list name the jar, together with a file that
		// doesn't exist, and the run still succeeds.
		FileInstrumenterTest.write(new File(home, "config/srv/application.xml"), "<application classpath='" + jar + "'>"
				+ "<file>" + new File(dir, "missing.jar") + "</file><file>" + jar + "</file></application>");

		Object[] result = run(home, Admin.class, "srv", "instrument");

		assertEquals(0, result[0], (String) result[1]);
		assertGreetsThroughTheLogger(entry(jar, GREETER));
		// Instrumenting also puts HandleManagerData.ser into the server's own jar under
		// servers/srv/lib.
		assertTrue(new ZipFile(new File(home, "servers/srv/lib/srv.jar")).getEntry("com/sydalia/javaperf/runtime/HandleManagerData.ser") != null);

		// With -keep, the jar gets its original bytes back, and the backup beside it, named with
		// BACKUP_FILE_SUFFIX, stays in place holding those same bytes.
		result = run(home, Admin.class, "srv", "deinstrument", "-keep");
		assertEquals(0, result[0], (String) result[1]);
		assertArrayEquals(original, Files.readAllBytes(jar.toPath()));
		assertArrayEquals(original, Files.readAllBytes(new File(jar + Deinstrumenter.BACKUP_FILE_SUFFIX).toPath()));
	}

	@Test
	void anArchiveOfThePoolReplacesOneEntryOnCloseAndKeepsTheOthers(@TempDir File dir) throws Exception {
		File file = new File(dir, "ejb.jar");
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file));
		zip.putNextEntry(new ZipEntry("a/Home.class"));
		zip.write("home".getBytes());
		zip.putNextEntry(new ZipEntry("a/Bean.class"));
		zip.write("bean".getBytes());
		zip.close();

		// Checked out from the shared pool; OVERWRITE output goes to the named entry, and the jar
		// on disk shows the change after the pool is closed.
		Archive archive = Archive.getArchivePool().checkoutArchive(file.getPath());
		OutputStream out = archive.getOutputStream("a/Home.class", Archive.OVERWRITE);
		out.write('a');
		out.write('b');
		out.close();
		Archive.getArchivePool().closeArchivePool();

		assertEquals("ab", new String(entry(file, "a/Home.class")));
		assertEquals("bean", new String(entry(file, "a/Bean.class")));
		// Once the pool is closed, the archive refuses further output with an IOException.
		assertThrows(IOException.class, () -> archive.getOutputStream("a/Bean.class"));
	}
}
