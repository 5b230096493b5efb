package com.sydalia.javaperf.ixp.interfaces;

import java.util.List;

/**
 * One node of the survey data tree (an invocation type, a method, a caller, a class tree branch or
 * leaf), with its place in the tree and its cumulative survey figures.
 */
public interface ISurveyData
{
	String getUniqueId();

	String getParentUniqueId();

	String getInternalName();

	String getDisplayName();

	String getDataType();

	String getInstrumentationType();

	String getLastChangedBy();

	int getCalleeSequence();

	boolean isMutable();

	boolean isSurveyEnabled();

	boolean isInstrumentationEnabled();

	ISurveyData getParent();

	void setParent(ISurveyData parent);

	boolean hasChildren();

	List<ISurveyData> getChildren();

	void setChildren(List<ISurveyData> children);

	long getCumulativeWorkTime();

	long getCumulativeResponseTime();

	long getCumulativeInvocationCount();

	long getMeanResponseTime();

	/**
	 * The add methods raise the cumulative totals that the getters above return.
	 */
	void addToCumulativeWorkTime(long workTime);

	void addToCumulativeResponseTime(long responseTime);

	void addToCumulativeInvocationCount(long count);

	void resetCumulativeValues();

	/**
	 * Redeclared here so that a node can be cloned through the interface, as Object.clone is
	 * protected.
	 */
	Object clone();
}
