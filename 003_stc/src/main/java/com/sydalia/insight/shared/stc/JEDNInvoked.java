/*
 * Parses one invoked-activity line of a summary dump with invokedPattern and exposes its parts
 * through the record getters. The parts are start and end times, color addition, tech id, specific
 * parameters and the trailing debug text. A blank or "--" comment line sets isEmpty, and a line
 * that does not fit the pattern sets isValid to false; JEDNLine.AddInvokedLine relies on both
 * flags.
 */
package com.sydalia.insight.shared.stc;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Summary line for Java links DNs (invoked activity).
 */
class JEDNInvoked implements SmartlinkSummaryDNJEInvokedRecord {
	// grouping 1 = start time.
	// grouping 2 = end time.
	// grouping 3 = activity addition (color).
	// grouping 4 = tech id.
	// grouping 5 = invocation specific parameters.
	// grouping 6 = comments.
	static Pattern invokedPattern = Pattern
			.compile("^\\s*(?:--.*$|$|(?:\\s*@\\s*\\s*([^,\\s]*)\\s*,)(?:\\s*([^,\\s]*)\\s*,)(?:\\s*([^,\\s]*)\\s*,)(?:\\s*([^,\\s]*)\\s*,)(?:\\s*([^,\\s]*)\\s*,)\\s*(?:" + "#~#"
					+ "(.*)$)?(?:$|--.*$))");
	String invokedTechId;
	String invokedSpecificParameters;
	String invokedactivityAddition;
	String debugInfo;
	double startTime = 0;
	double endTime = 0;
	public boolean isValid = true;
	public boolean isEmpty = false;

	/**
	 * The line must begin with "@" and carry five comma-terminated fields, e.g. "@ 1.0, 2.5, c,
	 * T1, p, #~#info" gives times 1.0 and 2.5, tech id "T1", parameters "p" and debugInfo "info".
	 * A non-numeric time throws NumberFormatException.
	 */
	JEDNInvoked(String line) {
		Matcher m = invokedPattern.matcher(line);

		if (m.find()) {
			// Group 1 is null only when the blank or "--" comment alternative matched.
			if (m.group(1) == null) {
				isEmpty = true;
			} else {
				startTime = Double.parseDouble(m.group(1));
				endTime = Double.parseDouble(m.group(2));
				invokedactivityAddition = SmartlinkSummary.RemoveSeqFromColor(m.group(3));
				invokedTechId = m.group(4);
				invokedSpecificParameters = m.group(5);
				debugInfo = m.group(6);
			}
		} else {
			isValid = false;
		}
	}

	public String StcGetActivityText() {
		return this.debugInfo;
	}

	public String StcGetCurrentActivityAddition() {
		return this.invokedactivityAddition;
	}

	public double StcGetEndTime() {
		return this.endTime;
	}

	public String StcGetSpecificParameters() {
		return this.invokedSpecificParameters;
	}

	public double StcGetStartTime() {
		return this.startTime;
	}

	public String StcGetTechId() {
		return this.invokedTechId;
	}

}
