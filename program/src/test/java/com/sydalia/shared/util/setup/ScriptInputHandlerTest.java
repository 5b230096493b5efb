/*
 * Checks how ScriptInputHandler reads name and value lines from a stream: the first word is the
 * name and the rest of the line is the value, which may be empty or read as an integer. A missing
 * optional name gives null. A missing mandatory name, or a value that is not a number, throws
 * InfraException.
 */
package com.sydalia.shared.util.setup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sydalia.shared.util.exception.InfraException;

import java.io.ByteArrayInputStream;

import org.junit.jupiter.api.Test;

class ScriptInputHandlerTest {

	private ScriptInputHandler input(String text) throws Exception {
		return new ScriptInputHandler(new ByteArrayInputStream(text.getBytes("UTF-8")));
	}

	@Test
	void eachLineGivesANameAndItsValue() throws Exception {
		ScriptInputHandler in = input("instance-name a b\nj2ee-java-home\nreal-installation-id 42\n");
		// The value keeps its inner space, giving "a b".
		assertEquals("a b", in.getParameterValue("instance-name", true));
		// A name alone on its line gives the empty string, not null.
		assertEquals("", in.getParameterValue("j2ee-java-home", true));
		assertEquals(42, in.getParameterValueAsInteger("real-installation-id", true));
		assertNull(in.getParameterValue("cluster-name", false));
	}

	@Test
	void aMissingMandatoryValueOrABadNumberIsRefused() throws Exception {
		ScriptInputHandler in = input("instance-name a\n");
		assertThrows(InfraException.class, () -> in.getParameterValue("tech_code", true));
		assertThrows(InfraException.class, () -> in.getParameterValueAsInteger("instance-name", true));
	}
}
