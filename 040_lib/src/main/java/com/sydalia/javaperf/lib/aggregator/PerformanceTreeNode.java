/*
 * Holds one node of an aggregated call tree. Each node keeps the statistics gathered for one
 * invocation identifier: counts, SLA buckets, elapsed, work and CPU times, and a sum of squares.
 * It also keeps optional SQL contributor and exception records and child nodes keyed by their
 * identifier. initialize resets a node for reuse, merge and addStatistics fold another tree into
 * this one, and appendIndentedString renders the subtree as nested invocation XML. The
 * writeObject/readObject pairs store the tree either recursively or one node at a time through an
 * explicit Stack. For Lock nodes the captured arguments are held lazily and turned into a hash
 * when the node is written out.
 */
package com.sydalia.javaperf.lib.aggregator;

import com.sydalia.javaperf.lib.xml.XMLEncoder;
import com.sydalia.shared.util.hash.ConsistentHashValue;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.Stack;

public class PerformanceTreeNode implements Serializable {
	private static final long serialVersionUID = 8004110721127798644L;

	/**
	 * Values for connectivityType. Only the exit-point value is tested here (isExitPoint); the
	 * number itself is written out as connectivity_type.
	 */
	public static final int NODE_CONNECTIVITY_NONE = 0;
    public static final int NODE_CONNECTIVITY_ENTRY_POINT = 1;
    public static final int NODE_CONNECTIVITY_EXIT_POINT = 2;

    String httpMethod;
	String type;

    int connectivityType = NODE_CONNECTIVITY_NONE;

    public int lwpid = 0;
    public InvocationIdentifier invocationIdentifier;
    long invocations;
    SLA sla;
    long duration;
    long minDuration;
    /**
     * initialize sets this to Long.MAX_VALUE, so the first Math.min in addStatistics takes the
     * addend's minimum.
     */
    long maxDuration;
    long workTime;
    long maxWorkTime;
    /**
     * Summed rather than recomputed when nodes merge. The XML output scales it with 6 instead of
     * the 3 used for plain times, matching squared durations.
     */
    long sumSquares;
    long CPUDuration;
	long CPUWorkTime;
	long maxCPUDuration;
	
    /**
     * Capacity handed to SQLContributors when getSQLContributors creates it; initialize resets it.
     */
    int maxSQLContributors;
    /**
     * Stays null until getSQLContributors is called. writePrimitives writes a flag byte so a
     * reader can tell null from an empty set.
     */
    SQLContributors SQLContributors = null;

    /**
     * Captured arguments of a Lock invocation. Because it is transient, writePrimitives replaces
     * it with lockIdentificationHash and drops it before writing.
     */
    transient Object lazyLockIdentificationObject = null;
    /**
     * Zero means no hash yet; isLock and the lock_hash attribute both treat zero as unset.
     */
    public long lockIdentificationHash;

    MethodExceptions methodExceptions = null;
    /**
     * Keyed by InvocationIdentifier so that merge can find the child matching a source node.
     */
    ChildrenMap children = new ChildrenMap();
    /**
     * Transient, so default deserialization loses it. Only the Stack-based readObject sets it, on
     * each placeholder child.
     */
    transient PerformanceTreeNode parent;

    String destination = null;
    /**
     * Leaves every statistic at its Java default. The Stack-based readObject uses it for
     * placeholders that readPrimitives then fills.
     */
    public PerformanceTreeNode() {
	}
	
    public PerformanceTreeNode(Event event, InvocationIdentifier invIdent, int maxSQLS, Object capturedArguments) {
        initialize(event, invIdent, maxSQLS, capturedArguments);
	}

