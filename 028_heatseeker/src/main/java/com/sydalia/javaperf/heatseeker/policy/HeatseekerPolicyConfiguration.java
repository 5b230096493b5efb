/*
 * Holds the analyzer's configuration as plain properties, with no logic beyond storing and
 * returning them. Castor builds an instance with the no-argument constructor and fills it through
 * the setters. Callers then read it through the getters. No setter checks ranges or ties one
 * property to another, so every value is kept exactly as the document or caller gave it.
 */
package com.sydalia.javaperf.heatseeker.policy;

import java.io.Reader;

import org.exolab.castor.xml.MarshalException;
import org.exolab.castor.xml.Unmarshaller;
import org.exolab.castor.xml.ValidationException;

/**
 * Castor-bound root of HeatseekerPolicyConfiguration.xml: the analyzer's settings, the policies it
 * runs and the method lists it includes or excludes. Each property is read from the attribute or
 * child element of the same name, in lower case with hyphens (setup-policy-name, policies, ...);
 * one that is left out keeps Java's default.
 */
public class HeatseekerPolicyConfiguration implements java.io.Serializable {
	/**
	 * Stays null when the document leaves it out, so readers must handle a missing name.
	 */
	private String _setupPolicyName;
	/**
	 * Held by reference; the same Policies object is returned by the getter and shared with
	 * whoever set it.
	 */
	private Policies _policies;
	/**
	 * Each enable flag is stored apart from its list: true with a null list, or a list with the
	 * flag false, are both kept as given, and what that means is left to the reader of this
	 * object.
	 */
	private boolean _enableIncludeMethodList;
	private IncludeMethodList _includeMethodList;
	private boolean _enableExcludeMethodList;
	private ExcludeMethodList _excludeMethodList;
	/**
	 * Percentages are floats with no range check: 150 or -5 is stored as given, and an absent
	 * value reads as 0.0f.
	 */
	private float _analyzeTopNPercentageOfMethodCalls;
	private float _perMethodInvocationBudgetUsageCutOffPercentage;
	private boolean _enableBudgetAvgTimePerLoggerCallSiteTopN;
	/**
	 * An absent count reads as 0.
	 */
	private int _budgetAvgTimePerLoggerCallSiteTopN;
	private float _budgetDefaultAvgTimePerLoggerCallMilliseconds;
	private boolean _enableAlwaysUseDefaultAvgTimePerLoggerCallMilliseconds;
	/**
	 * The three depths are ints that accept any value, including negatives; each is 0 when absent.
	 */
	private int _callPathLeafAdditionalInstrumentationDepth;
	private int _callPathRootAdditionalInstrumentationDepth;
	private int _callPathServiceRequestAdditionalInstrumentationDepth;
	private boolean _enableThreadsAreaAnalysis;
	private boolean _enableThreadsAreaOverheadBudget;
	private float _threadsAreaOverheadBudgetPercent;
	private float _surveyCalibrationInvocationBudgetCutOffPercentage;
	/**
	 * The counts and minimums in long fields read as 0L when absent.
	 */
	private long _surveyCalibrationEngagerMinimumCount;
	/**
	 * Each boolean switch here reads false when absent.
	 */
	private boolean _surveyCalibrationEnableOipBudgetMultiplierAndMinimum;
	/**
	 * An absent multiplier reads as 0.0f, so any product with it is 0.
	 */
	private float _surveyCalibrationOipBudgetMultiplier;
	private long _surveyCalibrationOipMinimum;
	private boolean _surveyCalibrationEnableAbsoluteOipModification;
	private boolean _surveyCalibrationEnableAbsoluteOipBudgetMultiplier;
	private float _surveyCalibrationAbsoluteOipBudgetMultiplier;

	/**
	 * Castor needs this public no-argument constructor to create the object before calling the
	 * setters.
	 */
	public HeatseekerPolicyConfiguration() {
		super();
	}

	public String getSetupPolicyName() {
		return this._setupPolicyName;
	}

	public void setSetupPolicyName(String setupPolicyName) {
		this._setupPolicyName = setupPolicyName;
	}

	/**
	 * Returns the stored object itself, not a copy, so changes made through it change this
	 * configuration.
	 */
	public Policies getPolicies() {
		return this._policies;
	}

	/**
	 * Stores the reference as given; null clears the policies.
	 */
	public void setPolicies(Policies policies) {
		this._policies = policies;
	}

	public boolean getEnableIncludeMethodList() {
		return this._enableIncludeMethodList;
	}

	public void setEnableIncludeMethodList(boolean enableIncludeMethodList) {
		this._enableIncludeMethodList = enableIncludeMethodList;
	}

	public IncludeMethodList getIncludeMethodList() {
		return this._includeMethodList;
	}

	/**
	 * Replaces the list reference; the enable flag is left as it was.
	 */
	public void setIncludeMethodList(IncludeMethodList includeMethodList) {
		this._includeMethodList = includeMethodList;
	}

