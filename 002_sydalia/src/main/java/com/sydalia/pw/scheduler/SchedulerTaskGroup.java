package com.sydalia.pw.scheduler;

import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * Tasks that a scheduled task starts on the scheduler's MTS manager, in their own thread groups,
 * and waits for.
 */
public class SchedulerTaskGroup
{
    private static final long WAIT_INTERVAL = 500;

    private LinkedHashMap<String, SchedulerTask> m_tasks = new LinkedHashMap<String, SchedulerTask>();

    /**
     * Starts the task under the key.
     */
    public void addTask(String key, SchedulerTask task) throws SchedulerException
    {
        try
        {
            if (task.getThreadGroup() == null)
                Scheduler.getInstance().getMTS().addTask(key, task);
            else
                Scheduler.getInstance().getMTS().addTask(key, task, task.getThreadGroup());
        }
        catch (SchedulerException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new SchedulerException("unable to start task " + key, e);
        }
        m_tasks.put(key, task);
    }

    /**
     * Waits until every task of the group has finished, or the thread is interrupted.
     */
    public void waitForTasks()
    {
        try
        {
            for (SchedulerTask task : m_tasks.values())
            {
                while (!task.isTaskFinished())
                    Thread.sleep(WAIT_INTERVAL);
            }
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Forgets the tasks, for the next run of the group.
     */
    public void removeAllTasks()
    {
        m_tasks.clear();
    }

    public Iterator<SchedulerTask> getTaskIterator()
    {
        return m_tasks.values().iterator();
    }
}
