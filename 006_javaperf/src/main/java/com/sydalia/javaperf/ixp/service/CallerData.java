package com.sydalia.javaperf.ixp.service;

import com.sydalia.javaperf.ixp.IxpStaticServices;
import com.sydalia.javaperf.trace.Trace;

/**
 * This class walls off each trace point that was found to be "on ramped": e.g. a registered trace
 * point exists within a method.

 */
public class CallerData {

    private String callerMethodId;
    private String changedBy;
    private boolean isEnabled;
    private boolean isInstrumentationMutable;
    private long invocationCount;
    private long responseTime;
    private long workTime;
    private String instrumentationType;
    private boolean isSurveyEnabled;
    private BaselineValues baseline;
    /**
     * Resolves this class's Class object once and caches it in the static field. Concurrent first
     * instances may each resolve it, which yields the same Class.
     */
    Trace trace = Trace.getInstance(callerDataClass == null ? (callerDataClass = loadClass("com.sydalia.javaperf.ixp.service.CallerData")) : callerDataClass);
    static Class callerDataClass; 

    /**
     * setBaselineValues
     * If a baseline has not been set, get a baseline from the hash. If a baseline does not already exist,
     * then one is created and stored in the hash. If a baseline has previously been set, then the baseline
     * values are updated with the current values
     * @param method Method
     */
    public void setBaselineValues(Method method) {
        if (baseline == null) {
            // A baseline is shared per method and caller id through the static service, so a newly
            // created CallerData for the same caller picks up the earlier baseline.
            baseline = IxpStaticServices.getInstance().getBaselineValuesFromHash(method, callerMethodId);
            if (baseline == null) {
                // A baseline created from the current totals makes the getters report 0 until new
                // activity arrives.
                baseline = new BaselineValues(invocationCount, responseTime,
                                              workTime);
                IxpStaticServices.getInstance().setBaselineValuesInHash(method,
                        callerMethodId, baseline);
            }
        } else {
            // Once a baseline exists, a later call moves it to the current totals, restarting the
            // deltas from zero.
            setBaselineValues();
        }
    }
    /**
     * setCallerMethodId
     *
     * @param callerMethodId String
     */
    public void setCallerMethodId(String callerMethodId) {
        this.callerMethodId = callerMethodId;
    }

    /**
     * getCallerMethodId
     *
     * @return String
     */
    public String getCallerMethodId() {
        return callerMethodId;
    }

    /**
     * setChangedBy
     *
     * @param changedBy String
     */
    public void setChangedBy(String changedBy) {
        this.changedBy = changedBy;
    }

    /**
     * getChangedBy
     *
     * @return String
     */
    public String getChangedBy() {
        return changedBy;
    }

    /**
     * setEnabled
     *
     * @param enabled boolean
     */
    public void setEnabled(boolean enabled) {
        isEnabled = enabled;
    }

    /**
     * isEnabled
     *
     * @return boolean
     */
    public boolean isEnabled() {
        return isEnabled;
    }

    /**
     * setInstrumentationMutable
     *
     * @param instrumentationMutable boolean
     */
    public void setInstrumentationMutable(boolean instrumentationMutable) {
        isInstrumentationMutable = instrumentationMutable;
    }

    /**
     * isInstrumentationMutable
     *
     * @return boolean
     */
    public boolean isInstrumentationMutable() {
        return isInstrumentationMutable;
    }

    /**
     * setSurveyEnabled
     *
     * @param surveyEnabled boolean
     */
    public void setSurveyEnabled(boolean surveyEnabled) {
        isSurveyEnabled = surveyEnabled;
    }

    /**
     * isSurveyEnabled
     *
     * @return boolean
     */
    public boolean isSurveyEnabled() {
        return isSurveyEnabled;
    }

    /**
     * setInstrumentationType
     *
     * @param instrumentationType String
     */
    public void setInstrumentationType(String instrumentationType) {
        this.instrumentationType = instrumentationType;
    }

    /**
     * getInstrumentationType
     *
     * @return String
     */
    public String getInstrumentationType() {
        return instrumentationType;
    }

    /**
     * setInvocationCount
     *
     * @param invocationCount long
     */
    public void setInvocationCount(long invocationCount) {
        this.invocationCount = invocationCount;
    }

    /**
     * getInvocationCount
     *
     * @return long
     */
    public long getInvocationCount() {
        long returnVal;
        if (baseline == null) {
            returnVal = invocationCount;
        } else {
            // With a baseline this reports the difference from it, e.g. a total of 150 against a
            // baseline of 100 gives 50. The result can go negative if the total is later set below
            // the baseline.
            returnVal = invocationCount -
                        baseline.getBaselineInvocationCount();
        }
        return returnVal;
    }

    /**
     * setResponseTime
     *
     * @param responseTime long
     */
    public void setResponseTime(long responseTime) {
        this.responseTime = responseTime;
    }

    /**
     * getResponseTime
     *
     * @return long
     */
    public long getResponseTime() {
        long returnVal;
        if (baseline == null) {
            returnVal = responseTime;
        } else {
            returnVal = responseTime -
                        baseline.getBaselineResponseTime();
        }
        return returnVal;
    }

    /**
     * setWorkTime
     *
     * @param workTime long
     */
    public void setWorkTime(long workTime) {
        // Negative work times are dropped and the previous value is kept. The same applies to
        // values copied in through updateValues.
        if (workTime >= 0) {
            this.workTime = workTime;
        }
    }

    /**
     * getWorkTime
     *
     * @return long
     */
    public long getWorkTime() {
        long returnVal;
        if (baseline == null) {
            returnVal = workTime;
        } else {
            returnVal = workTime -
                        baseline.getBaselineWorkTime();
        }
        return returnVal;
    }

    /**
     * updateValues
     * Updates the current caller data with the passed in values
     * @param caller CallerData
     */
    public void updateValues(CallerData caller) {
        if (caller != null) {
            // Copies the raw fields, not the getters, so the other object's baseline offset is not
            // applied. This object's own baseline is kept.
            setChangedBy(caller.changedBy);
            setCallerMethodId(caller.callerMethodId);
            setEnabled(caller.isEnabled);
            setInvocationCount(caller.invocationCount);
            setResponseTime(caller.responseTime);
            setWorkTime(caller.workTime);
            setInstrumentationMutable(caller.isInstrumentationMutable);
            setInstrumentationType(caller.instrumentationType);
            setSurveyEnabled(caller.isSurveyEnabled);

        }
    }

    /**
     * setBaselineValues
     * Sets the baseline values using current values.
     */
    private void setBaselineValues() {
        // The guard matters only for direct calls. The public overload reaches this only when a
        // baseline exists.
        if (baseline != null) {
            baseline.setBaselineInvocationCount(invocationCount);
            baseline.setBaselineResponseTime(responseTime);
            baseline.setBaselineWorkTime(workTime);
        }
    }
    
    static Class loadClass(String className) 
	{
		try
		{
			return Class.forName(className);
		}
		catch(ClassNotFoundException cnfe)
		{
			// Rethrown as a linkage error because this runs during instance field initialisation,
			// where a checked exception cannot propagate.
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(cnfe);
		}
	}
}