    /**
     * Resets every field so a pooled node can be reused; existing SQLContributors and
     * MethodExceptions objects are reinitialized rather than replaced. With a null event the type
     * is null, so no lock arguments are kept, and sla keeps whatever value it had.
     */
    public void initialize(Event event, InvocationIdentifier iI, int maxSQLS, Object capturedArguments) {
        invocationIdentifier = iI;
        connectivityType = NODE_CONNECTIVITY_NONE;
		if(event != null) {
	    httpMethod = event.httpMethod;
	    type = event.type;                
	    lwpid = event.lwpid;
	} else {
	    httpMethod = null;
	    type = null;
	    lwpid = 0;
	}
        // Arguments are kept only for Lock nodes. The hash is cleared in both branches so it is
        // recomputed from the new arguments.
        if (capturedArguments != null && "Lock".equals(type)) {
            lazyLockIdentificationObject = capturedArguments;
            lockIdentificationHash = 0l;
        } else {
            lazyLockIdentificationObject = null;
            lockIdentificationHash = 0l;
        }
        invocations = 0;
	    if(event != null) {
	        // The SLA object is picked from the type and the event depth.
	        sla = SLA.getSLA(type, event.getDepth());
	    }
	duration = 0;
	minDuration = Long.MAX_VALUE;
	maxDuration = 0;
	workTime = 0;
	maxWorkTime = 0;
	sumSquares = 0;
	CPUDuration = 0;
	maxCPUDuration = 0;
	CPUWorkTime = 0;
	maxSQLContributors =  maxSQLS;
        if(SQLContributors != null) {
            SQLContributors.initialize(maxSQLS);
        }
        if(methodExceptions != null) {
            methodExceptions.initialize();
        }
        children.clear();
        parent = null;
        destination = null;
    }

    public int getConnectivityType() {
        return connectivityType;
    }

    public void setConnectivityType(int connectivityType) {
        this.connectivityType = connectivityType;    
    }

    /**
     * Emits one invocation element, then the SQL contributors, exceptions and each child inside
     * it, recursing through the whole subtree. indent grows by 2 per level and is passed on, but
     * no whitespace is added here. invocationIdentifier and sla must be non-null or this throws
     * NullPointerException.
     */
    public void appendIndentedString(StringBuffer retVal, int indent) {
        retVal.append("<invocation ");

        AggregatorHelper.attribute(retVal, "type", type);
        StringBuffer cmStr = new StringBuffer(invocationIdentifier.getFullName());

        AggregatorHelper.attribute(retVal, "name", XMLEncoder.encode(cmStr.toString()));
        AggregatorHelper.attribute(retVal, "nameHash", Long.toString(getNameHashCode()));

        AggregatorHelper.attribute(retVal, "destination", getDestination());
        if (httpMethod != null)
            AggregatorHelper.attribute(retVal, "urimethod", httpMethod);

        AggregatorHelper.attribute(retVal, "invocations_count", Long.toString(invocations));
        AggregatorHelper.attribute(retVal, "red_sla_count", Long.toString(sla.getRedSLACount()));
        AggregatorHelper.attribute(retVal, "yellow_sla_count", Long.toString(sla.getYellowSLACount()));
        AggregatorHelper.attribute(retVal, "green_sla_count", Long.toString(sla.getGreenSLACount()));

        AggregatorHelper.attribute(retVal, "work_time", AggregatorHelper.divideLong(workTime, 3));
        AggregatorHelper.attribute(retVal, "max_work_time", AggregatorHelper.divideLong(maxWorkTime, 3));

        AggregatorHelper.attribute(retVal, "service_time_sum", AggregatorHelper.divideLong(duration, 3));
        AggregatorHelper.attribute(retVal, "service_time_min", AggregatorHelper.divideLong(minDuration, 3));
        AggregatorHelper.attribute(retVal, "service_tine_max", AggregatorHelper.divideLong(maxDuration, 3));
        AggregatorHelper.attribute(retVal, "sum_squares", AggregatorHelper.divideLong(sumSquares, 6));
        AggregatorHelper.attribute(retVal, "cpu_total", AggregatorHelper.divideLong(CPUDuration, 3));
        AggregatorHelper.attribute(retVal, "cpu_time_max", AggregatorHelper.divideLong(maxCPUDuration, 3));
        AggregatorHelper.attribute(retVal, "connectivity_type", Integer.toString(connectivityType));
        // The lock hash is computed from the encoded names only if none was cached yet, and is
        // then stored in the node.
        if (lazyLockIdentificationObject != null) {
            String lockMethodNames = XMLEncoder.encode(lazyLockIdentificationObject.toString());
            AggregatorHelper.attribute(retVal, "lock_method_names", lockMethodNames);
            if (lockIdentificationHash == 0l) {
                lockIdentificationHash = ConsistentHashValue.getHashValue(lockMethodNames);
            }
                
        }
        // Still written for nodes whose captured arguments were already hashed and dropped, as
        // after deserialization.
        if (lockIdentificationHash != 0l) {
            AggregatorHelper.attribute(retVal, "lock_hash", Long.toString(lockIdentificationHash));
        }
	retVal.append(">");
        if(SQLContributors != null) {
            SQLContributors.appendIndentedString(retVal, indent + 2);
        }
        if(methodExceptions != null) {
            methodExceptions.appendIndentedString(retVal, indent + 2);
        }
        for (Iterator it = children.values().iterator(); it.hasNext(); ) {
            PerformanceTreeNode child = (PerformanceTreeNode) it.next();
            child.appendIndentedString(retVal, indent + 2);
        }
        retVal.append("</invocation>");
    }

