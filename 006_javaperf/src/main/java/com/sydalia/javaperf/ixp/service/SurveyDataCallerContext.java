/*
 * Presents one caller of a callee as a survey tree node. Names and IDs are copied once from the
 * callee node at construction, while every counter and flag is read live from the shared
 * CallerData each time it is requested. The node is a leaf with no children, and it ignores all
 * cumulative updates and resets, so its figures change only when the underlying CallerData
 * changes. The parent link is set separately through setParent and is used only to report the
 * parent's unique ID.
 */
package com.sydalia.javaperf.ixp.service;

import com.sydalia.javaperf.ixp.interfaces.ISurveyData;

import java.util.List;

/**
 * Survey Data for Caller Contexts.
 *
 */
public class SurveyDataCallerContext implements ISurveyData
{
	/** Link to parent data */
	ISurveyData parent;
	/** Display name for link */
	private String displayName;
	/** Internal name */
	private String internalName;
	/** Unique ID */
	private String uniqueId;
	/** Caller structure */
	private CallerData caller;
	
	/**
	 * Create new instance of SurveyDataCallerContext.
	 * @param callee Callee data for this caller
	 * @param caller Caller data
	 */
	public SurveyDataCallerContext(ISurveyData callee, CallerData caller)
	{
		// With a null callee the three name fields stay null; clone relies on this and copies the
		// names in afterwards.
		if (callee != null)
		{
			this.displayName = callee.getDisplayName();
			this.internalName = callee.getInternalName();
			this.uniqueId = callee.getUniqueId();
		}
		this.caller = caller;		
	}
	
	/**
	 * Not applicable, returns 0.
	 */
	@Override
	public int getCalleeSequence()
	{
		return 0;
	}	
	
	/**
	 * Gets the instrumentation type (ie J2EE) of the underlying caller
	 */
	public String getInstrumentationType()
	{		
		return caller.getInstrumentationType();
	}
	
	/**
	 * Not applicable
	 */
	@Override
	public void setChildren(List<ISurveyData> children)
	{	
	}
		
	/**
	 * Returns null rather than an empty list, so callers must check hasChildren or null before
	 * iterating.
	 */
	@Override
	public List<ISurveyData> getChildren()
	{
		return null;		
	}
	
	@Override
	public long getCumulativeInvocationCount()
	{
		// The counter and flag getters return 0, false or null when no CallerData is attached,
		// instead of throwing.
		long val = 0l;
		if (caller != null)
			val = caller.getInvocationCount();
		return val;
	}
	
	@Override
	public long getCumulativeResponseTime()
	{
		long val = 0l;
		if (caller != null)
			val = caller.getResponseTime();
		return val;
	}
	
	@Override
	public long getCumulativeWorkTime()
	{
		long val = 0l;
		if (caller != null)
			val = caller.getWorkTime();
		return val;
	}
	
	@Override
	public String getDataType()
	{
		return "CALLEE";
	}
	
	@Override
	public String getDisplayName()
	{
		return this.displayName;
	}

	@Override
	public boolean isInstrumentationEnabled() 
	{
		boolean val = false;
		if (caller != null)
			val = caller.isEnabled();
		return val;
	}

	@Override
	public boolean isSurveyEnabled() 
	{
		boolean b = false;
		if (caller != null)
			b = caller.isSurveyEnabled();
		return b;
	}

	@Override
	public String getInternalName()
	{
		return this.internalName;
	}

	@Override
	public String getLastChangedBy()
	{
		String val = null;
		if (caller != null)
			val = caller.getChangedBy();
		return val;
	}

	@Override
	public long getMeanResponseTime()
	{
		long retVal = 0;
		// Integer division truncates, so 1050 ms over 4 calls gives 262. A zero count yields 0
		// instead of an ArithmeticException.
		if (getCumulativeInvocationCount() != 0)
		{
			retVal = getCumulativeResponseTime()/getCumulativeInvocationCount();
		}
		return retVal;
	}
	
	@Override
	public ISurveyData getParent()
	{
		return this.parent;
	}
	
	@Override
	public String getParentUniqueId()
	{
		String val = null;
		if (parent != null)
			val = parent.getUniqueId();
		return val;
	}
	
	@Override
	public String getUniqueId()
	{	
		return this.uniqueId;
	}
	
	/**
	 * Accumulation is a no-op here; the totals come only from the CallerData.
	 */
	@Override
	public void addToCumulativeInvocationCount(long count)
	{		
	}
	
	@Override
	public void addToCumulativeResponseTime(long responseTime)
	{
	}
	
    @Override
	public void addToCumulativeWorkTime(long workTime)
	{
	}
    
    @Override
    public Object clone()
    {
    	// The clone shares the same CallerData reference, so both nodes report the same live
    	// figures. The parent link is not copied and stays null until setParent is called on the
    	// clone.
    	SurveyDataCallerContext clone = new SurveyDataCallerContext(null,caller);
    	
    	clone.displayName = this.displayName;
    	clone.internalName = this.internalName;
    	clone.uniqueId = this.uniqueId;
        
		return clone;
    }
    
    @Override
    public boolean hasChildren()
    {		
    	return false;
    }
    
    @Override
	public void resetCumulativeValues()
	{	
	}    

	/**
	 * Only stores the link; the parent's child list is left untouched.
	 */
	@Override
	public void setParent(ISurveyData invocationTypeData)
	{
		this.parent = invocationTypeData;	
	}
	
	@Override
	public boolean isMutable()
	{
		boolean val = false;
		if (caller != null) val = caller.isInstrumentationMutable();
		return val;
	}
}
