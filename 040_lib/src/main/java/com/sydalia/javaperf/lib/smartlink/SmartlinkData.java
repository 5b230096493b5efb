/*
 * Root of a tree of call nodes for one aggregation slice, plus the bookkeeping that decides in
 * which slice each root-level node gets written. A node is recorded as in progress when
 * addStackThread sees it. processCompleteInvocation either sends a finished node at once through
 * the manager, when it lies inside the current slice, or parks it as a leftover when it reaches
 * past that slice. writeLeftovers writes leftovers that now fit to an EventWriter. addSplitInfo
 * writes each still-running node with its end cut to the slice end and drops nodes older than the
 * long-running expiry. A node's position is found by adding the common clock offset, subtracting
 * startAggTime and dividing by 1000, then comparing in seconds against the aggregation interval.
 */
package com.sydalia.javaperf.lib.smartlink;

import com.sydalia.javaperf.bootstrap.BootstrapProperties;
import com.sydalia.javaperf.lib.aggregator.Event;
import com.sydalia.javaperf.lib.aggregator.IThreadStack;
import com.sydalia.javaperf.lib.aggregator.ThreadStackElement;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.javaperf.util.I3CommonTime;

import java.util.EmptyStackException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Wrapper class to keep various components which are part of Smartlink functionality.
 */

public class SmartlinkData extends SmartlinkNode {

    /**
     * Start of the current slice in milliseconds, on the clock of node times plus offset; every
     * slice position below is computed relative to it.
     */
    public long startAggTime = 0;
    public long endAggTime = 0;

    protected boolean isDebug = false;
    protected int threadStackCount = 0;
    protected int threadStackElementCount = 0;
    protected Object nodeMonitor = new Object();

    private SmartlinkManager smartlinkMgr ;
    
	/**
	 * Age limit in milliseconds for nodes that started before the slice; it is divided by 1000 to
	 * compare against positions in seconds.
	 */
	protected int longrt_expiry;
	
    public static final Trace trace = Trace.getInstance(SmartlinkData.class);

    protected SmartlinkData() {
        // The root node is built around a placeholder event named Root; only its children are
        // written by appendString.
        super("",new Event("Root","Root",null,0,"Root","","",null,0,0.0,0,-1),null,0);
    }

    public SmartlinkData(long startAggTime, String agentId) {
        this();
        this.startAggTime = startAggTime;
        smartlinkMgr = SmartlinkManager.getInstance();
        
        // Default 7,200,000 ms. A missing or non-numeric property makes parseInt throw before the
        // assignment, so the catch below leaves this default in place.
        longrt_expiry = 2 * 60 * 60 * 1000; // default: 2 hours
        try {
	        longrt_expiry = Integer.parseInt(BootstrapProperties.getInstance().
	                getProperty("indepth.j2ee.log.longrt_expire"));
	        if (trace.isTraceLevelEnabled(TraceLevel.VERBOSE)) {
	        	trace.log(TraceLevel.VERBOSE, "Value of longrt is: " + longrt_expiry);
	        }
        } catch(Throwable ignore) {  // the default value is already set
        	if (trace.isTraceLevelEnabled(TraceLevel.VERBOSE)) {
        		trace.log(TraceLevel.VERBOSE, "can't get longrt_expiry");
        	}
        }
    }
    
	public long getStartTime() {
		return startAggTime;
	}

	public void setNewStartTime(long newStartTime) {
		startAggTime = newStartTime;
	}

    /**
     * Appends the String representation of data into the retVal StringBuffer
     * @param retVal StringBuffer to append to
     */
    public void appendString(StringBuffer retVal, long startAggTime) {
        // The startAggTime parameter, not the field, is passed to each child, so callers choose
        // the slice start the text is rendered against.
        Iterator iterator = children.iterator();
        while (iterator.hasNext()) {
            SmartlinkNode child = (SmartlinkNode) iterator.next();            
            child.appendSmartlinkString(retVal, smartlinkMgr.getDebugMode(), startAggTime);
        }
    }
    
    /**
     * Root-level nodes that have started and have not yet been sent or dropped; as a HashSet,
     * adding the same node twice keeps one entry.
     */
    private Set inProgressElements = new HashSet();
    
