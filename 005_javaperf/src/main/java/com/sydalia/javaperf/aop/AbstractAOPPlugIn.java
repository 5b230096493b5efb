package com.sydalia.javaperf.aop;

/**
 * Internal plug-in for AOP in JavaPerf. Do NOT extend or use.
 */
public abstract class AbstractAOPPlugIn
    extends AOP
{
    /**
     * Gives subclasses outside this package a way to extend AOP.
     */
    protected AbstractAOPPlugIn()
    {
    }
    

}
