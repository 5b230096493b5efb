package com.sydalia.autodiscovery.detectors.generic;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sydalia.autodiscovery.shared.util.XMLUtils;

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

}