    public void addStackThread(IThreadStack threadStack) {
    	synchronized(this) {
	    	if (threadStack.size() > 0) {
	            ThreadStackElement threadStackElement = threadStack.get(0);
	            if (threadStackElement.smartlinkNode != null) {
	            	inProgressElements.add(threadStackElement.smartlinkNode);
	            	// Removing from this set is done at completeInvocation entry point
	            }
	    	}
    	}
    }
    
    /**
     * Finished nodes whose times reach past the current slice, held until writeLeftovers finds
     * them inside a slice or expired.
     */
    private Set leftoverElements = new HashSet();
    
    public void processCompleteInvocation(IThreadStack threadStack) {
    	synchronized(this) {
        	try {
	        	// nothing to process on an empty stack
	            if (threadStack.size() == 0) {
	                if (trace.isTraceLevelEnabled(TraceLevel.DEBUG)) {
	                    trace.log(TraceLevel.DEBUG, "SmartlinkData.processCompleteInvocation(): thread stack is empty.");
	                }
	                return;
	            }
	            ThreadStackElement threadStackElement = null;
	
	            try {
		            threadStackElement = threadStack.peek();
	            } catch (EmptyStackException ese) {
	                if (trace.isTraceLevelEnabled(TraceLevel.DEBUG)) {
	                    trace.log(TraceLevel.DEBUG, "SmartlinkData.processCompleteInvocation(): peek failed, thread stack is empty.");
	                }
	            	return;
	            }
	            
	            if (threadStackElement.smartlinkNode == null) {
	                if (trace.isTraceLevelEnabled(TraceLevel.DEBUG)) {
	                    trace.log(TraceLevel.DEBUG, "SmartlinkData.processCompleteInvocation(): thread stack root element is null.");
	                }
	                return;
	            }
	            
	            long offset = I3CommonTime.getOffsetMilliseconds();
	            
	            // we need to check if this node is on the slice being sent in the current batch or must go to the next one
	            double startTimeInSlice = (threadStackElement.smartlinkNode.startTime + offset - startAggTime)/1000;
	            double endTimeInSlice = (threadStackElement.smartlinkNode.endTime + offset - startAggTime)/1000;
	            String currNodeColorAddition = threadStackElement.smartlinkNode.currColorAddition;
	            String currNodeInvocationName = threadStackElement.smartlinkNode.invocationIdentifier.getFullName();
	            double sliceSize = (double)(smartlinkMgr.getAggInterval()/1000);
	            // In this branch the node is not removed from inProgressElements.
	            if (startTimeInSlice > sliceSize || endTimeInSlice > sliceSize) { // we should wait for the next batch
	            	leftoverElements.add(threadStackElement.smartlinkNode);
	                if (trace.isTraceLevelEnabled(TraceLevel.VERBOSE)) {
	                    StringBuffer msgSbf = new StringBuffer();
	                    msgSbf.append("Adding to leftovers node ").append(currNodeColorAddition).
	                    append(", invocation name: ").append(currNodeInvocationName);
	                    msgSbf.append(", startTimeInSlice = ").append(startTimeInSlice).
	                    append(", endTimeInSlice = ").append(endTimeInSlice);
	                    trace.log(TraceLevel.VERBOSE, msgSbf.toString());
	                }
	            	return;
	            }
	            
	            // remove current node from InProgress list
	            inProgressElements.remove(threadStackElement.smartlinkNode);
	            if (trace.isTraceLevelEnabled(TraceLevel.VERBOSE)) {
	                StringBuffer msgSbf = new StringBuffer();
	                msgSbf.append("Removing from inProgress node ").append(currNodeColorAddition).
	                append(", invocation name: ").append(currNodeInvocationName);
	                msgSbf.append(", startTimeInSlice = ").append(startTimeInSlice).
	                append(", endTimeInSlice = ").append(endTimeInSlice);
	                trace.log(TraceLevel.VERBOSE, msgSbf.toString());
	            }
	            
	            // Send the node
	            StringBuffer retVal = new StringBuffer();
	            // The finished node is rendered against this slice start and handed straight to
	            // the manager rather than to an EventWriter.
	            threadStackElement.smartlinkNode.appendSmartlinkString(retVal, smartlinkMgr.getDebugMode(), startAggTime);
	            
	            if (retVal != null) {
	            	smartlinkMgr.sendEvents(retVal.toString());
	            } else {
	                if (trace.isTraceLevelEnabled(TraceLevel.DEBUG)) {
	                    trace.log(TraceLevel.DEBUG, "AppendSmartlinkString returned null for smartlink node " + currNodeColorAddition +
	                    		" name: " + currNodeInvocationName);
	                }
	            }
	            
        	} catch(Throwable t) {
                trace.log(TraceLevel.ERROR, "Exception in SmartlinkData.processCompleteInvokation for :" + 
                        threadStack.peek().treeNode.getInvocationIdentifier().toString(), t);
        	}

    	}   
    }
    
    
    public void writeLeftovers(EventWriter ew) {
    	if (!leftoverElements.isEmpty()) {
    		long offset = I3CommonTime.getOffsetMilliseconds();
    		// Collects the leftovers that must wait longer; it replaces leftoverElements at the
    		// end, so anything not added here is forgotten.
    		Set tmpLeftoverElements = new HashSet();
    		// Keep the leftover elements that still belong to a later slice
    		Iterator iterator = leftoverElements.iterator();
            while (iterator.hasNext()) {
                SmartlinkNode smartlinkNode = (SmartlinkNode) iterator.next();
	            double sliceStartTime = (smartlinkNode.startTime + offset - startAggTime)/1000;
	            double sliceEndTime = (smartlinkNode.endTime + offset - startAggTime)/1000;
	            
	            double sliceSize = (double)(smartlinkMgr.getAggInterval()/1000);
	            if (sliceStartTime > sliceSize || sliceEndTime > sliceSize) {
	            	// A leftover is kept unless it started more than longrt_expiry before the
	            	// slice; anything else is dropped and also forgotten from the
	            	// in-progress set.
	            	if (sliceStartTime >= 0 || ((sliceStartTime * -1) <= (longrt_expiry/1000))) {
	            		tmpLeftoverElements.add(smartlinkNode);
	                    if (trace.isTraceLevelEnabled(TraceLevel.DEBUG)) {
	                        trace.log(TraceLevel.DEBUG, "writeLeftovers: keeping node with currColorAddition: " + currColorAddition + 
	                        		", start time: " + sliceStartTime + ", end time: " + sliceEndTime);
	                    }
	            	} else {
	                    if (trace.isTraceLevelEnabled(TraceLevel.DEBUG)) {
	                        trace.log(TraceLevel.DEBUG, "Discarding Leftovers endless transaction node " + 
	                        	smartlinkNode.toString() + " with start time = " + sliceStartTime);
	                    }
	            		inProgressElements.remove(smartlinkNode);
	            	}
	            } else { // leftover that can be treated as if it just finished in the slice
	            	  // remove it from inProgress set
	            	
	            	inProgressElements.remove(smartlinkNode);            
		            
		            if (trace.isTraceLevelEnabled(TraceLevel.DEBUG)) {
		                trace.log(TraceLevel.DEBUG, "writeLeftovers: finalizing node with currColorAddition: " + currColorAddition + 
		                		", start time: " + sliceStartTime + ", end time: " + sliceEndTime);
		            }
		            StringBuffer retVal = new StringBuffer();
		            smartlinkNode.appendSmartlinkString(retVal, smartlinkMgr.getDebugMode(), startAggTime);
		            
		            if (retVal != null) {
		            	ew.println(retVal.toString());
		            }
	            }
            }
            leftoverElements = tmpLeftoverElements;
    	}
    }

