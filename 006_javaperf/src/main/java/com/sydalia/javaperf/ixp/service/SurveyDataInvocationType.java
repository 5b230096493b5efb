/*
 * Holds aggregated totals for one invocation type, keeping invocation count, response time and
 * work time in its own fields rather than reading them from live data. The totals start from the
 * constructor values, grow through the addTo methods and return to zero with
 * resetCumulativeValues. The name serves as display name, internal name, unique ID and
 * instrumentation type. The node has no parent, because setParent is ignored and getParent returns
 * null. Children are added with addChild or setChildren and are deep-copied by clone.
 */
package com.sydalia.javaperf.ixp.service;

import com.sydalia.javaperf.ixp.interfaces.ISurveyData;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Survey Data for Invocation Types.
 *
 */
public class SurveyDataInvocationType implements ISurveyData
{
	/** Cumulative Invocation Count */
	private long cic;
	/** Cumulative Response Time */
	private long crt;
	/** Cumulative Work Time */
	private long cwt;
	/** Display Name */
	private String name;
	/** Children */
	private List<ISurveyData> children;
	
	/**
	 * Create a new instance of SurveyDataInvocationType.
	 * @param cic Cumulative Invocation Count
	 * @param crt Cumulative Response Time
	 * @param cwt Cumulative Work Time
	 * @param name Name
	 */
	public SurveyDataInvocationType(long cic, long crt, long cwt, 
		String name)
	{
		this.cic = cic;
		this.crt = crt;
		this.cwt = cwt;
		this.name = name;		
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
	 * Returns the name as the instrumentation type.
	 */
	@Override
	public String getInstrumentationType()
	{		
		return this.name;
	}
	
	@Override
	public void setChildren(List<ISurveyData> children)
	{
		this.children = children;
	}
	
	@Override
	public List<ISurveyData> getChildren() 
	{
		// Lazily creates and keeps an empty list, so getChildren never returns null.
		if (children == null)
			children =  new ArrayList<ISurveyData>();
		return children;
	}
	
	@Override
	public long getCumulativeInvocationCount()
	{
		return cic;
	}
	
	@Override
	public long getCumulativeResponseTime()
	{
		return crt;
	}
	
	@Override
	public long getCumulativeWorkTime()
	{
		return cwt;
	}
	
	@Override
	public String getDataType()
	{
		return "invocation-type";
	}
	
	@Override
	public String getDisplayName()
	{
		return this.name;
	}

	/**
	 * Instrumentation and survey always report as enabled here, while isMutable always reports
	 * false.
	 */
	@Override
	public boolean isInstrumentationEnabled()
	{
		return true;
	}
	
	@Override
	public boolean isSurveyEnabled()
	{
		return true;
	}

	@Override
	public String getInternalName()
	{
		return this.name;
	}

	@Override
	public String getLastChangedBy()
	{
		return null;
	}

	@Override
	public long getMeanResponseTime()
	{
		long retVal = 0;
		// Truncating division: 500 ms over 3 calls gives 166. A zero count returns 0 instead of
		// throwing.
		if (getCumulativeInvocationCount() != 0)
		{
			retVal = getCumulativeResponseTime()/getCumulativeInvocationCount();
		}
		return retVal;
	}
	
	/**
	 * Ignored, so getParent and getParentUniqueId always return null for this node.
	 */
	@Override
	public void setParent(ISurveyData parent)
	{
	}
	
	@Override
	public boolean isMutable()
	{
		return false;
	}
	
	@Override
	public ISurveyData getParent()
	{
		return null;
	}
	
	@Override
	public String getParentUniqueId()
	{
		return null;
	}
	
	@Override
	public String getUniqueId()
	{
		return this.name;
	}
	
	/**
	 * Add a child.
	 * @param child the child to add, ignored if null
	 */
	public void addChild(ISurveyData child)
	{
		// Null children are dropped. The child's own parent link is not set here, so a caller that
		// needs it must also call setParent on the child.
		if (child != null)
		{
			if (children == null)
				children = new ArrayList<ISurveyData>();	
			children.add(child);		
		}
	}
	
	@Override
	public void addToCumulativeInvocationCount(long count)
	{
		// Adds with ordinary long arithmetic, so a total pushed past Long.MAX_VALUE wraps to a
		// negative value.
		cic += count;
	}
	
	@Override
	public void addToCumulativeResponseTime(long responseTime)
	{
		crt += responseTime;
	}
	
    @Override
	public void addToCumulativeWorkTime(long workTime)
	{
    	cwt += workTime;
	}
    
    @Override
    public Object clone()
    {
		// The copy starts from the current totals as plain values, so later adds or resets on
		// either object do not affect the other.
		SurveyDataInvocationType clone =
			new SurveyDataInvocationType(this.cic,this.crt,this.cwt,this.name);
		
		if (this.hasChildren())
		{
			Iterator<ISurveyData> iChildren = this.getChildren().iterator();
		
			List<ISurveyData> newChildren = new ArrayList<ISurveyData>();
			
			while(iChildren.hasNext())
			{
				ISurveyData child = iChildren.next();
				// Each child is cloned and re-pointed at the new node, so the copied subtree
				// references the copy and not the original.
				ISurveyData childClone = (ISurveyData)child.clone();
				childClone.setParent(clone);
				newChildren.add(childClone);
			}
			
			clone.setChildren(newChildren);
		}
		
		return clone;
    }
    
    @Override
    public boolean hasChildren()
    {		
    	return (children != null && children.size() > 0);
    }

	@Override
	public void resetCumulativeValues()
	{
		// Zeroes only the three totals; the name and the children are kept.
		cic = 0;
		crt = 0;
		cwt = 0;
	}
}
