package com.sydalia.shared.util.taskpools;

import com.sydalia.shared.util.exception.PssInternalException;

/**
 * A pool of threads that runs the tasks added to it.
 */
public interface TaskPoolInterface
{
    /**
     * RunnableListRunAndCheck calls start before adding any task.
     */
    public void start() throws PssInternalException;

    public void addTask(Runnable task) throws PssInternalException;

    /**
     * @return the number of tasks queued or running
     */
    public int getNumberunFinishedThreads();

    /**
     * Waits until no task is queued or running, then stops the pool when stopPool is set.
     */
    public void waitUntilAllComplete(boolean stopPool) throws PssInternalException;

    public void stop(long timeoutMillisec);

    /**
     * Stops the pool without holding its lock, waiting up to the timeout for the workers to end.
     */
    public void stopWhileRunning(long timeoutMillisec);
}
