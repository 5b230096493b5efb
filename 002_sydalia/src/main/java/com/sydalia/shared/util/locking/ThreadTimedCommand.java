/*
 * Runs a subclass's work on a daemon thread while the caller blocks until the work finishes or its
 * timeout passes. Any failure is rethrown wrapped in InfraException. Call start first, because the
 * wait measures elapsed time from the moment start records.
 */
package com.sydalia.shared.util.locking;

import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

public abstract class ThreadTimedCommand implements Runnable
{
	/**
	 * This key is set in a timeout exception's internal data, so callers can tell a timeout apart
	 * from a failed command.
	 */
	public static final String TIMEOUT_ERROR = ThreadTimedCommand.class.getSimpleName() + "_TIMEOUT";
	
	private Throwable m_error;
	private boolean m_completed;
	private long m_startTime;
	
	//======================================
	// abstract
	//======================================
	protected abstract void performTimedWork() throws Exception;
	protected abstract long getTimeout() throws PssInternalException; // in ms
	
	
	//======================================
	// public
	//======================================
	public void start( String threadName )
	{
		Thread thread = new Thread( this,  threadName );
		thread.setDaemon( true );
		thread.start();
		this.m_startTime = System.currentTimeMillis();
	}	
	
	public void run() 
	{
		try
		{
			performTimedWork();
		}
		catch( Throwable e )
		{
			m_error = e;
		}	
		m_completed = true;	
		synchronized( this )
		{
			notifyAll();
		}
	}
	
	public void waitUntilCompleteOrTimeout() throws PssInternalException
	{
		while( !m_completed )
		{
			final long passed = System.currentTimeMillis() - m_startTime;
			final long timeout = getTimeout();
			if ( passed > timeout )
			{
				final InfraException e = new InfraException(null, "timeout " + timeout + " passed");
				e.setInternalData(TIMEOUT_ERROR, Boolean.TRUE);
				throw e;
			}
				
			synchronized( this )
			{
				try
				{
					// Each pass waits between 1 ms and 10 s, because wait(0) would block until
					// notified. For example, a timeout of 25000 with 3000 passed waits 10000 ms,
					// then the loop re-reads getTimeout and checks again.
					this.wait( Math.max( 1, Math.min( 10000, timeout - passed ) ) );
				}
				catch( InterruptedException e )
				{
				}
			}
		}
		
		if ( m_error != null )
		{
			throw new InfraException( m_error, "command had failed" );
		}		
	}

}
