/*
 * Holds one aggregation sample: a performance tree of merged invocations, memory data, optional
 * app server metrics, a list of aggregator entries, and the host, JVM and timing values that
 * identify the sample. Worker threads feed completed or failed invocations into the tree through
 * the synchronized process methods. filterInvocations then prunes the tree in three passes. Custom
 * writeObject/readObject move the sample between processes as a fixed sequence of primitives
 * followed by flagged optional sections, and toString renders it as a `<sample>` element. A
 * process-wide limit on lock children is read lazily from a system property and cached in a static
 * field.
 */
package com.sydalia.javaperf.lib.aggregator;

import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.javaperf.util.StringUtilities;
import com.sydalia.shared.util.time.PsDateFormat;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class GlobalData implements Serializable{

	private static final int NO_FILTERING_BY_WORK_TIME_THRESHOLD = -1; //a work time threshold with this value disables filtering by work time, so only service time filtering is done
	private static final long serialVersionUID = -50493144081404070L;
	/**
	 * The class object is looked up once and cached in globalDataClass, which has no initializer
	 * of its own, so the value stored here is kept for the rest of static initialization.
	 */
	private static final Trace trace = Trace.getInstance(
			GlobalData.globalDataClass == null ? (GlobalData.globalDataClass = classForName("com.sydalia." + "javaperf.lib.aggregator.GlobalData")): GlobalData.globalDataClass);
	/**
	 * Renders the datestamp attribute of toString from endTime; the pattern has no time zone, so
	 * the default zone of the formatting JVM applies.
	 */
	public static final SimpleDateFormat dateFormat = new SimpleDateFormat ("MM dd yyyy HH:mm:ss");
	/**
	 * Type given to the summary node built by createSummaryFilteredNode.
	 */
	public static final String TYPE_FILTERED = "Custom";
	public static final String TYPE_EXCEPTION = "EXCEPTION";
	
	/**
	 * Root of the invocation tree; its children map holds the root invocation nodes keyed by
	 * invocationIdentifier, which is the key filterInvocations removes them by.
	 */
	public PerformanceTree performanceTree = new PerformanceTree();
	public MemoryData memoryData = new MemoryData();
	public AppServerMetrics appServerMetrics = null;
	/**
	 * startTime and endTime are in milliseconds; getTimeStamp and getInterval divide them by 1000
	 * to get seconds.
	 */
	public long startTime = 0;
	public long endTime = 0;
	public String startTimeFormattedStr ="";
	public long jvmStartupTime = 0;
	public String jvmName = null;
	public String hostName = null;
	public String instanceID;
	public String vendor = null;
	public long aggInterval = 0;
	public String processId = "N/A";
	/**
	 * Set to the same value as aggInterval by initialize, but not changed by setAggInterval, so it
	 * keeps the first value while aggInterval may be adjusted later.
	 */
	public long configuredAggInterval = 0;

	// system data:
	public long availability = 0;
	public double cpuUsage = 0.0;
	
	// aggregation data:
	public int threadStackCount = 0;
	public int threadStackElementCount = 0;

	/**
	 * Holds AggregatorData objects; toString casts every element to that type, so nothing else may
	 * be added.
	 */
	public List aggregatorDataList = new ArrayList();

	/**
	 * Passed to removeNotTopNSqls just before the tree is serialized; both the constructors
	 * without this argument and the no-arg constructor leave it at -1.
	 */
	public int topNsql = NO_FILTERING_BY_WORK_TIME_THRESHOLD;
	
	// GlobalData statics

	public static int NO_FILTER = 0;
	public static int FILTER_BY_TOTAL = 1;
	public static int FILTER_BY_AVG = 2;
	
	/**
	 * Fallback lock-children limit, used when the property is missing or not an integer.
	 */
	public static final int DEFAULT_VALUE = 10;
	/**
	 * Sentinel meaning the lock-children limit has not been resolved yet; it must stay distinct
	 * from every value the resolution can store.
	 */
	public static final int TO_BE_DEFINED = -1;
	/**
	 * Stored when the property equals UNLIMITED_PARAM; the resolution can never reach it through
	 * parsing because parsed values are clamped to zero or more.
	 */
	public static final int UNLIMITED = -2;
	public static final String UNLIMITED_PARAM = "UNLIMITED";

	/**
	 * Cached lock-children limit, filled in on the first call to getMaxLockChildren and reused by
	 * every later call.
	 */
	public static int maxLockChildren = TO_BE_DEFINED;

	/**
	 * Goes through getMaxLockChildren, so calling it also triggers the one-time resolution.
	 */
	public static boolean unlimitedLockChildren()
	{
		return (getMaxLockChildren() == UNLIMITED);
	}
	
	/**
	 * Resolves the limit from the indepth.j2ee.maxLockChildren property only while the cached
	 * value is TO_BE_DEFINED. Examples: absent gives 10, "UNLIMITED" gives -2, "25" gives 25, "-5"
	 * gives 0, "abc" gives 10 with a warning. The UNLIMITED_PARAM match is case-sensitive, so
	 * "unlimited" fails parsing and falls back to 10.
	 */
	public static int getMaxLockChildren()
	{
		// the first time we will be here maxLockChildren is set to TO_BE_DEFINED
		// indicating it is not set
		// afterwards it holds the resolved limit, or UNLIMITED (no max number of lock children)
		if(maxLockChildren == TO_BE_DEFINED)
		{
			String maxLockChildrenParam = System.getProperty("indepth.j2ee.maxLockChildren");
			
			if(trace.isTraceLevelEnabled(TraceLevel.DEBUG))
				trace.log(TraceLevel.DEBUG, new StringBuffer().append("Locks : value of ").append("indepth.j2ee.maxLockChildren").append(" parameter is [").append(maxLockChildrenParam).append("]").toString());
					
			if(maxLockChildrenParam != null)
			{
				if(maxLockChildrenParam.equals(UNLIMITED_PARAM))
				{
					maxLockChildren = UNLIMITED;
					if(trace.isTraceLevelEnabled(TraceLevel.INFO))
						trace.log(TraceLevel.INFO, new StringBuffer().append("Locks : no max number of lock children according to the value of ").append("indepth.j2ee.maxLockChildren").append(" parameter [").append(UNLIMITED_PARAM).append("]").toString());
				}
				else
				{
					try
					{
						// Clamping to zero keeps a negative property from producing UNLIMITED
						// (-2), or TO_BE_DEFINED (-1), which would force the property to be read
						// again on every call.
						maxLockChildren = Math.max(Integer.parseInt(maxLockChildrenParam), 0);
						if(trace.isTraceLevelEnabled(TraceLevel.INFO))
							trace.log(TraceLevel.INFO, new StringBuffer().append("Locks : max number of lock children set to the value of ").append("indepth.j2ee.maxLockChildren").append(" parameter [").append(maxLockChildren).append("]").toString());
					}
					catch(NumberFormatException nfex)
					{
						maxLockChildren = DEFAULT_VALUE;
						if(trace.isTraceLevelEnabled(TraceLevel.WARNING))
							trace.log(TraceLevel.WARNING, new StringBuffer().append("Locks : value of ").append("indepth.j2ee.maxLockChildren").append(" parameter is [").append(maxLockChildrenParam).append("] but should be [").append(UNLIMITED_PARAM).append("] or integer value, using default value instead [").append(maxLockChildren).append("]").toString());
					}
				}
			}
			else
			{
				maxLockChildren = DEFAULT_VALUE;
				if(trace.isTraceLevelEnabled(TraceLevel.INFO))
					trace.log(TraceLevel.INFO, new StringBuffer().append("Locks : max number of lock children set to default value [").append(maxLockChildren).append("]").toString());
			}
		}
		
		return maxLockChildren;
	}

	/**
	 * Fills the names with placeholders rather than null, so writeObject can pass them to
	 * writeUTF; topNsql stays -1 and the host name is not lowercased here.
	 */
	public GlobalData() {
		startTime = 0;
		jvmName = "jvm";
		hostName = "host";
		vendor = "vendor";
		aggInterval = 0;
	}
	
	/**
	 * Same as the full constructor with topNsql set to -1.
	 */
	public GlobalData(long startTime, long jvmStartupTime, String jvmName, String hostName,String vendor,long aggInterval) {
		initialize(startTime,jvmStartupTime,jvmName,hostName, vendor, aggInterval, -1) ;
	}
	
	public GlobalData(long startTime, long jvmStartupTime, String jvmName, String hostName,String vendor,long aggInterval, int topNsql) {
		initialize(startTime,jvmStartupTime,jvmName,hostName, vendor, aggInterval, topNsql) ;
	}
	
	/**
	 * Null vendor, JVM and host names become empty strings because writeObject writes them with
	 * writeUTF, which cannot take null. The host name is lowercased only on this path, not in
	 * setHostname. configuredAggInterval starts equal to aggInterval.
	 */
	private void initialize(long startTime, long jvmStartupTime, String jvmName, String hostName,String vendor,long aggInterval, int topNsql) {
		if (vendor == null) vendor = "";
		if (jvmName == null) jvmName = "";
		this.startTime = startTime;
		this.jvmStartupTime = jvmStartupTime;
		this.jvmName = jvmName;
		if (hostName != null) {
			this.hostName = StringUtilities.lower(hostName);
		} else {
			this.hostName = "";
		}
		this.vendor = vendor;
		this.aggInterval = aggInterval;
		this.configuredAggInterval = aggInterval;
		this.topNsql = topNsql;
	}
	
	/**
	 * Uses the element on top of the stack: its tree node is merged into the performance tree
	 * first and its statistics added second. Synchronizing on this instance keeps concurrent
	 * threads from updating the tree at the same time. The cpuUsage, totalStartTime and
	 * traceThreshold arguments are not read here.
	 */
	public synchronized void processCompleteInvocation(IThreadStack threadStack, long cpuUsage, long totalStartTime, long traceThreshold) {
		ThreadStackElement tse = threadStack.peek();
		this.performanceTree.merge(threadStack, tse.treeNode);
		this.performanceTree.addStatistics(threadStack,tse.treeNode);
	}
	
	/**
	 * Copies the exceptions recorded on the top element's tree node into the tree-level exception
	 * totals; a node with no recorded exceptions has a null methodExceptions and adds nothing.
	 */
	public synchronized void processExceptionInvocation(IThreadStack threadStack) {
	
	ThreadStackElement tse = threadStack.peek();
	MethodExceptions me = tse.treeNode.methodExceptions;
	if(me != null)
		this.performanceTree.getMethodExceptions().addExceptions(me);
	
	}
	
	public long getStartTime()	{
		return this.startTime;
	}

	public void setStartTime(long startTime)	{
		this.startTime = startTime;
	}

	public long getEndTime()	{
		return this.endTime;
	}

	public void setEndTime(long endTime)	{
		this.endTime = endTime;
	}
	
	public void setHostname(String host) {
		this.hostName=host;
	}
	
	public void setJVMName(String jvm) {
		this.jvmName = jvm;
	}

	public String getHostname() {
		return this.hostName;
	}

	public String getJVMName() {
		return this.jvmName;
	}

	public String getVendor() {
		return this.vendor;
	}

	public long getJvmStartupTime() {
		return this.jvmStartupTime;
	}
	
	public void setJvmStartupTime(long jvmStartupTime) {
		this.jvmStartupTime = jvmStartupTime;
	}
	
	public long getAvailability() {
		return this.availability;
	}

	public void setAvailability(long availability) {
		this.availability = availability;
	}

	public void setCPUUsage(double usage) {
		this.cpuUsage = usage;
	}

	public double getCPUUsage() {
		return this.cpuUsage;
	}

	public MemoryData getMemoryData() {
		return this.memoryData;
	}

	/**
	 * Parses the string into the existing MemoryData object, whereas the overload taking a
	 * MemoryData replaces the object.
	 */
	public void setMemoryData(String data) {
		this.memoryData.initialize(data);
	}
	
	public AppServerMetrics getAppServerMetrics() {
		return this.appServerMetrics;
	}
	
	public void setAppServerMetrics(AppServerMetrics data) {
		this.appServerMetrics = data;
	}
	
	public long getAggInterval() {
		return this.aggInterval;
	}

	public void setAggInterval(long aggInterval) {
		this.aggInterval = aggInterval;
	}

	public List getAggregatorDataList() {
		return this.aggregatorDataList;
	}

	public int getThreadStackCount() {
		return this.threadStackCount;
	}
	
	public void setThreadStackCount(int count) {
		this.threadStackCount = count;
	}
	
	public int getThreadStackElementCount() {
		return this.threadStackElementCount;
	}

	public void setThreadStackElementCount(int count) {
		this.threadStackElementCount = count;
	}

	public long getConfiguredAggInterval() {
		return this.configuredAggInterval;
	}

	public void setConfiguredAggInterval(long configuredAggInterval) {
		this.configuredAggInterval = configuredAggInterval;
	}


	/**
	 * Writes twelve primitive and string fields in a fixed order, then four optional sections,
	 * each preceded by 0x7f when present or 0x00 when null. readObject must read them back in
	 * exactly this order. Writing also changes the live object: SQL nodes outside the top topNsql
	 * are removed from the tree, and the app server metrics are flattened.
	 */
	private void writeObject(ObjectOutputStream oos) throws IOException {
	        // write some general data first
		try{
			oos.writeLong(this.startTime);
			oos.writeLong(this.jvmStartupTime);
			oos.writeLong(this.endTime);
			oos.writeUTF(this.jvmName);
			oos.writeUTF(this.hostName);
			oos.writeUTF(this.vendor);
			oos.writeLong(this.aggInterval);
			oos.writeLong(this.configuredAggInterval);
			oos.writeLong(this.availability);
			oos.writeDouble(this.cpuUsage);
			oos.writeInt(this.threadStackCount);
			oos.writeInt(this.threadStackElementCount);

			if(this.aggregatorDataList != null) {
				oos.writeByte(0x7f);
				oos.writeObject(this.aggregatorDataList);
			}
			else {
				oos.writeByte(0x00);
			}

			if(this.performanceTree != null){
				// Prunes this.performanceTree in place, so the in-memory sample loses those nodes
				// too, not only the serialized copy.
				this.performanceTree.removeNotTopNSqls(this.topNsql);
				oos.writeByte(0x7f);
				PerformanceTreeSerializer.serialize(oos, this.performanceTree);
			}
			else {
				oos.writeByte(0x00);
			}

			if(this.memoryData != null) {
				oos.writeByte(0x7f);
				oos.writeObject(this.memoryData);
			}
			else {
				oos.writeByte(0x00);
			}
			
			if(this.appServerMetrics != null) {
				this.appServerMetrics.convertToFlatMetrics();
				oos.writeByte(0x7f);
				oos.writeObject(this.appServerMetrics);
			}
			else {
				oos.writeByte(0x00);
			}
		
		}
		catch(Throwable t){
			// rethrow throws t itself, so checked exceptions such as IOException reach the caller
			// unchanged; the throw keyword here only tells the compiler the method ends.
			throw rethrow(t);
		}

	}

	/**
	 * Mirrors writeObject field by field, and any non-zero flag byte means the section follows.
	 * Field initializers do not run when a Serializable class is deserialized. Sections flagged
	 * absent, and fields that writeObject does not write (topNsql, instanceID, processId,
	 * startTimeFormattedStr), therefore hold null or 0 afterwards rather than their declared
	 * defaults.
	 */
	private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {

		this.startTime = ois.readLong();
		this.jvmStartupTime = ois.readLong();
		this.endTime = ois.readLong();
		this.jvmName = ois.readUTF();
		this.hostName = ois.readUTF();
		this.vendor = ois.readUTF();
		this.aggInterval = ois.readLong();
		this.configuredAggInterval = ois.readLong();
		this.availability = ois.readLong();
		this.cpuUsage = ois.readDouble();
		this.threadStackCount = ois.readInt();
		this.threadStackElementCount = ois.readInt();

		if(0 != ois.readByte()) {
			this.aggregatorDataList = (List)ois.readObject();
		}
		if(0 != ois.readByte()) {
			this.performanceTree = PerformanceTreeSerializer.deserialize(ois);
		}
		if(0 != ois.readByte()) {
			this.memoryData = (MemoryData)ois.readObject();
		}
		if(0 != ois.readByte()) {
			this.appServerMetrics = (AppServerMetrics)ois.readObject();
		}

	}

	/**
	 * Integer division truncates; for example, an endTime of 125999 ms gives 125.
	 */
	public long getTimeStamp() {
		// return value in seconds
		return (this.endTime/1000);
	}

	/**
	 * For example, startTime 10000 and endTime 69999 give 59999 ms, truncated to 59 seconds.
	 */
	public long getInterval() {
		// return value in seconds
		return ((this.endTime - this.startTime)/1000);
	}

        /**
         * Builds one `<sample>` element: header attributes from the identity and timing fields and
         * tree totals, then the tree, memory data, app server metrics and each aggregator entry as
         * nested content, and finally the platform CPU usage and aggregator counters. Attribute
         * values are appended as they are.
         */
        public String toString() {
                long localHostAvail = availability;
                long intervalSeconds = getInterval();

                StringBuffer sb = new StringBuffer("<sample");
                sb.append(" timestamp=\"").append(getTimeStamp()).append("\"");
                sb.append(" datestamp").append("=\"").append(dateFormat.format(new Date(this.endTime))).append("\"");
                sb.append(" intervalsecs").append("=\"").append(intervalSeconds).append("\"");
                sb.append(" availsecs=\"").append(localHostAvail).append("\"");
                sb.append(" jvmname=\"").append(this.jvmName).append("\"");
                sb.append(" hostname").append("=\"").append(this.hostName).append("\"");
                sb.append(" vendor").append("=\"").append(this.vendor).append("\"");
                sb.append(" aggintervalsecs").append("=\"").append(this.aggInterval).append("\"");
                // Tree duration is scaled through AggregatorHelper.divideLong with 3 before being
                // written.
                sb.append(" service_time_sum").append("=\"").append(AggregatorHelper.divideLong(this.performanceTree.getDuration(),3)).append("\"");
                sb.append(" invocations_count").append("=\"").append(this.performanceTree.getInvocationCount()).append("\"");
                sb.append(">");

                if (this.performanceTree != null){ this.performanceTree.appendString(sb); }

                if (this.memoryData != null){ this.memoryData.appendString(sb); }
		if (this.appServerMetrics != null) { sb.append(this.appServerMetrics); }

                for(Iterator aggIter = this.aggregatorDataList.iterator(); aggIter.hasNext();) {
                        AggregatorData current = (AggregatorData)aggIter.next();
                        // The argument 2 is passed to every entry's appendXML.
                        current.appendXML(sb, 2);
                }

                sb.append("<platform cpu_usage=\"").append(AggregatorHelper.doubleToString(cpuUsage)).append("\"/>");
                sb.append("<aggregator thread_stacks=\"").append(threadStackCount).append("\" thread_stack_elements=\"").append(threadStackElementCount).append("\"").append("/>");

                // Each sample ends with CRLF, so consecutive samples can be concatenated one per
                // line.
                sb.append("</sample>\r\n");
                return sb.toString();
	}

	public void addAggregatorData(AggregatorData aggregatorData) {
		this.aggregatorDataList.add(aggregatorData);
	}

	/**
	 * Filters the performance tree in three steps:
	 * 1. sorting the root nodes of the performance tree by service time 
	 * 		and removing the lowest ones, so that at most filteringMaxInvocationTrees root nodes remain.
	 * 2. for each remaining root node, merging every sub-tree whose service time is under 
	 * 		the given percentage of the root node service time into its parent node (lock nodes are kept).
	 * 3. if a work time threshold is set, merging every node whose work time is under 
	 * 		the threshold into its parent node (locking nodes are kept).
	 * 
	 * @param filteringMaxInvocationTrees
	 * 		the maximum number of root nodes to keep in the performance tree
	 * @param percent
	 * 		the percentage of root node service time under which sub-trees are filtered
	 * @param workTimeThreshold
	 * 		the work time under which nodes are filtered, or -1 to skip this step
	 * @param searchExceptions
	 * 		whether to search for exceptions in filtered nodes
	 */
	
	public void filterInvocations(int filteringMaxInvocationTrees, int percent, int workTimeThreshold, boolean searchExceptions)
	{
		// Any Throwable is logged at ERROR and not rethrown, so a failure mid-way leaves the tree
		// partly filtered with no signal to the caller.
		try
		{
			if(trace.isTraceLevelEnabled(TraceLevel.DEBUG))
			{
				trace.log(TraceLevel.DEBUG, new StringBuffer().append("Filtering : parameters are: filteringMaxInvocationTrees:")
					.append(filteringMaxInvocationTrees).append(" Percent: ").append(percent).toString());
				if(trace.isTraceLevelEnabled(TraceLevel.DIAGNOSTIC))
				{
					trace.log(TraceLevel.DIAGNOSTIC, new StringBuffer().append("Filtering : PerformanceTree before ").append(this.performanceTree.toString()).toString());
				}
			}
			long startOfFiltering = System.currentTimeMillis();
			
			//step 1 - if we have too many root nodes, we begin with filtering root nodes by service time.
			if (this.performanceTree.children.size() > filteringMaxInvocationTrees){
				
				// For example, 120 root nodes with a maximum of 100 gives 20 to remove.
				int nodesToRemove = this.performanceTree.children.size() - filteringMaxInvocationTrees;
				if(trace.isTraceLevelEnabled(TraceLevel.DEBUG)){
					trace.log(TraceLevel.DEBUG, new StringBuffer().append("Filtering(1) : Number of Invocation Trees to filter is: ")
						.append(nodesToRemove).append(" over ").append(this.performanceTree.children.size()).append(" total Invocation Trees").toString());
				}
				
				Collection c = this.performanceTree.children.values();
				// The array is a snapshot, so removing entries from the children map in the loop
				// below does not disturb the traversal.
				Object[] allNodes = c.toArray();
				// The loop removes the first nodesToRemove entries of this sorted array, which the
				// comment below describes as the lowest service time consumers.
				Arrays.sort(allNodes, new PerformanceTreeNodeServiceTimeComparator());
	
				//remove the lowest service time consumers from the tree
	
				for(int i =0; i < nodesToRemove; i++)
				{
					PerformanceTreeNode toRemove = (PerformanceTreeNode) allNodes[i];
					trace.log(TraceLevel.VERBOSE, new StringBuffer().append("Filtered: ")
						.append(toRemove.getName()).append(" Service Time: ").append(toRemove.duration).toString());
					this.performanceTree.children.remove(toRemove.invocationIdentifier);
					// When searchExceptions is set, exceptions in a discarded root tree are kept
					// in the tree-level totals.
					if (searchExceptions)
						this.performanceTree.recursiveAddExceptions(toRemove);
				}
	
				if(trace.isTraceLevelEnabled(TraceLevel.DEBUG)){
					trace.log(TraceLevel.DEBUG, new StringBuffer().append("Filtering(1) : Successfully filtered ").append(nodesToRemove).append(" Invocation Trees").toString());
				}
			}
			else if(trace.isTraceLevelEnabled(TraceLevel.DEBUG)){
				trace.log(TraceLevel.DEBUG, new StringBuffer().append("Filtering(1) : number of Invocation Trees ").append(this.performanceTree.children.size()).append(" < ").append(filteringMaxInvocationTrees).append(" max Invocation Trees -> nothing to filter at this step").toString());
			}
	
			//step 2 - filter by service time: for each remaining root node, 
			//filter every sub-tree whose service time is under the given percentage 
			//of the root node service time.
			if(trace.isTraceLevelEnabled(TraceLevel.DEBUG)){
				trace.log(TraceLevel.DEBUG, new StringBuffer().append("Filtering(2) : Filtering sub Invocation Tree by ").append(percent).append("% of Root Service Time").toString());
			}
			Iterator rootNodes = this.performanceTree.children.values().iterator();
			while(rootNodes.hasNext()){
				PerformanceTreeNode rootNode  = (PerformanceTreeNode) rootNodes.next();
				// The limit is an absolute duration computed once per root and used at every depth
				// of that root's tree; for example, a root duration of 2000 with percent 5 gives
				// 100, so children under 100 are merged. Integer arithmetic truncates, and percent
				// 0 gives a limit of 0.
				long filterBelowLimit = (rootNode.duration*percent)/100;
				filterByServiceTime(rootNode, rootNode, filterBelowLimit, searchExceptions, 1);
			}
			rootNodes = null;
		
			//step 3 - filter nodes by work time (only if a threshold was set) - for each root node, filter down the tree, excluding locks
			if(workTimeThreshold != NO_FILTERING_BY_WORK_TIME_THRESHOLD){
				rootNodes = this.performanceTree.children.values().iterator();
				while(rootNodes.hasNext()){
					PerformanceTreeNode rootNode  = (PerformanceTreeNode) rootNodes.next();
					filterChildrenByWorkingTime(rootNode, rootNode, workTimeThreshold,1);
				}
			}
			else{
				if(trace.isTraceLevelEnabled(TraceLevel.DEBUG))
					trace.log(TraceLevel.DEBUG, "Filtering(3) by working time threshold is disabled (threshold = " + NO_FILTERING_BY_WORK_TIME_THRESHOLD + ")");
			}
			
			if(trace.isTraceLevelEnabled(TraceLevel.DEBUG)){
				trace.log(TraceLevel.DEBUG, new StringBuffer().append("Filtering successful, the process took ")
				.append(System.currentTimeMillis()-startOfFiltering).append(" ms.").toString());
				if(trace.isTraceLevelEnabled(TraceLevel.DIAGNOSTIC)){
					trace.log(TraceLevel.DIAGNOSTIC, new StringBuffer().append("Filtering : PerformanceTree after ").append(this.performanceTree.toString()).toString());
				}
			}	
		} catch (Throwable t)
		{
			trace.log(TraceLevel.ERROR, new StringBuffer().append("Filtering : Error in filtering mechanism: ").append(t.getMessage()).toString(),t);
		}
	}
	
	//Filters a branch from the given component, merging every non-locking node with work time under the given limit into its parent.
	protected static void filterChildrenByWorkingTime(PerformanceTreeNode rootNode, PerformanceTreeNode parent, int workingTimeThreshold, int depth){

		if (trace.isTraceLevelEnabled(TraceLevel.VERBOSE))
			trace.log(TraceLevel.VERBOSE,StringUtilities.pad(depth).append("**** ").append(parent.getName()).append(" ****").toString());
		// Walks the entry-set iterator so that removal can go through it.remove without
		// invalidating the loop.
		Iterator it = parent.children.entrySet().iterator();
		List childrenToMerge = null;
		while(it.hasNext())
		{
			Map.Entry entry = (Map.Entry) it.next();
			PerformanceTreeNode tmpChild = (PerformanceTreeNode) entry.getValue();
			long wt = tmpChild.workTime;
			
			// The decision uses the work time read before recursing, so merges inside this child's
			// own subtree do not change whether the child itself is removed.
			boolean remove = (tmpChild.workTime < workingTimeThreshold && !tmpChild.isLocking());
			// Recursion happens before the child is merged, so filtering runs bottom-up: a child's
			// subtree is already reduced by the time the child is folded into its parent.
			filterChildrenByWorkingTime(rootNode, tmpChild, workingTimeThreshold, depth +1);
			if (remove){
				// The merge is deferred until after the loop so the parent is not changed by
				// mergeFilteredChild while its children map is being iterated.
				it.remove();
				//now we need to merge the removed child into the parent node
				if(childrenToMerge == null){
					childrenToMerge = new ArrayList();
				}
				childrenToMerge.add(tmpChild);
				if(trace.isTraceLevelEnabled(TraceLevel.VERBOSE))
					trace.log(TraceLevel.VERBOSE, StringUtilities.pad(depth).append("Filtered: ").append(tmpChild.getName()).append(" workTime=").append(wt).append(" threshold=").append(workingTimeThreshold).toString());
			}
			else{
				if(trace.isTraceLevelEnabled(TraceLevel.VERBOSE))
					trace.log(TraceLevel.VERBOSE, StringUtilities.pad(depth).append("Kept: ").append(tmpChild.getName()).append(" workTime=").append(wt).append(" threshold=").append(workingTimeThreshold).toString());
			}
		}
		// The list is created only when something was filtered, so most calls allocate nothing and
		// return here.
		if (childrenToMerge == null) {
			return;
		}
		//if we got here, there are removed children and we need to merge them into the parent node
		if(trace.isTraceLevelEnabled(TraceLevel.VERBOSE))
			trace.log(TraceLevel.VERBOSE, StringUtilities.pad(depth).append("Merging into: ").append(parent.getName()).toString());
		
		Iterator itr = childrenToMerge.iterator();
		while(itr.hasNext()){
			PerformanceTreeNode node = (PerformanceTreeNode)itr.next();
			parent.mergeFilteredChild(node);
		}
		if(trace.isTraceLevelEnabled(TraceLevel.VERBOSE))
			trace.log(TraceLevel.VERBOSE, StringUtilities.pad(depth).append("Merge ended for: ").append(parent.getName()).toString());
	}

	//Filters a branch from the given component, removing all service time under the given limit.
	//A lock child will not be filtered
	protected synchronized void filterByServiceTime(PerformanceTreeNode rootNode, PerformanceTreeNode parent,
										long filterBelowLimit, boolean searchExceptions, int depth){

	if (trace.isTraceLevelEnabled(TraceLevel.VERBOSE))
		trace.log(TraceLevel.VERBOSE,StringUtilities.pad(depth).append("**** ").append(parent.getName()).append(" ****").toString());
	Iterator it = parent.children.entrySet().iterator();
	while(it.hasNext())
		{
			Map.Entry entry = (Map.Entry) it.next();
			PerformanceTreeNode tmpChild = (PerformanceTreeNode) entry.getValue();
			// A child below the limit is merged as a whole branch and not descended into. Lock
			// nodes are never merged, but their subtrees are still filtered through the else
			// branch.
			if (tmpChild.duration < filterBelowLimit && !tmpChild.isLock()) {
				//then merge the entire subtree into the parent node
				parent.mergeFilteredBranch(tmpChild, searchExceptions);
				it.remove();
				if(trace.isTraceLevelEnabled(TraceLevel.VERBOSE))
					trace.log(TraceLevel.VERBOSE, StringUtilities.pad(depth).append("Filtered tree: ").append(tmpChild.getName()).append(" serviceTime=").append(tmpChild.duration).append(" threshold=").append(filterBelowLimit).toString());
			}
			else{
				// A kept child is searched with the same absolute limit, one level deeper.
				filterByServiceTime(rootNode,tmpChild, filterBelowLimit, searchExceptions, depth+1);
				if(trace.isTraceLevelEnabled(TraceLevel.VERBOSE))
					trace.log(TraceLevel.VERBOSE, StringUtilities.pad(depth).append("Keeping tree: ").append(tmpChild.getName()).append(" serviceTime=").append(tmpChild.duration).append(" threshold=").append(filterBelowLimit).toString());

			}
		}
	}

	/**
	 * Builds a detached placeholder node named FILTERED_ROW with the TYPE_FILTERED type, an empty
	 * exception set, and zero minimum and maximum durations.
	 */
	protected static PerformanceTreeNode createSummaryFilteredNode()
	{
		PerformanceTreeNode filteredRow = new PerformanceTreeNode(null,new ClassMethod("FILTERED_ROW","FILTERED_ROW",null),0,null);
		filteredRow.setType(TYPE_FILTERED);
		MethodExceptions me = new MethodExceptions();
		
		filteredRow.methodExceptions = me;
		
		filteredRow.minDuration = 0;
		filteredRow.maxDuration = 0;
		return filteredRow;
	}

	public PerformanceTree getPerformanceTree() {
		return this.performanceTree;
	}

	public String getInstanceID() {
		return this.instanceID;
	}
	
	public void setInstanceID(String id) {
		this.instanceID = id;
	}

	public String getProcessId() {
		return this.processId;
	}
	
	public void setProcessId(String processIdString) {
		this.processId = processIdString;
	}
	
	public void setVendor(String vendorName) 
	{
		this.vendor = vendorName;
	}

	public void setMemoryData(MemoryData readProtocolObject)
	{
		this.memoryData = readProtocolObject;
	}
	
    public String getStartTimeFormattedString()
    {
    	return this.startTimeFormattedStr;
    }
 
    /**
     * The string is computed from startTime at call time, so this must be called after startTime
     * is set or the string stays stale.
     */
    public void setStartTimeFormattedString(){
    	this.startTimeFormattedStr = PsDateFormat.formatGMT(this.startTime);
    }

	/**
	 * Deserializes through readObject and returns the XML rendering; the bytes must hold a
	 * serialized GlobalData, otherwise the cast throws ClassCastException.
	 */
	public static String fromSerializedObjectToString(byte[] serializedObjectAsByteArray) throws Exception 
	{
		ByteArrayInputStream baos = new ByteArrayInputStream(serializedObjectAsByteArray);
		ObjectInputStream oos = new ObjectInputStream(baos);
		GlobalData globalData = (GlobalData) oos.readObject();
		return globalData.toString();
	}
	
	/**
	 * Cache for the class lookup in the trace initializer; left without an initializer so that
	 * assignment is not overwritten.
	 */
	static Class globalDataClass ; 
    
    /**
     * A missing class is reported as NoClassDefFoundError carrying the ClassNotFoundException as
     * its cause; the outer catch passes every Throwable on unchanged.
     */
    static Class classForName(String s)
    {
        try
        {
           try
           {
               return Class.forName(s);
           }
           catch(ClassNotFoundException classnotfoundexception)
           {
               throw (new NoClassDefFoundError()).initCause(classnotfoundexception);
           }
        }
       catch(Throwable e) { throw rethrow(e);}
    }
    
    // rethrows any throwable unchanged without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T { throw (T)throwable; }

}
