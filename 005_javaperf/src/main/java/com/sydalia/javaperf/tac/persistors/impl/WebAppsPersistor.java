package com.sydalia.javaperf.tac.persistors.impl;

import com.sydalia.javaperf.log.CommandServer;
import com.sydalia.javaperf.tac.TACEvent;
import com.sydalia.javaperf.tac.persistors.TACPersistor;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

/**
 * Manufactures and persists WebApps T.A.C. event data.
 *
 */
public class WebAppsPersistor extends TACPersistor 
{
	private static final String BASE_FILE_NAME = "JE";
	private static final String DATA_FILE_EXTENSION = ".tac";
	private static final String SIGNATURE_FILE_EXTENSION = ".tok";		

	/**
	 * Constructor with start and end timestamp
	 * @param startTimestamp start timestamp
	 * @param endTimestamp end timestamp
	 */
	public WebAppsPersistor(long startTimestamp, long endTimestamp) 
	{
		super(startTimestamp, endTimestamp);		
		setTrace(Trace.getInstance(WebAppsPersistor.class));
		super.initialize(BASE_FILE_NAME, DATA_FILE_EXTENSION, SIGNATURE_FILE_EXTENSION);
	}

    /* (non-Javadoc)
     * @see com.sydalia.javaperf.tac.persistors.TACPersistor#writeEventData(com.sydalia.javaperf.tac.TACEvent) */
	protected boolean writeEventData(TACEvent event)
	{
		boolean wroteEvent = false;
		try
		{
			getTrace().log(TraceLevel.DEBUG, "Preparing to persist TAC data.");
			// Nothing is written unless a writer exists and the command server logger is enabled;
			// the method then returns false.
			if(getWriter()!=null && CommandServer.getLoggerEnabled())
			{
				getTrace().log(TraceLevel.DEBUG, "   Persisting TAC data.");
				/*
				 * Verify that the timestamp is current before persisting the record.
				 */
				if(timeStampIsCurrent(event.getEndHttpTimestamp()))
				{
					// Reached only when the event's end HTTP timestamp falls in this persistor's
					// interval; other events are dropped and false is returned.
					StringBuffer buffer = persistCurrentEvent(event);
					// write it
					getWriter().println(buffer.toString());
					// flush it
					getWriter().flush();
					// Set only after println and flush both return, so a failed write leaves the
					// result false.
					wroteEvent = true;
				}
				else
				{
					getTrace().log(TraceLevel.DEBUG, "   Not persisting WebApps record - activity lies outside current agg interval.");					
				}
			}
			else
			{
				getTrace().log(TraceLevel.DEBUG, "   Not persisting TAC data.");				
			}
	
			getTrace().log(TraceLevel.DEBUG, "Done persisting TAC data.");
		}
		catch (Exception ex)
		{
			// Any exception is logged and swallowed here, so the caller only ever sees false,
			// never an exception.
			getTrace().log(TraceLevel.ERROR,"Exception in persisting the TAC data ", ex);
		}
		return wroteEvent;
	}
	
	/**
	 * This method creates a new line in the persistence file which encodes the TAC event.
	 * @param event the TAC event to encode
	 * @return the encoded record
	 */
	private StringBuffer persistCurrentEvent(TACEvent event)
	{
		// create an encoded event
		DecodedEvent decodedEvent = new DecodedEvent(event, 2);
		// log the event details
		logEventInformation(decodedEvent);
		// Record layout: activated, activator, additional, start seconds, end seconds,
		// comma-separated, followed by whatever persistDebugInformation appends.
		StringBuffer result = new StringBuffer();
		// Start building the trace string to be persisted.		
		// Append the values from the DecodedEvent
		result.append(decodedEvent.activatedEncoded +",");
		result.append(decodedEvent.activatorEncoded +",");
		result.append(decodedEvent.additionalEncoded +",");
		// Next two values: timestamps
		result.append(df.format( decodedEvent.startTimeInSeconds ) + "," + df.format( decodedEvent.endTimeInSeconds ) );
		persistDebugInformation(decodedEvent, result);
		getTrace().log(TraceLevel.DEBUG, "   TAC Record = " + result.toString());
		return result;
	}

}
