/*
 * Base for call-site aspects: its callbacks do nothing, and the return-value postinvoke hands back
 * the value it was given, so a subclass overrides only the callbacks it needs. Its helpers read
 * the class name, method name or signature from the handle's instrumented-instance handle. Without
 * an invoke index they describe the enclosing method; with one, they describe the call made inside
 * it. Each returns null when the handle or its instance handle is null.
 */
package com.sydalia.javaperf.aop.plugin;

import com.sydalia.javaperf.runtime.InstrumentedClassInstanceHandle;
import com.sydalia.javaperf.runtime.MetricsClassHandle;

public abstract class AbstractInvokeAspect
    implements InvokeAspect
{

    protected AbstractInvokeAspect()
    {
    }

    public void preinvoke(MetricsClassHandle handle, int method, Object arguments[], int invoke, int ordinal, Object argumentsOfInvoke[])
        throws Exception
    {
    }

    public void postinvoke(MetricsClassHandle handle, int method, Object arguments[], int invoke, int ordinal, Object argumentsOfInvoke[], Throwable cause)
        throws Exception
    {
    }

    /**
     * Returning the argument keeps the chain's current value; LogicalInvokeAspect also treats a
     * null return as no change.
     */
    public Object postinvoke(MetricsClassHandle handle, int method, Object arguments[], int invoke, int ordinal, Object argumentsOfInvoke[], Object returnValue)
        throws Exception
    {
        return returnValue;
    }

    /**
     * The method index is unused here; the class name comes from the instance handle alone.
     */
    protected final String getClassName(MetricsClassHandle handle, int method)
    {
        String result = null;
        if(handle != null)
        {
            InstrumentedClassInstanceHandle instanceHandle = handle.getInstrumentedClassInstanceHandle();
            if(instanceHandle != null)
                result = instanceHandle.getClassName();
        }
        return result;
    }

    protected final String getMethodName(MetricsClassHandle handle, int method)
    {
        String result = null;
        if(handle != null)
        {
            InstrumentedClassInstanceHandle instanceHandle = handle.getInstrumentedClassInstanceHandle();
            if(instanceHandle != null)
                result = instanceHandle.getMethodName(method);
        }
        return result;
    }

    protected final String getSignature(MetricsClassHandle handle, int method)
    {
        String result = null;
        if(handle != null)
        {
            InstrumentedClassInstanceHandle instanceHandle = handle.getInstrumentedClassInstanceHandle();
            if(instanceHandle != null)
                result = instanceHandle.getSignature(method);
        }
        return result;
    }

    /**
     * Names the target of call site invoke within method, whereas the two-argument form names the
     * enclosing class.
     */
    protected final String getClassName(MetricsClassHandle handle, int method, int invoke)
    {
        String result = null;
        if(handle != null)
        {
            InstrumentedClassInstanceHandle instanceHandle = handle.getInstrumentedClassInstanceHandle();
            if(instanceHandle != null)
                result = instanceHandle.getClassName(method, invoke);
        }
        return result;
    }

    protected final String getMethodName(MetricsClassHandle handle, int method, int invoke)
    {
        String result = null;
        if(handle != null)
        {
            InstrumentedClassInstanceHandle instanceHandle = handle.getInstrumentedClassInstanceHandle();
            if(instanceHandle != null)
                result = instanceHandle.getMethodName(method, invoke);
        }
        return result;
    }

    protected final String getSignature(MetricsClassHandle handle, int method, int invoke)
    {
        String result = null;
        if(handle != null)
        {
            InstrumentedClassInstanceHandle instanceHandle = handle.getInstrumentedClassInstanceHandle();
            if(instanceHandle != null)
                result = instanceHandle.getSignature(method, invoke);
        }
        return result;
    }
}
