/*
 * Checks the logger package. A PssLogger set up from a JDOM settings element, with a file handler,
 * a level and a duplicate filter, writes only what passes both level and filter. Dictionary
 * property files that include each other load without looping. Level parses both names and
 * numbers.
 */
package com.sydalia.shared.util.logger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.jdom.Element;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PssLoggerTest {

	@TempDir
	Path folder;

	/**
	 * Builds a leaf element holding text, used to assemble the settings tree below.
	 */
	private static Element child(String name, String text) {
		return new Element(name).setText(text);
	}

	/**
	 * A logger set up from its settings writes its records to its file, and the duplicate filter
	 * lets a repeated warning through twice in a cycle.
	 */
	@Test
	void loggerWritesItsSettingsFileAndDropsRepeatedWarnings() throws Exception {
		File log = folder.resolve("app.trc").toFile();
		Element file = new Element("file").addContent(child("name", log.getPath())).addContent(child("level", "ALL"))
				.addContent(child("formatter", TraceFormatter.class.getName()));
		// The logger level FINE lets fine through and stops finest, even though the file handler
		// itself takes ALL.
		Element settings = new Element("test.app").addContent(child("level", "FINE"))
				.addContent(new Element("handlers").addContent(file)).addContent(child("filter", "DuplicateMessageFilter"));
		PssLogger logger = (PssLogger) PssLogger.getLogger("test.app.loggerWrites");
		logger.setProductDataHolder("server1", "server1", "PR", "IN", null, null);
		logger.update(settings);

		logger.fine("started");
		logger.finest("not written");
		// Three identical warnings: the filter passes two, and the second carries the "for the
		// second time" note asserted below.
		for (int i = 0; i < 3; i++) {
			logger.warning("1001", "disk %s is full", new Object[] {"C"});
		}
		// The exception's class and message must reach the file, as the last assertion checks.
		logger.severe("-1", "copy failed", null, new IllegalStateException("no space"));

		String text = new String(Files.readAllBytes(log.toPath()), "UTF-8");
		assertTrue(text.contains("started"));
		assertTrue(!text.contains("not written"));
		// Splitting with limit -1 keeps trailing empty parts, so the part count minus one is the
		// number of occurrences, here two.
		assertEquals(2, text.split("disk C is full", -1).length - 1);
		assertTrue(text.contains("for the second time"));
		assertTrue(text.contains("java.lang.IllegalStateException: no space"));
	}

	@Test
	void dictionariesThatIncludeEachOtherLoadOnce() throws Exception {
		Path a = folder.resolve("a.properties");
		Path b = folder.resolve("b.properties");
		// a includes b and b includes a, so finding key 2 through a must reach b's text and stop
		// instead of recursing.
		Files.write(a, ("1=disk full\n!<include " + b + ">\n").getBytes("UTF-8"));
		Files.write(b, ("2=copy failed\n!<include " + a + ">\n").getBytes("UTF-8"));
		assertEquals("copy failed", new LogResourceTranslator(a.toString(), "2", null, null).getMessage());
	}

	@Test
	void levelsParseByNameAndNumber() {
		assertEquals(Level.WARNING, Level.parse("WARNING"));
		// == checks that parsing the number 900 gives the WARNING constant itself, not an equal
		// copy.
		assertTrue(Level.parse("900") == Level.WARNING);
		// A Level built from the com.javelin FINER keeps the same int value.
		assertEquals(Level.FINER.intValue(), new Level(com.javelin.util.logging.Level.FINER).intValue());
	}
}
