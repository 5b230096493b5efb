/*
 * Wraps one row of string columns as a SmartlinkSummaryWebRecord, reading each field from a fixed
 * column position. Numbers and flags are parsed on every getter call. The static block assigns
 * those positions in order, and replaceInstanceId rewrites the three colour columns in place.
 */
package com.sydalia.insight.shared.stc.consumer;

import com.sydalia.insight.shared.stc.SmartlinkSummaryWebRecord;

public class WebRecord implements SmartlinkSummaryWebRecord
{
	private static int RECORD_TYPE;
	private static int START_TIME;
	private static int END_TIME;
	private static int RENDERING_PERIOD;
	private static int FIRSTBYTE_PERIOD;
	private static int IS_ACTIVE;
	private static int NETWORK_PERIOD;
	private static int SLA;

	private static int IS_NR_ACTIVITY;
	private static int INCOMING_COLORING;
	private static int CURRENT_ACTIVITY_ADDITION;
	private static int NEW_CURRENT_COLOR;
	private static int URL_TEXT;
	private static int NEW_URL_TEXT;
	private static int USER_AGENT;
	private static int USER_PLATFORM;
	private static int APP_USER_NAME;
	private static int LOCATION_ID;
	private static int CLIENT_IP;

	private static int CONTENT_TYPE_ID;
	private static int FILE_EXTENSION;
	private static int FILE_SIZE;
	private static int HTTP_METHOD;
	private static int IS_ERROR;

	private static int IS_ABANDONED;
	private static int IS_CACHED;
	private static int TITLE;
	private static int IS_AJAX;
	private static int SHOULD_RECALCULATE_DURATION;

	private static int APPLICATION_ID;

	String[] values;

	/**
	 * Positions run from 0 (RECORD_TYPE) to 29 (APPLICATION_ID), so a row needs at least 30
	 * columns. Inserting a name in the middle shifts every later position, and the row layout must
	 * shift with it.
	 */
	static
	{
		int i=0;
		RECORD_TYPE=i++;
		START_TIME=i++;
		END_TIME=i++;
		RENDERING_PERIOD=i++;
		FIRSTBYTE_PERIOD=i++;
		IS_ACTIVE=i++;
		NETWORK_PERIOD=i++;
		SLA=i++;

		IS_NR_ACTIVITY=i++;
		INCOMING_COLORING=i++;
		CURRENT_ACTIVITY_ADDITION=i++;
		NEW_CURRENT_COLOR=i++;
		URL_TEXT=i++;
		NEW_URL_TEXT=i++;
		USER_AGENT=i++;
		USER_PLATFORM=i++;
		APP_USER_NAME=i++;
		LOCATION_ID=i++;
		CLIENT_IP=i++;

		CONTENT_TYPE_ID=i++;
		FILE_EXTENSION=i++;
		FILE_SIZE=i++;
		HTTP_METHOD=i++;
		IS_ERROR=i++;

		IS_ABANDONED=i++;
		IS_CACHED=i++;
		TITLE=i++;
		IS_AJAX = i++;
		SHOULD_RECALCULATE_DURATION = i++;

		APPLICATION_ID = i++;
	}

	/**
	 * The array is kept, not copied, so replaceInstanceId also changes the caller's array.
	 */
	public WebRecord(String[] values)
	{
		this.values = values;
	}

	/**
	 * Numeric getters parse on each call, so a malformed value throws NumberFormatException at
	 * that call rather than at construction.
	 */
	public double getStartTimeSec()
	{
		return Double.parseDouble(values[START_TIME]);
	}

	public double getOrigStartTimeSec()
	{
		return getStartTimeSec();
	}

	public double getEndTimeSec()
	{
		return Double.parseDouble(values[END_TIME]);
	}

	public int getStcSla()
	{
		return Integer.parseInt(values[SLA]);
	}

	public String getIncomingColoring()
	{
		return values[INCOMING_COLORING];
	}

