/*
 * Groups incoming items into bulks and runs each bulk as a task on a fixed-size thread pool.
 * handle puts each item on an unbounded queue and counts it. A single background thread takes
 * items from that queue and appends them to the open bulk. It launches the bulk when the bulk
 * reaches the bulk size or when the bulk timeout, counted from the bulk's first item, runs out.
 * The CLEAR and SHUTDOWN markers go through the same queue, so the background thread acts on them
 * in order with the items. The item counter drops when items are cleared or a task finishes, and
 * listeners are told of each stage.
 */
package com.sydalia.pulse.pulseInfra.multiThreads.mtq;

import EDU.oswego.cs.dl.util.concurrent.LinkedQueue;
import EDU.oswego.cs.dl.util.concurrent.PooledExecutor;

import com.sydalia.shared.util.logger.wrapper.LogServices;
import com.sydalia.shared.util.logger.wrapper.LogWizard;

import java.util.List;

public class MTQLaneManager
{
	/**
	 * These marker strings are recognised by reference (==) in the creator thread, not by equals.
	 */
	static final String CLEAR = "CLEAR";
	static final String SHUTDOWN = "SHUTDOWN";

    public static LogServices m_rlogger = LogWizard.getLogger("com.sydalia.alerts.infra.mtq", "PU", "PUPNT",true);
    
	public LinkedQueue m_elementsChannel;
	public PooledExecutor m_executor;
	public MTQTaskFactory m_factory;
	/**
	 * Counts items accepted by handle that are not yet cleared or finished by a task; MTQManager
	 * reads it through getCapacity to decide whether there is free room.
	 */
	private int m_elementsCounter = 0;
	
	public int m_bulkSize;
	public long m_bulkTimeout;
	public boolean m_urgent;
	
	private List<MTQListener> m_listeners;
	
	public MTQLaneManager(int bulkSize, long bulkTimeout, int threadPoolLimit, MTQTaskFactory factory, List<MTQListener> listeners)
	{
		this(bulkSize, bulkTimeout, threadPoolLimit, factory, listeners, false);
	}
	
    public MTQLaneManager(int bulkSize, long bulkTimeout, int threadPoolLimit, MTQTaskFactory factory, List<MTQListener> listeners, boolean urgent)
    {
    	if (m_rlogger.finerActive()) m_rlogger.finer((urgent ? "3511100: Urgent Lane constructor started..." : "3511101: Regular Lane constructor started..."));
        m_bulkSize = bulkSize;
        m_bulkTimeout = bulkTimeout;
        m_factory = factory;
        m_listeners = listeners;
        m_urgent = urgent;
        
          // Unbounded queue linking the callers of handle to the single bulks creator thread.
          m_elementsChannel = new LinkedQueue();
          if (m_rlogger.finerActive()) m_rlogger.finer((urgent ? "3511102: Urgent Lane" : "3511103: Regular Lane") + " elements channel created");
          
          m_executor = new PooledExecutor(new LinkedQueue());
    	  if (m_rlogger.finerActive()) m_rlogger.finer((urgent ? "3511104: Urgent Lane" : "3511105: Regular Lane") + " pooled executor created");
          
          // management of the pool
          m_executor.setKeepAliveTime(-1);
          // Minimum and maximum are both threadPoolLimit, so the pool is kept at that size; the
          // pool's own queue holds launched tasks until a thread is free.
          m_executor.setMaximumPoolSize(threadPoolLimit);
          m_executor.setMinimumPoolSize(threadPoolLimit);
          
          // The consumer thread is started by the constructor and keeps running until it takes the
          // SHUTDOWN marker or a Throwable ends its loop.
          BulksCreatorThread bulksCreator = new BulksCreatorThread();
          bulksCreator.start();
          m_rlogger.finer((urgent ? "Urgent Lane" : "Regular Lane") + " bulks creator thread started");
    }

    public void handle(Object item)
    {
    	try
        {
			// Clears the caller's interrupt flag first, so an interrupt that is already pending
			// does not make put fail at once.
			Thread.interrupted();
            m_elementsChannel.put(item);
        }
        catch (InterruptedException e)
        {
        }
        increaseCounter();
    }
    
