/*
 * Base class for the work done on one bulk. The lane sets the bulk and the lane manager before it
 * submits the task to its pool. run calls the subclass's handle, reports start and finish to the
 * lane's listeners, then takes the bulk's items off the lane counter.
 */
package com.sydalia.pulse.pulseInfra.multiThreads.mtq;

import com.sydalia.shared.util.logger.wrapper.LogServices;
import com.sydalia.shared.util.logger.wrapper.LogWizard;

public abstract class MTQTask implements Runnable
{
    private static LogServices rlogger = LogWizard.getLogger("com.sydalia.alerts.infra.mtq", "PU", "PUPNT",true);
	
	private Bulk m_bulk = null;
	private MTQLaneManager laneManager = null;
	
	void setBulk(Bulk bulk)
	{
		m_bulk = bulk;
	}
	
	Bulk getBulk()
	{
		return m_bulk;
	}
	
	void setLaneManager(MTQLaneManager lane)
	{
		laneManager = lane;
	}
	
	public abstract void handle(Bulk bulk);
	
    /**
     * The bulk size is read before handle, so the counter drops by the original item count even if
     * handle changes the bulk. A Throwable from handle is caught, so the finish notice and the
     * decrement still happen.
     */
    public final void run()
    {
    	if (m_bulk == null)
    	{
    		rlogger.log(2, "3511300");
    		return;
    	}

        if (laneManager == null)
    	{
    		rlogger.log(2, "35113001");
    		return;
    	}
    	
        // retrieving the bulk size
        int bulkSize = m_bulk.size();
        
        // notifying the execution
        laneManager.notifyExecution(m_bulk, this, Thread.currentThread());
        
        try
        {
        	handle(m_bulk);
        }
        catch (Throwable e)
        {
        	rlogger.log(2, "3511302", e);
        }
        
        // notifying the finish
        laneManager.notifyFinish(m_bulk, this, Thread.currentThread());
        
        // decrement the queue counter
        laneManager.decreaseCounter(bulkSize);
    }
}
