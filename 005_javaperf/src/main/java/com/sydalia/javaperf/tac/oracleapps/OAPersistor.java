/*
 * Writes each accepted OAEvent as one comma-separated line to the print stream held by
 * BaseOAPersistor, and hands tagging to the base class. serialize waits out a file rotation and
 * checks that a stream exists and logging is on. It then checks that the event's end time falls in
 * the current interval and that the event passes the duration and byte filters. Only then does it
 * build the record with appendRecordTypes and flush it. Which fields appear, and in what order,
 * comes from the configured record-type list, and times are seconds relative to the file's start.
 */
package com.sydalia.javaperf.tac.oracleapps;

import com.sydalia.javaperf.log.CommandServer;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

import java.util.ArrayList;
import java.util.Iterator;

public class OAPersistor extends BaseOAPersistor
{
    private Trace trace;

    /**
     * Passed to init together with the extensions below; how they form file names is decided by
     * the base class.
     */
    private static final String BASE_FILE_NAME = "JE_OA_SRVLT";
    private static final String DATA_FILE_EXTENSION = ".joa";
    private static final String SIGNATURE_FILE_EXTENSION = ".jok";

     /**
      * Stands in for a field with no usable value, so each record keeps one column per configured
      * type.
      */
     private static final String NOT_AVAILABLE = "N/A" ;

    public OAPersistor(String jvmInstance, String dataDirPath, int maxDataFiles)
    {
        super.init(jvmInstance, dataDirPath, BASE_FILE_NAME, DATA_FILE_EXTENSION,
                   SIGNATURE_FILE_EXTENSION, maxDataFiles);

        trace = Trace.getInstance(OAPersistor.class);
    }
    public void serialize(Object dc)
    {
        // Busy-waits until the inherited rollingFile flag clears, so no line goes to a stream
        // being swapped; the loop neither sleeps nor yields.
        while(rollingFile)   // Don't write data to the stream while we are in the process of rotating streams
        {
        }

        try
        {
            // write data only if the PrintWriter object has been instantiated and
            // logging is enabled
            trace.log(TraceLevel.VERBOSE, "Determining whether or not to persist OA data.");
            if(pw != null && CommandServer.getLoggerEnabled())
            {
                trace.log(TraceLevel.VERBOSE, "Persisting OA data.");
                // A non-OAEvent argument throws ClassCastException here, and the catch below logs
                // it.
                OAEvent oae = (OAEvent)dc;

                // Events whose end timestamp the base class judges outside the current interval
                // are skipped.
                if(super.timeStampIsCurrent(oae.getEndHttpTimestamp()))
                {
                    if(eventPassesOAFilter(oae))
                    {
                        StringBuffer record = new StringBuffer();
                        appendRecordTypes(record, oae);

                        trace.log(TraceLevel.VERBOSE, "serialize: complete record = " + record.toString());

                        // If appendRecordTypes caught an exception, the partly built record is
                        // still written here.
                        pw.println(record.toString());    // print the data record to the file stream
                        // Flushing every line keeps the file current before any tagging or
                        // rotation that follows.
                        pw.flush();   // no buffering when serializing
                    }
                    else
                    {
                         trace.log(TraceLevel.VERBOSE, "Not persisting Oracle Apps record - Does not pass filter");
                    }
                }
                else
                {
                    trace.log(TraceLevel.VERBOSE, "Not persisting Oracle Apps record - activity lies outside current agg interval.");
                }
            }
            else
            {
                trace.log(TraceLevel.VERBOSE, "Not persisting OA data.",
                                        new Object[] {"pw",pw,
                                                      "logging",Boolean.valueOf(CommandServer.getLoggerEnabled())});
            }
        }
        catch(Exception e)
        {
            trace.log(TraceLevel.ERROR, "Exception in persisting the OA data ",e);
        }
    }

    /**
     * OAGateway calls this while holding the persistor lock; the tagging itself is done by the
     * base class.
     */
    public void tagData()
    {
        trace.log(TraceLevel.VERBOSE, "Tagging data.");
        super.tagData();
        trace.log(TraceLevel.VERBOSE, "Finished tagging data.");
    }