	public boolean getEnableExcludeMethodList() {
		return this._enableExcludeMethodList;
	}

	public void setEnableExcludeMethodList(boolean enableExcludeMethodList) {
		this._enableExcludeMethodList = enableExcludeMethodList;
	}

	public ExcludeMethodList getExcludeMethodList() {
		return this._excludeMethodList;
	}

	public void setExcludeMethodList(ExcludeMethodList excludeMethodList) {
		this._excludeMethodList = excludeMethodList;
	}

	/**
	 * The float widens to double when read into a double, so 0.1f becomes 0.10000000149011612.
	 */
	public float getAnalyzeTopNPercentageOfMethodCalls() {
		return this._analyzeTopNPercentageOfMethodCalls;
	}

	public void setAnalyzeTopNPercentageOfMethodCalls(float analyzeTopNPercentageOfMethodCalls) {
		this._analyzeTopNPercentageOfMethodCalls = analyzeTopNPercentageOfMethodCalls;
	}

	public float getPerMethodInvocationBudgetUsageCutOffPercentage() {
		return this._perMethodInvocationBudgetUsageCutOffPercentage;
	}

	public void setPerMethodInvocationBudgetUsageCutOffPercentage(float perMethodInvocationBudgetUsageCutOffPercentage) {
		this._perMethodInvocationBudgetUsageCutOffPercentage = perMethodInvocationBudgetUsageCutOffPercentage;
	}

	public boolean getEnableBudgetAvgTimePerLoggerCallSiteTopN() {
		return this._enableBudgetAvgTimePerLoggerCallSiteTopN;
	}

	public void setEnableBudgetAvgTimePerLoggerCallSiteTopN(boolean enableBudgetAvgTimePerLoggerCallSiteTopN) {
		this._enableBudgetAvgTimePerLoggerCallSiteTopN = enableBudgetAvgTimePerLoggerCallSiteTopN;
	}

	public int getBudgetAvgTimePerLoggerCallSiteTopN() {
		return this._budgetAvgTimePerLoggerCallSiteTopN;
	}

	/**
	 * Accepts any int, so 0 or a negative value is kept.
	 */
	public void setBudgetAvgTimePerLoggerCallSiteTopN(int budgetAvgTimePerLoggerCallSiteTopN) {
		this._budgetAvgTimePerLoggerCallSiteTopN = budgetAvgTimePerLoggerCallSiteTopN;
	}

	public float getBudgetDefaultAvgTimePerLoggerCallMilliseconds() {
		// Keeps the exact float given, with no lower bound.
		return this._budgetDefaultAvgTimePerLoggerCallMilliseconds;
	}

	public void setBudgetDefaultAvgTimePerLoggerCallMilliseconds(float budgetDefaultAvgTimePerLoggerCallMilliseconds) {
		this._budgetDefaultAvgTimePerLoggerCallMilliseconds = budgetDefaultAvgTimePerLoggerCallMilliseconds;
	}

	public boolean getEnableAlwaysUseDefaultAvgTimePerLoggerCallMilliseconds() {
		return this._enableAlwaysUseDefaultAvgTimePerLoggerCallMilliseconds;
	}

	public void setEnableAlwaysUseDefaultAvgTimePerLoggerCallMilliseconds(boolean enableAlwaysUseDefaultAvgTimePerLoggerCallMilliseconds) {
		this._enableAlwaysUseDefaultAvgTimePerLoggerCallMilliseconds = enableAlwaysUseDefaultAvgTimePerLoggerCallMilliseconds;
	}

	public int getCallPathLeafAdditionalInstrumentationDepth() {
		return this._callPathLeafAdditionalInstrumentationDepth;
	}

	public void setCallPathLeafAdditionalInstrumentationDepth(int callPathLeafAdditionalInstrumentationDepth) {
		this._callPathLeafAdditionalInstrumentationDepth = callPathLeafAdditionalInstrumentationDepth;
	}

	public int getCallPathRootAdditionalInstrumentationDepth() {
		return this._callPathRootAdditionalInstrumentationDepth;
	}

	public void setCallPathRootAdditionalInstrumentationDepth(int callPathRootAdditionalInstrumentationDepth) {
		this._callPathRootAdditionalInstrumentationDepth = callPathRootAdditionalInstrumentationDepth;
	}

	public int getCallPathServiceRequestAdditionalInstrumentationDepth() {
		return this._callPathServiceRequestAdditionalInstrumentationDepth;
	}

	public void setCallPathServiceRequestAdditionalInstrumentationDepth(int callPathServiceRequestAdditionalInstrumentationDepth) {
		this._callPathServiceRequestAdditionalInstrumentationDepth = callPathServiceRequestAdditionalInstrumentationDepth;
	}

	public boolean getEnableThreadsAreaAnalysis() {
		return this._enableThreadsAreaAnalysis;
	}

