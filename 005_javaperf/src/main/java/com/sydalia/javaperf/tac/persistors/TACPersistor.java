/*
 * Writes TAC events into one data file that covers a fixed time window, leaving the file layout to
 * subclasses through writeEventData and the initializeDataStore and finalizeDataStore hooks. A
 * subclass calls initialize to build the EventWriter and open its store. After that, serialize
 * passes events to writeEventData only while the persistor is open. checkAge closes it once the
 * clock passes the window end, and tagData then finalizes the store and closes the writer.
 * DecodedEvent turns an event into times in seconds from the file start, plus plain and hashed
 * strings, using the static configMgr that initialize assigns.
 */
package com.sydalia.javaperf.tac.persistors;

import com.sydalia.insight.shared.tacInfra.TacBase64;
import com.sydalia.javaperf.tac.RecordFilter;
import com.sydalia.javaperf.tac.TACEvent;
import com.sydalia.javaperf.tac.config.ConfigurationManager;
import com.sydalia.javaperf.tac.interfaces.ITACPersistor;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.javaperf.util.I3CommonTime;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

public abstract class TACPersistor implements ITACPersistor{ 

    /**
     * Marker written for any absent value; DecodedEvent compares against it to decide whether a
     * string is hashed.
     */
    protected final static String NULL = "NULL";
    /**
     * Static, so it is shared by every persistor; it is assigned only in initialize, and
     * DecodedEvent and persistDebugInformation read it, so they depend on initialize having run on
     * some instance first.
     */
    protected static ConfigurationManager configMgr;
    protected final static String INDENT = "   ";
    protected final static String COMMA  = ",";
    /**
     * Formats numbers with exactly three decimals using US symbols, so the separator is always a
     * period; for example 123456.7891234456 becomes 123456.789.
     */
    protected NumberFormat df;


    private Trace trace;

    /**
     * Once true, serialize rejects every event; it is set by checkAge or by setClosed from
     * outside.
     */
    private boolean   closed = false;	
    /**
     * Becomes true only at the end of initialize; tagData checks it before touching the writer,
     * which is null until then.
     */
    private boolean   init = false;
    /**
     * Window bounds in system time: timeStampIsCurrent treats start as exclusive and end as
     * inclusive, and checkAge closes only when the time is strictly after end.
     */
    private long      end;
    private long      start;
    private EventWriter writer;
    /**
     * Constructor
     * fileStart and fileEnd will be in System Time that will be used to determine what event belongs to the file created by this persistor
     */
    public TACPersistor(long fileStart,long fileEnd){

        // DecimalFormat.getInstance returns a NumberFormat, so the decimal options are applied
        // only when it really is a DecimalFormat. Any failure falls back to a plain DecimalFormat
        // with the same pattern.
        try{
            df = DecimalFormat.getInstance(Locale.US);
            if(df instanceof DecimalFormat){
                ((DecimalFormat) df).setDecimalSeparatorAlwaysShown (true);
                ((DecimalFormat) df).applyLocalizedPattern("###0.000");
            }
        }
        catch(Throwable t){
            getTrace().log(TraceLevel.ERROR, "An error occured while creating the DecimalFormat object. Defaulting. " , t);
            df = new DecimalFormat("###0.000");
        }

        // verify the decimal format object works
        if (getTrace().isTraceLevelEnabled(TraceLevel.VERBOSE)) {
            try{
                getTrace().log(TraceLevel.VERBOSE,"Testing decimal format object: " +  df.format(123456.7891234456));
            }
            catch(Throwable t){
                getTrace().log(TraceLevel.FATAL,"Something really bad is going on with the decimal format object. TAC files will probably be empty." , t);
            }
        }

        // The window is kept here and handed to the EventWriter when initialize runs.
        start  =  fileStart;
        end =  fileEnd;
    }

    @Override
    public boolean isClosed() {		
        return closed;
    }

    @Override
    public void checkAge(long now){
        // Strict comparison: with end = 60000, now = 60000 leaves the persistor open and 60001
        // closes it. Closing here does not release the writer; tagData does that later.
        if ( now > end  ){
            setClosed(true);
        }	
    }


