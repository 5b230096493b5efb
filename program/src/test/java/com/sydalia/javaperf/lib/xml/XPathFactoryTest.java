/*
 * Tests XPath over a file, with XPathException for absent values and for files that cannot be read
 * as XML, and XMLUtilities.write, whose XMLWriter escapes attribute and text content and raises
 * XMLWriterException when an embedded file is not well-formed XML.
 */
package com.sydalia.javaperf.lib.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.javaperf.lib.io.FileHandle;

import java.io.File;
import java.io.FileWriter;
import java.io.StringWriter;
import java.util.Iterator;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class XPathFactoryTest {

	@Test
	void readsValuesOfAFileAndTheirAbsence(@TempDir File dir) throws Exception {
		FileHandle file = new FileHandle(dir, "rules.xml");
		FileWriter out = new FileWriter(file);
		// The id keeps its spaces so the test can check that getString returns attribute text
		// untrimmed; the second rule has neither ignore-case nor size.
		out.write("<rules><rule id=\" r1 \" ignore-case=\"true\"><size>12</size></rule><rule id=\"r2\"/></rules>");
		out.close();
		XPath rules = XPathFactory.getInstance().createXPath(file);

		Iterator i = rules.getIterator("rules/rule");
		XPath first = (XPath) i.next();
		assertEquals(" r1 ", first.getString("@id"));
		assertTrue(first.getBoolean("@ignore-case"));
		assertEquals(12, first.getInt("size"));
		XPath second = (XPath) i.next();
		assertFalse(i.hasNext());
		// Absent values: a missing attribute reads as false, getStringIf gives null, getInt with a
		// default gives the default 5, and getString on a missing element throws.
		assertFalse(second.getBoolean("@ignore-case"));
		assertNull(second.getStringIf("size"));
		assertEquals(5, second.getInt("size", 5));
		assertThrows(XPathException.class, () -> second.getString("size"));
		// Text that is no number, " r1 ", makes getInt throw.
		assertThrows(XPathException.class, () -> first.getInt("@id"));
	}

	@Test
	void aFileThatIsNoXMLFailsWithXPathException(@TempDir File dir) {
		// missing.xml is never written, so a file that does not exist fails the same way.
		assertThrows(XPathException.class, () -> XPathFactory.getInstance().createXPath(new FileHandle(dir, "missing.xml")));
	}

	@Test
	void writesWhatAGeneratorWritesAsEscapedXML() throws Exception {
		StringWriter text = new StringWriter();
		XMLUtilities.write(new XMLGenerator() {
			public void generateXML(XMLWriter out) {
				// Each start opens an element nested in the open one and closed by the matching
				// end; setAttribute applies to the open server element and write adds its text.
				out.start("servers");
				out.start("server");
				out.setAttribute("name", "a&b");
				out.write("1 < 2");
				out.end();
				out.end();
			}
		}, text);
		// & in the attribute becomes &amp; and < in the text becomes &lt;.
		assertTrue(text.toString().contains("<server name=\"a&amp;b\">1 &lt; 2</server>"), text.toString());
	}

	@Test
	void embeddingAFileThatIsNoXMLFailsTheWrite(@TempDir File dir) throws Exception {
		File broken = new File(dir, "broken.xml");
		FileWriter out = new FileWriter(broken);
		// The name element is closed by </server>, so the file is not well-formed.
		out.write("<server><name>a</server>");
		out.close();
		assertThrows(XMLWriterException.class, () -> XMLUtilities.write(new XMLGenerator() {
			public void generateXML(XMLWriter writer) {
				writer.start("servers");
				writer.embed(broken);
				writer.end();
			}
		}, new StringWriter()));
	}
}
