package com.sydalia.shared.util.taskpools;

import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.logger.Level;
import com.sydalia.shared.util.time.EnhancedTime;

import java.io.PrintStream;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * 
 * The task pool is a single tasks queue with a few threads to execute whatever is
 * passed to it in a runnable container.
 *
 */
@SuppressWarnings("synthetic-access")
public class TaskPool implements TaskPoolInterface
{

    private TaskPoolSettings m_settings;
    /**
     * Workers currently running a task: raised in getTask under the pool lock, lowered by the
     * worker once the task returns.
     */
    private int m_workingThreadsAmount;
    /**
     * Workers alive: raised after a thread starts, lowered when a worker leaves through stopWork.
     */
    private int m_liveThreadsAmount;
    /**
     * True before start() and after stop; addTask still queues while this is set but starts no
     * thread.
     */
    private boolean m_stop;
    private TasksQueue m_queue = new TasksQueue();
    private boolean m_isMainThread ;

    /**
     * Idle workers wait on this monitor; waitUntilAllComplete waits on the pool itself and is
     * woken by updateWorkerWorking.
     */
    private Object m_monitor = new Object();

    // keeps track of all pools for debugging
    private static List<TaskPool> m_allPools = Collections.synchronizedList(new LinkedList<TaskPool>());

    /**
     * @param settings the settings of the pool
     * @throws PssInternalException
     */
    public TaskPool(TaskPoolSettings settings) throws PssInternalException
    {
        m_stop = true;
        m_settings = settings;
        m_isMainThread = MainThread.isMainThread();
    }

    public synchronized void start() throws PssInternalException
    {
        TaskPoolsLogger.getLogger().fine(
                new StringBuffer().append("starting pool ").append(m_settings.getName()).toString());

        // A second start on a running pool is ignored.
        if (!m_stop)
        {
            // already started
            return;
        }

        m_stop = false;
        m_workingThreadsAmount = 0;
        m_liveThreadsAmount = 0;

        launchThreads();

        // Pools are listed from start until stop.
        m_allPools.add(this);

    }

    /**
     * start threads in the pool: the minimum plus the amount of queued tasks,
     * but no more than the maximum
     * 
     * @throws PssInternalException
     */
    private void launchThreads() throws PssInternalException
    {
        // Tasks queued while stopped get threads too, e.g. 3 queued with min 2 and max 4 gives 5,
        // capped to 4.
        int startAmount = m_queue.size() + m_settings.getThreadAmountMin();

        // make sure we don't go over the max
        if (startAmount > m_settings.getThreadAmountMax())
        {
            startAmount =  m_settings.getThreadAmountMax();
        }

        for (int i = 0; i < startAmount; i++)
        {
            // start worker will update the alive amount
            startWorkerThread();
        }
    }

    /**
     * create a worker to work on the pool
     * 
     * @throws InfraException
     */
    private void startWorkerThread() throws InfraException
    {
        // note that we pass the worker the monitor because this allows for
        // stopping of the pool to work
        TaskPoolWorker worker = new TaskPoolWorker(this, m_monitor,m_isMainThread);

        // start the worker as a thread
        try
        {
            Thread thread = new Thread(worker);
            // Daemon threads do not keep the JVM from exiting.
            thread.setDaemon(true);
            thread.start();
        }
        catch (Throwable e)
        {
            // this might fail if we have a limit on threads
            throw new InfraException(e,"unable to start thread");
        }

        // Counted only once the thread has started, so a failed start leaves the live count
        // unchanged.
        updateWorkerAlive( 1 );

    }

    /**
     * The task is queued even when the pool is stopped; it runs once the pool is started.
     */
    public synchronized void addTask(Runnable task) throws PssInternalException
    {

        if ( TaskPoolsLogger.getLogger().isLoggerLevelEnabled(Level.FINER))
        {
        	String message = new StringBuffer().append("starting task on pool ").append(m_settings.getName()).append(" live ").append(
        			m_liveThreadsAmount).append(" working ").append(m_workingThreadsAmount).append(" queue ").append(
        					m_queue.size()).append(" max ").append(m_settings.getThreadAmountMax()).toString();
        	TaskPoolsLogger.getLogger().fine(message, new Exception(
                "debug"));
        }

        // add the task to the queue for processing
        m_queue.addLast( task );
        
        // While stopped, no thread is started and no idle worker is woken.
        if ( m_stop )
        {
        	// this assumes that if we are stopping there is no need to start a new thread
        	return;
        }

        // Idle workers minus queued tasks, the new one included, e.g. live 4, working 3, queue 2
        // gives 1 - 2 = -1, so a thread is added if live is below max.
        int free = m_liveThreadsAmount - m_workingThreadsAmount;

        // let's not keep working over the available items to create a backup
        // work task
        free -= m_queue.size();

        // we need to start a new thread, but not beyond the max
        if (free <= 0 && m_liveThreadsAmount < m_settings.getThreadAmountMax())
        {
            try
            {
                startWorkerThread();
            }
            catch (PssInternalException e)
            {
                // Withdraws the task just added so the exception tells the caller it was not
                // queued; the pool lock keeps any other task from being added in between.
                m_queue.removeLast();

                throw e;
            }
        }

        synchronized (m_monitor)
        {
                m_monitor.notifyAll(); // let threads that are waiting know we got something ready

        }
    }
    
