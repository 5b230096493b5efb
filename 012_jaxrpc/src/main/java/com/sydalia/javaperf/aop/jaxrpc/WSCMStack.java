/*
 * Keeps, for each thread, a stack of service and method name pairs, so each end log can be matched
 * last in first out with its begin log.
 */
package com.sydalia.javaperf.aop.jaxrpc;

import java.util.Stack;

public class WSCMStack extends ThreadLocal
{
    public Object initialValue() {
        return new Stack();
    }
    
    public void push(String[] CMData) {
        ((Stack)get()).push(CMData);
    }
    
    /**
     * Returns null on an empty stack, which callers treat as no pending call.
     */
    public String[] pop() {
        Stack stk = (Stack)get();
        if(!stk.empty()) {
            return (String[])((Stack)get()).pop();
        }
        
        return null;    
    }
    
    public String toString() {
        Stack stk = (Stack)get();
        if(!stk.empty()) {
            String[] cmData = (String[])((Stack)get()).pop();
            return cmData[0] + "." +cmData[1];
        }
        
        return "";
    }
}
