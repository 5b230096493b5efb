package com.sydalia.shared.ddml;

import java.io.PrintStream;

/**
 * Where the ddml readers report the problems they find: the stream set by the current reader,
 * or the standard output when none is set.
 */
public class DdmlLogger {
	private static PrintStream m_out = null;

	/**
	 * One stream for the whole JVM. Setting it from one reader redirects the messages of all
	 * readers until it is cleared.
	 */
	public static synchronized void setOutStream(PrintStream out) {
		m_out = out;
	}

	public static synchronized void clearOutStream() {
		m_out = null;
	}

	/**
	 * Synchronized, so a message is never written while the stream is being swapped.
	 */
	public static synchronized void println(String message) {
		(m_out == null ? System.out : m_out).println(message);
	}
}
