package com.sydalia.javaperf.lib.xml;

/**
 * A path could not be read from a parsed document. Unchecked, like XMLWriterException.
 */
public class XPathException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public XPathException(String message) {
        super(message);
    }

    public XPathException(Throwable cause) {
        // The message is the cause's toString, or "null" when the cause is null.
        super(String.valueOf(cause), cause);
    }
}
