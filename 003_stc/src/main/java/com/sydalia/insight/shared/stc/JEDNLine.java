/*
 * Parses one main link line of a summary dump, one that does not start with "@". It extracts
 * times, incoming and current colors, url id, parameters and debug text, then collects the invoked
 * lines that follow through AddInvokedLine. The debug text holds an activity text and a URL text
 * separated by "#~#", and the two getters split it.
 */
package com.sydalia.insight.shared.stc;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Summary line for Java links DNs.
 */
class JEDNLine implements SmartlinkSummaryDNJERecord {
	/* Regex: ^\s*(?:--.*$|$|(?:\s*((?!@)[^,\s]*)\s*,)(?:\s*([^,\s]*)\s*,)

	 * (?:\s*([^,\s]*)\s*,)(?:\s*([^,\s]*)\s*,)(?:\s*([^,\s]*)\s*,)(?:\s*([^,\s]*)\s*,)

	 * \s*(?:#~#(.*)$)?(?:$|--.*$)) */
	static Pattern noWwPattern = Pattern
			.compile("^\\s*(?:--.*$|$|(?:\\s*((?!@)[^,\\s]*)\\s*,)(?:\\s*([^,\\s]*)\\s*,)(?:\\s*([^,\\s]*)\\s*,)(?:\\s*([^,\\s]*)\\s*,)(?:\\s*([^,\\s]*)\\s*,)(?:\\s*([^,\\s]*)\\s*,)\\s*" + "(?:#~#"
					+ "(.*)$)?(?:$|--.*$)" + ")");

	// grouping 1 = link start time.
	// grouping 2 = link end time.
	// grouping 3 = incoming color.
	// grouping 4 = current color.
	// grouping 5 = url id.
	// grouping 6 = invocation specific parameter.
	// grouping 7 = debugging info.
	String incomingColor;
	String currentColor = null;
	String fullColor;
	String webType = null;
	String invocationSpecificParameters;
	String urlId;
	String debugInfo;
	ArrayList invokedActions;
	double startTime = 0;
	double endTime = 0;

	/**
	 * A blank, comment or non-matching line leaves every field at its default and invokedActions
	 * null. On such an object AddInvokedLine and StcGetInvokedActivities throw
	 * NullPointerException.
	 */
	JEDNLine(String line) {
		Matcher m = noWwPattern.matcher(line);

		if (m.find()) {
			if (m.group(1) == null) {
				return;
			}

			startTime = Double.parseDouble(m.group(1));
			endTime = Double.parseDouble(m.group(2));
			incomingColor = SmartlinkSummary.RemoveSeqFromColor(m.group(3));
			currentColor = SmartlinkSummary.RemoveSeqFromColor(m.group(4));
			webType = null; // NO WWW for a clean Dump !
			urlId = m.group(5);
			invocationSpecificParameters = m.group(6);
			debugInfo = m.group(7);
			invokedActions = new ArrayList();
		}
	}

	/**
	 * Returns false only when the line does not fit the invoked format; blank and comment lines
	 * are skipped but still return true.
	 */
	public boolean AddInvokedLine(String line) {
		JEDNInvoked jEDNInvoked = new JEDNInvoked(line);

		if (!jEDNInvoked.isValid)
			return false;
		if (jEDNInvoked.isEmpty) {
			return true;
		}
		invokedActions.add(jEDNInvoked);
		return true;
	}

	public String StcGetCurrentActivityAddition() {
		return this.currentColor;
	}

	public double StcGetEndTime() {
		return this.endTime;
	}

	public String StcGetIncomingColoring() {
		return this.incomingColor;
	}

	public String StcGetInvocationSpecificParameters() {
		return this.invocationSpecificParameters;
	}

	public double StcGetStartTime() {
		return this.startTime;
	}

	/**
	 * Greedily drops everything up to the last "#~#": debugInfo "act#~#u1" gives "u1", and text
	 * without a separator is returned whole.
	 */
	public String StcGetUrlText() {
		if (this.debugInfo == null)
			return null;
		return Pattern.compile("^.*#~#").matcher(this.debugInfo).replaceAll(
				"");
	}

	public String StcGetWebType() {
		return this.webType;
	}

	/**
	 * Drops everything from the first "#~#" to the end: "act#~#u1" gives "act".
	 */
	public String StcGetActivityText() {
		if (this.debugInfo == null)
			return null;
		return Pattern.compile("#~#.*$").matcher(this.debugInfo).replaceAll(
				"");
	}

	public Object[] StcGetInvokedActivities() {
		return this.invokedActions.toArray();
	}

	public String StcGetUrlId() {
		return this.urlId;
	}
}
