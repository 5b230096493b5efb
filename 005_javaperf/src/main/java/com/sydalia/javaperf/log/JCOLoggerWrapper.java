package com.sydalia.javaperf.log;

import com.sydalia.javaperf.sql.SQLInfos;

/**
 * This class wraps the logging for RFC calls.
 */
public class JCOLoggerWrapper extends LoggerWrapper {

	/**
	 * Extracts the RFC name and the SAP system from the captured arguments and
	 * appends the RFC name to the method name.
	 */
	public void begin(int messageType, long eventTimestamp, String invocationType, String invocationName,
			String smartLinkColor, Object capturedArguments, SQLInfos sqlData) {
		// The RFC string is parsed only when arguments were captured; with none, everything passes
		// through to the parent unchanged.
		if (null != capturedArguments) {
			if (messageType == 12) {
				LoggerDTO.getLoggerPassedData().setConnectivityIndication(Logger.NODE_CONNECTIVITY_EXIT_POINT);
			}
			// The cast assumes the captured argument is a String holding the RFC name, optionally
			// followed by a space and the system id.
			String rfc = (String) capturedArguments;

			int pos = rfc.indexOf(" ");

			String rfcname = rfc;
			String sysid = "unknown";

			// A space at index 0 is not treated as a separator, so the whole string stays the RFC
			// name and the system stays "unknown".
			if (pos > 0) {
				rfcname = rfc.substring(0, pos);
				sysid = rfc.substring(pos + 1);
			}

			// Example: color "abc" and RFC "Z_READ SYS" give "abc:Z_READ" with system "SYS".
			smartLinkColor = smartLinkColor + ":" + rfcname;

			LoggerDTO.getLoggerPassedData().setSapSystem(sysid);

			// Clear the captured arguments.
			capturedArguments = null;
		}

		// The captured arguments are nulled by now, so the base logger never receives the raw RFC
		// string.
		super.begin(messageType, eventTimestamp, invocationType, invocationName, smartLinkColor, capturedArguments,
				sqlData);

	}

	/**
	 * Extracts the RFC name and the SAP system from the captured arguments and
	 * appends the RFC name to the method name.
	 */
	public void end(int messageType, long eventTimestamp, String invocationType, String invocationName,
			String smartLinkColor, Object capturedArguments, SQLInfos sqlData) {
		// Mirrors begin so the end event carries the same color suffix and system as its begin
		// event.
		if (null != capturedArguments) {
			if (messageType == 12) {
				LoggerDTO.getLoggerPassedData().setConnectivityIndication(Logger.NODE_CONNECTIVITY_EXIT_POINT);
			}
			String rfc = (String) capturedArguments;

			int pos = rfc.indexOf(" ");

			String rfcname = rfc;
			String sysid = "unknown";

			if (pos > 0) {
				rfcname = rfc.substring(0, pos);
				sysid = rfc.substring(pos + 1);
			}

			smartLinkColor = smartLinkColor + ":" + rfcname;
			LoggerDTO.getLoggerPassedData().setSapSystem(sysid);
			capturedArguments = null;
		}

		super.end(messageType, eventTimestamp, invocationType, invocationName, smartLinkColor, capturedArguments,
				sqlData);

	}

}
