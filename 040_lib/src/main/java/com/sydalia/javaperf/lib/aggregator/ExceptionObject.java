/*
 * Records occurrences of one exception kind. It takes the class name, message, cause class and
 * outermost stack frame from a Throwable, or copies them from another ExceptionObject, and keeps a
 * list of event times (Longs) with a running count. Single occurrences are added with
 * updateException(long). Another object is merged with updateException(Object), which appends its
 * times and adds its count. The grouping key is derived lazily from the inherited stack trace
 * string and cached.
 */
package com.sydalia.javaperf.lib.aggregator;

import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

// ExceptionObject holds one or more exceptions with the same stack trace. 
public class ExceptionObject extends InfoObject implements  Serializable {

	
	private static final long serialVersionUID = -1736293408181421818L;
	private static final Trace trace = Trace.getInstance(com.sydalia.javaperf.lib.aggregator.ExceptionObject.class);
	
    /**
     * Null until getExceptionHashKey first computes it, unless the public constructor supplied a
     * key.
     */
    private Integer exceptionHashKey=null; // Exception hash code
    private String exceptionClass; 
    private String exceptionMsg;
    private String exceptionRootLevel;
    private String exceptionCause;
    /**
     * This initializer is needed by the Throwable path, because the two-argument constructor adds
     * its first time to this list without creating one.
     */
    private ArrayList exceptionTimes = new ArrayList();
    /**
     * Kept by hand beside exceptionTimes rather than read from its size, so the public constructor
     * can set a count that differs from the list length.
     */
    private int exceptionsNumber = 0;

    /**
     * The times are copied into a new list, so later changes to the caller's list don't reach this
     * object, and the count is taken as given.
     */
    public ExceptionObject(Integer exKey, String exceptionClassName, String exceptionMessage, String exceptionRootLevel, String exceptionCause, List exceptionTimes, int exceptionsNumber) {
        this.exceptionHashKey=exKey;
    	this.exceptionClass = exceptionClassName;
        this.exceptionMsg = exceptionMessage;
        this.exceptionRootLevel = exceptionRootLevel;
        this.exceptionCause = exceptionCause;
        this.exceptionTimes = new ArrayList(); // Longs
        this.exceptionTimes.addAll(exceptionTimes);
        this.exceptionsNumber = exceptionsNumber;
    }
    
    ExceptionObject(Object throwableObj, long event_time)
    {
        this.initialize(throwableObj, event_time);                
    }
    
    ExceptionObject(Object exceptionObj)
    {
        this.initialize(exceptionObj);                
    }
    
    /**
     * The source's hash key is not copied, so this object computes its own from its stack trace on
     * first request.
     */
    void initialize(Object exceptionObj)
    {
        // Create ExceptionObject based on existing ExceptionObject.
        if (exceptionObj instanceof com.sydalia.javaperf.lib.aggregator.ExceptionObject){
                com.sydalia.javaperf.lib.aggregator.ExceptionObject newException = (com.sydalia.javaperf.lib.aggregator.ExceptionObject)exceptionObj;
            
                super.initialize(newException);                // copy common info from existing Object
                                            
                this.exceptionClass = newException.getExceptionClass();
                this.exceptionMsg = newException.getExceptionMsg();
                this.exceptionCause = newException.getExceptionCause();
                this.exceptionRootLevel = newException.getExceptionRootLevel();
                // The list is copied, not shared: updateException on either object adds times seen
                // only by that object, in step with its own exceptionsNumber.
                this.exceptionTimes = new ArrayList(newException.getExceptionTimes());        // copies the list
                this.exceptionsNumber = newException.getExceptionsNumber();
        }
        else
        {
            trace.log(TraceLevel.ERROR, "Expected to get ExceptionObject as parameter. ");
        }
        if (trace.isTraceLevelEnabled(TraceLevel.VERBOSE))
        {
            trace.log(TraceLevel.VERBOSE, "Exception details 1: , exceptionStackTrace size" + getStackTrace().length + ", " + "exceptionClass " + exceptionClass + ", exceptionCause " + exceptionCause + ", exceptionMsg " + exceptionMsg + ", exceptionMethod " + getMethod() + ", exceptionRootLevel " + exceptionRootLevel + ", exceptionTimes len" + exceptionTimes.size() + ", exceptionsNumber " + exceptionsNumber);
        }
    }
    
