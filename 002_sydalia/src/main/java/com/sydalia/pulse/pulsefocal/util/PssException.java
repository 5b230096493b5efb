package com.sydalia.pulse.pulsefocal.util;

/**
 * A failure of the pulse focal point: an error number, the place that failed (class.method) and
 * either a message or the exception that caused it.
 */
public class PssException extends Exception
{
    static final long serialVersionUID = 1L;

    private int m_errorCode;

    private String m_location;

    public PssException(int errorCode, String location, String message)
    {
        // The message joins code, place and text: 5, "A.b" and "failed" give "5: A.b: failed".
        super(errorCode + ": " + location + ": " + message);
        m_errorCode = errorCode;
        m_location = location;
    }

    public PssException(int errorCode, String location, Throwable cause)
    {
        // The cause's text goes into the message, and the cause is kept for its stack trace.
        super(errorCode + ": " + location + ": " + cause, cause);
        m_errorCode = errorCode;
        m_location = location;
    }

    public int getErrorCode()
    {
        return m_errorCode;
    }

    public String getLocation()
    {
        return m_location;
    }
}
