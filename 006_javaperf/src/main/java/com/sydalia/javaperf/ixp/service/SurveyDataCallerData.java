/*
 * Wraps a single CallerData as a survey node identified by the caller's method ID. Its display
 * name is resolved through the Method lookup, using the host and JVM id given at construction.
 * Counts and flags are read live from the CallerData, while work time is always 0 and every add
 * and reset method does nothing. The child list is created lazily on the first getChildren call
 * and can be replaced with setChildren; the parent link is only stored. SurveyDataMethod creates
 * one of these nodes per caller context of a method.
 */
package com.sydalia.javaperf.ixp.service;

import com.sydalia.javaperf.ixp.interfaces.ISurveyData;
import com.sydalia.javaperf.util.xml.XMLEncoder;

import java.util.ArrayList;
import java.util.List;

/**
 * Survey Data for Callers.
 *
 */
public class SurveyDataCallerData implements ISurveyData
{
	/** Link to parent data */
	ISurveyData parent;
	/** Caller object */
	private CallerData caller;
	/** host name */
	private String host;
	/** jvm id */
	private String jvmid;
	/** children */
	private List<ISurveyData> children;
	
	/**
	 * Get the caller object.
	 * @return the caller
	 */
	public CallerData getCaller()
	{
		return caller;
	}
	

	/**
	 * host and jvmid are kept only to look up the caller's Method for the display name and to pass
	 * on to clones.
	 */
	public SurveyDataCallerData(String host, String jvmid, CallerData caller)
	{
		this.host = host;
		this.jvmid = jvmid;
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
	
	@Override
	public void setChildren(List<ISurveyData> children)
	{
		this.children = children;
	}
	
	@Override
	public List<ISurveyData> getChildren()
	{
		// Lazily creates and keeps an empty list, so getChildren never returns null and additions
		// made through the returned list persist.
		if (children == null)
			children = new ArrayList<ISurveyData>();
		return children;
	}
	
	@Override
	public long getCumulativeInvocationCount()
	{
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
		// NOT APPLICABLE AT THIS LEVEL
		return 0l;
	}
	
	@Override
	public String getDataType()
	{
		return "caller";
	}
	
	@Override
	public String getDisplayName()
	{
		// Returns null when there is no CallerData, or when no Method is found for this host, JVM
		// id and caller method ID.
		String val = null;
		if (caller != null)
		{
			Method method = Method.getMethod(host, jvmid, caller.getCallerMethodId());
			if (method != null)
				val = Method.getMethod(host, jvmid, caller.getCallerMethodId()).getDisplayName();
		}
		return val;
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
	public String getInstrumentationType()
	{
		String val = null;
		if (caller != null)
			val = caller.getInstrumentationType();
		return val;
	}
	
	@Override
	public String getInternalName()
	{
		String val = null;
		// The internal name is the XML-encoded caller method ID, while getUniqueId returns the
		// same ID unencoded.
		if (caller != null)
			val = XMLEncoder.encode(caller.getCallerMethodId());
		return val;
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
		// Truncating integer division, so 900 ms over 7 calls gives 128. A zero count returns 0
		// rather than dividing.
		if(getCumulativeInvocationCount() != 0)
		{
			retVal = getCumulativeResponseTime()/getCumulativeInvocationCount(); 
		}
		return retVal;
	}

	
	@Override
	public void setParent(ISurveyData parent)
	{
		// Only records the link; the parent's child list is left untouched.
		this.parent = parent;
	}
	
	@Override
	public boolean isMutable()
	{
		boolean val = false;
		if (caller != null)
			val = caller.isInstrumentationMutable();
		return val;
	}
	
	@Override
	public ISurveyData getParent()
	{
		return this.parent;
	}
	
	@Override
	public String getParentUniqueId()
	{
		String returnVal = null;
		if (parent != null)
			returnVal = parent.getUniqueId(); 
		return returnVal;
	}
	
	@Override
	public String getUniqueId()
	{
		String val = null;
		if (caller != null)
			val = caller.getCallerMethodId();
		return val;
	}
	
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
    	// NOT APPLICABLE AT THIS LEVEL
	}
    
    @Override
    public Object clone()
    {
		// Shallow copy that shares the same CallerData. Children and parent are not carried over,
		// so the clone starts with no children and a null parent.
		SurveyDataCallerData clone =
				new SurveyDataCallerData(this.host,this.jvmid,this.caller);
		
		return clone;
    }
    
    @Override
    public boolean hasChildren()
    {		
    	// Returns false both for a list that was never created and for an empty one.
    	return (children != null && children.size() > 0);
    }
    
    @Override
	public void resetCumulativeValues()
	{	
	}
}
