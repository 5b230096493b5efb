package com.sydalia.pulse.pulsefocal.control;

/**
 * This class is used to monitor the queue 
 *  
 */

public class QueueStatus extends Status
{

	public QueueStatus(long errorFatalPeriod)
	{

		super("QUEUE_AVAILABLE","QUEUE_FULL",errorFatalPeriod); 

	}

	public void setFirstFatal(boolean firstFatal) {
		this.m_firstFatal = firstFatal;
	}


	/**
	 * Updates the status information. An error status that lasts at least
	 * the error fatal period becomes fatal.
     * 
	 * @param status The new status
	 * @param time The time of the status
	 */
	synchronized public void updateStatus(String status, long time)
	{
		// The error start time is recorded only on the ok-to-error transition. Later errors
		// measure against it, e.g. a period of 60000 goes fatal once an error reported at 1000 is
		// still seen at 61000 or later.
		if(status.equals(m_errorString))
		{
			if(m_status.equals(m_okString))
			{                
				m_firstError=true;
				m_errorStartTime=time;
			}
			else
			{
				m_firstError=false;
				if(time-m_errorStartTime>=m_errorFatalPeriod)
				{
					// m_firstFatal is raised only on the first crossing, so it signals the change
					// to fatal once; setFirstFatal lets the caller clear it.
					if(!m_fatal){
						m_fatal=true;
						m_firstFatal = true;	
					}
				}
			}
		}
		else if(status.equals(m_okString))
		{
			m_firstError=false;
			m_fatal=false;
		}
		else
		{
			// Any status string other than the two given to the constructor is rejected and leaves
			// the state unchanged.
			throw new IllegalArgumentException("status string not compatible with okString or error string");
		}
		m_status=status;
		m_lastCheckTime=time;

	}
}