    /**
     * A negative topNSql returns at once. Otherwise this node's SQL set is pruned, with
     * getSQLContributors creating an empty set on nodes that had none, and the call recurses into
     * every child.
     */
    public void removeNotTopNSqls(int topNSql) {
        if(topNSql < 0) {
            return;
        }
        
        getSQLContributors().removeNotTopNSqls();
        for (Iterator it = children.values().iterator(); it.hasNext(); ) {
            PerformanceTreeNode child = (PerformanceTreeNode) it.next();
            child.removeNotTopNSqls(topNSql);
        }
    }
    
    /**
     * Folds each child of source into this node's children; source itself is neither merged nor
     * returned to the pool.
     */
    public void mergeChildren(ThreadStack stack, PerformanceTreeNode source) {
        for (Iterator childrenItr = source.children.values().iterator(); childrenItr.hasNext(); ) {
            PerformanceTreeNode child = (PerformanceTreeNode) childrenItr.next();
            merge(stack, child);
        }    
    }
    
    /**
     * Matching is by invocation identifier. On a match, the source's figures are added to the
     * existing child, the source's children are merged one level down, and source goes back to the
     * stack's free pool when a stack is given. For example, child A with 3 invocations plus source
     * A with 2 leaves A at 5. Without a match, the source node itself, with its subtree, becomes
     * the child, and its parent field is not updated.
     */
    public void merge(IThreadStack stack, PerformanceTreeNode source) {
        PerformanceTreeNode child = children.get(source.getInvocationIdentifier());
        if (child != null) {
            child.addStatistics(stack, source);
            for (Iterator it = source.children.values().iterator(); it.hasNext(); ) {
                child.merge(stack, ((PerformanceTreeNode) it.next()));
            }
            if(stack != null) {
                stack.keepFreePerformanceTreeNode(source);
            }
        } else {
            children.put(source.getInvocationIdentifier(), source);
        }
    }
    /**
     * Absorbs a child that is being removed: its SQL, exceptions and work times count as this
     * node's own. Its children move up via merge with no stack, so nothing is pooled.
     */
    public void mergeFilteredChild(PerformanceTreeNode childNode) {
        //merge SQL contributors
        if (childNode.SQLContributors != null) {
           getSQLContributors().addContrbutors(childNode.SQLContributors);
        }
        if (childNode.methodExceptions != null) {
            getMethodExceptions().addExceptions(childNode.methodExceptions);
        }            
        workTime += childNode.workTime;
        CPUWorkTime += childNode.CPUWorkTime;
        maxWorkTime += childNode.maxWorkTime;
        // The summed maximum is capped at this node's maxDuration; e.g. 40 plus 30 with
        // maxDuration 60 gives 60.
        maxWorkTime = Math.min(maxWorkTime, maxDuration);
                            
        Iterator childrenIterator = childNode.getChildren().values().iterator();
        PerformanceTreeNode child;
        while(childrenIterator.hasNext())
        {
            child = (PerformanceTreeNode)childrenIterator.next();
            merge(null, child);
        }
    }
    /**
     * Drops a whole subtree. The child's total elapsed and CPU time become this node's work time,
     * and its children are not kept. Exceptions are gathered from the whole subtree only when
     * searchExceptions is set.
     */
    public void mergeFilteredBranch(PerformanceTreeNode childNode, boolean searchExceptions) {
        workTime += childNode.duration;
        CPUWorkTime += childNode.CPUDuration;
        maxWorkTime += childNode.maxDuration;
        maxWorkTime = Math.min(maxWorkTime, maxDuration);
        if (searchExceptions) {
            recursiveAddExceptions(childNode);
        }
    }

