/*
 * Front end over a regular lane and an optional urgent lane that share the task factory and one
 * listener list. Each public method is synchronized on the manager. An item or bulk is admitted
 * only if free room, which is maxElements minus both lanes' counters, allows it; it is then routed
 * to a lane. Urgent items go to the regular lane when urgent support is off.
 */
package com.sydalia.pulse.pulseInfra.multiThreads.mtq;

import com.sydalia.shared.util.logger.wrapper.LogServices;
import com.sydalia.shared.util.logger.wrapper.LogWizard;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class MTQManager
{
    private static LogServices m_logger = LogWizard.getLogger("com.sydalia.alerts.infra.mtq", "PU", "PUPNT",true);
   
  	private MTQLaneManager regularLane, urgentLane;
  	private int maxElements;
	private boolean urgentSupport;
	private List<MTQListener> listeners;

	/**
	 * Creates the regular lane and, if supported, the urgent lane from the configuration.
	 * @param mtqConfiguration
	 * @param mtqTaskFactory
	 */
	public MTQManager( MTQConfig mtqConfiguration , MTQTaskFactory mtqTaskFactory)
	{
		m_logger.finer("3511200: MTQ module constructor started...");
		maxElements = mtqConfiguration.getMaxElements();
	    urgentSupport = mtqConfiguration.getUrgentSupport();

		// Both lanes snapshot this list with toArray from their own threads; the synchronized
		// wrapper keeps that call consistent with concurrent add and remove.
		listeners = Collections.synchronizedList(new ArrayList<MTQListener>());
		regularLane = new MTQLaneManager(mtqConfiguration.getRegularBulkSize(),mtqConfiguration.getRegularBulkTimeout(), mtqConfiguration.getRegularThreadPoolLimit(), mtqTaskFactory, listeners);
		
		if(m_logger.finerActive())
			m_logger.finer("3511201: Regular Lane created");
		
	    if ( urgentSupport )
	    {
	    	urgentLane = new MTQLaneManager(mtqConfiguration.getUrgentBulkSize(),mtqConfiguration.getUrgentBulkTimeout(), mtqConfiguration.getUrgentThreadPoolLimit(), mtqTaskFactory, listeners, true);
	        
	        if(m_logger.finerActive())
	        	m_logger.finer("3511202: Urgent Lane created");
		}
	    
		if(m_logger.finerActive())
			m_logger.finer("3511203: MTQ module created with parameters:\n" +
						   "Max allowed elements         : " + mtqConfiguration.getMaxElements() + "\n" +
						   "Regular Bulk size            : " + mtqConfiguration.getRegularBulkSize() + "\n" +
						   "Regular Bulk timeout         : " + mtqConfiguration.getRegularBulkTimeout() + "\n" +
						   "Regular Lane thread pool size: " + mtqConfiguration.getRegularThreadPoolLimit() + "\n" +
						   "Urgent Lane supported        : " + mtqConfiguration.getUrgentSupport() + "\n" +
						   "Urgent Bulk size             : " + mtqConfiguration.getUrgentBulkSize() + "\n" +
						   "Urgent Bulk timeout          : " + mtqConfiguration.getUrgentBulkTimeout() + "\n" +
						   "Urgent Lane thread pool size : " + mtqConfiguration.getUrgentThreadPoolLimit());
	}
	
	/**
	 * A Bulk passed here goes to handle(Bulk), where the bulk's own urgency flag decides the lane
	 * and the urgent argument is ignored.
	 */
	public synchronized void handle(Object item, boolean urgent) throws IllegalMTQOperationException
	{
	    if (item instanceof Bulk)
	    {
	    	handle((Bulk)item);
	    	return;
	    }
	    
	    m_logger.finer("New item received");
	    // Needs only one free slot; it throws before the item reaches any lane.
	    if (getFreeRoom() <= 0)
	    {
	    	throw new IllegalMTQOperationException("The MTQ is full");
	    }

	    if (urgent && urgentSupport)
	    {
	    	urgentLane.handle(item);
	    }
	    else
	    {
	    	regularLane.handle(item);
	    }
	}

	/**
	 * The whole bulk is admitted or rejected at once. Its items are queued one by one, so the lane
	 * rebuilds bulks using its own bulk size rather than forwarding this Bulk object.
	 */
	public synchronized void handle(Bulk bulk) throws IllegalMTQOperationException
	{
		int freePlaces = getFreeRoom();
		if (freePlaces >= bulk.size())
	    {
	    	if(m_logger.finerActive())
	    		m_logger.finer("3511205: New bulk received");

	    	MTQLaneManager theLane = regularLane;
	    	if ( bulk.isUrgent() && urgentSupport )
	    		theLane = urgentLane;	 
	    	for(Iterator<?> iter = bulk.iterator(); iter.hasNext(); )
	    	{
	    		Object item = iter.next();
	    		theLane.handle(item);
	    	}
	    }
	    else
	    {
	    	// For example, with 2 free places and a bulk of 5 items, nothing is queued and this
	    	// exception is thrown.
	    	throw new IllegalMTQOperationException("No free room for the bulk. bulk size=" +bulk.size() + "Free places=" + freePlaces);
	    }
	}

	public synchronized int getMaxCapacity()
	{
		return maxElements;
	}
	
	public synchronized int getCurrentCapacity()
	{
		int currentCapacity = regularLane.getCapacity();
		if (urgentSupport )
			currentCapacity += urgentLane.getCapacity();
		return currentCapacity;
	}

	/**
	 * @return the number of elements that can still be added, Integer.MAX_VALUE if unlimited (max elements is -1)
	 */
	public synchronized int getFreeRoom()
	{
		// A maximum of -1 means no limit, so the free room is reported as Integer.MAX_VALUE.
		if (maxElements == -1) return Integer.MAX_VALUE;
	    return maxElements - getCurrentCapacity();
	}

	/**
	 * @return true if no free room is left
	 */
	public synchronized boolean isFull()
	{
	    return getFreeRoom() == 0;
	}

	/**
	 * Each lane clears its queued items at once; its open bulk and waiting tasks are dropped
	 * later, when the lane's creator thread takes the CLEAR marker.
	 */
	public synchronized void clear()
	{
		regularLane.clear();
		if (urgentSupport) urgentLane.clear();
		m_logger.finer("3511206: Clear performed");
	}
	
	public synchronized void shutdown()
	{
		regularLane.shutdown();
		if (urgentSupport) urgentLane.shutdown();
		m_logger.finer("3511207: SHUTDOWN performed");
	}
	
	public synchronized void addListener(MTQListener listener)
	{
		listeners.add(listener);
		m_logger.finer("3511208: New listener " + listener.toString() + " added");
	}
	
	public synchronized void removeListener(MTQListener listener)
	{
		// Removes only the first listener that equals the argument; a listener added twice stays
		// registered once.
		int index = listeners.indexOf(listener);
		if (index == -1) return;
		
		MTQListener removed = listeners.remove(index);
		if (removed != null)
		{
			m_logger.finer("3511209: Listener " + removed.toString() + " removed");
		}
		else
		{
			m_logger.finer("3511210: Listener does not exists");
		}

	}

}
