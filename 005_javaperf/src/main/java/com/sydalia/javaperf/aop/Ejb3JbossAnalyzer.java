package com.sydalia.javaperf.aop;

/**
 * Interface for Ejb3JbossAnalyzerImpl
 */
public interface Ejb3JbossAnalyzer
{
    /**
     * Returns a class and method name for an EJB3 proxy object; the format is up to the
     * implementation.
     */
    String getClassMethod(Object proxy);
}
