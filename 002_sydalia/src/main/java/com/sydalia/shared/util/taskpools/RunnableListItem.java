/*
 * Base for tasks that are handed to a pool and later waited on by whoever submitted them. run
 * records any Throwable thrown by doWork, marks the task done and wakes waiters.
 * runnableWaitUntilDone blocks until the task is done and can rethrow the recorded error wrapped
 * in InfraException. runnableReset clears that state before the task is reused.
 */
package com.sydalia.shared.util.taskpools;

import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

public abstract class RunnableListItem implements Runnable
{
	private Throwable m_error = null;
	private boolean m_done = false;
	
	protected abstract void doWork() throws Exception;

	public void run()
	{
		
		try
		{
			doWork();
		}
		catch (Throwable e)
		{
			m_error = e;
		}

		// Set even when doWork failed, so waiters are released in either case.
		m_done = true;

		synchronized (this)
		{
			notifyAll();
		}
	}

	public void runnableReset() throws PssInternalException
	{
		m_done = false;
		m_error = null;
	}

	public void runnableVerifyOk() throws PssInternalException
	{
		if (m_error != null)
		{
			throw new InfraException(m_error,"error in runnable task");
		}

	}

	public void runnableWaitUntilDone(boolean checkError ) throws PssInternalException
	{
		while (!m_done)
		{
			synchronized (this)
			{
				try
				{
					// The 5-second limit makes the loop check m_done again in case notifyAll ran
					// before this thread began waiting.
					wait(5000);
				}
				catch (Exception e)
				{
					// do nothing
				}
			}
		}

		if (checkError)
		{
			runnableVerifyOk();
		}
	}

	public Throwable runnableGetError()
	{
		return m_error;
	}


    public boolean runnableIsDone()
    {
        return m_done;
    }

}
