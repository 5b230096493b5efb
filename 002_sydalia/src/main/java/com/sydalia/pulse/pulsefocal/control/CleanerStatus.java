/*
 * Holds the outcome of one cleaner run behind synchronized accessors. init() marks a start,
 * setStatus() records a result code with its message and cause, setEndTime() marks the end, and
 * updateCleanerResult() then counts consecutive error results. getFailureReason() and
 * isErrorStatus() derive a text and a flag from the stored code.
 */
package com.sydalia.pulse.pulsefocal.control;

import com.sydalia.pulse.pulsefocal.util.Util;

/**
 * Represents the current status of queue cleaner.
 * The status fields are updated every time the cleaner
 * thread fires and performs separate steps of the 
 * cleaning process.
 *
 */
public class CleanerStatus
{
	/**
	 * Result codes; every code other than SUCCESS counts as an error in isErrorStatus and
	 * getFailureReason.
	 */
	public static final int SUCCESS=0;
	public static final int FAILED=1;
	public static final int DB_ERROR=2;
	public static final int DB_DOWN=3;
	public static final int DB_ROLLBACK_ERROR=4;
	
	private int status=SUCCESS;
	private long startTime=0;
	private long endTime=0;
	private Throwable e=null;
	private String msg=null;
	/**
	 * Number of consecutive updateCleanerResult calls that saw an error status; the first success
	 * resets it to 0.
	 */
	private long sequentialFailureCounter=0;


	public synchronized int getStatus() {
		return status;
	}

	public synchronized void setStatus(int status,String msg,Throwable e) {
		this.status = status;
		this.msg=msg;
		this.e=e;
	}

	public synchronized void setStartTime() {
		this.startTime = Util.getCurrentTime();
	}

	public synchronized long getStartTime() {
		return startTime;
	}

	public synchronized long getSequentialFailureCounter() {
		return this.sequentialFailureCounter;
	}

	public synchronized void setEndTime() {
		this.endTime = Util.getCurrentTime();
	}

	public synchronized long getEndTime() {
		return this.endTime;
	}

	public synchronized Throwable getException() {
		return e;
	}

	public synchronized String getMsg() {
		return msg;
	}

	/**
	 * Uses the stored message, or a default for the code, then appends a colon and the cause's
	 * message when a cause is set. For example, DB_DOWN with no message and no cause gives
	 * Database down. Returns null for SUCCESS and any unknown code.
	 */
	public synchronized String getFailureReason()
	{
		switch (this.getStatus())
		{
			case DB_ERROR:
				return (((msg != null)? msg : "Database Error") 
						+ ((e != null)? ":" + e.getMessage() : ""));

			case FAILED:
				return (((msg != null)? msg : "Unknown Error") 
						+ ((e != null)? ":" + e.getMessage() : ""));

			case DB_DOWN:
				return (((msg != null)? msg : "Database down") 
						+ ((e != null)? ":" + e.getMessage() : ""));

			case DB_ROLLBACK_ERROR:
				 return (((msg != null)? msg : "Unable to perform rollback") 
						 + ((e != null)? ":" + e.getMessage() : ""));
		}
		
		return null;
	}

	public synchronized boolean isErrorStatus()
	{
		switch(this.getStatus())
		{
			case DB_ERROR:
			case FAILED:
			case DB_DOWN:
			case DB_ROLLBACK_ERROR:
				return true;

			default:
				return false;
		}
	}
	
	/**
	 * A run is working when it has started and not yet ended: startTime was set by init() and
	 * endTime is still 0.
	 */
	public boolean isCleanerThreadWorking()
	{
		if(endTime==0)
		{
			if(startTime==0)return false;
			else return true;
		}
		else
			return false;
	}


	/**
	 * Takes a new start time and clears the end time, status, message and cause, but keeps the
	 * failure counter so it can span runs.
	 */
	public synchronized void init()
	{
		this.setStartTime();
		this.endTime=0;
		this.status=CleanerStatus.SUCCESS;
		this.msg=null;
		this.e=null;
	}


	/**
	 * Call once per run, after its status is final. For example, FAILED then DB_DOWN gives 2, and
	 * a following SUCCESS resets the counter to 0.
	 */
	public synchronized void updateCleanerResult()
	{
		if(this.isErrorStatus())
			this.sequentialFailureCounter++;
		else
			this.sequentialFailureCounter=0;
	}





}
