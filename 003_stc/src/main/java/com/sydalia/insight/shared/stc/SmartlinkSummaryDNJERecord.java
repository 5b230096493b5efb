package com.sydalia.insight.shared.stc;

/**
 * One J2EE or .NET activity record as the smartlink summary reads it, with the activities it
 * invoked (SmartlinkSummaryDNJEInvokedRecord); times are in seconds from the slice start.
 */
public interface SmartlinkSummaryDNJERecord {

	String StcGetIncomingColoring();

	String StcGetCurrentActivityAddition();

	double StcGetStartTime();

	double StcGetEndTime();

	String StcGetUrlId();

	String StcGetUrlText();

	String StcGetInvocationSpecificParameters();

	/**
	 * Typed as Object, so callers cast each element to SmartlinkSummaryDNJEInvokedRecord.
	 */
	Object[] StcGetInvokedActivities();
}
