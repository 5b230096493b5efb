package com.sydalia.javaperf.j2c.plugin.loader;

/**
 * Checked exception for an invocation that can't be recorded; the tree processor compensates the
 * units that already ran on it and goes on with its siblings.
 */
public class InvalidInvocationException extends Exception {

    /**
     * Constructs an instance of <code>InvalidInvocationException</code> with the specified detail message.
     * @param msg the detail message.
     */
    public InvalidInvocationException(String msg) {
        // Takes a message only, with no cause, so the cause's details must go into msg.
        super(msg);
    }
}
