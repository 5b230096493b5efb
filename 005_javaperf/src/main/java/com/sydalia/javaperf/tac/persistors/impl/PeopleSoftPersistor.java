/*
 * Writes one comma-separated line per TACEvent through the inherited writer. The event is judged
 * by its HTTP end timestamp, or by its EJB end timestamp when the HTTP one is zero, and only
 * events that timeStampIsCurrent accepts are written. writeEventData reports whether a line was
 * actually written. persistCurrentEvent builds the line from a DecodedEvent the base class creates
 * from the event.
 */
package com.sydalia.javaperf.tac.persistors.impl;

import com.sydalia.javaperf.tac.TACEvent;
import com.sydalia.javaperf.tac.persistors.TACPersistor;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

public class PeopleSoftPersistor extends com.sydalia.javaperf.tac.persistors.TACPersistor {

    private final static String BASE_FILE_NAME = "JE";
    private final static String DATA_FILE_EXTENSION = ".tac";
    private final static String SIGNATURE_FILE_EXTENSION = ".tok";
    
    public PeopleSoftPersistor(long startTIme, long endTime) {
        super(startTIme, endTime);
        setTrace(Trace.getInstance(PeopleSoftPersistor.class));
        // Unlike the JDBC persistors, this one always initializes its data file, because no
        // configuration flag is checked.
        super.initialize(BASE_FILE_NAME, DATA_FILE_EXTENSION, SIGNATURE_FILE_EXTENSION);
    }

    protected boolean writeEventData(TACEvent event) {
        // Stays false when there is no writer, when the event lies outside the interval, or when
        // an exception is caught.
        boolean success = false;
        StringBuffer buffer;
        try {
            getTrace().log(TraceLevel.DEBUG, "Preparing to persist TAC data.");
            if (getWriter() != null) {
                getTrace().log(TraceLevel.VERBOSE, "   Persisting TAC data.");
                // Use the HTTP end time when set, otherwise the EJB end time.
                long eventEndTime = (event.getEndHttpTimestamp()==0 ? event.getEndEjbTimestamp() : event.getEndHttpTimestamp());
                if (timeStampIsCurrent(eventEndTime)) {
                    buffer = persistCurrentEvent(event);
                    // println supplies the line terminator, because persistCurrentEvent builds the
                    // record without one.
                    getWriter().println(buffer.toString());
                    getWriter().flush();
                    success = true;
                }
                else {
                    getTrace().log(TraceLevel.VERBOSE, "   Not persisting PeopleSoft record - activity lies " +
                                    "outside current agg interval.");
                }
            }
            else {
                getTrace().log(TraceLevel.VERBOSE, "   Not persisting TAC data.");
            }
            getTrace().log(TraceLevel.DEBUG, "Done persisting TAC data.");
        }
        catch (Exception e) {
            getTrace().log(TraceLevel.ERROR, "Exception in persisting the TAC data ", e);
        }

        return success;
    }

    private StringBuffer persistCurrentEvent(TACEvent tacEvent) {
        DecodedEvent decodedEvent = new TACPersistor.DecodedEvent(tacEvent, 0);
        if (getTrace().isTraceLevelEnabled(TraceLevel.VERBOSE)) {
            getTrace().log(TraceLevel.VERBOSE, "PeopleSoftPersistor.persistCurrentEvent() TAC event tag: " + tacEvent.getTagName());
            getTrace().log(TraceLevel.VERBOSE, "   Begin HTTP time = " + tacEvent.getBeginHttpTimestamp());
            getTrace().log(TraceLevel.VERBOSE, "   End HTTP time = " + tacEvent.getEndHttpTimestamp());
            getTrace().log(TraceLevel.VERBOSE, "   Begin EJB time = " + tacEvent.getBeginEjbTimestamp());
            getTrace().log(TraceLevel.VERBOSE, "   End EJB time = " + tacEvent.getEndEjbTimestamp());
        }
        logEventInformation(decodedEvent);
        StringBuffer buffer = new StringBuffer();
        buffer.append(decodedEvent.activatedEncoded + ",");
        buffer.append(decodedEvent.activatorEncoded + ",");
        buffer.append(decodedEvent.additionalEncoded + ",");
        // Times are appended with Java's default double-to-string conversion rather than a
        // formatter, so their precision can vary from line to line.
        buffer.append(decodedEvent.startTimeInSeconds + ",");
        buffer.append(decodedEvent.endTimeInSeconds);
        // The debug fields, when enabled, follow the end time, which has no trailing comma.
        persistDebugInformation(decodedEvent, buffer);
        if (getTrace().isTraceLevelEnabled(TraceLevel.DEBUG)) {
            getTrace().log(TraceLevel.DEBUG, "   TAC Record = " + buffer.toString());
        }
        
        return buffer;

    }

}
