package com.sydalia.shared.util.taskpools;

import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.registry.QuickRegistry;

import java.util.LinkedList;
import java.util.List;

/**
 * Runs a list of tasks side by side on a pool of a given size, and waits for them.
 */
public class RunnableListRunAndCheck
{
    private static final long STOP_TIMEOUT_MILLISEC = 1000;

    private int m_poolSize;
    /**
     * Access goes through synchronized methods, and run holds the lock while it waits. addItem and
     * getAll block until the tasks are done.
     */
    private List<RunnableListItem> m_items = new LinkedList<RunnableListItem>();
    private TaskPoolInterface m_pool = null;

    public RunnableListRunAndCheck(int poolSize)
    {
        m_poolSize = poolSize;
    }

    /**
     * @param poolSizeRegistryPath the registry value that holds the pool size
     */
    public RunnableListRunAndCheck(String poolSizeRegistryPath) throws PssInternalException
    {
        this(QuickRegistry.getValueInt(poolSizeRegistryPath));
    }

    public synchronized void addItem(RunnableListItem item)
    {
        m_items.add(item);
    }

    /**
     * This returns the live list, not a copy.
     */
    public synchronized List<RunnableListItem> getAll()
    {
        return m_items;
    }

    /**
     * Starts every task on a new pool.
     * @param waitUntilDone wait until every task is done
     * @param checkErrors when waiting, throw the error of the first task, in list order, that failed
     */
    public synchronized void run(boolean waitUntilDone, boolean checkErrors) throws PssInternalException
    {
        // Any earlier pool is stopped first, so at most one pool runs at a time.
        stop();
        m_pool = new TaskPool(new TaskPoolSettings(getClass().getSimpleName(), 1, m_poolSize, m_poolSize));
        m_pool.start();
        for (RunnableListItem item : m_items)
        {
            // The reset comes before addTask, so a rerun item cannot start with its state from the
            // last run.
            item.runnableReset();
            m_pool.addTask(item);
        }
        if (waitUntilDone)
        {
            for (RunnableListItem item : m_items)
            {
                // The waits follow list order. The error thrown is the first failure in list
                // order, not the earliest one in time.
                item.runnableWaitUntilDone(checkErrors);
            }
        }
    }

    /**
     * Runs every task, waits for all, and throws the error of the first that failed. The list is
     * emptied afterwards, so it can be filled and run again.
     * @param stopPool stop the pool's threads once the tasks are done
     */
    public synchronized void runAndCheck(boolean stopPool) throws PssInternalException
    {
        try
        {
            run(true, true);
        }
        finally
        {
            // The list is replaced even when a task fails, so failed items are never run again.
            m_items = new LinkedList<RunnableListItem>();
            // When stopPool is false, the pool keeps its threads until the next run or stop.
            if (stopPool)
            {
                stop();
            }
        }
    }

    public synchronized void stop()
    {
        if (m_pool != null)
        {
            m_pool.stop(STOP_TIMEOUT_MILLISEC);
            m_pool = null;
        }
    }
}
