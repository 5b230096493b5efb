/*
 * A TreeLeaf places one Method under the branch for its class in the class tree. The leaf stores
 * no figures of its own: each getter reads from the Method or its callee at the time of the call.
 * It falls back to zero, false or null when either of these is absent. The add and reset methods
 * do nothing, so totals change only through the callee.
 */
package com.sydalia.javaperf.ixp.dataviews.classtree;

import com.sydalia.javaperf.ixp.interfaces.ISurveyData;
import com.sydalia.javaperf.ixp.service.Method;

import java.util.ArrayList;
import java.util.List;

public class TreeLeaf implements ISurveyData {
    public void setMethod(Method method) {
        this.method = method;
    }

    public int getCalleeSequence() {
        return 0;
    }

    public String getInstrumentationType() {
        String val = null;
        if (method != null) {
            val = method.getCalleeInstrumentationType();
        }
        return val;
    }

    public void setChildren(List children) {
        this.children = children;
    }

    public List getChildren() {
        if (children == null) {
            children = new ArrayList();
        }
        return children;
    }

    public long getCumulativeInvocationCount() {
        long val = 0;
        // Each call asks the callee again, so the value follows whatever the callee reports now.
        if (method != null && method.getCallee() != null) {
            val = method.getCallee().getInvocationCount();

        }
        return val;
    }

    public long getCumulativeResponseTime() {
        long val = 0;
        if (method != null && method.getCallee() != null) {
            val = method.getCallee().getResponseTime();

        }
        return val;
    }

    public long getCumulativeWorkTime() {
        long val = 0;
        if (method != null && method.getCallee() != null) {
            val = method.getCallee().getWorkTime();
        }
        return val;
    }

    public String getDataType() {
        return "callee";
    }

    /**
     * This is the bare method name; the class path comes from the branches above the leaf.
     */
    public String getDisplayName() {
        String val = null;
        if (method != null) {
            val = method.getMethodName();
        }
        return val;
    }

    public boolean isInstrumentationEnabled() {
        boolean val = false;
        if (method != null && method.getCallee() != null) {
            val = method.getCallee().isEnabled();
        }
        return val;
    }

    public boolean isSurveyEnabled() {
        boolean val = false;
        if (method != null && method.getCallee() != null) {
            val = method.getCallee().isSurveyEnabled();
        }
        return val;
    }

    public String getInternalName() {
        String val = null;
        if (method != null) {
            // For class "a.B" and method "run" this gives "a.B.run". Unlike Method.getInternalName
            // it leaves out the signature, so overloads share this name, while getUniqueId still
            // tells them apart.
            val = method.getClassName() + "." + method.getMethodName();
        }
        return val;
    }

    public String getLastChangedBy() {
        String val = null;
        if (method != null && method.getCallee() != null) {
            val = method.getCallee().getChangedBy();
        }
        return val;
    }

    public long getMeanResponseTime() {
        long retVal = 0;
        // This is integer division, so a response time of 1000 over 3 calls gives 333. A count of
        // zero returns zero rather than dividing.
        if (getCumulativeInvocationCount() != 0) {
            retVal = getCumulativeResponseTime() / getCumulativeInvocationCount();
        }
        return retVal;

    }

    public ISurveyData getParent() {
        return parent;
    }

    /**
     * When the parent is a TreeBranch, this is the branch's dotted full name.
     */
    public String getParentUniqueId() {
        String val = null;
        if (parent != null) {
            val = parent.getUniqueId();
        }
        return val;
    }

    public String getUniqueId() {
        String val = null;
        if (method != null) {
            val = method.getUniqueId();
        }
        return val;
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

    private Method method;
    private List children;
    private ISurveyData parent;

    /**
     * The leaf does not add itself to the parent's children; ClassTreeFactory does that right
     * after construction.
     */
    public TreeLeaf(Method method, ISurveyData parent) {
        this.method = method;
        this.parent = parent;
    }
}
