/*
 * Checks the DB_Patcher tool on a j2ee home placed under a temporary directory whose path contains
 * a dot. It writes four start files, runs the tool in a child JVM with the home as its only
 * argument, and then compares the patched text of each file and the backup of mysql.cnf. The write
 * and read helpers use UTF-8, so the expected strings match byte for byte.
 */
package com.sydalia.javaperf.tools.patch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DB_PatcherTest {

	@TempDir
	File temp;

	@Test
	void patchesTheStartFilesOfAHomeWithADotInItsPath() throws Exception {
		// run() ends the JVM, so the tool runs in a JVM of its own
		File home = new File(temp, "i3.9.6/products/j2ee");
		// mysql.cnf has a [mysqld] section, so the character-set line is expected to go directly
		// after that header.
		File cnf = write(home, "bin/mysql.cnf", "[mysqld]\nport=3306\n");
		File sh = write(home, "bin/startMySQL.sh", "mysqld --no-defaults --port=3306\n");
		File xml = write(home, "bin/psje_ui_init.xml", "<init><working-dir>x</working-dir></init>\n");
		File ui = write(home, "bin/startUI.sh", "CLASSPATH=lib/ui.jar\nexport CLASSPATH\njava -Djava.awt.headless=true Main\n");

		// The child uses the test run's own java executable and class path. inheritIO sends the
		// tool's output to the test log.
		Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
			"-cp", System.getProperty("java.class.path"), DB_Patcher.class.getName(), home.getPath())
			.inheritIO().start();

		assertEquals(0, process.waitFor());
		// The inserted line follows the platform line separator, while the rest of the file keeps
		// its \n ends.
		assertTrue(read(cnf).startsWith("[mysqld]" + System.lineSeparator() + "default-character-set=sjis"), read(cnf));
		// The character-set option lands right after --no-defaults and before the port option.
		assertEquals("mysqld --no-defaults --default-character-set=sjis --port=3306\n", read(sh));
		assertTrue(read(xml).contains("ojdbc14.jar"), read(xml));
		// the init file has no headless option to put the NChar option after
		assertFalse(read(xml).contains("defaultNChar"), read(xml));
		// Unix line ends: each line of the script stays whole around the inserted comments
		String[] lines = read(ui).split(System.lineSeparator());
		assertEquals("CLASSPATH=lib/ui.jar", lines[0]);
		// Splitting at the separator gives the inserted comment block in the second to fourth
		// lines: it starts with an Uncomment note and ends with the orai18n.jar class path entry,
		// which pushes export CLASSPATH to the fifth line.
		assertTrue(lines[1].startsWith("# Uncomment") && lines[3].endsWith("orai18n.jar:$CLASSPATH"), read(ui));
		assertEquals("export CLASSPATH", lines[4]);
		// The .BU copy keeps the unpatched content of mysql.cnf.
		assertEquals("[mysqld]\nport=3306\n", read(new File(cnf.getPath() + ".BU")));
	}

	/**
	 * Creates missing parent directories before writing, so a path can name subdirectories of the
	 * home.
	 */
	private static File write(File home, String path, String text) throws Exception {
		File file = new File(home, path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}
}
