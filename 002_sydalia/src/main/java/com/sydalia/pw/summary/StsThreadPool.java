package com.sydalia.pw.summary;

import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.taskpools.RunnableListItem;
import com.sydalia.shared.util.taskpools.TaskPool;
import com.sydalia.shared.util.taskpools.TaskPoolInterface;
import com.sydalia.shared.util.taskpools.TaskPoolSettings;

import java.util.Iterator;
import java.util.List;

/**
 * This is the STS thread pool singleton.
 * Its purpose is to run the parallel workers of the STS job (in Thread pool). These workers are responsible for 
 * generating the db jobs to  run and then waiting for their completion.
 * The pool has at most 4 threads. 
 * A new job that needs to be processed must wait for some more time, until its workers can be added to this pool and execute.
 */
public class StsThreadPool extends Thread{
	
	private static StsThreadPool singleton = null;
	private boolean m_isActive = false;
	private TaskPoolInterface m_workersPool;
	private boolean m_shouldStopNow = false;
	/**
	 * Fixed pool of 4 threads; extra workers queue until a thread frees up.
	 */
	private final TaskPoolSettings m_settings = new TaskPoolSettings("STS Summary",4,4,4);

	/**
	 * Returns the STS thread pool singleton
	 * @return
	 * @throws PssInternalException
	 */
	public static synchronized StsThreadPool getInstance() throws PssInternalException{
		// Synchronized, so only one instance and one timer thread are ever created.
		if (singleton == null){
			singleton = new StsThreadPool();
			singleton.start();
		}
		return singleton;
	}

	private StsThreadPool() throws PssInternalException{
		startPool();
	}

	private void startPool() throws PssInternalException {
		m_workersPool = new TaskPool(m_settings);
		m_workersPool.start();
	}

	/**
	 * For a given list of parallel workers, 
	 * Assign those workers to the pool threads in order to generate db jobs and wait for their
	 * completion.
	 * @param toDoList
	 * @throws PssInternalException
	 */
	public void processParallelWorkers(List<StsSummaryParallelTask> toDoList) throws PssInternalException{
		// Marks the pool busy so the timer thread knows a restart is needed if this job is still
		// running at the next boundary.
		setActive(true);
		for (Iterator it = toDoList.iterator(); it.hasNext();){
			RunnableListItem rli = (StsSummaryParallelTask)it.next();
			m_workersPool.addTask(rli);
		}
		// Blocks the caller until every added worker has finished, or until the timer thread stops
		// the pool.
		m_workersPool.waitUntilAllComplete(false);
		setActive(false);
	}

	/**
	 * This pool has a singleton thread, which wakes up on every 15 minute boundary and
	 * restarts the pool if it is still active, letting the worker threads in the pool stop
	 * and starting a fresh pool.
	 * This singleton is not implemented using the TasksPool mechanism, but rather as a regular thread.
	 */
	public void run(){
		while (true){
			long currTime = System.currentTimeMillis();
			// Rounds up to the next multiple of 15 minutes of epoch time, e.g. 1000000 ms gives
			// 1800000 ms, so the sleep is 800000 ms. An exact boundary still waits a full 15
			// minutes.
			long nextWakeup = ((currTime + 900000L)/900000L)*900000L; 
			try{
				Thread.sleep(nextWakeup - currTime);
				restartIfNeeded();
			}
			catch(Throwable t){
				System.out.println("StsThreadPool was interrpted due to: " + t.getMessage());
			}
		}
	}

	private synchronized void restartIfNeeded() throws PssInternalException{
		if (m_isActive){
			// Workers poll shouldStopNow, so the flag is raised before the pool is stopped and
			// cleared once it is down.
			m_shouldStopNow = true;
			m_workersPool.stopWhileRunning(Long.MAX_VALUE);
			m_shouldStopNow = false;
			// A fresh pool replaces the stopped one, so later calls to processParallelWorkers use
			// the new instance.
			startPool();
			m_isActive = false;
		}
	}

	private synchronized void setActive(boolean isActive){
		m_isActive = isActive;
	}
	
	public boolean shouldStopNow(){
		return m_shouldStopNow;
	}
}
