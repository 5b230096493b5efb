package com.sydalia.javaperf.j2c.plugin.loader;

/**
 * Checked exception thrown by setInvocationPath when the subtree of the reported method is
 * invalid.
 */
public class InvalidSubtreeException extends Exception {

    /**
     * Constructs an instance of <code>InvalidSubtreeException</code> with the specified detail message.
     * @param msg the detail message.
     */
    public InvalidSubtreeException(String msg) {
        super(msg);
    }

    /**
     * Constructs an instance of <code>InvalidSubtreeException</code> with the specified detail message and cause.
     */
    public InvalidSubtreeException(String msg, Throwable cause) {
        super(msg, cause);
    }

    /**
     * Constructs an instance of <code>InvalidSubtreeException</code> with the specified cause.
     */
    public InvalidSubtreeException(Throwable cause) {
        super(cause);
    }

}
