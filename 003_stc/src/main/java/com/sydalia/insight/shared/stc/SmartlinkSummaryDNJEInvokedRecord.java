package com.sydalia.insight.shared.stc;

/**
 * An activity invoked by a J2EE or .NET activity record.
 */
public interface SmartlinkSummaryDNJEInvokedRecord {

	String StcGetCurrentActivityAddition();

	String StcGetTechId();

	String StcGetSpecificParameters();

	String StcGetActivityText();

	double StcGetStartTime();

	/**
	 * Times are doubles, so fractions of a second are kept.
	 */
	double StcGetEndTime();
}
