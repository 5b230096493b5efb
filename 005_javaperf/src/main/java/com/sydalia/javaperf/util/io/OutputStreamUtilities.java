/*
 * Closes an output stream, doing nothing for null and logging any Throwable that close raises at
 * debug level instead of passing it on.
 */
package com.sydalia.javaperf.util.io;

import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

import java.io.OutputStream;

public abstract class OutputStreamUtilities {
	public static void close(OutputStream stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (Throwable e) {
				trace.log(TraceLevel.DEBUG, "ignored", e);
			}
		}
	}

	/**
	 * The Class for the trace is resolved on first use through loadClass and cached in
	 * outputStreamUtilitiesClass.
	 */
	private static final Trace trace = Trace.getInstance(OutputStreamUtilities.outputStreamUtilitiesClass == null ? (OutputStreamUtilities.outputStreamUtilitiesClass = loadClass("com.sydalia.javaperf.util.io.OutputStreamUtilities")) : OutputStreamUtilities.outputStreamUtilitiesClass);

	static Class loadClass(String name) {
		Throwable cause = null;
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			cause = e;
		}
		// A missing class becomes a NoClassDefFoundError carrying the original
		// ClassNotFoundException as its cause, so no checked exception escapes.
		NoClassDefFoundError error = new NoClassDefFoundError();
		error.initCause(cause);
		throw error;
	}

	static Class outputStreamUtilitiesClass;
}
