/*
 * Checked exception carrying a message, an optional cause and message parameters; every
 * constructor ends in one of two full constructors.
 */
package com.sydalia.javaperf.plugin;

class CommandException extends Exception {
	private static final long serialVersionUID = 1L;

    CommandException(String message) {
        // A null third argument resolves to the more specific Object[] constructor, so this gives
        // zero parameters rather than one null parameter.
        this(null, message, null);
    }

    CommandException(String message, Object parameter) {
        this(null, message, parameter);
    }

	CommandException(String message, Object[] parameters) {
        this(null, message, parameters);
	}
	
	CommandException(Throwable cause) {
        this(cause, null);
	}
	
	CommandException(Throwable cause, String message) {
        this(cause, message, null);
	}
	
    CommandException(Throwable cause, String message, Object parameter) {
    	super(message);
    	this.parameters = new Object[] { parameter };
    	this.cause = cause;
	}
    
    CommandException(Throwable cause, String message, Object[] parameters) {
    	super(message);
    	if (parameters == null) {
    		parameters = new Object[0];
    	}
    	this.parameters = parameters;
    	this.cause = cause;
    }
    
    public Object[] getMessageParameters() {
    	// Returns a copy so callers cannot replace elements of the stored array.
    	return parameters.clone();
    }
    
    public Throwable getCause() {
    	return cause;
    }

	private final Object[] parameters;
	private final Throwable cause;
}
