/*
 * Wraps a command's XML result with a type and a description, then reads the text back through the
 * string and stream constructors. The tests check that the type, the description and the XML
 * survive, that a nested wrap keeps the inner description intact, and that text which does not
 * parse comes back as an ERROR result holding that text.
 */
package com.sydalia.javaperf.j2c.rmi.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sydalia.javaperf.j2c.rmi.XMLResultWrapper;

import java.io.ByteArrayInputStream;

import org.junit.jupiter.api.Test;

/**
 * The result wrapping that collector commands reply with and Admin reads back.
 */
class XMLResultWrapperImplTest {

	@Test
	void wrapsAndUnwrapsACommandResult() throws Exception {
		// The spaces and self-closing elements go in; the expected XML below shows them trimmed
		// and written with explicit end tags.
		String wrapped = new XMLResultWrapperImpl(" <servers><server name=\"a\"/><server name=\"b\"/></servers> ")
				.wrap("SUCCESS", "2 servers");

		XMLResultWrapper.Result result = new XMLResultWrapperImpl(new ByteArrayInputStream(wrapped.getBytes("UTF-8"))).unwrap();

		assertEquals("SUCCESS", result.getResultType());
		assertEquals("2 servers", result.getResultDescription());
		assertEquals("<servers><server name=\"a\"></server><server name=\"b\"></server></servers>", result.getXml());
	}

	/** An error text with quotes, wrapped twice, comes back whole at each level. */
	@Test
	void unwrapsAQuotedDescriptionWrappedTwice() throws Exception {
		String inner = new XMLResultWrapperImpl("<a/>").wrap("ERROR", "file \"x\" & <y>");
		// The inner wrapped text becomes the outer result's XML, so its quotes, ampersand and
		// angle brackets appear as entities there and come back whole only when the inner level is
		// unwrapped.
		XMLResultWrapper.Result outer = new XMLResultWrapperImpl(new XMLResultWrapperImpl(inner).wrap("SUCCESS", "1")).unwrap();

		assertEquals("SUCCESS", outer.getResultType());
		assertEquals("<result type=\"ERROR\" description=\"file &quot;x&quot; &amp; &lt;y&gt;\"><a></a></result>", outer.getXml());
		assertEquals("file \"x\" & <y>", new XMLResultWrapperImpl(outer.getXml()).unwrap().getResultDescription());
	}

	@Test
	void reportsInvalidXmlAsAnError() throws Exception {
		// The start tag is never closed, so the text cannot parse.
		XMLResultWrapper.Result result = new XMLResultWrapperImpl("<result type=\"OK\">").unwrap();

		assertEquals("ERROR", result.getResultType());
		assertEquals("<result type=\"OK\">", result.getXml());
	}
}
