package com.sydalia.insight.shared.stc;

import com.sydalia.shared.util.exception.PssInternalException;

import java.io.IOException;

/**
 * Collects the smartlink records of one time slice and writes its summary when the slice is
 * finished, from a file, from a data array or from the records added.
 */
public interface SmartlinkCollector {

	/**
	 * Starts a slice before records are added; the other overload also names the technology and
	 * instance.
	 */
	void initSlice(long aTimeslice, int aCss);

	void initSlice(String aTechnology, int anInstanceId, long aTimeslice, int aCss);

	boolean finish();

	boolean finish(String aPath, String aFileName);

	/**
	 * Reads the slice's records from the data array instead of a file.
	 */
	boolean finish(byte[] aDataArray, String aJrVersion, String aTechnology,
			int anInstanceId, long aTimeslice, int aCss) throws IOException;

	void addRecord(SmartlinkSummaryWebRecord aRecord) throws PssInternalException;

	String[] addRecord(String line, String[] lastColorsArray, String fileName) throws PssInternalException;
}
