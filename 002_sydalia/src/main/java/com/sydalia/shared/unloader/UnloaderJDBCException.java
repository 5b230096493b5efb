package com.sydalia.shared.unloader;

/**
 * Exception and utils class to represent JDBC related unloader exceptions.
 */

public class UnloaderJDBCException extends UnloaderException{

    /**
     * Constructor.
     */
    public UnloaderJDBCException(String message){
        super(message);
    }

    /**
     * Constructor.
     */
    public UnloaderJDBCException(String message, Throwable t){
        super(message, t);
    }

    /**
     * Returns a string representation of the jdbc exception.
     * message - the message to be printed
     * queryId - the query id of statement in which the exception occured.
     */
    public static String toMessage(String message, String queryId){
        // For example ("Bad SQL", "q7") gives "Bad SQL in query id : q7"; a null id prints "null".
        return new StringBuffer().append(message).append(" in query id : ").
            append(queryId).toString();
    }
        
}
