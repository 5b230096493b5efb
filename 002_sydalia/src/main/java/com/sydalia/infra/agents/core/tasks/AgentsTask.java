package com.sydalia.infra.agents.core.tasks;

import com.sydalia.infra.agents.AgentsLogger;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.logger.Level;

/**
 * The base class of the agents tasks.
 * 
 */
abstract public class AgentsTask implements Runnable {
    /**
     * The name of the task. Used for logging.
     */
    abstract protected String getName();
    
    /**
     * Do the real work 
     */
    abstract public void doWork() throws PssInternalException;

    /**
     * Skips the whole run when MainThread declines the scheduled task. Any exception is logged as
     * a warning rather than thrown, so the scheduler thread survives.
     */
    public void run() {
        try {
            if (!MainThread.handleMainScheduledTask()) { 
                return;
            }
            AgentsLogger.getLogger().fine("agents task " + getName() + " starting");            
            doWork();
            AgentsLogger.getLogger().fine("agents task " + getName() + " done");
        } catch (Exception e) {
            AgentsLogger.getLogger().log(Level.WARNING, "1001603", null, e);
        }
    }
}
