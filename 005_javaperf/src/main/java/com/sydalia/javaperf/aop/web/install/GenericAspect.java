/*
 * Defers creating a method aspect until it is first used. The class name given at construction is
 * loaded and instantiated by reflection on the first hook call. Each of the three hooks then
 * forwards its arguments and result unchanged to that one instance. Errors from loading or
 * instantiating the class come back as exceptions from whichever hook was called.
 */
package com.sydalia.javaperf.aop.web.install;

import com.sydalia.javaperf.aop.plugin.AbstractMethodAspect;
import com.sydalia.javaperf.aop.plugin.MethodAspect;
import com.sydalia.javaperf.runtime.MetricsClassHandle;
import com.sydalia.javaperf.trace.Trace;

public class GenericAspect extends AbstractMethodAspect {

    private static final Trace   trace    = Trace.getInstance(ServletApiTomcatAspect.class);

    String className;
    MethodAspect aspectInstance;

    GenericAspect(String pClassName) { this.className = pClassName; }


    /**
     * Checks once without the lock and again inside it, so threads racing on the first call create
     * at most one instance. Class.forName here resolves the name through the loader that defined
     * this class.
     */
    private MethodAspect getAspectInstance() throws Exception {
        if(aspectInstance != null) return aspectInstance;
        synchronized(this) {
            if(aspectInstance != null) return aspectInstance;
            return aspectInstance = (MethodAspect)Class.forName(className).newInstance();
        }
    }

    @Override
    public void preinvoke( MetricsClassHandle metricsClassHandle, int methodID, Object[] arguments ) throws Exception {
        getAspectInstance().preinvoke(metricsClassHandle, methodID, arguments);
    }

    public Object postinvoke( MetricsClassHandle metricsClassHandle, int methodID, Object[] arguments, Object returnObject ) throws Exception {
        return getAspectInstance().postinvoke(metricsClassHandle, methodID, arguments, returnObject);
    }

    public void postinvoke( MetricsClassHandle metricsClassHandle, int methodID, Object[] arguments, Throwable throwable ) throws Exception {
        getAspectInstance().postinvoke(metricsClassHandle, methodID, arguments, throwable);
    }
}
