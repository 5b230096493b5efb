package com.sydalia.shared.util.logger;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sydalia.shared.util.dbms.InstalledRoot;

import org.junit.jupiter.api.Test;

/**
 * The shared and infrastructure loggers read their messages from the dictionary that the installed root's logger
 * settings name; a logger outside them keeps the text its caller gives.
 */
class LoggerDictionaryTest {

	@Test
	void sharedLoggersTakeTheirMessagesFromTheDictionaryOfTheirParentsSettings() throws Exception {
		// The dictionary is found through the installed root's logger settings, so the root must
		// be in use before the first logger loads.
		InstalledRoot.use();
		Logger shared = LogService.loadLogger("com.sydalia.shared.dictionary.test");
		assertEquals("Unknown pres function no_such.", shared.getMSGTranslation("2050145", null, new Object[] {"no_such"}));
		assertEquals("Cannot load the predefined queries file. fullPath: x.xml",
				shared.getMSGTranslation("2050116", null, new Object[] {" fullPath: x.xml"}));
		assertEquals("Cannot delete registry file x.xml.", LogService.loadLogger("com.sydalia.infra.dictionary.test").getMSGTranslation("1000322", null,
				new Object[] {"x.xml"}));
		Logger other = LogService.loadLogger("dictionary.test.other");
		// Outside the shared and infrastructure names, the message number is ignored and the given
		// text is formatted with the arguments.
		assertEquals("given text a", other.getMSGTranslation("2050145", "given text %s", new Object[] {"a"}));
	}
}
