/*
 * Tests MessageFormatter.Format built from a format element parsed through XPathFactory.
 */
package com.sydalia.javaperf.trace.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sydalia.javaperf.lib.xml.XPathFactory;

import java.io.ByteArrayInputStream;

import org.junit.jupiter.api.Test;

class MessageFormatterTest {

	@Test
	void aPlaceholderThatDoesNotExpandIsCopiedAsWritten() throws Exception {
		MessageFormatter.Format format = new MessageFormatter.Format(XPathFactory.getInstance()
			.createXPath(new ByteArrayInputStream("<format>disk $parameter{0}$</format>".getBytes())).getXPath("format"));

		// With a parameter, $parameter{0} becomes full and the trailing $ is kept. With null
		// parameters, the text is copied unchanged.
		assertEquals("disk full$", format.format(new Object[] {"full"}));
		assertEquals("disk $parameter{0}$", format.format(null));
	}
}