    public void recursiveAddExceptions(PerformanceTreeNode childNode)
    {
        if (childNode.methodExceptions != null) {
            getMethodExceptions().addExceptions(childNode.getMethodExceptions());
        }
        Iterator childrenNodes = childNode.children.values().iterator();
        PerformanceTreeNode childChildNode;
        while(childrenNodes.hasNext())
        {
            childChildNode = (PerformanceTreeNode)childrenNodes.next();
            recursiveAddExceptions(childChildNode);
        }        
    }
    /**
     * Synchronized on this node, so concurrent adds into the same target run one at a time.
     * Counts, sums and the sum of squares are added, min and max are combined, and sla must be
     * non-null.
     */
    public synchronized void addStatistics(IThreadStack stack, PerformanceTreeNode addend) {
        if (addend.SQLContributors != null) {
            //until SQLContributors == null assume SQLContributors are unused
            getSQLContributors().addContrbutors(addend.SQLContributors);
        }
        if (addend.methodExceptions != null) {
            getMethodExceptions().addExceptions(addend.methodExceptions);
        }

        invocations += addend.invocations;
        sla.add(addend.getSla());

        duration += addend.duration;
        minDuration = Math.min(minDuration, addend.minDuration);
        maxDuration = Math.max(maxDuration, addend.maxDuration);
        workTime += addend.workTime;
        maxWorkTime = Math.max(maxWorkTime, addend.maxWorkTime);
        sumSquares += addend.sumSquares;

        // CPU figures are skipped when the stack reports bad CPU data; with a null stack they are
        // always added.
        if(stack == null || !stack.isBadCPU()) {
            CPUDuration += addend.CPUDuration;
            CPUWorkTime += addend.CPUWorkTime;            
            maxCPUDuration = Math.max(maxCPUDuration, addend.maxCPUDuration);
        }
    }

    public ChildrenMap getChildren() {
        return children;
    }
    /**
     * Clears the current children and reinserts each node from the collection under its own
     * identifier; parent fields are left unchanged.
     */
    public void setChildren(Collection newkids) {
        getChildren().clear();
        Iterator it_kids = newkids.iterator();
        while (it_kids.hasNext()) {
            PerformanceTreeNode kid = (PerformanceTreeNode) it_kids.next();
            getChildren().put(kid.getInvocationIdentifier(), kid);
        }
    }
    public PerformanceTreeNode getParent() {
        return parent;
    }
    public void setParent(PerformanceTreeNode parent) {
        this.parent = parent;
    }
    /**
     * Because the object is created on first call, any caller of this getter makes the node
     * serialize a contributors object from then on.
     */
    public SQLContributors getSQLContributors() {
        if(SQLContributors == null) {
            SQLContributors = new SQLContributors(maxSQLContributors);
        }
        return SQLContributors;
    }
    public MethodExceptions getMethodExceptions() {
        if(methodExceptions == null) {
            methodExceptions = new MethodExceptions();
        }
        return methodExceptions;
    }

    public void setMethodExceptions(MethodExceptions methodExceptions) {
        this.methodExceptions = methodExceptions;
    }

    public InvocationIdentifier getInvocationIdentifier() {
        return invocationIdentifier;
    }

    /**
     * Uses the identifier's toString, while getFullName and the XML name attribute use
     * getFullName.
     */
    public String getName() {
        return invocationIdentifier.toString();
    }
    
