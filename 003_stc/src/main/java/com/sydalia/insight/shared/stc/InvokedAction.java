package com.sydalia.insight.shared.stc;

/**
 * An action invoked by a web action, kept with the invoking action's counters.
 */
class InvokedAction extends ActionCounters {
	/**
	 * Fields are package-private; classes of this package set them directly.
	 */
	String invokedactivityAddition;
	String invokedTechId;
	String invokedSpecificParameters;
	String debugInfo;
	boolean isDeleted;
}
