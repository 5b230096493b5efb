/*
 * Callbacks around an instrumented method: preinvoke before it runs, then postinvoke with either
 * its return value, which may be replaced, or the thrown cause.
 */
package com.sydalia.javaperf.aop.plugin;

import com.sydalia.javaperf.runtime.MetricsClassHandle;

public interface MethodAspect
{

    public abstract void preinvoke(MetricsClassHandle handle, int method, Object arguments[])
        throws Exception;

    public abstract void postinvoke(MetricsClassHandle handle, int method, Object arguments[], Throwable cause)
        throws Exception;

    public abstract Object postinvoke(MetricsClassHandle handle, int method, Object arguments[], Object returnValue)
        throws Exception;
}
