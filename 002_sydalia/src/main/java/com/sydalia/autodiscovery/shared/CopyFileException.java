/*
 * Adds no state to SessionException: each of the four constructors passes its arguments straight
 * up, so a copy failure can be caught on its own or together with other session failures.
 */
package com.sydalia.autodiscovery.shared;

/**
 * A failure to copy a file to a host through a session.
 */
public class CopyFileException extends SessionException
{
    static final long serialVersionUID = 42;

    public CopyFileException(String message, int status)
    {
        super(message, status);
    }

    public CopyFileException(String message, int status, Throwable cause)
    {
        super(message, status, cause);
    }

    public CopyFileException(String messageId, Object[] params, int status)
    {
        super(messageId, params, status);
    }

    public CopyFileException(String messageId, Object[] params, int status, Throwable cause)
    {
        super(messageId, params, status, cause);
    }
}
