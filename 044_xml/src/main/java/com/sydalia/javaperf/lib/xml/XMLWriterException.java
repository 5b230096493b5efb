/*
 * Unchecked wrapper for failures raised while writing XML events.
 */
package com.sydalia.javaperf.lib.xml;

public class XMLWriterException extends RuntimeException {
    private static final long serialVersionUID = 1L;
}
