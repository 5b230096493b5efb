package com.sydalia.autodiscovery.detectors.generic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sydalia.autodiscovery.shared.util.XMLUtils;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.junit.jupiter.api.Test;

/**
 * Commands of the generic detector, built from their flow elements as the detector builds them.
 */
class GenericDetectorTest {

	private static AbstractCommand command(String xml) throws Exception {
		return AbstractCommandFactory.getCommand(null, XMLUtils.loadElementFromString(xml));
	}

	/** A default output keeps a property that is already known and may not be overridden. */
	@Test
	void defaultOutputLeavesAKnownPropertyAsItIs() throws Exception {
		AbstractCommand parse = command("<parseString string=\"${version}\" regex=\"(\\d+)\\.(\\d+)\" outProperty=\"major,minor\" outDefaultValue=\"0,0\"/>");
		Context context = new Context();
		context.updateDetectorParams("host1", "minor 5");
		context.update(parse.getDefaultOutput(context, "host1"));
		assertEquals("0", context.getProperty("major"));
		assertEquals("5", context.getProperty("minor"));
	}

	/** A file whose content does not parse leaves the next, well-formed content of that file to be parsed. */
	@Test
	void aFileThatFailedToParseIsParsedAgain() throws Exception {
		ScanFile scanFile = (ScanFile) command("<scanFile name=\"server.xml\"/>");
		assertEquals("first", scanFile.getParsedXMLFile("/opt/a/server.xml", "<first/>").getName());
		assertThrows(JDOMException.class, () -> scanFile.getParsedXMLFile("/opt/b/server.xml", "<second>"));
		Element second = scanFile.getParsedXMLFile("/opt/b/server.xml", "<second/>");
		assertEquals("second", second.getName());
	}
}