    @Override
    public boolean serialize(Object tacEvent) {
        // A closed persistor returns false without casting or writing, so the caller sees that the
        // event was not accepted. An open persistor casts the argument to TACEvent.
        return (!isClosed()) ? writeEventData((TACEvent)tacEvent) : false;
    }

    /**
     * Brass tacks routine to close the persistor. This routine:
     * Finalizes the data store
     * closes the writer
     * sets closed to true
     */
    @Override
    public void tagData() {
        // Does nothing on an open persistor, so callers must call setClosed(true) first.
        if(isClosed())
        {
            long commonTime = I3CommonTime.getTime();
            if(trace.isTraceLevelEnabled(TraceLevel.DEBUG))
            {
                trace.log(TraceLevel.DEBUG,"TACPersistor is tagging data.");
                trace.log(TraceLevel.DEBUG,INDENT+"I3CommonTime.getTime() = "+commonTime);
            }

            // Without initialize there is no writer to close, so only a warning is logged.
            if(init)
            {
                finalizeDataStore();
                getWriter().closeDataStore();
                setClosed(true);
                if(trace.isTraceLevelEnabled(TraceLevel.VERBOSE)){
                    trace.log(TraceLevel.VERBOSE,INDENT+"TACPersistor closed old data");
                }
            }
            else{
                trace.log(TraceLevel.WARNING,INDENT+"TACPersistor has not been initialized to persist data");
            }
            if(trace.isTraceLevelEnabled(TraceLevel.DEBUG))
            {
                trace.log(TraceLevel.DEBUG,"TACPersistor has completed tagging data.");
            }
            
        }
        
    }

    protected void setTrace(Trace trace){
        this.trace=trace;
    }

    protected Trace getTrace(){
        if(trace==null){
            trace=Trace.getInstance(TACPersistor.class);
        }
        return trace;
    }

    protected EventWriter getWriter(){
        return writer;	
    }

    public void setClosed(boolean closed){
        this.closed = closed;	
    }
    
    private void setWriter(EventWriter eventWriter){
		writer = eventWriter;	
	}

    /**
     * Converts the long through TacBase64; at VERBOSE level the conversion also runs once more for
     * the log line.
     */
    protected String encodeJdbc(long longValue)
    {
        if(trace.isTraceLevelEnabled(TraceLevel.VERBOSE)){		  
            trace.log(TraceLevel.VERBOSE,INDENT+"1 - Original long = "+longValue);
            trace.log(TraceLevel.VERBOSE,INDENT+"2 - Converted long = "+TacBase64.TACConvertToBase64(longValue));
        }

        return TacBase64.TACConvertToBase64(longValue);				
    }

    /**
     * Hook for subclasses, called by tagData just before the writer's data store is closed.
     */
    protected void finalizeDataStore(){		
    }

    /**
     * @param baseFileName the base name of the data file
     * @param dataFileSuffix the suffix for TAC data
     * @param signatureFileSuffix the signature file suffix
     */
    protected void initialize(String baseFileName, 
            String dataFileSuffix, 
            String signatureFileSuffix)
    {
        if(trace.isTraceLevelEnabled(TraceLevel.VERBOSE)){
            getTrace().log(TraceLevel.VERBOSE,"TACPersistor initializing");
        }
        // The static configMgr used by DecodedEvent is assigned here.
        configMgr = ConfigurationManager.getInstance();
        // The writer is set before initializeDataStore runs, so that hook can use getWriter.
        setWriter(new EventWriter(baseFileName, 
                                  dataFileSuffix, 
                                  signatureFileSuffix, 
                                  start,
                                  end));
        initializeDataStore();
        // Set last, so if building the writer or the store throws, init stays false and tagData
        // will only warn.
        init = true;
        if(trace.isTraceLevelEnabled(TraceLevel.VERBOSE)){
            getTrace().log(TraceLevel.VERBOSE,"TACPersistor initialization complete");
        }
    }

    /**
     * Hook for subclasses to prepare the store once the writer exists.
     */
    protected void initializeDataStore(){		
    }

