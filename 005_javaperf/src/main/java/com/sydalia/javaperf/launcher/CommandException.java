package com.sydalia.javaperf.launcher;

/**
 * This exception is thrown from any Command execution to indicate that an error occurred during the command execution
 * The exception object holds an error key and its message parameters (the error key is the error message key in the resource file)
 */
class CommandException extends Exception {

    private static final long serialVersionUID = 1L;

    /*
     ******************************************************
     * Constructor
     ******************************************************
     */

    /**
     * Create a new instance
     */
    CommandException(String key) {
        // With a key only, parameters are an empty array.
        this(null,key,null);
    }

    /**
     * Create a new instance
     */
    CommandException(String key, Object arg) {
    	this(null,key,arg);
    }

    /**
     * Create a new instance
     */
    CommandException(String key, Object[] args) {
    	this(null,key,args);
    }

    /**
     * Create a new instance
     * @param nested error object, kept as the single message parameter
     */
    CommandException(Throwable nested) {
        // The nested throwable goes in as the single message parameter and is also stored as the
        // cause; the message is null.
        this(nested,null,nested);
    }

    /**
     * Create a new instance
     */
    CommandException(Throwable nested, String key) {
        this(nested,key,null);
    }

    /**
     * Create a new instance
     */
    CommandException(Throwable nested, String key, Object arg) {
        super(key);
        // Even a null arg becomes a one-element parameter array, unlike the array constructor,
        // which turns null into an empty array.
        this.parameters = new Object[] {arg};
        // The cause is kept in a field of this class and returned by the getCause override.
        this.cause = nested;
    }

    /**
     * Create a new instance
     */
    CommandException(Throwable nested, String key, Object[] args) {
        super(key);
        if (args == null) {
            args = new Object[0];
        }
        this.parameters = args;
        this.cause = nested;
    }

    /*
     ******************************************************
     * Public methods.
     ******************************************************
     */

    /**
     * Get the error message parameters
     * @return the message parameters
     */
    public Object[] getMessageParameters() {
        // A copy is returned, so a caller cannot change the stored parameters.
        return this.parameters.clone();
    }
    
    public Throwable getCause() {
    	return cause;
    }

    /*
     ******************************************************
     * Members
     ******************************************************
     */

    private final Object[] parameters;
    private final Throwable cause;

}