	public void setEnableThreadsAreaAnalysis(boolean enableThreadsAreaAnalysis) {
		this._enableThreadsAreaAnalysis = enableThreadsAreaAnalysis;
	}

	public boolean getEnableThreadsAreaOverheadBudget() {
		return this._enableThreadsAreaOverheadBudget;
	}

	public void setEnableThreadsAreaOverheadBudget(boolean enableThreadsAreaOverheadBudget) {
		this._enableThreadsAreaOverheadBudget = enableThreadsAreaOverheadBudget;
	}

	public float getThreadsAreaOverheadBudgetPercent() {
		return this._threadsAreaOverheadBudgetPercent;
	}

	public void setThreadsAreaOverheadBudgetPercent(float threadsAreaOverheadBudgetPercent) {
		this._threadsAreaOverheadBudgetPercent = threadsAreaOverheadBudgetPercent;
	}

	public float getSurveyCalibrationInvocationBudgetCutOffPercentage() {
		return this._surveyCalibrationInvocationBudgetCutOffPercentage;
	}

	public void setSurveyCalibrationInvocationBudgetCutOffPercentage(float surveyCalibrationInvocationBudgetCutOffPercentage) {
		this._surveyCalibrationInvocationBudgetCutOffPercentage = surveyCalibrationInvocationBudgetCutOffPercentage;
	}

	/**
	 * Returned as long, so counts above Integer.MAX_VALUE are kept.
	 */
	public long getSurveyCalibrationEngagerMinimumCount() {
		return this._surveyCalibrationEngagerMinimumCount;
	}

	public void setSurveyCalibrationEngagerMinimumCount(long surveyCalibrationEngagerMinimumCount) {
		this._surveyCalibrationEngagerMinimumCount = surveyCalibrationEngagerMinimumCount;
	}

	public boolean getSurveyCalibrationEnableOipBudgetMultiplierAndMinimum() {
		return this._surveyCalibrationEnableOipBudgetMultiplierAndMinimum;
	}

	public void setSurveyCalibrationEnableOipBudgetMultiplierAndMinimum(boolean surveyCalibrationEnableOipBudgetMultiplierAndMinimum) {
		this._surveyCalibrationEnableOipBudgetMultiplierAndMinimum = surveyCalibrationEnableOipBudgetMultiplierAndMinimum;
	}

	public float getSurveyCalibrationOipBudgetMultiplier() {
		return this._surveyCalibrationOipBudgetMultiplier;
	}

	public void setSurveyCalibrationOipBudgetMultiplier(float surveyCalibrationOipBudgetMultiplier) {
		this._surveyCalibrationOipBudgetMultiplier = surveyCalibrationOipBudgetMultiplier;
	}

	public long getSurveyCalibrationOipMinimum() {
		return this._surveyCalibrationOipMinimum;
	}

	public void setSurveyCalibrationOipMinimum(long surveyCalibrationOipMinimum) {
		this._surveyCalibrationOipMinimum = surveyCalibrationOipMinimum;
	}

	public boolean getSurveyCalibrationEnableAbsoluteOipModification() {
		return this._surveyCalibrationEnableAbsoluteOipModification;
	}

	public void setSurveyCalibrationEnableAbsoluteOipModification(boolean surveyCalibrationEnableAbsoluteOipModification) {
		this._surveyCalibrationEnableAbsoluteOipModification = surveyCalibrationEnableAbsoluteOipModification;
	}

	public boolean getSurveyCalibrationEnableAbsoluteOipBudgetMultiplier() {
		return this._surveyCalibrationEnableAbsoluteOipBudgetMultiplier;
	}

	public void setSurveyCalibrationEnableAbsoluteOipBudgetMultiplier(boolean surveyCalibrationEnableAbsoluteOipBudgetMultiplier) {
		this._surveyCalibrationEnableAbsoluteOipBudgetMultiplier = surveyCalibrationEnableAbsoluteOipBudgetMultiplier;
	}

	public float getSurveyCalibrationAbsoluteOipBudgetMultiplier() {
		return this._surveyCalibrationAbsoluteOipBudgetMultiplier;
	}

	public void setSurveyCalibrationAbsoluteOipBudgetMultiplier(float surveyCalibrationAbsoluteOipBudgetMultiplier) {
		this._surveyCalibrationAbsoluteOipBudgetMultiplier = surveyCalibrationAbsoluteOipBudgetMultiplier;
	}

	/**
	 * Reads a Castor-mapped XML document into a new HeatseekerPolicyConfiguration.
	 */
	public static HeatseekerPolicyConfiguration unmarshal(Reader reader) throws MarshalException, ValidationException {
		// Castor builds a new HeatseekerPolicyConfiguration on each call, so the cast holds. Badly
		// formed XML raises MarshalException, and a result that fails validation raises
		// ValidationException.
		return (HeatseekerPolicyConfiguration) Unmarshaller.unmarshal(HeatseekerPolicyConfiguration.class, reader);
	}
}