    private void appendRecordTypes(StringBuffer record, OAEvent oae)
    {
        try
        {
            // Millisecond offsets from the file's start become seconds: a begin timestamp 1500 ms
            // after fileStartTimeMillis gives 1.5, which df then formats.
            double dbStartTime = (oae.getBeginHttpTimestamp() - fileStartTimeMillis)/1000.00;
            double dbEndTime = (oae.getEndHttpTimestamp() - fileStartTimeMillis)/1000.00;

            trace.log(TraceLevel.VERBOSE, "   event.getBeginHttpTimestamp() = " + oae.getBeginHttpTimestamp());
            trace.log(TraceLevel.VERBOSE, "   fileStartTimeMillis = " + fileStartTimeMillis);
            trace.log(TraceLevel.VERBOSE, "   (beginHttpTimestamp - fileStartTimeMillis)/1000.00 = " + dbStartTime + " seconds.");
            trace.log(TraceLevel.VERBOSE, "   formatted begin timestamp = " + df.format(dbStartTime));

            trace.log(TraceLevel.VERBOSE, "   event.getEndHttpTimestamp() = " + oae.getEndHttpTimestamp());
            trace.log(TraceLevel.VERBOSE, "   fileStartTimeMillis = " + fileStartTimeMillis);
            trace.log(TraceLevel.VERBOSE, "   (endHttpTimestamp - fileStartTimeMillis)/1000.00 = " + dbEndTime + " seconds.");
            trace.log(TraceLevel.VERBOSE, "   formatted end timestamp = " + df.format(dbEndTime));

            // The configured list fixes both the fields and their order; an empty list yields an
            // empty line.
            ArrayList recordTypes = configMgr.getRecordTypes();

            Iterator eventIter = recordTypes.iterator();

            while (eventIter.hasNext())
            {
                String recordType = (String) eventIter.next();

                if ( recordType.equals("start_time"))
                {
                    record.append(df.format(dbStartTime));
                }
                else if ( recordType.equals("end_time"))
                {
                    record.append(df.format(dbEndTime));
                }
                else if ( recordType.equals("forms_pid"))
                {
                    // A pid of zero or below is written as N/A rather than as a number.
                    if (oae.getPid() <= 0)
                    {
                        record.append(NOT_AVAILABLE);
                    }
                    else
                    {
                        record.append(oae.getPid());
                    }
                }
                else if ( recordType.equals("client_ip"))
                {
                    record.append(oae.getClientIP());
                }
                else if ( recordType.equals("client_host"))
                {
                    record.append(oae.getClientHost());
                }
                else if ( recordType.equals("session_id"))
                {
                    record.append(oae.getHttpSessionID());
                }
                else if ( recordType.equals("bytes"))
                {
                    record.append(oae.getBytesTransferred());
                }
                else {
                    // An unknown type is logged and still fills its column with N/A, so later
                    // fields do not shift.
                    trace.log(TraceLevel.ERROR, "Invalid recordType field: " + recordType);
                    record.append(NOT_AVAILABLE);
                }

                // Commas go only between fields. Types start_time and bytes give the formatted
                // start, one comma, then the byte count, with no trailing comma.
                if(eventIter.hasNext())
                {
                    record.append(",");
                }
            }
        }
        catch (Exception e) {
            // Only the exception text is logged, and fields appended before the failure stay in
            // the buffer.
            trace.log(TraceLevel.ERROR, "Exception in appendRecordTypes(): " + e);
        }
    }

    private boolean eventPassesOAFilter(OAEvent oae)
    {
        boolean returnVal = false;

        // Duration must reach the time filter (inclusive), while bytes must exceed the byte filter
        // (strict). With filters 100 and 0, an event from 1000 to 1100 ms fails with 0 bytes and
        // passes with 1.
        if((oae.getEndHttpTimestamp() - oae.getBeginHttpTimestamp()) >= configMgr.getTimeFilter()
            &&
           oae.getBytesTransferred() > configMgr.getBytesFilter())
        {
            returnVal = true;
        }

        return(returnVal);
    }
}