    /**
     * Removes queued items without blocking and subtracts their count. It then queues CLEAR so
     * that the creator thread also drops its open bulk and the tasks waiting in the pool. For
     * example, if 3 items are still queued, the counter drops by 3 here.
     */
    public void clear()
    {
    	int takenCounter = 0;
    	try
    	{
    		Object taken = m_elementsChannel.poll(0);
	    	while (taken != null)
	    	{
	    		takenCounter++;
	    		taken = m_elementsChannel.poll(0);
	    	}
    	}
    	catch (InterruptedException e)
    	{
    		m_rlogger.log(2, "3511108", e);
    	}

    	decreaseCounter(takenCounter);
    	try
    	{
    		m_elementsChannel.put(CLEAR);
    	}
    	catch (InterruptedException e)
    	{
    		m_rlogger.log(2, "3511109", e);
    	}
    	if (m_rlogger.finerActive()) m_rlogger.finer((m_urgent ? "3511110: Urgent Lane" : "3511111 Regular Lane") +  " clear performed");
    }
    
    /**
     * Stops the pool immediately. The SHUTDOWN marker then ends the creator loop once the items
     * queued ahead of it have been taken; the open bulk is not launched.
     */
    public void shutdown()
    {
    	m_executor.shutdownNow();
    	try
    	{
    		m_elementsChannel.put(SHUTDOWN);
    	}
    	catch (InterruptedException e)
    	{
    		m_rlogger.log(2, "3511109", e);
    	}
    	if (m_rlogger.finerActive()) m_rlogger.finer((m_urgent ? "3511112: Urgent Lane" : "3511113: Regular Lane") +  " SHUTDOWN performed");
    }
    
    private synchronized void increaseCounter()
    {
        m_elementsCounter++;
    }
    
    /**
     * Called by MTQTask after a bulk has been handled, with the bulk's original size.
     */
    synchronized void decreaseCounter()
    {
        m_elementsCounter--;
    }

    synchronized void decreaseCounter(int howMuch)
    {
        m_elementsCounter -= howMuch;
    }
    
    public synchronized int getCapacity()
    {
    	return m_elementsCounter;
    }
    
    public void notifyCreation(Bulk bulk)
    {
    	// Loops over an array snapshot, so a listener added or removed during notification does
    	// not disturb the loop.
    	for (MTQListener listener : m_listeners.toArray(new MTQListener[0])) listener.bulkCreated(bulk, m_urgent);
    }

    public void notifyNewItem(Bulk bulk, Object item)
    {
        for (MTQListener listener : m_listeners.toArray(new MTQListener[0])) listener.itemAdded(bulk, item, m_urgent);
    }
    
    public void notifyTask(Bulk bulk, MTQTask task)
    {
        for (MTQListener listener : m_listeners.toArray(new MTQListener[0])) listener.taskCreated(bulk, task, m_urgent);
    }

    public void notifyExecution(Bulk bulk, MTQTask task, Thread thread)
    {
    	for (MTQListener listener : m_listeners.toArray(new MTQListener[0])) listener.taskExecuting(bulk, task, thread, m_urgent);
    }
    
    void notifyFinish(Bulk bulk, MTQTask task, Thread thread)
    {
    	for (MTQListener listener : m_listeners.toArray(new MTQListener[0])) listener.taskFinished(bulk, task, thread, m_urgent);
    }
 
    public void notifyBulkClearance(Bulk bulk)
    {
    	for (MTQListener listener : m_listeners.toArray(new MTQListener[0])) listener.bulkCleared(bulk, m_urgent);
    }
    
	/**
	 * Sole consumer of m_elementsChannel. Only this thread reads or writes the open bulk and its
	 * start time.
	 */
	class BulksCreatorThread extends Thread
	{
		Bulk bulk;
		long startTime;
		
