package com.sydalia.javaperf.launcher.trace;

import com.sydalia.javaperf.bootstrap.BootstrapProperties;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ResourceBundle;

/**
This class traces information for the bootstrap subsystems.
@see BootstrapTraceLevel
*/
public final class BootstrapTrace {

	/**
	Create a bootstrap trace for a subsystem.
	@param subsystem the class of the subsystem logging the event.
	@return a logger suitable for the subsystem.
	*/
	public static BootstrapTrace getBootstrapTrace(Class subsystem) {
		return new BootstrapTrace(subsystem);
	}

	/**
	Create a bootstrap trace for a subsystem.
	@param subsystemClass the class of the subsystem logging the event.
	*/
	private BootstrapTrace(final Class subsystemClass) {
		// The simple name is also used for the bundle lookup and for the trailing tag on each
		// prefixed line, so a class in the default package yields an empty package part.
		subsystem = subsystemClass.getName();
		ResourceBundle resources = null;
		try {
			// With no dot, lastIndexOf returns -1, so the package part is empty and the whole name
			// is the class part; for "a.b.Foo" the bundle name is "a.b.resources.FooMessages".
			final int indexOfDot = subsystem.lastIndexOf(".");
			final String packageName = subsystem.substring(0, indexOfDot + 1);
			final String className = subsystem.substring(indexOfDot + 1);
			// Any failure to find or load the bundle is swallowed and leaves resources null, which
			// makes every message fall back to its raw id.
			resources = ResourceBundle.getBundle(packageName + "resources." + className + "Messages");
		} catch(Throwable t) {
			// ignore
		}
		this.resources = resources;
	}

	/**
	The system resources, or <code>null</code> if they couldn't be found.
	*/
	private final ResourceBundle resources;

	/**
	The subsystem whose events are being logged.
	*/
	private final String subsystem;

	/**
	Log a message at the specified level.
	@param level the level of the event being logged.
	@param message the localized message.
	*/
	public void log(BootstrapTraceLevel level, String message) {
		log(level, message, null, null);
	}

	/**
	Log a message at the specified level.
	@param level the level of the event being logged.
	@param message the localized message.
	@param parameter a single parameter for the localized message, or <code>null</code> if there are no parameters for the message.
	*/
	public void log(BootstrapTraceLevel level, String message, Object parameter) {
		// A single null parameter still becomes a one-element array, so the unlocalized fallback
		// appends "[null]" rather than nothing.
		log(level, message, new Object[] { parameter });
	}

	/**
	Log a message at the specified level.
	@param level the level of the event being logged.
	@param message the localized message.
	@param parameters the parameters for the localized message, or null if there are no parameters for the message.
	*/
	public void log(BootstrapTraceLevel level, String message, Object[] parameters) {
		log(level, message, null, parameters);
	}

	/**
	Log a throwable at the specified level.
	@param level the level of the event being logged.
	@param message the localized message.
	@param t the throwable being logged.
	*/
	public void log(BootstrapTraceLevel level, String message, Throwable t) {
		log(level, message, t, null);
	}

	/**
	Log a throwable at the specified level.
	@param level the level of the event being logged.
	@param message the localized message.
	@param t the throwable being logged, or null if there is no throwable associated with the message.
	@param parameter a single parameter for the localized message, or <code>null</code> if there are no parameters for the message.
	*/
	public void log(BootstrapTraceLevel level, String message, Throwable t, Object parameter) {
		log(level, message, t, new Object[] { parameter });
	}

	/**
	Log a throwable at the specified level.
	@param level the level of the event being logged.
	@param message the localized message.
	@param t the throwable being logged, or null if there is no throwable associated with the message.
	@param parameters the parameters for the localized message, or null if there are no parameters for the message.
	*/
	public void log(BootstrapTraceLevel level, String message, Throwable t, Object[] parameters) {
		// A null level is always printed, without prefix; otherwise a message is dropped when its
		// number is above the configured threshold, since lower numbers are more severe.
		if(level == null ? false : (null != this.level && level.level > this.level.level)) return;

		final List lines = getLinesOfText(getLocalizedMessage(message, parameters, resources));
		// Stack trace lines follow the message lines so they share the same prefix or banner
		// handling.
		if(t != null) lines.addAll(getLinesOfText(t));

		boolean prefix = level != null;

		// FATAL, ERROR, SYSTEM, WARNING and INFO (numbers 0 to 4) get a banner with the level name
		// instead of a per-line prefix; only DEBUG and finer get the "PSJE[...]" prefix.
		if(level != null && level.level <= BootstrapTraceLevel.INFO.level) {
			prefix = false;
			System.err.println();
			System.err.print(" *** ");
			System.err.print(level);
			System.err.print(" *** ");
			System.err.println();
			System.err.println();
		}

		// When prefixed, each line ends with the simple class name, for example
		// "<BootstrapTrace>".
		for(Iterator iline = lines.iterator(); iline.hasNext();) {
			final String line = (String)iline.next();
			if(prefix) {
				System.err.print("PSJE[");
				System.err.print(level.name);
				System.err.print("] ");
				synchronized (date) { System.err.print(date.format(new Date())); }
				System.err.print(": ");
			}

			if(prefix) {
				System.err.print(line);
				System.err.print(" <");
				System.err.print(subsystem.substring(subsystem.lastIndexOf(".") + 1));
				System.err.println(">");
			} else System.err.println(line);
		}

		
		// Unprefixed output, including banner output, is followed by a blank line to separate
		// entries.
		if(!prefix) System.err.println();
	}

