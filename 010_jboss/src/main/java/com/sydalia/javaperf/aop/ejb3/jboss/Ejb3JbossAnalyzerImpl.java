/*
 * Turns a JBoss EJB3 container invocation into a "declaringClass.methodName" string from its
 * actual method. A non-invocation argument, a missing method or any thrown failure yields null
 * instead.
 */
package com.sydalia.javaperf.aop.ejb3.jboss;

import com.sydalia.javaperf.aop.Ejb3JbossAnalyzer;

import java.lang.reflect.Method;

import org.jboss.ejb3.EJBContainerInvocation;

public class Ejb3JbossAnalyzerImpl implements Ejb3JbossAnalyzer {

    public Ejb3JbossAnalyzerImpl() {
    }

    public String getClassMethod(Object invocation) {
        try {

            EJBContainerInvocation ejbInvoke = (EJBContainerInvocation) invocation;
            Method mthd = ejbInvoke.getActualMethod();
            if (mthd == null) {
                return null;
            }

            return mthd.getDeclaringClass().getName() + "." + mthd.getName();

        } catch (Throwable ex) {
            return null;
        }

    }
}
