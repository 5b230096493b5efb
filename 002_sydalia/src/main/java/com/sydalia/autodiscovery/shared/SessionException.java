package com.sydalia.autodiscovery.shared;

/**
 * A failure of a session to a host: connecting, logging in, running a command or copying a
 * file, with the kind of problem as its status.
 */
public class SessionException extends ITLException
{
    static final long serialVersionUID = 42;

    public SessionException(String message, int status)
    {
        super(message, status);
    }

    public SessionException(String message, int status, Throwable cause)
    {
        super(message, status, cause);
    }

    public SessionException(String messageId, Object[] params, int status)
    {
        super(messageId, params, status);
    }

    public SessionException(String messageId, Object[] params, int status, Throwable cause)
    {
        super(messageId, params, status, cause);
    }
}
