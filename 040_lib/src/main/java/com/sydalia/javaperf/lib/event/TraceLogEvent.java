package com.sydalia.javaperf.lib.event;

/**
 * TraceLogEvent used to marshal logging information; log information
 * includes the sending class and the log message to use.
 */
public class TraceLogEvent extends Event 
{
    private static final long serialVersionUID = 1L;
    
    /** the message id */
    public static final String MSG_ID = "TraceLogEvent";
    protected static final String H_SENDER = "TraceLogSender";
    protected static final String H_MSG = "TraceLogMsg";    
    
    /**
     * Constructor for TraceLogEvent.
     */
    public TraceLogEvent(Class sender, String msg) 
    {
        setObject(H_SENDER, sender);
        setObject(H_MSG, msg);
    }

     /**
      * Returns the message id.
      * 
      * @return String 
      */
    public String getMessageID() {
        // The same id is returned for every instance.
        return MSG_ID;
    }
    
     /**
      * Returns the log message.
      * 
      * @return String
      */
    public String getMessage() 
    {
        return (String) getObject(H_MSG);
    }
    
    /**
     * Returns the calling class
     *
     * @return Class
     */
    public Class getSender()
    {
        return (Class) getObject(H_SENDER);
    }
    
    /**
     * Returns this object as String constructed from the log message
     * and the calling class as appendix.
     * 
     * @return String
     */
    public String toString() 
    {
        // Fails with NullPointerException if the message or sender is null. For example, message
        // "started" and sender String give "started<java.lang.String>".
        return new StringBuffer(getMessage()).append("<").append(getSender().
            getName()).append(">").toString();
    }    
}