    /**
     * Reads getWriter, so it needs initialize to have run.
     */
    protected void logEventInformation(DecodedEvent event){
        if(trace.isTraceLevelEnabled(TraceLevel.VERBOSE)){
            trace.log(TraceLevel.VERBOSE,INDENT+"serialize: Time information");
            trace.log(TraceLevel.VERBOSE,INDENT+INDENT+"fileStartTimeMillis = "+getWriter().getFileStartTimeMillis());
            trace.log(TraceLevel.VERBOSE,INDENT+INDENT+"startTimeInSeconds = "+event.startTimeInSeconds);
            trace.log(TraceLevel.VERBOSE,INDENT+INDENT+"endTimeInSeconds = "+event.endTimeInSeconds);
            trace.log(TraceLevel.VERBOSE,INDENT+"serialize: activatedString = "+event.activatedEncoded);
            trace.log(TraceLevel.VERBOSE,INDENT+"serialize: activatorString = "+event.activatorEncoded);
            trace.log(TraceLevel.VERBOSE,INDENT+"serialize: additionalString = "+event.additionalEncoded);
        }
    }

    /**
     * Abstract method that can be overridden to have a persistor defined to writen out to disk 
     * @param event the TACEvent that will be serialize to disk
     */
    protected abstract boolean writeEventData(TACEvent event);

    /**
     * hashes the given string
     * 
     * @param plainText the string to encode
     * @return the base64 hash of the string
     */
    protected String encode(String plainText){

        if(trace.isTraceLevelEnabled(TraceLevel.VERBOSE)){		  
            trace.log(TraceLevel.VERBOSE,INDENT+"1 - Original String = "+plainText);
            trace.log(TraceLevel.VERBOSE,INDENT+"2 - Hash String = "+TacBase64.TACCalculateBase64Hash(plainText));
        }
        return TacBase64.TACCalculateBase64Hash(plainText);
    }

    /**
     * hashes the given string the original way
     * @param plainText the string to encode
     * @return the base64 hash of the string
     */
    protected String orig_encode(String plainText)
    {
        if(trace.isTraceLevelEnabled(TraceLevel.VERBOSE)){		  
            trace.log(TraceLevel.VERBOSE,INDENT+"1 - Original String = "+plainText);
            trace.log(TraceLevel.VERBOSE,INDENT+"2 - Orig Hash String = "+TacBase64.orig_TACCalculateBase64Hash(plainText));
        }
        return TacBase64.orig_TACCalculateBase64Hash(plainText);
    }

    /**
     * appends the plain text values of the event when debug persistence logging is on
     */
    protected void persistDebugInformation(DecodedEvent event, StringBuffer buffer){
        // With delimiter "|", the buffer gains ",|A,|B,|C", where A, B and C are the activated,
        // activator and additional plain values.
        if(configMgr.isDebugPersistenceLogging()){
            buffer.append(COMMA);
            buffer.append(configMgr.getDebugDelimeter()+event.activated+COMMA);
            buffer.append(configMgr.getDebugDelimeter()+event.activator+COMMA);
            buffer.append(configMgr.getDebugDelimeter()+event.additional);
            if(trace.isTraceLevelEnabled(TraceLevel.VERBOSE)){
                trace.log(TraceLevel.VERBOSE,INDENT+"serialize: plain text activatedString = "+event.activated);
                trace.log(TraceLevel.VERBOSE,INDENT+"serialize: plain text activatorString = "+event.activator);
                trace.log(TraceLevel.VERBOSE,INDENT+"serialize: plain text additionalString = "+event.additional);
            }
        }
    }

    /**
     * internal class for decoding TACEvents
     */
    protected class DecodedEvent{

        /**
         * Seconds relative to the writer's file start time; an event that began before the file
         * start gives a negative value.
         */
        public double startTimeInSeconds;
        public double endTimeInSeconds;
        public String activated;
        public String activatedEncoded;
        public String activator;
        public String activatorEncoded;
        public String additional;
        public String additionalEncoded;

        /**
         * Leaves both times at 0.0 and every string set to NULL.
         */
        protected DecodedEvent(){		
            super();
            activated = NULL;
            activatedEncoded = NULL;
            activator = NULL;
            activatorEncoded = NULL;
            additional = NULL;
            additionalEncoded = NULL;
        }		

