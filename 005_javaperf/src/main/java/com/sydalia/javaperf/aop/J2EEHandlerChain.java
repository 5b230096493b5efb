/*
 * Lets callers manage a handler chain through plain Object references, checking its binding type
 * and inserting an extra handler into a chain or a binding.
 */
package com.sydalia.javaperf.aop;

/**
 * Abstracts the JAXRPC Handler
 */
public interface J2EEHandlerChain
{
    boolean isBinding(Object handlerChain);
    
    boolean isSOAPBinding(Object handlerChain);

    Object getHTTPHandler();
    
    Object getSOAPHandler();

    boolean handlerChainInsert(Object handlerChain, Object javaperfHandler);

    boolean addHandlerToBinding(Object binding, Object javaperfHandler);
}
