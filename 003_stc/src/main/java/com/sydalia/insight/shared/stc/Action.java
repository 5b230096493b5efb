/*
 * Carries one action's colors, identifiers, SLA arrays, error and timing values and a TopNGrade,
 * and exposes them as a SmartlinkStsTopNRecord. Only the record-type, title, URL and user getters
 * return stored fields. The remaining getters return fixed 0 or null. Both compareTo and compare
 * order actions by descending TopNGrade, breaking ties by reverse case-insensitive order of
 * currentFullColor.
 */
package com.sydalia.insight.shared.stc;

import java.util.Comparator;
import java.util.HashMap;

class Action extends ActionCounters implements Comparable, Comparator, SmartlinkStsTopNRecord {
    String incomingFullColor;
    String currentFullColor;

    String webType = null;
    String urlId;
    String locationIdentifierId;
    String locationIdentifierName;
    String userIdentifierId;
    String userIdentifierDebugInfo;
    String invocationSpecificParameters;

    String debugInfo;
    /**
     * Sort key for both orderings below. It stays 0 until assigned, so unassigned actions tie and
     * are ordered by color alone.
     */
    double TopNGrade = 0;
    long[] sla = new long[4];
    long[] activeSla = new long[4];

    //sum for calculating successful color execution for a Root action
    long negativeDeltaSum;
    //Cache of all actions invoked by a given web action
    HashMap InvokedActions;

    //errors
    long webErrors = 0L;
    
    //network time
    double networkTime=0;
    
    boolean hasWebErrors;
    
    long timeSlice;
    
    
    long titleId;
	String titleText; 
	long UrlHash;
	String UrlText; 
	long UserHash;
	String UserText;
	
	// implementation of the SmartlinkStsTopNRecord interface
	
	public String getRecordType() {
		return webType;
	}
	public long getTitleHash() {
		return titleId;
	}
	public String getTitleText() {
		return titleText;
	}

	public long getURLHash() {
		return UrlHash;
	}
	public String getUrlText() {
		return UrlText;
	}
	public long getAppUserHash() {
		return UserHash;
	}
	public String getAppUserText() {
		return UserText;
	}

	/**
	 * From here on the interface getters return constants, so a consumer of this record gets no
	 * multiple-title, browser, platform, color or new-URL data.
	 */
	public long getMultipleTitleHash() {
		return 0;
	}
	public String getMultipleTitleText() {
		return null;
	}
	public long getBrowserHash() {
		return 0;
	}
	public String getBrowserText() {
		return null;
	}
	public long getPlatformHash() {
		return 0;
	}
	public String getPlatformText() {
		return null;
	}
	public long getColorHash() {
		return 0;
	}
	public String getNewUrlText() {
		return null;
	}
	public Long getNewURLHash() {
		return null;
	}

	
	/**
	 * Returns 1 when the other action's grade is higher, so higher grades sort first. With grades
	 * 5 and 3, the grade-3 action compares as 1 and goes after. Equal grades fall back to
	 * currentFullColor, which must then be non-null on both actions.
	 */
	public int compareTo(Object o) {
    	if (((Action)o).TopNGrade > TopNGrade) return 1;
    	if (((Action)o).TopNGrade < TopNGrade) return -1;
    	return(((Action)o).currentFullColor.compareToIgnoreCase(currentFullColor));
    }

    public int compare(Object arg0, Object arg1) {
    	if (((Action)arg1).TopNGrade > ((Action)arg0).TopNGrade) return 1;
    	if (((Action)arg1).TopNGrade < ((Action)arg0).TopNGrade) return -1;
    	return(((Action)arg1).currentFullColor.compareToIgnoreCase(((Action)arg0).currentFullColor));
    }

    /**
     * Only an exact "S" counts here, unlike CollectorUtils.isRoot, which also accepts "D". A null
     * incomingFullColor throws NullPointerException.
     */
    public boolean isRoot(){
        return incomingFullColor.equals("S");
    }

    public String toString() {
        return "Action [executions=" + completeExecutions + ", duration=" + allDuration + ", currentFullColor=" + currentFullColor + ", debugInfo=" + debugInfo + "]";
    }

	public boolean hasRealCompleteExecutions() {
		return hasRealCompleteExecutions;
	}


}
