package com.sydalia.insight.shared.stc;

/**
 * One web activity record (a page, a web call or a web service call) as the smartlink summary
 * reads it; times are in seconds from the slice start.
 */
public interface SmartlinkSummaryWebRecord {

	/**
	 * The *Sec getters return seconds as doubles: slice-relative for times, lengths for periods.
	 */
	double getStartTimeSec();

	double getOrigStartTimeSec();

	double getEndTimeSec();

	int getStcSla();

	String getIncomingColoring();

	String getCurrentActivityAddition();

	String getStcType();

	String getUrlText();

	String getAppUserName();

	long getLocationId();

	String getLocationText();

	boolean isActive();

	String getTitle();

	boolean isNRActivity();

	double getNetworkPeriodSec();

	boolean isError();

	double getFirstBytePeriodSec();

	double getRenderingPeriodSec();

	String getFileType();

	int getFileTypeId();

	double getBytesTotal();

	boolean isAbandoned();

	boolean isCached();

	String getUserAgent();

	String getUserPlatform();

	String getHttpMethod();

	boolean isAjax();

	String getNewUrlText();

	String getNewCurrentColor();

	int getEnvironmentId();

	boolean shouldCalculateDurationBySMT();

	String toSTCString(long sliceStartTime);
}
