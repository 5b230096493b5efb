/*
 * Checks the static helpers that classify a communication failure by looking through an exception
 * and its chain of causes. These cover timeouts, interruptions, refused connections, unknown hosts
 * and connect errors flagged by hand on an IO error.
 */
package com.sydalia.shared.util.communication;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import org.junit.jupiter.api.Test;

class CommunicationExceptionTest {

	@Test
	void timeoutIsFoundThroughWrappingExceptions() {
		// A timeout can be marked explicitly on the exception, and it is still found when that
		// exception is wrapped in another CommunicationException.
		CommunicationException marked = new CommunicationException("timeout of 10 expired");
		marked.setIsTimeout();
		assertTrue(CommunicationException.isTimeoutError(new CommunicationException("communication error", marked)));

		// A SocketTimeoutException cause counts as a timeout and also makes isInterrupted true; an
		// unrelated cause counts as neither.
		CommunicationException readTimeout = new CommunicationException("read failed", new SocketTimeoutException("Read timed out"));
		assertTrue(CommunicationException.isTimeoutError(readTimeout));
		assertTrue(readTimeout.isInterrupted());

		CommunicationException other = new CommunicationException("error in building xml", new IllegalStateException());
		assertFalse(CommunicationException.isTimeoutError(other));
		assertFalse(other.isInterrupted());
	}

	@Test
	void connectErrorsAreToldApart() {
		// A refused connection is found as a connect error through one wrapper, but it is not an
		// unknown host.
		CommunicationConnectException refused = new CommunicationConnectException("cannot connect to server", new ConnectException("Connection refused"));
		assertTrue(CommunicationConnectException.isConnectError(new CommunicationException("communication error", refused)));
		assertFalse(CommunicationConnectException.isUnknownHostError(refused));

		// These helpers also accept the plain java.net exceptions directly.
		assertTrue(CommunicationConnectException.isUnknownHostError(new UnknownHostException("nohost")));
		assertTrue(CommunicationConnectException.isConnectTimeOutException(new SocketTimeoutException("connect timed out")));

		// An IO error such as a 502 reply is not a connect error until setConnectError(true) is
		// called; after that it is found even when wrapped, while a bare message with no cause is
		// not one.
		CommunicationIOException relayDown = new CommunicationIOException("HTTP/1.0 502 ERROR");
		assertFalse(CommunicationConnectException.isConnectError(relayDown));
		relayDown.setConnectError(true);
		assertTrue(CommunicationConnectException.isConnectError(new CommunicationException("error in getting xmllen header field", relayDown)));
		assertFalse(CommunicationConnectException.isConnectError(new CommunicationException("error returned from i3 FocalPoint")));
	}
}
