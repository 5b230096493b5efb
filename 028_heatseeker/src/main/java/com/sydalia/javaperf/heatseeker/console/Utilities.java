package com.sydalia.javaperf.heatseeker.console;

import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.io.Closeable;

/**
 * Small helpers shared by the console's dialogs and panes and by the analyzer.
 */
public class Utilities {

	private static final Trace trace = Trace.getInstance(Utilities.class);

	/**
	 * Puts every field back to the value a new GridBagConstraints has, so each component is laid
	 * out only with what its caller sets next.
	 */
	public static void reset(GridBagConstraints constraints) {
		constraints.gridx = GridBagConstraints.RELATIVE;
		constraints.gridy = GridBagConstraints.RELATIVE;
		constraints.gridwidth = 1;
		constraints.gridheight = 1;
		constraints.weightx = 0.0D;
		constraints.weighty = 0.0D;
		constraints.anchor = GridBagConstraints.CENTER;
		constraints.fill = GridBagConstraints.NONE;
		// A new Insets each time, so changing one constraint's insets cannot affect another's.
		constraints.insets = new Insets(0, 0, 0, 0);
		constraints.ipadx = 0;
		constraints.ipady = 0;
	}

	/**
	 * A null stream, writer or socket is ignored; a failure on close is logged and not rethrown.
	 */
	public static void close(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (Throwable ignored) {
				trace.log(TraceLevel.DEBUG, "ignored", ignored);
			}
		}
	}

	public static String toString(Object object) {
		// Null gives an empty string, never the text "null".
		if (object == null) {
			return "";
		} else {
			return object.toString();
		}
	}
}