    public long getNameHashCode() {
        return invocationIdentifier.getHash();
    }
    /**
     * Changes nothing on this node; it only formats the given name through ClassMethod and returns
     * the result.
     */
    public String setName(String n) {
        return new ClassMethod(n, null, null).toString();
    }
    public String setName(String c, String m) {
        return new ClassMethod(c, m, null).toString();
    }
    public String getHttpMethod() {
        return httpMethod;
    }
    public String getType() {
        return type;
    }
    public String setType(String t) {
        type = t;
        return t;
    }
    public long getInvocationCount() {
        return invocations;
    }
    public long setInvocationCount(long c) {
        invocations = c;
        return c;
    }
    public long getDuration() {
        return duration;
    }
    public long setDuration(long d) {
        duration = d;
        return d;
    }
    public long getWorkTime() {
        return workTime;
    }
    public long setWorkTime(long w) {
        workTime = w;
        return w;
    }
    public long getMaxWorkTime() {
       return maxWorkTime;
    }
    public void setMaxWorkTime(long maxWorkTime) {
        this.maxWorkTime = maxWorkTime;
    }        
    public long getWorkCPUTime() {
        return CPUWorkTime;
    }
    public long setWorkCPUTime(long w) {
        CPUWorkTime = w;
        return w;
    }
	public long getMaxCPUTime() {
		return maxCPUDuration;
	}
	public long setMaxCPUTime(long w) {
		maxCPUDuration = w;
		return w;
	}
	public long getTotalTime() {
        return duration;
    }
    public long getSumSquares() {
        return sumSquares;
    }
    public long setSumSquares(long c) {
        sumSquares = c;
        return c;
    }
    public long getMinResponse() {
        return minDuration;
    }
	public void setMinResponseTime(long minResponseTime) {
		this.minDuration = minResponseTime;
	}
    public long getMaxResponse() {
        return maxDuration;
    }
	public void setMaxResponseTime(long maxResponseTime) {
		this.maxDuration = maxResponseTime;
	}
    public long getCPUDuration() {
        return CPUDuration;
    }
    public long setCPUDuration(long c) {
        CPUDuration = c;
        return c;
    }
	public int getLWPID() {
		return lwpid;
	}	

    public SLA getSla() {
        return sla;
    }

    /**
     * Adds the given counts to the existing SLA; ignored when no SLA was set.
     */
    public void setSla(int greenSla, int yellowSla, int redSla) {
        if (sla != null) {
            sla.add(greenSla, yellowSla, redSla);
        }
    }
    
    /**
     * True while arguments are still pending, or once a non-zero hash exists.
     */
    public boolean isLock() {
        return (lockIdentificationHash != 0l) || (lazyLockIdentificationObject != null);
    }
    
    /**
     * Looks at this node and its direct children only, not at deeper descendants.
     */
    public boolean isLocking() {
        if (isLock()) {
            return true;
        }
        for (Iterator childIterator = children.values().iterator(); childIterator.hasNext(); ) {
            PerformanceTreeNode child = (PerformanceTreeNode) childIterator.next();
            if (child.isLock()) {
                return true;
            }
        }
        return false;
    }
    
    public boolean hasChildren() {
        return !children.isEmpty();
    }

    public void addChild(PerformanceTreeNode node) {
        children.put(node.getInvocationIdentifier(), node);
    }

    /**
     * Writes this node's fields and child count, then pushes the children so the caller can write
     * them without recursion. The reading side must take nodes in the same order the writer pops
     * them.
     */
    void writeObject(ObjectOutputStream oos, Stack stack) throws IOException  {
        writePrimitives(oos);
        oos.writeInt(children.size());
        for (Iterator i = children.values().iterator(); i.hasNext(); ) {
            stack.push(i.next());
        }
    }

    protected void setSQLContributors(SQLContributors contributors) {
        this.SQLContributors = contributors;
    }
    /**
     * Java serialization hook. After the fields, the whole ChildrenMap is written as one object,
     * so deep trees recurse through the map's own serialization.
     */
    private void writeObject(java.io.ObjectOutputStream oos) throws IOException {
        writePrimitives(oos);
        oos.writeObject(children);
    }
    /**
     * Field order here must match readPrimitives exactly. Each nullable field is preceded by a
     * flag byte, 0 for absent and 127 for present; the reader only tests for non-zero.
     */
    private void writePrimitives(ObjectOutputStream oos) throws IOException {
        if (httpMethod != null) {
            oos.writeByte(127);
            oos.writeUTF(httpMethod);
        } else {
            oos.writeByte(0);
        }
        if (type != null) {
            oos.write(127);
            oos.writeUTF(type);
        } else {
            oos.writeByte(0);
        }
        if(invocationIdentifier == null) {
            oos.writeByte(0);
        } else {
            oos.writeByte(127);
            oos.writeObject(invocationIdentifier);
        }
        oos.writeInt(lwpid);
        oos.writeInt(connectivityType);
        oos.writeLong(invocations);
        oos.writeObject(sla);    
	    oos.writeLong(duration);
	    oos.writeLong(minDuration);
	    oos.writeLong(maxDuration);
	    oos.writeLong(workTime);
	    oos.writeLong(maxWorkTime);
	    oos.writeLong(sumSquares);
        oos.writeLong(CPUDuration);
        oos.writeLong(CPUWorkTime);
        oos.writeLong(maxCPUDuration);
        oos.writeInt(maxSQLContributors);
        if(SQLContributors == null) {
            oos.writeByte(0);
        } else {
            oos.writeByte(127);
            oos.writeObject(SQLContributors);
        }
        // Writing changes the node: the captured arguments are replaced by their hash, so only the
        // hash reaches the stream.
        if (lazyLockIdentificationObject != null) {
            String lockMethodNames = lazyLockIdentificationObject.toString();
            lockIdentificationHash = ConsistentHashValue.getHashValue(lockMethodNames);
            lazyLockIdentificationObject = null;
        }
        oos.writeLong(lockIdentificationHash);

        if(methodExceptions == null) {
            oos.writeByte(0);
        } else {
            oos.writeByte(127);
            oos.writeObject(methodExceptions);
        }
        if (destination != null) {
            oos.writeByte(127);
            oos.writeUTF(destination);
        } else {
            oos.writeByte(0);
        }
    }

