package com.sydalia.pw.scheduler;

import com.sydalia.shared.multiThreads.mts.MTSManager;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;

/**
 * Tasks that a scheduled task starts on the scheduler's MTS manager, in their own thread groups,
 * and waits for. A job run alone from its main, with no scheduler started, starts them on a
 * manager of its own.
 */
public class SchedulerTaskGroup
{
    private static final long WAIT_INTERVAL = 500;

    private LinkedHashMap<String, SchedulerTask> m_tasks = new LinkedHashMap<String, SchedulerTask>();

    private static MTSManager s_manager;

    private static Set<String> s_groups = new HashSet<String>();

    /**
     * Starts the task under the key.
     */
    public void addTask(String key, SchedulerTask task) throws SchedulerException
    {
        try
        {
            MTSManager mts = getManager(task.getThreadGroup());
            if (task.getThreadGroup() == null)
                mts.addTask(key, task);
            else
                mts.addTask(key, task, task.getThreadGroup());
        }
        catch (SchedulerException e)
        {
            // Rethrown as is, so it is not wrapped a second time.
            throw e;
        }
        catch (Exception e)
        {
            throw new SchedulerException("unable to start task " + key, e);
        }
        // Recorded only after the manager accepted the task, so waitForTasks waits only on started
        // tasks.
        m_tasks.put(key, task);
    }

    /**
     * The scheduler's own manager is used when one is running. The lock makes concurrent callers
     * share one fallback manager, and s_groups adds each group to it once.
     */
    private static synchronized MTSManager getManager(String threadGroup) throws Exception
    {
        MTSManager mts = Scheduler.getInstance().getMTS();
        if (mts != null)
            return mts;
        if (s_manager == null)
            s_manager = new MTSManager(Scheduler.getMaxThreads());
        if (threadGroup != null && s_groups.add(threadGroup))
            s_manager.addGroup(threadGroup, Scheduler.getMaxThreads());
        return s_manager;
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
                // Polls every 500 ms, in the order the tasks were added. A task that never
                // finishes keeps this waiting.
                while (!task.isTaskFinished())
                    Thread.sleep(WAIT_INTERVAL);
            }
        }
        catch (InterruptedException e)
        {
            // Restores the interrupt flag for the caller. The remaining tasks are not waited for.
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
