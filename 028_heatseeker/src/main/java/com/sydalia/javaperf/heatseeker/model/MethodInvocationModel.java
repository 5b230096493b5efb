/*
 * Represents one caller-to-callee edge of a profiled call graph. It stores raw accumulated
 * invocation counts and execution times, plus per-interval change values set from outside. The
 * reported count, time and average response time are derived lazily by update() as the accumulated
 * totals minus those of an optional base model. The result is cached until setChanged() clears the
 * valid flag. Setters that touch counts, times, call type, visibility or indirect links call
 * setChanged(), which also notifies both method models. A generic table layer reads and writes
 * attributes through numeric ids in getValue and setValue.
 */
package com.sydalia.javaperf.heatseeker.model;

import com.sydalia.javaperf.heatseeker.console.DataObject;
import com.sydalia.javaperf.runtime.ClientType;

import java.math.BigDecimal;
import java.util.Collection;

public class MethodInvocationModel extends DataObject implements EmbeddedCollection.Element {

	private static final long serialVersionUID = 1L;
	/**
	 * Shown by getValue attribute 43 only when zero or greater; a negative value appears there as
	 * an empty string.
	 */
	private int callee;
	
    /*- ------------------------------------------------------------------------------------
     * public constructor(s)
     * ------------------------------------------------------------------------------------
     */
    public MethodInvocationModel(MethodModel callerModel, MethodModel calleeModel, int callee) 
    {
        this.callerModel = callerModel;
        this.calleeModel = calleeModel;
        this.callee = callee;
        // The hash is fixed at construction, so a null caller or callee throws
        // NullPointerException here. XOR is symmetric, so swapping caller and callee gives the
        // same hash, but equals still tells the two apart.
        this.hashCode = callerModel.hashCode() ^ calleeModel.hashCode();
    }
	
	public int getCallee(){
		return callee;
	}

    /*- ------------------------------------------------------------------------------------
     * public operation(s)
     * ------------------------------------------------------------------------------------
     */
    public int hashCode()
    {
        return hashCode;
    }

    public boolean equals(Object that)
    {
        if (that instanceof MethodInvocationModel)
        {
            // Dispatches to the typed overload; any other type falls back to DataObject's
            // equality.
            return equals((MethodInvocationModel)that);
        }
        else
        {
            return super.equals(that);
        }
    }