    /**
     * Reads this node's fields, then pushes one empty placeholder per written child with its
     * parent set to this node. The placeholders are not added to children here.
     */
    void readObject(ObjectInputStream ois, Stack stack) throws IOException, ClassNotFoundException {
        readPrimitives(ois);
        int size = ois.readInt();
        for (int i = 0; i < size; ++i) {
            PerformanceTreeNode node = new PerformanceTreeNode();
            node.setParent(this);
            stack.push(node);
        }
    }
    /**
     * Java serialization hook matching the private writeObject. parent stays null because it is
     * transient and not set here.
     */
    private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
        readPrimitives(ois);
        children = (ChildrenMap)ois.readObject();
    }
    /**
     * Fields whose flag byte is 0 are not assigned and keep their prior value.
     */
    private void readPrimitives(ObjectInputStream ois) throws IOException, ClassNotFoundException {
        if (0 != ois.readByte())
            httpMethod = ois.readUTF();
        if (0 != ois.readByte())
            type = ois.readUTF();
        if(0 != ois.readByte())
            invocationIdentifier = (InvocationIdentifier)ois.readObject();
        lwpid = ois.readInt();
        connectivityType = ois.readInt();
        invocations = ois.readLong();
        sla = (SLA)ois.readObject();

        duration = ois.readLong();
        minDuration = ois.readLong();
        maxDuration = ois.readLong();
        workTime = ois.readLong();
        maxWorkTime = ois.readLong();
        sumSquares = ois.readLong();
        CPUDuration = ois.readLong();
        CPUWorkTime = ois.readLong();
        maxCPUDuration = ois.readLong();
        maxSQLContributors = ois.readInt();
        if(0 != ois.readByte()) {
            SQLContributors = (SQLContributors)ois.readObject();
        }
        // Only the hash survives a round trip; captured arguments are never restored.
        lockIdentificationHash = ois.readLong();
        lazyLockIdentificationObject = null;
        if(0 != ois.readByte()) {
            methodExceptions = (MethodExceptions)ois.readObject();
        }

        if (0 != ois.readByte()) {
            destination = ois.readUTF();
        }
    }

    /**
     * Renders the full subtree as XML, so its cost grows with the size of the tree.
     */
    public String toString() {
        StringBuffer resultSbf = new StringBuffer("");
        appendIndentedString(resultSbf, 0);
        return resultSbf.toString();
    }

    /**
     * While arguments are pending, the hash is recomputed on each call and the arguments are kept,
     * unlike writePrimitives, which drops them.
     */
    public long getLockIdentificationHash() {
        if (lazyLockIdentificationObject != null) {
            String lockMethodNames = lazyLockIdentificationObject.toString();
            lockIdentificationHash = ConsistentHashValue.getHashValue(lockMethodNames);    
        }
        return lockIdentificationHash;
    }

    public boolean isExitPoint() {
        return connectivityType == NODE_CONNECTIVITY_EXIT_POINT;
    }

    public String getShortName() {
        return invocationIdentifier.getShortName();
    }

    public String getFullName() {
        return invocationIdentifier.getFullName();
    }

    public String getDestination() {
        return destination;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    public void setHttpMethod(String httpMethod2) {
        this.httpMethod = httpMethod2;
    }

}
