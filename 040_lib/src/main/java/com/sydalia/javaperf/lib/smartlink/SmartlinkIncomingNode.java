/*
 * Builds the Smartlink record for an incoming (top-of-stack) invocation and appends it to a shared
 * buffer. The record is written only when the node's time span falls inside the current
 * aggregation slice. After its own record, the node asks each child to append its own, so one call
 * writes the whole subtree in depth-first order.
 */
package com.sydalia.javaperf.lib.smartlink;

import com.sydalia.insight.shared.tacInfra.TacBase64;
import com.sydalia.javaperf.lib.aggregator.AggregatorHelper;
import com.sydalia.javaperf.lib.aggregator.Event;
import com.sydalia.javaperf.lib.aggregator.InvocationIdentifier;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.javaperf.util.I3CommonTime;

import java.util.Iterator;

public class SmartlinkIncomingNode extends SmartlinkNode {
    public static final Trace trace = Trace.getInstance(SmartlinkIncomingNode.class);

    /**
     * The base constructor parses the coloring flag, so currColorAddition in the log line below is
     * already the parsed suffix.
     */
    public SmartlinkIncomingNode(String coloringFlag, Event log_event, InvocationIdentifier invocationIdentifier, int maxSQLContributors) {
        super(coloringFlag, log_event, invocationIdentifier, maxSQLContributors);
        if (trace.isTraceLevelEnabled(TraceLevel.DEBUG)) {
            trace.log(TraceLevel.DEBUG, "new SmartlinkIncomingNode coloringFlag: " + coloringFlag + " currColorAddition: " + currColorAddition);
        }
    }

    public void appendSmartlinkString(StringBuffer retVal, boolean debugMode, long startAggTime) {
        if (trace.isTraceLevelEnabled(TraceLevel.DEBUG)) {
            trace.log(TraceLevel.DEBUG, "SmartlinkIncomingNode.appendSmartlinkString coloringFlag=" + coloringFlag + " currColorAddition=" + currColorAddition);
        }

        // Node times are shifted by the common-time offset and made relative to startAggTime, then
        // turned into seconds. Example: interval 30000 gives a 30-second slice; startAggTime
        // 1,000,000, startTime 1,002,500, endTime 1,010,000 and offset 0 give 2.5 and 10.0.
        long offset = I3CommonTime.getOffsetMilliseconds();
        long aggInterval = SmartlinkManager.getInstance().getAggInterval();
        long sliceSize = aggInterval / 1000;

        double startTimeInSlice = ((startTime + offset - startAggTime) / 1000d);
        double endTimeInSlice = ((endTime + offset - startAggTime) / 1000d);

        // The node is skipped if it ends at or before the slice start, ends after the slice, or
        // starts at or past its end. An endTime still at STILL_PROCESSING (-1) gives a negative
        // value, so unfinished nodes fall out here. Because this returns before the loop over
        // children, a skipped node drops its whole subtree.
        if (!(endTimeInSlice > 0 && endTimeInSlice <= sliceSize
                && startTimeInSlice < sliceSize)) {
            if (trace.isTraceLevelEnabled(TraceLevel.DEBUG)) {
                trace.log(TraceLevel.DEBUG, "SmartlinkIncomingNode.appendSmartlinkString did not perform for currColorAddition=" + currColorAddition + ": startTimeInSlice = " + startTimeInSlice + ", endTimeInSlice: " + endTimeInSlice + " since time does not fit the slice");
            }
            return;
        }

        retVal.append(AggregatorHelper.doubleToString(startTimeInSlice)).append(SEPERATOR);
        retVal.append(AggregatorHelper.doubleToString(endTimeInSlice)).append(SEPERATOR);
        retVal.append(coloringFlag).append(SEPERATOR);
        retVal.append(currColorAddition).append(SEPERATOR);
        // Only HTTP nodes with a non-blank URL carry the hashed URL. The separators after it are
        // always written, so every record has the same field count.
        if (type.equals("HTTP")) {
            if (URL != null && URL.trim().length() > 0) {
                retVal.append(TacBase64.TACCalculateBase64Hash(URL));
            }
        }
        retVal.append(SEPERATOR);
        retVal.append(SEPERATOR);

        // Debug fields follow DEBUG_SEPERATOR, which is distinct from the comma that splits the
        // normal fields.
        if (debugMode) {
            retVal.append(DEBUG_SEPERATOR).append(invocationIdentifier.getFullName());
            if (type.equals("HTTP")) {
                retVal.append(DEBUG_SEPERATOR).append(URL);
            }
        }

        if (trace.isTraceLevelEnabled(TraceLevel.DEBUG)) {
            trace.log(TraceLevel.DEBUG, "SmartlinkIncomingNode.appendSmartlinkString done for coloringFlag=" + coloringFlag + " currColorAddition=" + currColorAddition);
        }

        // Iterating a Collections.synchronizedList needs an explicit lock on the list. Children
        // get the same debugMode and slice start.
        synchronized (children) {
            Iterator it = children.iterator();
            while (it.hasNext()) {
                SmartlinkNode child = (SmartlinkNode) it.next();
                child.appendSmartlinkString(retVal, debugMode, startAggTime);
            }
        }
        if (trace.isTraceLevelEnabled(TraceLevel.DEBUG)) {
            trace.log(TraceLevel.DEBUG, "SmartlinkIncomingNode.appendSmartlinkString done for all the children of coloringFlag=" + coloringFlag + " currColorAddition=" + currColorAddition);
        }
    }
}
