/*
 * Builds the smartlink record for an outgoing call made during an invocation. The constructor
 * marks the node invalid unless its color addition starts with the invoked-color marker or the
 * node is JDBC. appendSmartlinkString then writes JDBC nodes through their SQL contributors. Every
 * other node becomes a single record holding start and end times relative to the slice, the JVM
 * id, the color addition and the mapped type.
 */
package com.sydalia.javaperf.lib.smartlink;

import com.sydalia.javaperf.lib.aggregator.AggregatorHelper;
import com.sydalia.javaperf.lib.aggregator.Event;
import com.sydalia.javaperf.lib.aggregator.InvocationIdentifier;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.javaperf.util.I3CommonTime;

public class SmartlinkOutgoingNode extends SmartlinkNode {
    public static final Trace trace = Trace.getInstance(SmartlinkOutgoingNode.class);

    /**
     * Marker prefix that a color addition must carry for a non-JDBC node to count as a valid
     * outgoing call.
     */
    public static String INVOKED_COLOR_S = "~";

    /**
     * Constructor for SmartlinkOutgoingNode class
     *
     * @param currColoringFlag the coloring flag of the invocation
     * @param event            the invocation event
     * @param classMethod      class and method name
     * @param sqlThreshold     the SQL limit passed on to the base node
     */
    public SmartlinkOutgoingNode(String currColoringFlag, Event event, InvocationIdentifier classMethod, int sqlThreshold) {
        super(currColoringFlag, event, classMethod, sqlThreshold);
        // JDBC nodes are accepted whatever their color, while any other type needs the marker
        // prefix. For example, an addition of "~12" passes, but "12" makes the node invalid.
        if(currColorAddition.startsWith(INVOKED_COLOR_S) || type.equals("JDBC")) {
            // valid outgoing node
        } else {
            if(trace.isTraceLevelEnabled(TraceLevel.DEBUG)) {
                trace.log(TraceLevel.DEBUG, "new SmartlinkOutgoingNode with invalid color"
                        + " - coloringFlag: " + currColoringFlag + ", currColorAddition: " + currColorAddition
                        + ", invocation name: " + classMethod.getFullName() + ", invocation type: " + type);
            }
            isValid = false;
        }
        if(trace.isTraceLevelEnabled(TraceLevel.DEBUG)) {
            trace.log(TraceLevel.DEBUG, "new SmartlinkOutgoingNode coloringFlag=" + currColoringFlag + " currColorAddition=" + currColorAddition 
            + ", invocation name: " + classMethod.getFullName());
        }
    }

    /*
     * Appends the smartlink record of this outgoing node to the buffer.
     */
    public void appendSmartlinkString(StringBuffer retVal, boolean includeDebug, long aggTime) {
        
        long timeOffset = I3CommonTime.getOffsetMilliseconds();
        
        long aggInterval = SmartlinkManager.getInstance().getAggInterval();
        // Slice length in the units that the slice-relative times below use; for example, an
        // aggInterval of 60000 gives 60.
        long timeSliceInterval = aggInterval / 1000;

        if(type.equals("JDBC")) {
            // A JDBC node without SQL contributors appends nothing. Only the count of removed
            // contributors is logged, or 0 when there is no contributor set at all.
            if(sqlContributors == null || sqlContributors.isEmpty()) {
                trace.log(TraceLevel.DEBUG, "SmartlinkOutgoingNode.appendSmartlinkString not adding JDBC node with no SQLs (" + (sqlContributors != null ? sqlContributors.getRemovedContributorsCount() : 0) + " removed). currColorAddition=" + currColorAddition);
                return;
            }
            
            trace.log(TraceLevel.DEBUG, "SmartlinkOutgoingNode.appendSmartlinkString for JDBC");
            // JDBC output is handed entirely to the contributors, which get the offset, the slice
            // start and the slice length to place their own times.
            sqlContributors.appendSmartlinkString(retVal, timeOffset, aggTime, timeSliceInterval, includeDebug);
        } else {
            trace.log(TraceLevel.DEBUG, "SmartlinkOutgoingNode.appendSmartlinkString for !JDBC currColorAddition=" + currColorAddition);

            /*
             * The times are relative to the beginning of the slice, measured in
             * seconds instead of milliseconds. A node that has not ended yet
             * (end time 0) is taken to last until the end of the slice.
             */
            double startTimeInSlice = (startTime + timeOffset - aggTime)/1000;
            double endTimeInSlice = 0.0d;
    
            // An end time of 0 means the call has not ended, so its end is set to the slice end.
            // For example, startTime 65000 with offset 0 and aggTime 60000 gives a start of 5, and
            // the end becomes 60 for a 60000 interval.
            if(endTime == 0) {
                endTimeInSlice = timeSliceInterval;
            } else {
                endTimeInSlice = (endTime + timeOffset - aggTime)/1000;
            }
    
            // Drops calls whose end is at or before the slice start, whose end lies past the slice
            // end, or that start at or after the slice end; nothing is appended in these cases.
            if(endTimeInSlice <= 0 || endTimeInSlice > timeSliceInterval || startTimeInSlice >= timeSliceInterval) {
                if(trace.isTraceLevelEnabled(TraceLevel.DEBUG)) {
                    trace.log(TraceLevel.DEBUG, "SmartlinkOutgoingNode.appendSmartlinkString did not perform for !JDBC currColorAddition=" + currColorAddition 
                            + ": startTimeInSlice = " + startTimeInSlice + ", endTimeInSlice: " + endTimeInSlice);
                }
                return;
            }

            // Fields in order: the invoked separator, start, end, the minus separator with the JVM
            // id, the IID separator with the color addition, the type, then an empty field from
            // the doubled separator.
            retVal.append(INVOKED_TECH_SEPERATOR);
            retVal.append(AggregatorHelper.doubleToString(startTimeInSlice)).append(SEPERATOR);
            retVal.append(AggregatorHelper.doubleToString(endTimeInSlice)).append(SEPERATOR);
            retVal.append(SEPARATOR_MINUS).append(configManager.getJvmId()).append(SEPARATOR_IID);
            retVal.append(currColorAddition).append(SEPERATOR);
            // Types unknown to ValuesConverter are written under their own name.
            String smartlinkType = ValuesConverter.getInstance().getSmartlinkType(type);
            if(smartlinkType == null) {
                smartlinkType = type;
            }
            retVal.append(smartlinkType).append(SEPERATOR);
            retVal.append(SEPERATOR);
            // With debug on, the full invocation name is appended after the debug separator.
            if(includeDebug) {
                retVal.append(DEBUG_SEPERATOR).append(invocationIdentifier.getFullName());
            }
            
            if(trace.isTraceLevelEnabled(TraceLevel.DEBUG)) {
                trace.log(TraceLevel.DEBUG, "SmartlinkOutgoingNode.appendSmartlinkString finished for !JDBC currColorAddition=" + currColorAddition);
            }
        }
    }
 }