	/**
	Get a list of the lines of text in a String.
	@param s the string to be broken into lines.
	@return the list of String lines.
	*/
	private List getLinesOfText(String s) {
		final StringWriter buffer = new StringWriter();
		final PrintWriter out = new PrintWriter(buffer);
		// println on a null string writes "null", so a null message still yields one line.
		out.println(s);
		out.close();

		final LinkedList lines = new LinkedList();

		final BufferedReader in = new BufferedReader(new StringReader(buffer.toString()));
		// The trailing newline added by println produces no extra empty line, because readLine
		// stops at end of input.
		for(String line; null != (line = readLine(in));) lines.add(line);

		return lines;
	}

	/**
	Get a list of the lines of text in a Throwable.
	@param t the Throwable to be broken into lines.
	@return the list of String lines.
	*/
	private List getLinesOfText(Throwable t) {
		final StringWriter buffer = new StringWriter();
		final PrintWriter out = new PrintWriter(buffer);
		t.printStackTrace(out);
		out.close();

		final LinkedList lines = new LinkedList();

		// This list is always empty here, so the lines come out exactly as printStackTrace wrote
		// them.
		LinkedList reflection = new LinkedList();
		final BufferedReader in = new BufferedReader(new StringReader(buffer.toString()));
		for(String line; null != (line = readLine(in));) {
			lines.addAll(reflection);
			reflection.clear();

			lines.add(line);
		}

		return lines;
	}

	/**
	Read a single line from a buffered reader, ignoring the inexplicably error checked IOException.
	@param in the buffered reader.
	@return the line of text, or null if none was found.
	*/
	private static String readLine(BufferedReader in) {
		String line = null;
		// Reading from an in-memory StringReader gives no real I/O errors; any exception ends the
		// loop as if at end of input.
		try { line = in.readLine(); } catch(IOException ignored) { }
		return line;
	}

	/**
	Get a nullable, fully localized, and formatted message.
	@param message the msgId of the message.
	@param parameters the parameters for the message.
	@param resources the resource bundle for the message.
	@return the fully localized and formated message.
	*/
	private String getLocalizedMessage(String message, Object[] parameters, ResourceBundle resources) {

		// Try to localize the message.
		String localized = getLocalizedMessage0(message, parameters, resources);
		// A null result means no bundle, no key, or a formatting failure, and the raw id is used
		// instead.
		if(localized != null) return localized;

		// We couldn't localize the message.
		localized = message;

		// Append all the parameters.  If I didn't do this, the original throwable of the error might not be visible.
		if(parameters != null) localized += Arrays.asList(parameters);

		// Return the results.
		return localized;
	}

	/**
	Get a nullable, fully localized, and formatted message.
	@param message the msgId of the message.
	@param parameters the parameters for the message.
	@return the fully localized and formated message.
	*/
	private String getLocalizedMessage0(String message, Object[] parameters, ResourceBundle resources) {

		/// Make sure that we have a resource bundle.
		if(resources == null) return null;

		/// Get the message from the resource bundle.
		String format = null;
		// A missing key throws MissingResourceException, and a null key throws
		// NullPointerException; both are treated as a missing message.
		try { format = resources == null ? null : resources.getString(message); } catch(Throwable ignored) { };

		// If the message doesn't exist, we are done.
		if(format == null) return null;

		/// Format it.
		String localized = null;

		try {
			// Make sure we have at least some parameter to pass.
			if(parameters == null) parameters = noParameters;
			// MessageFormat expands placeholders such as {0}; a bad pattern is caught and gives
			// null, which falls back to the raw id.
			localized = MessageFormat.format(format, parameters);
		} catch(Throwable ignored) { }

		// We found the template for the message and formatted it.  If this fails we are not on very good ground.
		return localized;
	}
	
	/**
	The format used to convert a data and the time to a string.
	*/
	private static final DateFormat date = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);

	/**
	An empty set of parameters to pass formatting a message that can fail.
	*/
	private static final Object[] noParameters = new Object[] { };
	
	/**
	The level to log for.
	*/
	private static final BootstrapTraceLevel level = getBootstrapTraceLevel();
	
	/* Get the bootstrap event level. */
	private static BootstrapTraceLevel getBootstrapTraceLevel() {
		
		/* Try to get the bootstrap trace level from the bootstrap properties. */
		BootstrapTraceLevel level = null;
		// Any failure reading the property, or a name that does not match a level exactly
		// (case-sensitive), leaves the level null so the WARNING default applies.
		try { level = BootstrapTraceLevel.findByName(BootstrapProperties.getInstance().getProperty("indepth.j2ee.launcher.trace.level")); } catch(Throwable t) { }
		
		/* If the trace level is not defined in the bootstrap properties, use the default level. */
		if(level == null) level = BootstrapTraceLevel.WARNING;
		
		/* Return the results. */
		return level;
	}
}