    /**
     * Two edges are equal when their caller and non-virtual callee models match, either by
     * reference or by equals. The virtual callee, the counters and the callee index are ignored.
     */
    public boolean equals(MethodInvocationModel that)
    {
        if (that == this)
        {
            return true;
        }
        else if (that == null)
        {
            return false;
        }
        else if (callerModel == that.callerModel && calleeModel == that.calleeModel)
        {
            return true;
        }
        else if (callerModel == null || !callerModel.equals(that.callerModel))
        {
            return false;
        }
        else if (calleeModel != null && calleeModel.equals(that.calleeModel))
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    public MethodModel getCallerModel()
    {
        return callerModel;
    }

    /**
     * Prefers the virtual callee when one has been set; toString, key and the name getters still
     * use the non-virtual callee.
     */
    public MethodModel getCalleeModel()
    {
        if (virtualCalleeModel != null)
        {
            return virtualCalleeModel;
        }
        else
        {
            return calleeModel;
        }
    }

    public MethodModel getNonVirtualCalleeModel()
    {
        return calleeModel;
    }

    public MethodModel getVirtualCalleeModel()
    {
        return virtualCalleeModel;
    }

    /**
     * Does not call setChanged, because no derived value depends on the virtual callee.
     */
    public void setVirtualCalleeModel(MethodModel virtualCalleeModel)
    {
        this.virtualCalleeModel = virtualCalleeModel;
    }

    public CallType getCallType()
    {
        return callType;
    }

    public void setCallType(CallType callType)
    {
        this.callType = callType;
        setChanged();
    }

    public boolean isHidden()
    {
        return hidden;
    }

    public void setHidden(boolean hidden)
    {
        this.hidden = hidden;
        setChanged();
    }

    public long getInvocationCount()
    {
        // Recomputes the derived count if any tracked input changed since the last read.
        update();
        return invocationCount;
    }

    /**
     * Returned as stored; unlike getInvocationCount, no base model is subtracted.
     */
    public long getInvocationCountChange()
    {
        return invocationCountChange;
    }

    public void setInvocationCountChange(long invocationCount)
    {
        this.invocationCountChange = invocationCount;
        setChanged();
    }

    public long getAccumulatedInvocationCount()
    {
        return invocationCountAccumulated;
    }

    public void setAccumulatedInvocationCount(long invocationCount)
    {
        this.invocationCountAccumulated = invocationCount;
        setChanged();
    }

    public long getExecutionTime()
    {
        update();
        return executionTime;
    }

    public long getExecutionTimeChange()
    {
        return executionTimeChange;
    }

    public void setExecutionTimeChange(long executionTime)
    {
        this.executionTimeChange = executionTime;
        setChanged();
    }

    public long getAccumulatedExecutionTime()
    {
        return executionTimeAccumulated;
    }

    public void setAccumulatedExecutionTime(long executionTime)
    {
        this.executionTimeAccumulated = executionTime;
        setChanged();
    }

    public double getExecutionTimePct() {
        return executionTimePct;
    }

    /**
     * Stored verbatim without setChanged; getValue exposes it as attribute 31.
     */
    public void setExecutionTimePct(double executionTimePct) {
        this.executionTimePct = executionTimePct;
    }

    public boolean isLoggingEnabled() {
        return loggingEnabled;
    }

    public void setLoggingEnabled(boolean loggingEnabled) {
        this.loggingEnabled = loggingEnabled;
    }

    public ClientType getLoggingClientType()
    {
        return loggingClientType;
    }

    public void setLoggingClientType(ClientType loggingClientType)
    {
        this.loggingClientType = loggingClientType;
    }

    public double getPct() {
        return timePct;
    }

    /**
     * Kept apart from executionTimePct; no attribute id in getValue reads it.
     */
    public void setPct(double pct) {
        this.timePct = pct;
    }

    public MethodInvocationModel getIndirectCallerModel()
    {
        return indirectCallerModel;
    }

    public void setIndirectCallerModel(MethodInvocationModel methodInvocationModel)
    {
        indirectCallerModel = methodInvocationModel;
        setChanged();
    }

    public boolean isIndirectCaller() {
        // True as soon as one indirect callee has been added through addIndirectCalleeModel.
        return indirectCalleeModels.size() > 0;
    }

    public boolean isIndirectCallee() {
        return getIndirectCallerModel() != null;
    }

    public Collection getIndirectCalleeModels()
    {
        return indirectCalleeModels;
    }

    public void addIndirectCalleeModel(MethodInvocationModel methodInvocationModel)
    {
        // Skips duplicates, so adding the same edge twice leaves the collection and the change
        // state untouched.
        if (indirectCalleeModels.contains(methodInvocationModel))
        {
            return;
        }

        indirectCalleeModels.append(methodInvocationModel);
        setChanged();
    }

    public double getAverageResponseTime()
    {
        update();
        return averageResponseTime;
    }

    public MethodInvocationModel getBaseModel()
    {
        return baseModel;
    }

    /**
     * Once a base model is set, the derived count and time become differences from it, so results
     * stay relative to a snapshot.
     */
    public void setBaseModel(MethodInvocationModel baseModel)
    {
        this.baseModel = baseModel;
        setChanged();
    }

    public String toString()
    {
        StringBuffer buffer = new StringBuffer();
        
        // The call-type text comes first, followed by a space only when that text is non-empty.
        // The class name, a dot, the method name and the signature follow, with no separator
        // before the signature.
        buffer.append(Utilities.toString(callType));
        
        if (buffer.length() > 0) {
            buffer.append(' ');
        }
        
        buffer.append(calleeModel.getClassName());
        buffer.append('.');
        buffer.append(calleeModel.getMethodName());
        
        buffer.append(calleeModel.getSignature());
        
        return buffer.toString();
    }

    public String getClassName() {
        return calleeModel.getClassName();
    }

    public String getMethodName() {
        return calleeModel.getMethodName();
    }

    public String getSignature() {
        return calleeModel.getSignature();
    }
    
	/** 
	 * Returns the identifier of this model. 
	 */
    public Object key()
    {
        // Built like toString but without the call type. It also ignores the caller, so edges from
        // different callers to the same callee share one key.
        StringBuffer buffer = new StringBuffer();
        
        buffer.append(calleeModel.getClassName());
        buffer.append('.');
        buffer.append(calleeModel.getMethodName());
        
        buffer.append(calleeModel.getSignature());
        
        return buffer.toString();
    }
    
	/** 
	 * Returns the identifier of this model, with the callee removed from the method name.
	 */
    public Object keyWithoutCallee()
    {
        StringBuffer buffer = new StringBuffer();
        
        buffer.append(calleeModel.getClassName());
        buffer.append('.');
        
        String mn = MethodModel.removeCalleefromMethodName(calleeModel.getMethodName());
        buffer.append(mn);
        buffer.append(calleeModel.getSignature());
        
        return buffer.toString();
    }

	/** 
	 * Returns the value for the attribute with the specified identifier.
	 *
	 * @param id the attribute's identifier
	 *
	 * @return the attribute value
	 */
    public Object getValue(int id)
    {
        // Ids 10, 13 and 17 go through getters that run update(), so they return base-relative
        // values. Ids 11, 12, 14 and 15 return stored fields directly.
        switch (id)
        {
        case 1:
            return calleeModel.getClassName();
        case 2:
            return calleeModel.getMethodName();
        case 3:
            return calleeModel.getSignature();

        case 10:
            return new Long(getInvocationCount());
        case 11:
            return new Long(getInvocationCountChange());
        case 12:
            return new Long(getAccumulatedInvocationCount());
        case 13:
            return new Long(getExecutionTime());
        case 14:
            return new Long(getExecutionTimeChange());
        case 15:
            return new Long(getAccumulatedExecutionTime());
        case 17:
            // Truncated, not rounded, to three decimals. For example, an average of 2.71868 is
            // shown as 2.718.
            return (new BigDecimal(getAverageResponseTime())).setScale(3, BigDecimal.ROUND_DOWN);
        case 19:
            return (calleeModel.isInstrumented() ? Boolean.TRUE : Boolean.FALSE);
        case 20:
            // Prefixes "indirect " only when this edge has indirect callees.
            return (isIndirectCaller() ? "indirect " : "") + getCallType();
        case 21:
            return (isIndirectCaller() ? Boolean.TRUE : Boolean.FALSE);
        case 22:
            return (getIndirectCallerModel() != null ? Boolean.TRUE : Boolean.FALSE);
        case 23:
            return getCallerModel().getClassName();
        case 24:
            return getCallerModel().getMethodName();
        case 25:
            return getCallerModel().getSignature();

        case 26:
            return (isHidden() ? Boolean.TRUE : Boolean.FALSE);

        case 31:
            return (new BigDecimal(getExecutionTimePct())).setScale(3, BigDecimal.ROUND_DOWN);

        case 43:
            if ( callee >= 0 )
                return Integer.valueOf(callee);
            else
                return "";

        case 35:
            // The boolean is autoboxed, which differs from the explicit Boolean constants used by
            // the other flag cases.
            return isLoggingEnabled();
            
        case 50:
            return getLoggingClientType();
        }

        // Ids without a case, such as 16 or 18, yield null.
        return null;
    }
	
	/** 
	 * Sets the value specified by the attribute model. 
	 *
	 * @param id the attribute's identifier
	 * @param value the attribute value
	 */
    public void setValue(int id, Object value)
    {
        // Only the hidden flag (26) and the logging flag (35) can be written; every other id is
        // ignored without error.
        switch (id)
        {
        case 26:
            setHidden(getBoolean(value));
            return;
        case 35:
            setLoggingEnabled(getBoolean(value));
            return;
        }
    }

    /*- ------------------------------------------------------------------------------------
     * change tracking
     * ------------------------------------------------------------------------------------
     */
    public void setChanged()
    {
        // Marks the cached derived values stale and passes the change on to both method models.
        valid = false;
        
        callerModel.setChanged();
        calleeModel.setChanged();
    }

    /*- ------------------------------------------------------------------------------------
     * private operation(s)
     * ------------------------------------------------------------------------------------
     */
    private void update()
    {
        // Unchanged inputs reuse the cached values, so repeated getter calls cost nothing.
        if (valid)
        {
            return;
        }
        
        // The flag is set before recomputing because every step below is plain arithmetic on
        // fields.
        valid = true;

        // Example: an accumulated count of 150 and a base count of 100 give 50 invocations for the
        // interval.
        invocationCount = invocationCountAccumulated;
        if (baseModel != null)
        {
            invocationCount -= baseModel.invocationCountAccumulated;
        }
        
        executionTime = executionTimeAccumulated;
        if (baseModel != null)
        {
            executionTime -= baseModel.executionTimeAccumulated;
        }
        
        // Reset each time so that a zero or negative count yields an average of 0.0 instead of a
        // division by zero.
        averageResponseTime = 0.0;
        
        if (invocationCount > 0)
        {
            // Example: an execution time of 500 over 50 invocations gives an average of 10.0.
            averageResponseTime = ((double)executionTime / (double)invocationCount);
        }
    }

    /*- ------------------------------------------------------------------------------------
     * implementation of Element
     * ------------------------------------------------------------------------------------
     */
    public EmbeddedCollection.Element getLink(int handle)
    {
        return EmbeddedCollection.ElementUtilities.getLink(links, handle);
    }
    
    public void setLink(int handle, EmbeddedCollection.Element link)
    {
        // The helper may return a new or grown array, so the field is reassigned from its result.
        links = EmbeddedCollection.ElementUtilities.setLink(links, handle, link);
    }

    /*- ------------------------------------------------------------------------------------
     * private defintion(s)
     * ------------------------------------------------------------------------------------
     */
    private static final int indirectCalleeModelsHandle = EmbeddedCollection.getHandle(
        MethodInvocationModel.class);

    /*- ------------------------------------------------------------------------------------
     * private instance data
     * ------------------------------------------------------------------------------------
     */
    private MethodModel callerModel;
    private MethodModel calleeModel;
    private MethodModel virtualCalleeModel;
    /**
     * Final and computed once from the caller and callee; later changes to either model do not
     * rehash the edge.
     */
    private final int hashCode;
    private CallType callType;
    private boolean hidden;
    private long invocationCountChange;
    /**
     * The raw running total, from which update() derives the base-relative invocation count.
     */
    private long invocationCountAccumulated;
    private long executionTimeChange;
    private long executionTimeAccumulated;
    private double executionTimePct;
    private MethodInvocationModel indirectCallerModel;

    private double timePct;

    private boolean loggingEnabled;

    private ClientType loggingClientType;
    
    /**
     * Created with the class-wide handle, which picks the link slot through which these embedded
     * elements chain to each other.
     */
    private EmbeddedCollection indirectCalleeModels = new EmbeddedCollection(indirectCalleeModelsHandle);

    /*- ------------------------------------------------------------------------------------
     * implementation data
     * ------------------------------------------------------------------------------------
     */
    private transient boolean valid;
    /**
     * Transient cache: after deserialization valid is false, so the first getter recomputes these
     * values.
     */
    private transient long invocationCount;
    private transient long executionTime;
    /**
     * Transient, so a deserialized edge has no base model, and its derived values equal the
     * accumulated totals.
     */
    private transient MethodInvocationModel baseModel;
    private transient double averageResponseTime;

    /**
     * Serialized with the object, unlike the cache fields above; indexed by collection handle.
     */
    private EmbeddedCollection.Element[] links;
}
