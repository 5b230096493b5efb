/*
 * Checks how PssInternalException reports the InfraException it wraps. The error number, log
 * resource and code are all taken from the wrapped error, and the message stack lists each level
 * down to the root cause. The last test has ExceptionHandler turn an InfraException into an XML
 * error reply.
 */
package com.sydalia.shared.util.exception;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.jdom.Element;
import org.junit.jupiter.api.Test;

class PssInternalExceptionTest {

	@Test
	void wrapperReportsTheWrappedError() {
		InfraException inner = new InfraException(17859, "disk full");
		inner.setParameter("disk", "C");
		inner.setLogData("1001", new Object[] {"C"});
		PssInternalException outer = new PssInternalException("copy failed", inner);
		assertEquals(17859, outer.getErrorNumber());
		assertEquals("1001", outer.getLogResource());
		assertEquals(17859, PssInternalException.getError(outer).getCode());
		// An exception of another kind yields an error whose code is -1.
		assertEquals(-1, PssInternalException.getError(new IllegalStateException("x")).getCode());
		assertTrue(PssInternalException.getFirstCause(outer) == inner);
	}

	@Test
	void messageStackNamesEachLevelAndTheRootCause() {
		PssInternalException outer = new PssInternalException("copy failed", new InfraException(null, "disk full"));
		// With false, the text holds only the message lines; with true, it also holds the
		// tab-prefixed "at" frame lines.
		String messages = PssInternalException.getMessageStackTrace(outer, false);
		assertTrue(messages.startsWith("caused by: copy failed\nroot cause: "));
		assertTrue(messages.contains("disk full"));
		assertFalse(messages.contains("\tat "));
		assertTrue(PssInternalException.getMessageStackTrace(outer, true).contains("\tat "));
	}

	@Test
	void errorReplyCarriesCodeDescriptionAndParameters() {
		InfraException error = new InfraException(17859, "disk full");
		error.setParameter("disk", "C");
		// With logging off for this error, the reply carries the code, a description that is read
		// through toMsgString, and the error's parameter.
		error.setPerformLog(false);
		Element reply = ExceptionHandler.logAndReturnXmlError(error, null);
		assertEquals("17859", reply.getChildText("code"));
		assertTrue(ExceptionHandler.toMsgString(reply.getChildText("description")).contains("disk full"));
		assertEquals("C", ((Element) reply.getChild("parameters").getChildren().get(0)).getAttributeValue("value"));
	}
}
