/*
 * Tracks the remote interface and method of EJB client calls by pushing them at begin and popping
 * them at end, so nested calls on one thread form matching stack entries. Every call is also
 * passed on to the parent wrapper.
 */
package com.sydalia.javaperf.log;

import com.sydalia.javaperf.sql.SQLInfos;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

import java.util.Stack;

/**
 * Keeps the class and method name of the current EJB client call on the
 * per-thread stacks of the Logger, then delegates to the parent code.
 */
public class EjbClientLoggerWrapper extends LoggerWrapper {
    private static final Trace trace = Trace.getInstance(EjbClientLoggerWrapper.class);

    
    public EjbClientLoggerWrapper() {
        super();
    }


    /**
     * Both names are pushed before super.begin, so they are on top of the two stacks while it
     * runs.
     */
    public void begin(int messageId, 
                      long threadId, 
                      String ejbHome, 
                      String ejbRemote,
                      String ejbMethod, 
                      Object arguments, 
                      SQLInfos sqlInfos) {
        ((Stack) Logger.ejbClassName.get()).push(ejbRemote);
        ((Stack) Logger.ejbMethodName.get()).push(ejbMethod);
        trace.log(TraceLevel.VERBOSE,
                  new StringBuffer().append("Logger EJB client call: set className = ").
                  append(ejbRemote).
                  append("; methodName = ").
                  append(ejbMethod).toString());
    
        super.begin(messageId, threadId, ejbHome, ejbRemote, ejbMethod, arguments, sqlInfos);
    }

    /**
     * Both stacks are popped before super.end runs; each pop is guarded so an end without a
     * matching begin does not throw EmptyStackException.
     */
    public void end(int messageId, 
                    long threadId, 
                    String ejbHome, 
                    String ejbRemote,
                    String ejbMethod, 
                    Object arguments, 
                    SQLInfos sqlInfos) {
        if (!((Stack) Logger.ejbClassName.get()).empty()) {
            ((Stack) Logger.ejbClassName.get()).pop();
        }
        if (!((Stack) Logger.ejbMethodName.get()).empty()) {
            ((Stack) Logger.ejbMethodName.get()).pop();
        }
        super.end(messageId, threadId, ejbHome, ejbRemote, ejbMethod, arguments, sqlInfos);
    }

}