    /*
     * Add entries to the aggregator slice file that complete invocations that are still in progress
     * and doesn't belong to our slice.
     */
    public void addSplitInfo(EventWriter ew) {
    	synchronized(this) {
	    	// Nodes carried into the next slice; anything not added here drops out of tracking
	    	// when the sets are swapped at the end.
	    	Set tmpInProgressElements = new HashSet();
	    	List clearElements = new LinkedList();
	    	
            long offset = I3CommonTime.getOffsetMilliseconds();

            // set the new end time to be the end of current slice
            long endTime = startAggTime + smartlinkMgr.getAggInterval() - offset;

	    	Iterator iterator = inProgressElements.iterator();
	    	while (iterator.hasNext()) {
	    		SmartlinkNode smartlinkNode = (SmartlinkNode) iterator.next();
	    		double startTimeInSlice = (smartlinkNode.startTime + offset - startAggTime)/1000;
	    		double endTimeInSlice = (smartlinkNode.endTime + offset - startAggTime)/1000;
	    		
	    		double sliceSize = (double)(smartlinkMgr.getAggInterval()/1000);
	    		// A node that has finished but ended before the slice start is reported at ERROR
	    		// with the line it would have produced, and is not carried forward.
	    		if (smartlinkNode.endTime != SmartlinkNode.STILL_PROCESSING && endTimeInSlice < 0) {
                    StringBuffer retVal = new StringBuffer();
                    smartlinkNode.appendSmartlinkString(retVal, smartlinkMgr.getDebugMode(), startAggTime);
                    trace.log(TraceLevel.ERROR, "Removing never ending transaction from queue for invocation: " + 
                    		smartlinkNode.invocationIdentifier.toString() + " throwing away line: " + retVal);
                    clearElements.add(smartlinkNode);
	    		} else if ((startTimeInSlice < sliceSize)) {
	    			// A node that started more than longrt_expiry before the slice is dropped by
	    			// skipping the add below; with the default, starting 7201 s before the slice
	    			// is enough.
	    			if (startTimeInSlice < 0 && ((startTimeInSlice * -1) > (longrt_expiry/1000))) { 
	                    if (trace.isTraceLevelEnabled(TraceLevel.DEBUG)) {
	                        trace.log(TraceLevel.DEBUG, "Discarding InProgress endless transaction node " + 
	                        		smartlinkNode.toString() + " with start time = " + startTimeInSlice);
	                    }
	    				continue; //	prune (throw away) the InProgress element if it exceeds the Longrt expiration
	    			} else {	    			
	                    if (trace.isTraceLevelEnabled(TraceLevel.DEBUG)) {
	                        trace.log(TraceLevel.DEBUG, "addSplitInfo: splitting node with currColorAddition: " + currColorAddition + 
	                        		", start time: " + startTimeInSlice + ", end time: " + endTimeInSlice);
	                    }
	    				tmpInProgressElements.add(smartlinkNode);
	    				
	    				// Print node to file
	    				// set the end time to be the end of the current slice
			            StringBuffer retVal = new StringBuffer();
			            
			            // Saved and written back after rendering, so the node keeps its real end
			            // or STILL_PROCESSING value for later slices.
			            double prevEndTime = smartlinkNode.endTime;

			            // the end time is restored after writing the node
			            smartlinkNode.endTime = endTime;
			            smartlinkNode.appendSmartlinkString(retVal, smartlinkMgr.getDebugMode(), startAggTime);
			            smartlinkNode.endTime = prevEndTime;			            
	
			            if (retVal != null) {
			            	ew.println(retVal.toString());
			            }
	    			}
	    		} else {
		            // A node starting after this slice ends is not written and waits for the slice
		            // it falls in.
		            if (trace.isTraceLevelEnabled(TraceLevel.DEBUG)) {
		                trace.log(TraceLevel.DEBUG, "addSplitInfo: skipping node with currColorAddition: " + currColorAddition + 
		                		", start time: " + startTimeInSlice + ", end time: " + endTimeInSlice + " for the next slice");
		            }
		            tmpInProgressElements.add(smartlinkNode);
	    		}
	        		
	    	}
	    	
			tmpInProgressElements.removeAll(clearElements);


	    	// Only nodes split in this slice or starting after it survive; completed nodes are removed by
	    	// processCompleteInvocation.
	    	inProgressElements = tmpInProgressElements;
    	}
    }

    /**
     * Returns null when the root has no children, otherwise the text appendString builds for the
     * current slice start; because of the capital T, this is a separate method from
     * Object.toString.
     */
    public String ToString() {
        
        String s = null;
        if (children.size() == 0) {
            return null;
        }
        
        StringBuffer sb = new StringBuffer();
        appendString(sb, startAggTime);
        s = sb.toString();
        
        return s;
    }
    
}
