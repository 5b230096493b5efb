/*
 * Presents one caller's CallerData as an ISurveyData node whose cumulative invocation count,
 * response time and work time are sums over the children added through addChild. Identity,
 * changed-by and the survey flag come from the wrapped CallerData, and the display name is
 * resolved through Method.getMethod with the stored host and jvmid. The node never has a parent,
 * reports itself as non-mutable and enabled, and its callee sequence is zero.
 */
package com.sydalia.javaperf.ixp.service;

import com.sydalia.javaperf.ixp.interfaces.ISurveyData;
import com.sydalia.javaperf.util.xml.XMLEncoder;

import java.util.ArrayList;
import java.util.List;

public class SurveyDataCallerAggregator implements ISurveyData
{
    /**
     * Shared rather than copied by clone; when it is null, most getters return null or false.
     */
    private CallerData caller;
    private List children;
    private long cumulativeInvocationCount;
    private long cumulativeResponseTime;
    private long cumulativeWorkTime;
    private String host;
    private String jvmid;
   
    /**
     * Keeps only the CallerData of the given wrapper; the totals start at zero.
     */
    public SurveyDataCallerAggregator (String host, String jvmid, SurveyDataCallerData caller)
    {
        this.host = host;
        this.jvmid = jvmid;
        this.caller = caller.getCaller();
    }
    
    /**
     * Used only by clone, which fills every field except children.
     */
    private SurveyDataCallerAggregator()
    {
    }

    public int getCalleeSequence()
    {
        return 0;
    }

    /**
     * Replaces the list without recomputing the cumulative totals.
     */
    public void setChildren(List children)
    {
        this.children = children;
    }
    
    /**
     * Creates the list on first use, so callers always get a list to add to; hasChildren does not
     * trigger this.
     */
    public List getChildren()
    {
        if (children == null)
        {
            children = new ArrayList();
        }
        return children;
    }

    public long getCumulativeInvocationCount()
    {
        return cumulativeInvocationCount;
    }

    public long getCumulativeResponseTime()
    {
        return cumulativeResponseTime;
    }

    public long getCumulativeWorkTime()
    {
        return cumulativeWorkTime;
    }

    public String getDataType()
    {
        return "caller";
    }

    public String getDisplayName()
    {
        String val = null;

        if (caller != null)
        {
            // When no Method is found for the id, the name stays null.
            Method method = Method.getMethod(host, jvmid, caller.getCallerMethodId());
            if(method != null)
                val = Method.getMethod(host, jvmid, caller.getCallerMethodId()).getDisplayName();
        }

        return val;
    }

    public boolean isInstrumentationEnabled()
    {
        return true;
    }

    public boolean isSurveyEnabled()
    {
        boolean b = false;

        if (caller != null)
        {
            b = caller.isSurveyEnabled(); 
        }

        return b;
    }

    public String getInstrumentationType()
    {
        return caller.getInstrumentationType();
    }

    public String getInternalName()
    {
        String val = null;

        if (caller != null)
        {
            // The method id is XML-encoded to form the internal name.
            val = XMLEncoder.encode(caller.getCallerMethodId());
        }

        return val;
    }

    public String getLastChangedBy()
    {
        String val = null;

        if (caller != null)
        {
            val = caller.getChangedBy();
        }

        return val;
    }

    /**
     * Integer division of the summed response time by the summed invocations, with zero
     * invocations giving 0. Example: 1000 over 3 gives 333.
     */
    public long getMeanResponseTime()
    {
        long retVal = 0;

        if (getCumulativeInvocationCount() != 0)
        {
            retVal = getCumulativeResponseTime()/getCumulativeInvocationCount();
        }

        return retVal;
    }

    public boolean isMutable()
    {
        return false;
    }

    /**
     * Ignored, since this node has no parent.
     */
    public void setParent(ISurveyData invocationTypeData)
    {
    }

    public ISurveyData getParent()
    {
        return null;
    }

    public String getParentUniqueId()
    {
        return null;
    }

    public String getUniqueId()
    {
        String val = null;

        if (caller != null)
        {
            val = caller.getCallerMethodId();
        }

        return val;
    }

    /**
     * Adds the child's three cumulative values to this node's totals at the time of adding; later
     * changes to the child are not reflected.
     */
    public void addChild(ISurveyData child)
    {
        this.getChildren().add(child);
        addToCumulativeInvocationCount(child.getCumulativeInvocationCount());
        addToCumulativeResponseTime(child.getCumulativeResponseTime());
        addToCumulativeWorkTime(child.getCumulativeWorkTime());
    }

    public void addToCumulativeInvocationCount(long count)
    {
        cumulativeInvocationCount += count;
    }

    public void addToCumulativeResponseTime(long responseTime)
    {
        cumulativeResponseTime += responseTime;
    }

    public void addToCumulativeWorkTime(long workTime)
    {
        cumulativeWorkTime += workTime;
    }
    
    /**
     * The clone has no children, keeps the same host and jvmid, and it shares the same CallerData
     * reference.
     */
    public Object clone()
    {
        SurveyDataCallerAggregator clone = new SurveyDataCallerAggregator();

        clone.cumulativeInvocationCount = cumulativeInvocationCount;
        clone.cumulativeResponseTime = cumulativeResponseTime;
        clone.cumulativeWorkTime = cumulativeWorkTime;
        clone.caller = caller;
        clone.host = host;
        clone.jvmid = jvmid;

        return clone;
    }
    
    public boolean hasChildren()
    {
        return children != null && children.size()>0;
    }
    
    /**
     * Zeroes the totals but keeps the children list.
     */
    public void resetCumulativeValues()
    {
        cumulativeInvocationCount = 0;
        cumulativeResponseTime = 0;
        cumulativeWorkTime = 0;
    }
}
