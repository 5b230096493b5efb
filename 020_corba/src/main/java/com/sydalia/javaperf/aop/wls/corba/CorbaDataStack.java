/*
 * Keeps a separate stack of string arrays for each thread: initialValue gives every thread its own
 * Stack, push adds an entry, and pop takes off the newest one.
 */
package com.sydalia.javaperf.aop.wls.corba;

import java.util.Stack;

public class CorbaDataStack extends ThreadLocal
{
    @Override
    public Object initialValue()
    {
        return new Stack();
    }
    
    public void push(String[] object)
    {
        ((Stack) get()).push(object);
    }
    
    /**
     * Returns null instead of throwing when this thread's stack is empty.
     */
    public String[] pop()
    {
        Stack stack = ((Stack) get());
        if (!stack.empty())
        {
            return (String[]) ((Stack) get()).pop();
        }
        return null;
    }
    
    public String toString()
    {
        Stack stack = ((Stack) get());
        if (!stack.empty())
        {
            String[] cmData = (String[]) ((Stack) get()).pop();
            return new StringBuffer().append(cmData[0]).append(".").append(
                    cmData[1]).toString();
        }
        return "";
    }
}
