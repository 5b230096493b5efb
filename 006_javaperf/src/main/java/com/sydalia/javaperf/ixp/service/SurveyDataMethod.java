/*
 * Adapts one instrumented Method to the survey tree. Its counters, flags and invocation type come
 * live from the method's callee data. When the method has caller contexts, each context becomes a
 * SurveyDataCallerData child at construction. The getters fall back to zero, false or null when
 * the Method is absent, or, for callee-based values, when its callee data is absent. setParent
 * both stores the link and registers this node in the parent's child list. The addTo and reset
 * methods do nothing. clone rebuilds the node from the same Method and then copies the existing
 * children.
 */
package com.sydalia.javaperf.ixp.service;

import com.sydalia.javaperf.ixp.interfaces.ISurveyData;
import com.sydalia.javaperf.util.xml.XMLEncoder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Survey Data for Methods.
 *
 */
public class SurveyDataMethod implements ISurveyData
{
	/** Link to parent data */
	private ISurveyData parent;
	/** Child list */
	private List<ISurveyData> children;
	/** Method data */
	private Method method;
	/** host name */
	private String host;
	/** jvm id */
	private String jvmid;
	
    
	/**
	 * the normal constructor.
	 * @param host host name
	 * @param jvmid jvm id
	 * @param method Method object
	 */
	public SurveyDataMethod(String host, String jvmid, Method method)
	{
		// host and jvmid are assigned before makeChildren runs, because each caller child copies
		// them from this object.
		this.host = host;
		this.jvmid = jvmid;
		
		if (method != null)
		{
			this.method = method;			
			// Children are built only when the method reports caller contexts; otherwise the list
			// stays null until getChildren creates an empty one.
			if (method.hasCallerContexts())
				this.setChildren(makeChildren(method));
		}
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
		if (children == null)
			children = new ArrayList<ISurveyData>();
		return children;
	}
	
	@Override
	public long getCumulativeInvocationCount()
	{
		// Both checks are needed: with either the Method or its callee data missing, the count is
		// 0. The response-time and work-time getters below follow the same rule.
		long val = 0l;
		if (method != null)
			if (method.getCallee() != null)
				val = method.getCallee().getInvocationCount();
		return val;
	}
	
	@Override
	public long getCumulativeResponseTime()
	{
		long val = 0l;
		if (method != null)
			if (method.getCallee() != null)
				val = method.getCallee().getResponseTime();
		return val;
	}
	
	@Override
	public long getCumulativeWorkTime()
	{
		long val = 0l;
		if (method != null)
			if (method.getCallee() != null)
				val = method.getCallee().getWorkTime();
		return val;
	}
	
	@Override
	public String getDataType()
	{
		return "callee";
	}
	
	@Override
	public String getDisplayName()
	{
		String val = null;
		if (method != null)
			val = method.getDisplayName();
		return val;
	}

	@Override
	public boolean isInstrumentationEnabled()
	{
		boolean val = false;
		if (method != null)
			if (method.getCallee() != null)
				val = method.getCallee().isEnabled();
		return val;
	}
	
	@Override
	public boolean isSurveyEnabled()
	{
		boolean b = false;
		if (method != null)
			if (method.getCallee() != null)
				b = method.getCallee().isSurveyEnabled();
		return b;
	}
	
	@Override
	public String getInstrumentationType()
	{
		String val = null;
		if (method != null)
			val = method.getCalleeInstrumentationType();
		return val;
	}
	
	@Override
	public String getInternalName()
	{
		String val = null;
		// The internal name is the XML-encoded method internal name, while getUniqueId returns the
		// method's unique ID without encoding.
		if (method != null)
			val = XMLEncoder.encode(method.getInternalName());
		return val;
	}

	/**
	 * Gets the Invocation Type of the method's callee data.
	 * @return the Invocation Type, if any, otherwise null
	 */
	public String getInvocationType()
	{
		// Null when there is no Method or no callee data.
		String val = null;
		if (method != null)
			if (method.getCallee() != null)
				val = method.getCallee().getInvocationType();
		return val;
	}
	
	@Override
	public String getLastChangedBy()
	{
		String val = null;
		if (method != null)
			if (method.getCallee() != null)
				val = method.getCallee().getChangedBy();
		return val;
	}

	@Override
	public long getMeanResponseTime()
	{
		long retVal = 0;
		// Truncating division: 2000 ms over 3 calls gives 666. A zero count returns 0 without
		// dividing.
		if(getCumulativeInvocationCount() != 0)
		{
			retVal = getCumulativeResponseTime()/getCumulativeInvocationCount(); 
		}
		return retVal;
	}
	
	@Override
	public boolean isMutable()
	{
		boolean val = false;
		if (method != null)
			if (method.getCallee() != null)
				val = method.getCallee().isInstrumentationMutable();
		return val;
	}
	
	@Override
	public void setParent(ISurveyData parent)
	{
		// Besides storing the link, setParent appends this node to parent.getChildren(). Calling
		// it again with the same parent therefore adds a second entry, and the node is never
		// removed from an earlier parent's list.
		this.parent = parent;
		if (parent != null)
			parent.getChildren().add(this);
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
		String val = null;
		if (method != null)
			val = method.getUniqueId();
		return val;
	}
	
	/**
	 * No-op; the totals are read from the method's callee data only.
	 */
	@Override
	public void addToCumulativeInvocationCount(long count)
	{
		
	}
	
	@Override
	public void  addToCumulativeResponseTime(long responseTime)
	{
		
	}
	
    @Override
	public void addToCumulativeWorkTime(long workTime)
	{
    	
	}
    
    @Override
    public Object clone()
    {
		// The constructor already builds caller children from the same Method. When this node has
		// children, they are then replaced below by clones of this node's own children.
		SurveyDataMethod clone = new SurveyDataMethod(this.host,this.jvmid,this.method);
		
		if (this.hasChildren())
		{
			Iterator<ISurveyData> iChildren = this.getChildren().iterator();
		
			List<ISurveyData> newChildren = new ArrayList<ISurveyData>();
			
			while(iChildren.hasNext())
			{
				ISurveyData child = iChildren.next();
				// Each child is cloned and pointed at the new node, so the copied subtree
				// references the copy rather than the original.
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
	}
    
    /**
     * Make caller data children from the method's caller contexts.
     * @param method Method data
     * @return List of Children
     */
    private List<ISurveyData> makeChildren(Method method)
    {
    	// Wraps each CallerData from the method's caller contexts in its own node, sharing this
    	// node's host and JVM id and keeping the iteration order.
    	List<ISurveyData> children = new ArrayList<ISurveyData>();
    	
    	Iterator<CallerData> iCallers = method.getCallerContexts().iterator();
    	while (iCallers.hasNext())
    	{
			CallerData caller  = iCallers.next();
			
			ISurveyData child = new SurveyDataCallerData(this.host,this.jvmid,caller);
			
			// Runs during construction, so the child points at this node before the constructor
			// finishes. SurveyDataCallerData.setParent only stores the link, so no list is
			// modified here.
			child.setParent(this);
			
    		children.add(child);
    	}
    	
    	return children;
    }
}
