/*
 * Runs PatchUpdate in a child JVM on a j2ee home and checks its two init files. #IA_INSTALL_DIR#
 * must be replaced by the j2ee home and #I3_INSTALL_DIR# by the i3 home two levels above it. The
 * static run, write and read helpers are shared with other tests of the package.
 */
package com.sydalia.javaperf.i3installer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PatchUpdateTest {

	@TempDir
	File temp;

	@Test
	void writesTheJ2eeAndI3HomesIntoTheInitFiles() throws Exception {
		// main ends the JVM on success, so the tool runs in a JVM of its own
		File i3 = new File(temp, "i3").getCanonicalFile();
		File j2ee = new File(i3, "products/j2ee");
		File fp = write(j2ee, "bin/psje_fp_init.xml", "home=#IA_INSTALL_DIR#/x\ni3=#I3_INSTALL_DIR#\n");
		File j2c = write(j2ee, "bin/psje_j2c_init.xml", "dir=#IA_INSTALL_DIR#\n");

		assertEquals(0, run(PatchUpdate.class, j2ee.getPath()));
		assertEquals("home=" + j2ee + "/x\ni3=" + i3 + "\n", read(fp));
		assertEquals("dir=" + j2ee + "\n", read(j2c));
	}

	/**
	 * Builds "java -cp <class path> <main class> args..." from this JVM's own java.home and class
	 * path, so the child loads the same classes. inheritIO shows the child's output in the test
	 * log, and the exit code is returned once the child ends.
	 */
	static int run(Class<?> main, String... args) throws Exception {
		String[] command = new String[args.length + 4];
		command[0] = new File(System.getProperty("java.home"), "bin/java").getPath();
		command[1] = "-cp";
		command[2] = System.getProperty("java.class.path");
		command[3] = main.getName();
		System.arraycopy(args, 0, command, 4, args.length);
		return new ProcessBuilder(command).inheritIO().start().waitFor();
	}

	/**
	 * Missing parent folders are created first, and the text is written as UTF-8, replacing any
	 * existing file.
	 */
	static File write(File home, String path, String text) throws Exception {
		File file = new File(home, path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}
}
