package com.sydalia.javaperf.lib.event;

/**
 * Error event containing error message.
 */
public class ErrorEvent extends Event {    
    private static final long serialVersionUID = 1L;
    
    // message header keys
    private static final String H_ERRMSG = "ErrorMessage";

    public ErrorEvent(String message)
    {
        // The message is stored under H_ERRMSG and getMessage casts it back to String.
        setObject(H_ERRMSG, message);
    }

    /**
     * Returns the error message string.
     */
    public String getMessage() {
        return (String)getObject(H_ERRMSG);
    }
}
