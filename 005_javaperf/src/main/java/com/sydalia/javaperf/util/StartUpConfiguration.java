package com.sydalia.javaperf.util;

import java.io.BufferedReader;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
  * Defines the interface to configuration information used only
  * during the JEE InDepth startup.  Since this universal initialization
  * faces the prospect of being executed multiple different ways, while
  * allowing an arbitrary set of configuration mechanisms, this
  * interface is the agreed means of describing options used during
  * that process.
  * @see StaticStartUpConfiguration
  */

public abstract class StartUpConfiguration implements Serializable {

	private static final long serialVersionUID = 1L;

	/** May not be <code>null</code>.  These are "critical" properties required to initialize InDepth. */
	public abstract Map getProperties();

	/** Gets the startup mode used when starting this configuration. */
	public final StartUpMode getStartUpMode() { return startUpMode; }
	/**
	 * May be null; toString then reports UNKNOWN.
	 */
	private final StartUpMode startUpMode;

	/**
	  * Gets information about how InDepth was started: the call stack
	  * captured when this configuration was constructed.
	  * @return May be <code>null</code> or empty.
	  */
	public final String[] getStartUpContext() { return startUpContext; }
	private final String[] startUpContext;

	/**
	  * Gets a string representation meant to be meaningful to humans.
	  * This string is not intended to be stable externally (it is used
	  * in logs, etc.).
	  */
	public String toString() {
		return startUpMode != null ? startUpMode.toString() : StartUpMode.UNKNOWN.toString();
	}

// PROTECTED

	protected StartUpConfiguration(StartUpMode startUpMode) {
		this.startUpMode = startUpMode;
		// The stack is captured at construction, so it shows who created the configuration.
		this.startUpContext = getStartUpContext2();
	}

// PRIVATE

	private String[] getStartUpContext2() {
		try {
			StringWriter out = new StringWriter();
			PrintWriter pw = new PrintWriter(out);
			try {
				// An exception is thrown and caught only to obtain the current call stack as text.
				throw new Exception(); // SIMULATE THE STACK TRACE
			} catch (Exception exception) {
				exception.printStackTrace(pw);
				pw.close();
			}
			List lines = new LinkedList();
			BufferedReader reader = new BufferedReader(new StringReader(out.toString()));
			for (String line; null != (line = reader.readLine()); )
				lines.add(line.trim());
			if (lines.size() > 0)
				lines.remove(0); // GET RID OF THE DUMMY EXCEPTION MESSAGE ITSELF...
			return (String[])lines.toArray(new String[0]);
		} catch (Throwable t) {
			// Any failure yields null, which getStartUpContext allows.
			return null;
		}
	}

} // StartUpConfiguration
