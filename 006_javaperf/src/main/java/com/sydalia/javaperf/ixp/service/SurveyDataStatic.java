package com.sydalia.javaperf.ixp.service;

import com.sydalia.javaperf.ixp.interfaces.ISurveyData;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Survey Data with fixed values.
 *
 */
public class SurveyDataStatic implements ISurveyData
{
	/** Link to parent data */
	private ISurveyData parent;
	/** Data type override */
	private String dataType;
	/** Instrumentation type */
	private String instrumentationType;
	/** Last changed by */
	private String lcb;
	/** Display name */
	private String name;
	/** Instrumentation is enabled if true */
	private boolean instrumentationEnabled;
	/** Cumulative Invocation Count */
	private long cic;
	/** Cumulative Response Time */
	private long crt;
	/** Cumulative Work Time */
	private long cwt;
	/** Children */
	private List<ISurveyData> children = new ArrayList<ISurveyData>();
	
	/**
	 * Set the instrumentation type.
	 * @param instrumentationType instrumentation type
	 */
	public void setInstrumentationType(String instrumentationType)
	{
		this.instrumentationType = instrumentationType;
	}

	/**
	 * Normal constructor.
	 * @param parent parent data
	 * @param name name
	 * @param instrumentationEnabled instrumentation is enabled if true
	 * @param dataType data type
	 * @param cic Cumulative Invocation Count
	 * @param crt Cumulative Response Time
	 * @param cwt Cumulative Work Time
	 * @param lcb last changed by
	 */
	public SurveyDataStatic(ISurveyData parent, String name,
		boolean instrumentationEnabled,	String dataType, 
		long cic, long crt, long cwt, String lcb)
	{
		// parent is only stored here; the parent's child list is not updated, unlike setParent.
		this(name, instrumentationEnabled, dataType, cic, crt, cwt, lcb);
		this.parent = parent;
	}

	/**
	 * Alternative constructor.
	 * @param name name
	 * @param instrumentationEnabled instrumentation is enabled if true
	 * @param dataType data type
	 * @param cic Cumulative Invocation Count
	 * @param crt Cumulative Response Time
	 * @param cwt Cumulative Work Time
	 * @param lcb last changed by
	 */
	public SurveyDataStatic(String name, boolean instrumentationEnabled, 
		String dataType, long cic, long crt, long cwt, String lcb)
	{
		this.cic = cic;
		this.crt = crt;
		this.cwt = cwt;
		this.dataType = dataType;
		this.name = name;
		this.instrumentationEnabled = instrumentationEnabled;
		this.lcb = lcb;
	}

	/**
	 * Not Applicable, returns 0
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
		if (children == null)
			children = new ArrayList<ISurveyData>();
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
		return this.dataType;
	}
	
	@Override
	public String getDisplayName()
	{
		return this.name;
	}

	@Override
	public boolean isInstrumentationEnabled()
	{
		return this.instrumentationEnabled;
	}
	
	@Override
	public boolean isSurveyEnabled()
	{
		// Survey is always reported enabled, and isMutable always returns true.
		return true;
	}
	
	@Override
	public String getInstrumentationType()
	{
		return this.instrumentationType;
	}
	
	@Override
	public String getInternalName()
	{
		return this.name;
	}

	@Override
	public String getLastChangedBy()
	{
		return this.lcb;
	}

	@Override
	public long getMeanResponseTime()
	{
		long retVal = 0;
		if(getCumulativeInvocationCount() != 0)
		{
			retVal = getCumulativeResponseTime()/getCumulativeInvocationCount(); 
		}
		return retVal;
	}
	
	@Override
	public void setParent(ISurveyData parent)
	{
		this.parent = parent;
		// Adds itself to the parent's list, so calling this twice with one parent lists this node
		// twice.
		if (parent != null)
			parent.getChildren().add(this);
	}
	
	@Override
	public boolean isMutable()
	{
		return true;
	}
	
	@Override
	public ISurveyData getParent()
	{
		return this.parent;
	}

	@Override
	public String getParentUniqueId()
	{
		if (parent != null)
			return parent.getUniqueId();
		return null;
	}
	
	@Override
	public String getUniqueId()
	{
		// The name serves as unique id and internal name, so siblings with one name share an id.
		return this.name;
	}
	
	@Override
	public void addToCumulativeInvocationCount(long count)
	{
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
    
    /**
     * Deep clone with children.
     * {@inheritDoc}
     */
    @Override
    public Object clone()
    {
		// The copy keeps the same parent reference but is not added to that parent's children.
		SurveyDataStatic clone = new SurveyDataStatic(this.parent, 
			this.name,
			this.instrumentationEnabled,
			this.dataType,
			this.cic,
			this.crt,
			this.cwt,
			this.lcb);
		clone.setInstrumentationType(this.instrumentationType);
		
		if (hasChildren())
		{
			Iterator<ISurveyData> iChildren = getChildren().iterator();
		
			List<ISurveyData> newChildren = new ArrayList<ISurveyData>();
			
			while(iChildren.hasNext())
			{
				ISurveyData child = iChildren.next();
				ISurveyData childClone = (ISurveyData)child.clone();
				// setParent appends each clone to the copy's initial empty list; setChildren then
				// replaces that list, so no child is listed twice.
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
		// Clears only this node's own totals; children keep theirs.
		cic = 0;
		crt = 0;
		cwt = 0;
	}    
}
