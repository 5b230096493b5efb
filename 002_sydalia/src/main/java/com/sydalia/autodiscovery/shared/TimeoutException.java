package com.sydalia.autodiscovery.shared;

/**
 * A command or copy on a host that did not end in its time.
 */
public class TimeoutException extends ITLException
{
    static final long serialVersionUID = 42;

    public TimeoutException(String message)
    {
        super(message, TIMEOUT_PROBLEM);
    }

    public TimeoutException(String message, Throwable cause)
    {
        super(message, TIMEOUT_PROBLEM, cause);
    }

    public TimeoutException(String messageId, Object[] params)
    {
        super(messageId, params, TIMEOUT_PROBLEM);
    }
}
