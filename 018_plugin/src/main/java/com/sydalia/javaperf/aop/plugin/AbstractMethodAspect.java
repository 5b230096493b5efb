/*
 * Base for whole-method aspects: its callbacks are empty, and the return-value postinvoke returns
 * what it received. Helpers read the class name, method name and signature from the handle, giving
 * null when the handle or its instrumented-instance handle is null.
 */
package com.sydalia.javaperf.aop.plugin;

import com.sydalia.javaperf.runtime.InstrumentedClassInstanceHandle;
import com.sydalia.javaperf.runtime.MetricsClassHandle;

public abstract class AbstractMethodAspect
    implements MethodAspect
{

    protected AbstractMethodAspect()
    {
    }

    public void preinvoke(MetricsClassHandle handle, int method, Object arguments[])
        throws Exception
    {
    }

    public void postinvoke(MetricsClassHandle handle, int method, Object arguments[], Throwable cause)
        throws Exception
    {
    }

    /**
     * Returning the input unchanged keeps the current result; LogicalMethodAspect ignores a null
     * return.
     */
    public Object postinvoke(MetricsClassHandle handle, int method, Object arguments[], Object returnValue)
        throws Exception
    {
        return returnValue;
    }

    /**
     * The method index is unused; the class name depends only on the instance handle.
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
}
