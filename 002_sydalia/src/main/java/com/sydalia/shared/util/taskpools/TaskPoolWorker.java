package com.sydalia.shared.util.taskpools;

import com.sydalia.infra.main.core.threads.MainThread;

/**
 * when workers expire they clean up the thread pool
 * 
 * Since the workers all access the same data structures they are created with
 * an instance of TaskPool and can easily be used to find how to
 * handle expirations
 * 
 */
public class TaskPoolWorker implements Runnable
{

	private TaskPool m_pool;
	private Object m_monitor;
	private boolean m_mainThread;

	/**
	 * The pool and monitor are shared by all workers of one pool; the flag is the creator's
	 * main-thread flag.
	 */
	public TaskPoolWorker(TaskPool pool, Object monitor, boolean isMainThread)
	{
		m_pool = pool;
		m_monitor = monitor;
		m_mainThread = isMainThread;

	}

	public void run()
	{
		// Leaves only through waitForPool, after stopWork has removed this worker from the live
		// count.
		while (true)
		{
			// the worker inherits the main thread flag of the pool creator
			MainThread.setMainThread(m_mainThread);
			// Obtain runnable request from the pool.
			Runnable task = m_pool.getTask();

			// Null means the queue was empty when polled.
			if (task == null)
			{
				// there's simply no task at the moment
				// wait for some time to check again
				if (!waitForPool())
				{
					break;
				}
			}
			else
			{
				// run the task
				performTask(task);

				// the task completed so the worker is no longer working ...
				m_pool.updateWorkerWorking(-1);
			}
		}
	}

	private boolean waitForPool()
	{
		// check if we need to stop the pool

		// why do we need to check again?
		// We could have been waiting in a queue for other threads
		// to process requests.
		// In the mean time the thread could have been set to stop
		// and while we are waking up the request was sent to us
		// we need to stop once we stop taking requests
		if (m_pool.stopWork())
		{
			// now we are stopped ....
			return false;
		}

		// the wait period should be fairly long as it
		// lasts as long as there are too many threads
		// and there are no requests.
		// it is meant to be a throtteling technique to avoid
		// extreme performance problems in case of spikes
		synchronized (m_monitor)
		{
			try
			{
				// The long wait is cut short by addTask and stop, which notify this monitor; after
				// waking, the loop polls the queue again.
				m_monitor.wait(100000);
			}
			catch (InterruptedException e)
			{
				// do nothing
			}
		}

		// now we continue
		return true;

	}

	private void performTask(Runnable task)
	{
		// A failing task is logged and dropped, so the worker keeps running and the working count
		// is still lowered afterwards.
		try
		{
			// run the next item from the queue
			task.run();
		}
		catch (Throwable e)
		{
			// The pool name is the only parameter of log message "1001310".
			String name = m_pool.getSettings().getName();
			TaskPoolsLogger.getLogger().warning("1001310", "run task failed",
					new Object[] { name }, e);
		}
	}

}
