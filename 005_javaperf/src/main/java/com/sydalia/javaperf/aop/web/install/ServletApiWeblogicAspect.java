/*
 * Installs the web filters after an intercepted call whose first argument is a ServletContext,
 * passing it straight to ServletApiGeneric. Both post hooks do the same work, so filters are added
 * whether the call returned or threw. Errors are printed and swallowed, so the intercepted outcome
 * is unchanged.
 */
package com.sydalia.javaperf.aop.web.install;

import com.sydalia.javaperf.aop.plugin.AbstractMethodAspect;
import com.sydalia.javaperf.runtime.MetricsClassHandle;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

import javax.servlet.ServletContext;

public class ServletApiWeblogicAspect extends AbstractMethodAspect {

    private static final Trace   trace    = Trace.getInstance(ServletApiWeblogicAspect.class);

    @Override
    public void preinvoke( MetricsClassHandle metricsClassHandle, int methodID, Object[] arguments ) throws Exception {
        super.preinvoke(metricsClassHandle, methodID, arguments);
    }

    public Object postinvoke( MetricsClassHandle metricsClassHandle, int methodID, Object[] arguments, Object returnObject ) throws Exception {

        try {
            // Index 0 must hold the ServletContext; a missing or differently typed argument is
            // caught below and only printed.
            postPrepare((ServletContext)arguments[0]);
        } catch( Throwable t) {
            t.printStackTrace();
        }
        return returnObject;
    }

    public void postinvoke( MetricsClassHandle metricsClassHandle, int methodID, Object[] arguments, Throwable throwable ) throws Exception {

        try {
            postPrepare((ServletContext)arguments[0]);
        } catch( Throwable t) {
            t.printStackTrace();
        }
    }

    private void postPrepare(ServletContext ctx) throws Exception {

        trace.log(TraceLevel.VERBOSE,"ServletApiWeblogicAspect.postPrepare() call !");
        
        new ServletApiGeneric().addFilters(ctx);
    }

}
