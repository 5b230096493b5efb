/*
 * Checks that SortedFilesList walks a folder tree and prints one line per file, newest first. Each
 * line ends in a tab, the size in bytes, a tab and the file's path. A folder that does not exist
 * prints nothing at all.
 */
package com.sydalia.infra.supportfiles.core.listfiles;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SortedFilesListTest {

	/**
	 * Writes size zero bytes, then sets the modification time explicitly, so the order does not
	 * depend on how fast the files are created. A failed setLastModified becomes a test failure
	 * here.
	 */
	private static void create(File file, int size, long time) throws IOException {
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(new byte[size]);
		out.close();
		assertTrue(file.setLastModified(time));
	}

	@Test
	void listsTheFilesOfTheFolderTreeNewestFirst(@TempDir Path folder) throws IOException {
		// Fixed times 10 seconds apart give the expected order: new.log at now, then mid.log at
		// now - 10000, then old.log at now - 20000. new.log sits in a subfolder to show that the
		// walk enters it.
		long now = 1700000000000L;
		create(new File(folder.toFile(), "old.log"), 3, now - 20000);
		create(new File(folder.toFile(), "logs/new.log"), 5, now);
		create(new File(folder.toFile(), "mid.log"), 4, now - 10000);

		ByteArrayOutputStream text = new ByteArrayOutputStream();
		new SortedFilesList(folder.toString()).print(new PrintStream(text, true));
		// trim drops the final line break, and the split accepts both \n and \r\n endings.
		String[] lines = text.toString().trim().split("\\r?\\n");

		assertEquals(3, lines.length);
		assertTrue(lines[0].endsWith("\t5\t" + new File(folder.toFile(), "logs/new.log").getPath()));
		assertTrue(lines[1].endsWith("\t4\t" + new File(folder.toFile(), "mid.log").getPath()));
		assertTrue(lines[2].endsWith("\t3\t" + new File(folder.toFile(), "old.log").getPath()));
	}

	@Test
	void aMissingFolderListsNothing(@TempDir Path folder) {
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		new SortedFilesList(new File(folder.toFile(), "missing").getPath()).print(new PrintStream(text, true));
		assertEquals("", text.toString());
	}
}
