package com.sydalia.insight.shared.stc;

/**
 * Receives the top-N records of a time slice and normalizes them once the slice is finished.
 */
public interface SmartLinkTopNNormalizationInterface {

	void addRecord(SmartlinkStsTopNRecord record, long timeSlice);

	/**
	 * Called after the last addRecord of the slice, to normalize the records received.
	 */
	void finish();
}
