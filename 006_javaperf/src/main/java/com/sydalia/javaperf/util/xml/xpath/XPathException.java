package com.sydalia.javaperf.util.xml.xpath;

/**
 * An xpath expression could not be compiled or evaluated.
 */
public class XPathException extends Exception
{
    /**
     * cause keeps the engine's exception, so its reason stays reachable through getCause.
     */
    public XPathException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
