/*
 * Keeps one Stack of String[] entries per thread, created on first get by initialValue. pop
 * returns null when the thread's stack is empty, and toString removes the top entry while
 * formatting its first two values as "first.second".
 */
package com.sydalia.javaperf.aop.wls.rmi;

import java.util.Stack;

public class RmiCMStack extends ThreadLocal {
    public Object initialValue() {
	return new Stack();
    }

    public void push(String[] cmData) {
	Stack s = (Stack) get();
	s.push(cmData);
    }

    public String[] pop() {
	Stack s = (Stack) get();
	if (!s.empty()) {
	    return (String[]) ((Stack) get()).pop();
	} else {
	    return null;
	}
    }

    public String toString() {
	Stack s = (Stack) get();
	if (!s.empty()) {
	    String[] cmData = (String[]) ((Stack) get()).pop();
	    return new StringBuffer().append(cmData[0]).append(".").append(
		    cmData[1]).toString();
	}
	return "";
    }
}