		public void run()
		{
			boolean shutdownPerformed = false;
			try
			{
				while (!shutdownPerformed)
				{
					// decide if to take with a timeout or without
					Object element;
					// With no open bulk it waits indefinitely. With an open bulk it waits only for
					// the rest of the timeout; poll returns null when that time runs out, which
					// triggers launch.
					if (bulk == null)
					{
						element = m_elementsChannel.take();
					}
					else
					{
						element = m_elementsChannel.poll(getTimeout());
					}
					
					if (element == SHUTDOWN) shutdownPerformed = true;
					else
					{
						if (element == CLEAR)
						{
							clear();
						}
						else
						{
							if (element == null) launch();
							else pushToBack(element);
						}
					}
				}
			}
			catch (Throwable e)
			{
				m_rlogger.log(2, "3511114", new Object[] {m_urgent ? "Urgent" : "Regular"}, e);
			}
		}
		
		/**
		 * Runs on the creator thread. It drops the open bulk, then drains tasks queued in the pool
		 * that have not started, subtracting each bulk's size and notifying listeners of each
		 * cleared bulk.
		 */
		private void clear()
		{
			if (bulk != null)
			{
				decreaseCounter(bulk.size());
				notifyBulkClearance(bulk);
				bulk = null;
			}
			
			List<MTQTask> drained = m_executor.drain();
			for (MTQTask task : drained)
			{
				Bulk bulk = task.getBulk();
				notifyBulkClearance(bulk);
				decreaseCounter(bulk.size());
			}
		}
		
		/**
		 * Wraps the open bulk in a new task from the factory and submits it to the pool. A timeout
		 * with no open bulk is only logged.
		 */
		private void launch()
		{
			if (bulk == null)
			{
	        	m_rlogger.log(1, "3511115", new Object[] {m_urgent ? "Urgent" : "Regular"});
				return;
			}
			
			/** create new MTQTask with this.bulk */
            MTQTask newTask = null;
            /** now execute the newTask */
            try
            {
            	try
            	{
                    newTask = m_factory.getMTQTask();
            	}
            	catch (Exception e)
            	{
            		m_rlogger.log(2, "3511116", e);
            	}
                
                if (newTask == null)
                {
                	m_rlogger.log(2, "3511117");
                	bulk = null;
    	            return;
                }
                
                notifyTask(bulk, newTask);
                
            	// The bulk and the lane must be set before execute, because the task's run returns
            	// early if either is null.
            	newTask.setBulk(bulk);
            	newTask.setLaneManager(MTQLaneManager.this);
            	m_executor.execute(newTask);
    			if (m_rlogger.finerActive()) m_rlogger.finer((m_urgent ? "3511118: Urgent Lane" : "3511119: Regular Lane") +  ". New Runnable with bulk " + bulk.toString() +" is about to execute");
            }
            catch (InterruptedException e)
            {
            	m_rlogger.log(2, "3511120", new Object[] {m_urgent ? "Urgent" : "Regular"}, e);
            }
            
            // Resets the open bulk, so the next item starts a new bulk and a new timeout.
            bulk = null;
		}

		/**
		 * Opens a bulk on the first item and records the start time that getTimeout counts from.
		 */
		private void pushToBack(Object element)
		{
			if (bulk == null)
			{
				m_rlogger.finer((m_urgent ? "Urgent Lane" : "Regular Lane") + ": New bulk created.");
				bulk = new Bulk(m_bulkSize, m_urgent);
				notifyCreation(bulk);
				startTime = System.currentTimeMillis();
			}
			/** push the item to the bulk */
			bulk.add(element);
			m_rlogger.finer((m_urgent ? "Urgent Lane" : "Regular Lane") + ": New item inserted into bulk.");
			notifyNewItem(bulk, element);
			
			/** is the bulk full ? */
			if (bulk.size() == m_bulkSize) launch();
		}
		
		private long getTimeout()
		{
			// With a bulk timeout of 500 ms and 200 ms elapsed since the bulk opened, the poll
			// waits 300 ms; if the time is already past, the result is clamped to 0.
			long timeout = m_bulkTimeout - (System.currentTimeMillis() - startTime);
			if (timeout < 0) return 0;
			else return timeout;
		}
	}
}
