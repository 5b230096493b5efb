/*
 * Parses one comma-separated text line into the fields of a SmartlinkSummaryWebRecord. Eight
 * fields supply the times, colouring, type, user and SLA, and an optional tail after "#~#" becomes
 * the URL text. Every other getter returns a fixed empty, zero, false or null value.
 */
package com.sydalia.insight.shared.stc;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

class WebLine implements SmartlinkSummaryWebRecord
{
	public String getNewUrlText() {
		return null;
	}

	public String getNewCurrentColor() {
		return null;
	}

	public int getEnvironmentId() {
		return -1;
	}

	public int getFileTypeId() {
		return 0;
	}

	/**
	 * Matches eight fields, each free of commas and whitespace and each followed by a comma, then
	 * an optional "#~#" tail and an optional "--" comment. Blank lines and lines starting with
	 * "--" also match but leave group 1 null. For "1.5,2.0,a,b,T,p,u,G,#~#/home", start is 1.5,
	 * end is 2.0, SLA is G and the URL text is /home.
	 */
	static Pattern wwPattern = Pattern.compile("^\\s*(?:--.*$|$|(?:([^,\\s]*)\\s*,\\s*([^,\\s]*)\\s*,\\s*([^,\\s]*)\\s*,\\s*([^,\\s]*)\\s*,\\s*([^,\\s]*)\\s*,\\s*([^,\\s]*)\\s*,\\s*([^,\\s]*)\\s*,\\s*([^,\\s]*)\\s*,\\s*(?:#~#(.*))?(?:$|--.*$)))");
	static String strSLA = "RYGN";
	String incomingFullColor;
	String currentFullColor;
	String fullFullColor;

	String webType = null;
	String invocationSpecificParameters;
	String urlId;
	String debugInfo;
	String sla;
	String userIdentifierDebugInfo;
	String userIdentifierId;
	double startTime=0;
	double endTime=0;

	WebLine(String line)
	{
		Matcher m = wwPattern.matcher(line);
		if (m.find())
		{
			// Blank and comment lines leave every field at its default: zero times and null texts.
			if (m.group(1) == null)
			{
				return;
			}
			// Groups 1 and 2 must parse as numbers, so an empty field throws NumberFormatException
			// here.
			startTime = Double.parseDouble(m.group(1));
			endTime   = Double.parseDouble(m.group(2));
			incomingFullColor = m.group(3);
			currentFullColor = m.group(4);
			webType = m.group(5);
			invocationSpecificParameters = m.group(6);
			userIdentifierId = m.group(7);
			sla = m.group(8);
			debugInfo = m.group(9);
		}
	}

	public String getCurrentActivityAddition() {
		return currentFullColor;
	}

	public double getEndTimeSec() {
		return endTime;
	}

	public String getIncomingColoring() {
		return incomingFullColor;
	}

	/**
	 * The SLA is the position of the sla text within strSLA: G gives 2, and a letter not in the
	 * string gives -1.
	 */
	public int getStcSla() {
		return strSLA.indexOf(sla);
	}

	public double getStartTimeSec() {
		return startTime;
	}

	public String getUrlText() {
		return debugInfo;
	}

	public String getStcType() {
		return webType;
	}

	public String getAppUserName() {
		return userIdentifierId;
	}

	public String getLocationText() {
		return "";
	}

	public long getLocationId() {
		return 0;
	}

	public boolean isActive() {
		return false;
	}

	public String getTitle() {
		return "";
	}

	public boolean isNRActivity() {
		return false;
	}

	public double getOrigStartTimeSec() {
		return startTime;
	}

	public double getNetworkPeriodSec() {
		return 0;
	}

	public boolean isError() {
		return false;
	}

	public double getFirstBytePeriodSec() {
		return 0;
	}

	public double getRenderingPeriodSec() {
		return 0;
	}

	public double getNetworkTime() {
		return 0;
	}

	public String getFileType() {
		return null;
	}

	public double getBytesTotal() {
		return 0;
	}

	public boolean isAbandoned() {
		return false;
	}

	public boolean isCached() {
		return false;
	}

	public String getUserAgent() {
		return null;
	}

	public String getUserPlatform() {
		return null;
	}

	public String getHttpMethod() {
		return null;
	}

	public boolean isAjax() {
		return false;
	}

	public boolean shouldCalculateDurationBySMT() {
		return false;
	}
	
	public String toSTCString(long sliceStartTime)
	{
		return "";
	}

}
