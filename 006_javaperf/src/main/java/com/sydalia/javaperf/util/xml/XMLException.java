package com.sydalia.javaperf.util.xml;

/**
 * An xml document could not be read, parsed or written.
 */
public class XMLException extends Exception
{
    public XMLException(String message)
    {
        super(message);
    }

    /**
     * Keeps the underlying read, parse or write failure as the cause.
     */
    public XMLException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
