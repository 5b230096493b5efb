/*
 * Collects the exceptions seen for one method in a HashMap keyed by each ExceptionObject's hash
 * key, so a repeat of the same exception updates one entry instead of adding another. New events
 * arrive through addNewException with a time. addExceptions merges another collection by feeding
 * each of its entries into the single-argument addNewException. appendIndentedString writes every
 * entry as an exception element. The constructor calls initialize, so the map exists before any
 * add or append call.
 */
package com.sydalia.javaperf.lib.aggregator;

import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * Class describes the data collected regarding a certain direct exceptions of the method
 * It contains a HashMap with all exceptions the method threw.
 */
public class MethodExceptions implements Serializable {
    /**
     * Public and mutable: keys are ExceptionObject hash keys and values are the ExceptionObject
     * instances.
     */
    public HashMap exceptionsMap;
    /**
     * Static, so it is shared by all instances and is not part of the serialized state.
     */
    private static final Trace trace;
    
    static {
        trace = Trace.getInstance(com.sydalia.javaperf.lib.aggregator.MethodExceptions.class);
    }
    
    private static final long serialVersionUID = 5011231989617974016L;

    /**
     * Creates a MethodExceptions object.
     */
    public MethodExceptions() {
        initialize();
    }

    /**
     * Clearing instead of reallocating keeps the same map object, so a reference obtained earlier
     * also sees it emptied.
     */
    public void initialize() {
        if (exceptionsMap != null) {
            exceptionsMap.clear();
        } else {
            exceptionsMap = new HashMap();
        }
    }

    /**
     * A new ExceptionObject is built first to compute the key. If that key exists, only
     * updateException(event_time) is called on the stored entry and the new object is discarded;
     * otherwise the new object becomes the entry.
     */
    public void addNewException(Object arguments, long event_time) {
        ExceptionObject eo = new ExceptionObject(arguments, event_time);
        Object existingExeptionObject = null;
        if ((existingExeptionObject = exceptionsMap.get(eo.getExceptionHashKey())) != null) {
            ExceptionObject existingExeption = (ExceptionObject) existingExeptionObject;
            existingExeption.updateException(event_time);
        } else {
            exceptionsMap.put(eo.getExceptionHashKey(), eo);
            trace.log(TraceLevel.VERBOSE, "Got new exception!Adding it to the map. Nodes number is: " + exceptionsMap.size());
        }
    }

    /**
     * Merge variant: the argument goes to the ExceptionObject constructor and, for an existing
     * key, to updateException(Object) rather than the time overload.
     */
    public void addNewException(Object arguments) {
        ExceptionObject eo = new ExceptionObject(arguments);
        Object existingExeptionObject = null;
        if ((existingExeptionObject = exceptionsMap.get(eo.getExceptionHashKey())) != null) {
            ExceptionObject existingExeption = (ExceptionObject) existingExeptionObject;
            existingExeption.updateException(arguments);
        } else {
            exceptionsMap.put(eo.getExceptionHashKey(), eo);
            trace.log(TraceLevel.VERBOSE, "Got new exception from node merge action " + "Nodes number is: " + exceptionsMap.size());
        }
    }

    /**
     * For node objects merge action! We add Exceptions containing in MethodExceptions to
     * the current MethodExceptions
     * @param mExeptions
     */
    public void addExceptions(MethodExceptions mExeptions) {
        // Merging with null changes nothing.
        if (mExeptions == null) {
            return;
        }
        Set HostKeys = mExeptions.exceptionsMap.keySet();
        Iterator It = HostKeys.iterator();
        while (It.hasNext()) {
            Object existingExeptionObject = null;
            // Each value from the other map is passed as the arguments object, so merged entries
            // go through the same key matching as new ones.
            if ((existingExeptionObject = mExeptions.exceptionsMap.get(It.next())) != null) {
                addNewException(existingExeptionObject);
            }
        }
    }

    /**
     * Appends object content to string buffer.
     * @param retVal
     */
    public void appendIndentedString(StringBuffer retVal, int indent) {
        // HashMap iteration order is unspecified, so the order of exception elements can vary
        // between runs and after merges.
        Set HostKeys = exceptionsMap.keySet();
        Iterator It = HostKeys.iterator();
		trace.log(TraceLevel.VERBOSE, "exceptionsMap size is:" + exceptionsMap.size());
        while (It.hasNext()) {
            Object existingExeptionObject = null;
            if ((existingExeptionObject = exceptionsMap.get(It.next())) != null) {
                ExceptionObject existingExeption = (ExceptionObject) existingExeptionObject;
                //<exception>
                retVal.append("<exception>");
                //<hash>
                retVal.append("<hash>");
                retVal.append(existingExeption.getExceptionHashKey());
                //</hash>
                retVal.append("</hash>");
                //<class>
                retVal.append("<class><![CDATA[");
                retVal.append(existingExeption.getExceptionClass());
                //</class>
                retVal.append("]]></class>");
                //<message>
                if (existingExeption.getExceptionMsg() != null) {
                    retVal.append("<message><![CDATA[");
                    retVal.append(existingExeption.getExceptionMsg());
                    retVal.append("]]></message>");
                } else {
                    retVal.append("<message></message>");
                }
                //<cause>
                retVal.append("<cause><![CDATA[");
                retVal.append(existingExeption.getExceptionCause());
                //</cause>
                retVal.append("]]></cause>");
                //<method>
                retVal.append("<method><![CDATA[");
                retVal.append(existingExeption.getMethod());
                //</method>
                retVal.append("]]></method>");
                //<root-level>
                retVal.append("<root-level><![CDATA[");
                retVal.append(existingExeption.getExceptionRootLevel());
                //</root-level>
                retVal.append("]]></root-level>");
                //<times>
                retVal.append("<times>");
                //<time>
                for (int i = 0; i < existingExeption.getExceptionTimes().size(); i++) {
                    retVal.append("<time>");
                    retVal.append(existingExeption.getExceptionTimes().get(i));
                    //</time>
                    retVal.append("</time>");
                }
                //</times>
                retVal.append("</times>");
                //<number>
                retVal.append("<number>");
                retVal.append(Integer.toString(existingExeption.getExceptionsNumber()));
                //</number>
                retVal.append("</number>");
                //<stack>
                retVal.append("<stack>");
                //<stack_elem>
                for (int i = 0; i < existingExeption.getStackTrace().length; i++) {
                    retVal.append("<stack_elem><![CDATA[");
                    retVal.append(existingExeption.getStackTrace()[i]);
                    retVal.append("]]></stack_elem>");
                    //</stack_elem>
                }
                retVal.append("</stack>");
                //</stack>
                retVal.append("</exception>");
                //</exception>
            }
        }
    }
}
