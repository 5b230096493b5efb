/*
 * Loads XML files written in temp folders through ConfFactory, and checks how Conf reads values
 * and how RefreshableConf reports changes. The first test shows that an attribute is read before a
 * child element of the same name, that defaults and list reads work, and which lookups throw
 * ConfigurationException. The second shows that the refreshable view returns a Conf only when the
 * file's content has changed since its last look, and returns null otherwise.
 */
package com.sydalia.api.sharedutil.configuration;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.api.sharedutil.utilities.Logger;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfTest {

	@Test
	void valuesComeFromAttributesThenChildElements(@TempDir File dir) throws Exception {
		File file = new File(dir, "conf.xml");
		Files.write(file.toPath(), ("<loader period='5' name='a'><name>b</name><retry>x</retry>"
				+ "<fields><field>one</field><field>two</field></fields></loader>").getBytes("UTF-8"));
		Conf conf = ConfFactory.createXMLConf(file.getPath());

		assertEquals("loader", conf.getHeader());
		// The name attribute 'a' is returned, not the child element <name>b</name>.
		assertEquals("a", conf.getString("name"));
		assertEquals(5, conf.getLong("period"));
		assertEquals(7, conf.getLong("missing", 7));
		// retry exists only as a child element, so getAttributeValue gives null; getLong("retry")
		// throws because its text x is not a number.
		assertNull(conf.getAttributeValue("retry"));
		assertArrayEquals(new String[] { "one", "two" }, conf.getStringArray("fields", "field"));
		assertThrows(ConfigurationException.class, () -> conf.getString("missing"));
		assertThrows(ConfigurationException.class, () -> conf.getConf("missing"));
		assertThrows(ConfigurationException.class, () -> conf.getLong("retry"));
	}

	@Test
	void refreshReportsOnlyAChangedFile(@TempDir File dir) throws Exception {
		Logger.init();
		File file = new File(dir, "conf.xml");
		Files.write(file.toPath(), "<c refresh-period='0' v='1'/>".getBytes("UTF-8"));
		RefreshableConf refreshable = ConfFactory.createXMLConf(file.getPath()).getRefreshableConf();
		// An unchanged file gives null right after the refreshable view is created.
		assertNull(refreshable.getChangedConf());

		Files.write(file.toPath(), "<c refresh-period='0' v='2'/>".getBytes("UTF-8"));
		Conf changed = refreshable.getChangedConf();
		assertEquals("2", changed.getString("v"));
		assertTrue(changed.isChanged());
		// Once a change is reported, a second call with no new write gives null again.
		assertNull(refreshable.getChangedConf());
	}
}
