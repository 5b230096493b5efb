package com.sydalia.autodiscovery.engine.tasks;

import com.sydalia.autodiscovery.client.ADException;
import com.sydalia.autodiscovery.engine.ADExecutorResult;

/**
 * A piece of auto-discovery work run by the thread pool. run stores the result, or the failure
 * that getResult then throws.
 */
public abstract class ADTask implements Runnable
{
    protected ADExecutorResult m_result;

    protected Throwable m_exception;

    public ADExecutorResult getResult() throws ADException
    {
        // An ADException is rethrown as it is. Any other failure is wrapped with status 1 and the
        // task's text.
        if (m_exception instanceof ADException) {
            throw (ADException) m_exception;
        }
        if (m_exception != null) {
            throw new ADException("Error occurred while executing task " + this, 1, m_exception);
        }
        // This is null until run stores a result.
        return m_result;
    }
}