    /**
     * Taking the task and counting it as working happen under one lock, so isFinished never sees a
     * task that is neither queued nor working.
     */
    public synchronized Runnable getTask()
    {
    	Runnable task = m_queue.pollFirst();
       
         if(task != null)
         {
         	updateWorkerWorking( 1 );
         }
         
     	return task;
    }
    
    /**
     * On true the worker is already removed from the live count and must exit.
     */
    public boolean stopWork()
    {
    	if ( needToStop() )
    	{
    		updateWorkerAlive( -1 );
    		return true;
    	}
    	
    	return false;
    }

    private boolean needToStop()
    {
        boolean debug = TaskPoolsLogger.getLogger().isLoggerLevelEnabled(Level.FINE);

        // return true if we need to stop reading a queue

        // if we need to stop the pool
        if (m_stop)
        {
            if ( debug) TaskPoolsLogger.getLogger().fine(
                new StringBuffer().append("needtostop ").append(m_settings.getName()).append(
                    " pool stopped - stopping").toString());
            return true;
        }

        // let's not stop waiting for work on the pool if we have items in the
        // queue
        if (! m_queue.isEmpty() )
        {
            if ( debug) TaskPoolsLogger.getLogger().fine(
                new StringBuffer().append("needtostop ").append(m_settings.getName()).append(
                    " queue not empty - continue").toString());
            return false;
        }

        String message = null;

        if ( debug )
        {
        	message = new StringBuffer().append("needtostop ").append(m_settings.getName()).append(
            " live ").append(m_liveThreadsAmount).append(" working ").append(
            m_workingThreadsAmount).append(" min ").append(m_settings.getThreadAmountMin()).append(
            " spare ").append(m_settings.getThreadAmountSpareMax()).append(" ").toString();
        }

        // determine how many spare threads and whether we have more than the
        // spare threads maximum
        int iSpare = m_liveThreadsAmount - m_workingThreadsAmount - m_settings.getThreadAmountMin();

        // Idle workers beyond min plus spare max leave one at a time, e.g. live 6, working 1, min
        // 2 gives spare 3, so with spare max 2 a worker exits.
        if (iSpare > m_settings.getThreadAmountSpareMax())
        {
            if ( debug) TaskPoolsLogger.getLogger().fine(
                new StringBuffer().append(message).append("stopping").toString());
            return true;
        }

        if ( debug) TaskPoolsLogger.getLogger().fine(
            new StringBuffer().append(message).append("continue").toString());
        return false;

    }

    public TaskPoolSettings getSettings()
    {
        return m_settings;
    }


    public synchronized void updateWorkerWorking( int update )
    {
        m_workingThreadsAmount += update;

        synchronized (this)
        {
            notifyAll(); // wakes up waitUntilAllComplete
        }
    }
    /**
     *  returns the amount of queued and running tasks
     */
    public synchronized int getNumberunFinishedThreads()
    {
    	// Counts queued tasks plus tasks being run, not threads.
    	return m_queue.size()+ m_workingThreadsAmount;
    }

    private synchronized void updateWorkerAlive( int update )
    {
        m_liveThreadsAmount += update;
    }

    public synchronized int getCurrentLiveThreads()
    {
        return m_liveThreadsAmount;
    }

    public synchronized int getCurrentWorkingThreads()
    {
        return m_workingThreadsAmount;
    }

    /**
     * released threads that are waiting on pull
     * 
     */
    public synchronized void stop( long  timeoutMillisec )  // synchronized prevents adding new items while we are stopping
    {
        // Holding the pool lock keeps addTask and getTask out for the whole wait.
        stopWhileRunning( timeoutMillisec );
    }