        public DecodedEvent(TACEvent event,int format){
            super();
            activated = NULL;
            activatedEncoded = NULL;
            activator = NULL;
            activatorEncoded = NULL;
            additional = NULL;
            additionalEncoded = NULL;

            // the HTTP time stamp is used when set, otherwise the EJB one
            long eventBeginTimeStamp = event.getBeginHttpTimestamp();
            // A zero HTTP time stamp counts as unset, so the EJB time stamp is used instead; the
            // same rule applies to the end time below.
            if(eventBeginTimeStamp == 0){
                eventBeginTimeStamp = event.getBeginEjbTimestamp();
            }

            long eventEndTimeStamp = event.getEndHttpTimestamp();
            if(eventEndTimeStamp == 0){
                eventEndTimeStamp = event.getEndEjbTimestamp();
            }

            long fileStartTimeInMillis = getWriter().getFileStartTimeMillis();


            // Dividing by 1000d keeps the fraction: an event beginning 1500 ms after the file
            // start gives 1.5 seconds.
            startTimeInSeconds = (eventBeginTimeStamp-fileStartTimeInMillis)/1000d;
            endTimeInSeconds = (eventEndTimeStamp-fileStartTimeInMillis)/1000d;

            if(trace.isTraceLevelEnabled(TraceLevel.VERBOSE)){
                trace.log(TraceLevel.VERBOSE,"TACPersistor.DecodedEvent CTOR ---");
                trace.log(TraceLevel.VERBOSE,INDENT+"eventBeginTimeStamp = "+eventBeginTimeStamp);
                trace.log(TraceLevel.VERBOSE,INDENT+"eventEndTimeStamp = "+eventEndTimeStamp);
                trace.log(TraceLevel.VERBOSE,INDENT+"fileStartTimeInMillis = "+fileStartTimeInMillis);
                trace.log(TraceLevel.VERBOSE,INDENT+"startTimeInSeconds = "+startTimeInSeconds);
                trace.log(TraceLevel.VERBOSE,INDENT+"endTimeInSeconds = "+endTimeInSeconds);
            }


            // Both RecordFilter calls read configMgr, so initialize must already have assigned it.
            activated=RecordFilter.createActivatedString(format, event, configMgr);
            extractActivatorStrings(event);
            additional=RecordFilter.createAdditionalString(format, event, configMgr);
            // The activated string uses orig_encode and the additional string uses encode; a value
            // equal to NULL keeps NULL as its encoded form.
            if(!activated.equals(NULL)){
                activatedEncoded=orig_encode(activated);
            }
            if(!additional.equals(NULL)){
                additionalEncoded=encode(additional);
            }
        }

        private void extractActivatorStrings(TACEvent event ){

            // Each hash is joined with "^" until count reaches size; for example hashes a, b and c
            // give "a^b^c", and the encoded form joins each hash's orig_encode value the same way.
            ArrayList c4ActivatorList= event.getActivatorHashList();
            int size=c4ActivatorList.size();
            int count=0;

            StringBuffer hashBuff = new StringBuffer();
            StringBuffer buff = new StringBuffer();

            // Locking on the list itself means this loop shares a lock with any other code that
            // synchronizes on the same list.
            synchronized (c4ActivatorList) {
                for (Iterator iter = c4ActivatorList.iterator(); iter.hasNext();) {
                    String activatorHash = (String)iter.next();
                    buff.append(activatorHash);
                    String tempHash=orig_encode(activatorHash);
                    hashBuff.append(tempHash);
                    count++;
                    if (count<size){
                        hashBuff.append("^");
                        buff.append("^");
                    }
                }
            }

            // If there are no activators then NULL is written
            if ( size == 0 ) {
                hashBuff.append(NULL);
                buff.append(NULL);                
            }

            activatorEncoded = hashBuff.toString();
            activator = buff.toString();            
        }
    }

    protected boolean timeStampIsCurrent(long timeStamp){
        boolean isCurrent = false;

        // With start = 1000 and end = 2000, a time stamp of 1000 is not current, 2000 is current
        // and 2001 is not, which matches checkAge keeping the persistor open at exactly end.
        if ( (start < timeStamp) && (timeStamp<=end) ) {
            isCurrent = true;
        }

        return isCurrent;
    }
    
}