    /**
     * For a Throwable caused by a java.io.IOException, exceptionCause becomes
     * "java.io.IOException", and with no cause it is null. The count starts at 1, with event_time
     * as the only entry.
     */
    void initialize(Object throwableObj, long event_time)
    {
        // Create ExceptionObject based on existing Throwable Object.
        if (throwableObj instanceof Throwable)
        {                
            Throwable newException = (Throwable)throwableObj;
            
            super.initialize(newException);                // copy common info
            
            this.exceptionClass = newException.getClass().getName(); 
            this.exceptionMsg = newException.getMessage();
            if (newException.getCause() != null){
                this.exceptionCause = newException.getCause().getClass().getName();
            }
            else
            {
                this.exceptionCause = null;
            }
            // The last stack frame is the outermost caller; an empty stack trace leaves the root
            // level null.
            StackTraceElement[] stackTraceOfException = newException.getStackTrace();
            this.exceptionRootLevel = stackTraceOfException.length > 0 ? stackTraceOfException[stackTraceOfException.length-1].toString() : null;
            this.exceptionTimes.add(new Long(event_time));
            this.exceptionsNumber = 1;
        }
        else
        {
            // A non-Throwable only logs an error: the fields keep their defaults (empty times
            // list, count 0), and the verbose log below still runs.
            trace.log(TraceLevel.ERROR, "Expected to get Throwable object as parameter ");
        }
        if (trace.isTraceLevelEnabled(TraceLevel.VERBOSE))
        {
            trace.log(TraceLevel.VERBOSE, "Exception details 1: , exceptionStackTrace size" + getStackTrace().length + ", " + "exceptionClass " + exceptionClass + ", exceptionCause " + exceptionCause + ", exceptionMsg " + exceptionMsg + ", exceptionMethod " + getMethod() + ", exceptionRootLevel " + exceptionRootLevel + ", exceptionTimes len" + exceptionTimes.size() + ", exceptionsNumber " + exceptionsNumber);
        }
    }
    
    /**
     * The list and count grow together, so after n calls on a fresh Throwable-based object the
     * count is n+1.
     */
    public void updateException(long event_time)
    {
        this.exceptionTimes.add(new Long(event_time));
        this.exceptionsNumber += 1;
    }
    
    /**
     * Merging 3 times with count 3 into 2 times with count 2 gives 5 and 5. The argument is left
     * unchanged, and nothing checks that its stack trace matches.
     */
    public void updateException(Object exObj)
    {
        if (exObj instanceof com.sydalia.javaperf.lib.aggregator.ExceptionObject)
        {                
            ExceptionObject tmpExc = (ExceptionObject)exObj;
            for (int i = 0; i < tmpExc.getExceptionTimes().size(); i++) {
                this.exceptionTimes.add(tmpExc.getExceptionTimes().get(i));
            }
            this.exceptionsNumber += tmpExc.getExceptionsNumber();
        }
        else
        {
            trace.log(TraceLevel.ERROR, "Expected to get ExceptionObject as parameter. ");
        }    
    }
    
    /**
     * The key is cached on first call, so later changes to the stack trace don't alter it.
     */
    public Integer getExceptionHashKey(){
    	if (exceptionHashKey == null ){
    		exceptionHashKey =  new Integer(getStackTraceString().hashCode());
    	}
    	return exceptionHashKey;
    }
    
    public String getExceptionClassShortName() {
        // Cuts after the last dot, so "java.io.IOException" gives "IOException". A name with no
        // dot has lastIndexOf -1 and comes back whole. Unlike the cause variant, a null class name
        // is not handled.
        return exceptionClass.substring(exceptionClass.lastIndexOf('.')+1);
    }    

    public String getExceptionClass() {
        return exceptionClass;
    }
    
    public String getExceptionMsg() {
        return exceptionMsg;
    }
    
    public String getExceptionCause() {
        return exceptionCause;                        
    }
    
    public String getExceptionCauseShortName() {
        if (exceptionCause == null){
            return null;
        }
        else {
            return exceptionCause.substring(exceptionCause.lastIndexOf('.')+1);
        }
    }
    
    
    public String getExceptionRootLevel() {
        return exceptionRootLevel ;
    }

    /**
     * Returns the live list, so adding to it changes this object without changing
     * exceptionsNumber.
     */
    public ArrayList getExceptionTimes() {
        return exceptionTimes;
    }

    public int getExceptionsNumber() {
        return exceptionsNumber;
    }
}
