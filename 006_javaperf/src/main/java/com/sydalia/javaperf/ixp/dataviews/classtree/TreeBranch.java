/*
 * A TreeBranch is a node in the class tree. Each one stands for one segment of a dotted class
 * name, holds its child nodes and keeps a link to its parent. ClassTreeFactory creates one branch
 * per segment and sets the parent itself. Branches carry no measurements: every metric getter
 * returns zero and the add and reset methods do nothing.
 */
package com.sydalia.javaperf.ixp.dataviews.classtree;

import com.sydalia.javaperf.ixp.interfaces.ISurveyData;

import java.util.ArrayList;
import java.util.List;

public class TreeBranch implements ISurveyData {

    private List children;
    private String name;

    public int getCalleeSequence() {
        return 0;
    }

    public String getInstrumentationType() {
        //branches have no instrumentationType
        return null;
    }

    public void setChildren(List children) {
        this.children = children;
    }

    public List getChildren() {
        // The list is created on first access, so ClassTreeFactory can add children straight away,
        // while hasChildren does not create it.
        if (children == null) {
            children = new ArrayList();
        }
        return children;
    }

    public long getCumulativeInvocationCount() {
        return 0;
    }

    public long getCumulativeResponseTime() {
        return 0;
    }

    public long getCumulativeWorkTime() {
        return 0;
    }

    public String getDataType() {
        return "callee";
    }

    public String getDisplayName() {
        return name;
    }

    public boolean isInstrumentationEnabled() {
        return instrumentationEnabled;
    }

    public boolean isSurveyEnabled() {
        return true;
    }

    public String getInternalName() {
        return fullname;
    }

    public String getLastChangedBy() {
        return "";
    }

    public long getMeanResponseTime() {
        long retVal = 0;
        // The invocation count here is always zero, so this returns zero; the check also keeps the
        // division from ever running on zero.
        if (getCumulativeInvocationCount() != 0) {
            retVal = getCumulativeResponseTime() / getCumulativeInvocationCount();
        }
        return retVal;

    }

    public ISurveyData getParent() {
        return parent;
    }

    /**
     * fullname is the dotted path from the root, for example "com.foo" for segment "foo" under
     * "com". It serves as both the internal name and the unique id.
     */
    public TreeBranch(String name, String fullname) {
        this.fullname = fullname;
        this.name = name;
    }

    public String getParentUniqueId() {
        String val = null;
        if (parent != null) {
            val = parent.getUniqueId();
        }
        return val;
    }

    public String getUniqueId() {
        return fullname;
    }

    public void addToCumulativeInvocationCount(long count) {
    }

    public void addToCumulativeResponseTime(long responseTime) {
    }

    public void addToCumulativeWorkTime(long workTime) {
    }

    public Object clone() {
        return null;
    }

    public boolean hasChildren() {
        return (children != null && children.size() > 0);
    }

    public void resetCumulativeValues() {
    }

    public void setParent(ISurveyData parent) {
        this.parent = parent;
    }

    public boolean isMutable() {
        return true;
    }

    /**
     * This defaults to true, and nothing in this class changes it.
     */
    boolean instrumentationEnabled = true;
    private String fullname;
    private ISurveyData parent;
}
