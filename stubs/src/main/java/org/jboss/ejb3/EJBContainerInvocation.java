/*
 * Stand-in for the JBoss EJB3 container's invocation (the jar that holds it is served by no
 * registry, and the container is not rebuilt here). Only the members the program calls.
 */
package org.jboss.ejb3;

import java.lang.reflect.Method;

/** A call that the EJB3 container passes through its interceptors. */
public class EJBContainerInvocation {

    private final Method actualMethod;

    public EJBContainerInvocation(Method actualMethod) {
        this.actualMethod = actualMethod;
    }

    /** The bean class's method that the call ends in. */
    public Method getActualMethod() {
        return actualMethod;
    }
}
