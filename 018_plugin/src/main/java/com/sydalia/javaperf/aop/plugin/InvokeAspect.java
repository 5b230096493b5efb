/*
 * Callbacks around one call made inside an instrumented method, identified by the enclosing method
 * index, an invoke index, an ordinal and the callee's arguments.
 */
package com.sydalia.javaperf.aop.plugin;

import com.sydalia.javaperf.runtime.MetricsClassHandle;

public interface InvokeAspect
{

    public abstract void preinvoke(MetricsClassHandle handle, int method, Object arguments[], int invoke, int ordinal, Object argumentsOfInvoke[])
        throws Exception;

    public abstract void postinvoke(MetricsClassHandle handle, int method, Object arguments[], int invoke, int ordinal, Object argumentsOfInvoke[], Throwable cause)
        throws Exception;

    /**
     * In a logical chain a non-null result replaces returnValue for the next child.
     */
    public abstract Object postinvoke(MetricsClassHandle handle, int method, Object arguments[], int invoke, int ordinal, Object argumentsOfInvoke[], Object returnValue)
        throws Exception;
}