	public String getCurrentActivityAddition()
	{
		return values[CURRENT_ACTIVITY_ADDITION];
	}

	public String getStcType()
	{
		return values[RECORD_TYPE];
	}

	public String getUrlText()
	{
		return values[URL_TEXT];
	}

	public String getAppUserName()
	{
		return values[APP_USER_NAME];
	}

	public long getLocationId()
	{
		return Long.parseLong(values[LOCATION_ID]);
	}

	/**
	 * Location 42 with client IP column 7 gives "42 (client-ip: 7)", and both columns must parse
	 * as integers.
	 */
	public String getLocationText()
	{
		return getLocationId() + " (client-ip: " + getClientIp() + ")";
	}

	public int getClientIp()
	{
		return Integer.parseInt(values[CLIENT_IP]);
	}

	/**
	 * Flags are true only for the exact text "1", so "true" or "01" read as false.
	 */
	public boolean isActive()
	{
		return values[IS_ACTIVE].equals("1");
	}

	public String getTitle()
	{
		return values[TITLE];
	}

	public boolean isNRActivity()
	{
		return values[IS_NR_ACTIVITY].equals("1");
	}

	public double getNetworkPeriodSec()
	{
		return Double.parseDouble(values[NETWORK_PERIOD]);
	}

	public boolean isError()
	{
		return values[IS_ERROR].equals("1");
	}

	public double getFirstBytePeriodSec()
	{
		return Double.parseDouble(values[FIRSTBYTE_PERIOD]);
	}

	public double getRenderingPeriodSec()
	{
		return Double.parseDouble(values[RENDERING_PERIOD]);
	}

	public String getFileType()
	{
		return values[FILE_EXTENSION];
	}

	public int getFileTypeId()
	{
		return Integer.parseInt(values[CONTENT_TYPE_ID]);
	}

	public double getBytesTotal()
	{
		return Double.parseDouble(values[FILE_SIZE]);
	}

	public boolean isAbandoned()
	{
		return values[IS_ABANDONED].equals("1");
	}

	public boolean isCached()
	{
		return values[IS_CACHED].equals("1");
	}

	public String getUserAgent()
	{
		return values[USER_AGENT];
	}

	public String getUserPlatform()
	{
		return values[USER_PLATFORM];
	}

	public String getHttpMethod()
	{
		return values[HTTP_METHOD];
	}

	public boolean isAjax()
	{
		return values[IS_AJAX].equals("1");
	}

	public String getNewUrlText()
	{
		return values[NEW_URL_TEXT];
	}

	public String getNewCurrentColor()
	{
		return values[NEW_CURRENT_COLOR];
	}

	/**
	 * The environment id is read from the APPLICATION_ID column.
	 */
	public int getEnvironmentId()
	{
		return Integer.parseInt(values[APPLICATION_ID]);
	}

	public boolean shouldCalculateDurationBySMT()
	{
		return values[SHOULD_RECALCULATE_DURATION].equals("1");
	}

	public String toSTCString(long sliceStartTime)
	{
		return null;
	}
	
	/**
	 * Only the incoming, current and new-current colour columns are rewritten; the URL and all
	 * other columns are left unchanged.
	 */
	public void replaceInstanceId(String from, String to)
	{
		replaceInstanceId(INCOMING_COLORING,from, to);
		replaceInstanceId(CURRENT_ACTIVITY_ADDITION,from, to);
		replaceInstanceId(NEW_CURRENT_COLOR,from, to);
	}
	
	/**
	 * replaceAll treats the search text as a regular expression and replaces every match, so with
	 * from 555 and to 7, "a-555-b" becomes "a-7-b". Null columns are left alone.
	 */
	private void replaceInstanceId(int i, String from, String to)
	{
		if(values[i] != null)
			values[i] = values[i].replaceAll(new StringBuffer().append("-").append(from).toString(), 
					new StringBuffer().append("-").append(to).toString());	
	}

}