    /**
     * Waits up to timeoutMillisec for workers to leave and then returns even if some are still
     * alive; the pool is unlisted either way.
     */
    public void stopWhileRunning(long timeoutMillisec)
    {
        TaskPoolsLogger.getLogger().fine(
                new StringBuffer().append("stopping pool ").append(m_settings.getName()).toString());

        if ( m_stop )
		{
			// indicate that we are already stopped
			return;
		}

        // this is enough to stop processing after the next item is done from the queue
        m_stop = true;

        boolean firstTime = true;

        long startTime = System.currentTimeMillis();

        // stop clients immediately so that they don't wait
        synchronized( m_monitor )
        {
            m_monitor.notifyAll();
        }

        // Notifies on every pass because a worker may enter its wait after an earlier notify.
        while (m_liveThreadsAmount > 0 )
        {
            synchronized( m_monitor )
            {
                m_monitor.notifyAll();
            }

            // a wait time of 0 requires only one pass through
            long diff = System.currentTimeMillis() - startTime;

            if ( diff > timeoutMillisec )
            {
                // we have exceeded the timeout.
            	break;
            }
            
            if ( ! firstTime )
            {
            	// the first pass does not sleep
            	EnhancedTime.sleep( 200 ); // to allow threads to complete their work or shutdown
            }
            firstTime = false;
        }
        
        m_allPools.remove(this);

    }

    /**
     * static method that prints all the existing pools, and their contents
     *
     * @param out
     */
    public static void listAll(PrintStream out)
    {
        if (m_allPools == null)
        {
            out.println("No pools defined");
            return;
        }

        for (TaskPool pool : m_allPools)
        {
            pool.printStatus(out);
        }
    }

    /**
     * print the status of the current pool
     *
     * @param out
     */
    public void printStatus(PrintStream out)
    {
        out.println();
        m_settings.print(out);
        out.println(new StringBuffer().append(
                "Current live      : ").append(m_liveThreadsAmount).toString());
        out.println(new StringBuffer().append(
                "Current working   : ").append(m_workingThreadsAmount).toString());
        out.println();
    }

    private synchronized boolean isFinished()
    {
    	// Both checks are read under the pool lock, so a task between queue and worker is never
    	// missed.
    	if ( m_queue.isEmpty() && m_workingThreadsAmount == 0 )
    	{
    		return true;
    	}

    	return false;
    }

    public void waitUntilAllComplete(boolean stopPool) throws PssInternalException
    {
    	waitUntilAllComplete(stopPool, 0 );
    }
    
    /**
     * A timeout of 0 waits without limit; a stopped or never-started pool returns at once, even
     * with tasks queued.
     */
    public void waitUntilAllComplete(boolean stopPool, int timeout) throws PssInternalException
    {
        long startTime  = System.currentTimeMillis();
        while ( ! m_stop )
        {
            if ( isFinished() )
            {
                // wait until no threads and no work
                if ( stopPool )
                {
                    // stop(0) gives workers no grace time; they exit as they wake.
                    stop( 0 );
                }
                return;
            }

            // check if we have a timeout and if so throw an exception
            checkTimeout( timeout, startTime );

            synchronized ( this )
            {
                try
                {
                    wait(5000);// this should be notified that we are finished with all the work, but add timeout to be on the safe side
                }
                catch (InterruptedException e)
                {
                    // do nothing
                }
            }

        }

    }

    /**
     * checks if a timeout has occurred and if so throws an exception
     * @param timeout timeout in millisec if 0 then no timeout
     * @param startTime start time to measure timeout from
     * @throws PssInternalException in case of a timeout
     */
    private void checkTimeout(int timeout, long startTime) throws PssInternalException
    {
        // Zero means no limit; otherwise the InfraException is thrown on the first check at or
        // after the limit, up to 5 seconds late.
        if (timeout == 0)
        {
            return;
        }

        long diff = System.currentTimeMillis() - startTime;
        if ( diff < timeout )
        {
            return;
        }

        throw new InfraException(null,new StringBuffer().append(
                "timeout waiting for pool ").append(m_settings.getName()).append(
                " timeout is ").append(timeout).toString());
    }

	/**
	 * Does nothing; isHandleThreadName always reports false.
	 */
	public void setHandleThreadName(boolean handle) throws PssInternalException 
	{
		// thread names are not handled by this pool
	}
	
	public boolean isHandleThreadName()
	{
		return false;
	}

}
