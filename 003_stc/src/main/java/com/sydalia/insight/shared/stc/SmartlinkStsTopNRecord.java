package com.sydalia.insight.shared.stc;

/**
 * A top-N record of a time slice, as the normalization writes its texts to the dictionaries: the
 * URL (or page), its title, user, browser and platform, each with its hash.
 */
public interface SmartlinkStsTopNRecord {

	String getRecordType();

	long getTitleHash();

	String getTitleText();

	long getURLHash();

	String getUrlText();

	long getAppUserHash();

	String getAppUserText();

	long getMultipleTitleHash();

	String getMultipleTitleText();

	long getBrowserHash();

	String getBrowserText();

	long getPlatformHash();

	String getPlatformText();

	long getColorHash();

	String getNewUrlText();

	/**
	 * Boxed, unlike the other hashes, so callers must allow for null.
	 */
	Long getNewURLHash();

	boolean isRoot();
}
