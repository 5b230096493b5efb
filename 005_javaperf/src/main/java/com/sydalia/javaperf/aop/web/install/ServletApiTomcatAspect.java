/*
 * Installs the web filters after an intercepted call whose second argument is a Tomcat Context,
 * passing that context's servlet context to ServletApiGeneric. The work runs whether the call
 * returned or threw. Any failure in it is printed and swallowed, so the intercepted call's result
 * or exception is left as it was.
 */
package com.sydalia.javaperf.aop.web.install;

import com.sydalia.javaperf.aop.plugin.AbstractMethodAspect;
import com.sydalia.javaperf.runtime.MetricsClassHandle;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

public class ServletApiTomcatAspect extends AbstractMethodAspect {

    private static final Trace   trace    = Trace.getInstance(ServletApiTomcatAspect.class);

    @Override
    public void preinvoke( MetricsClassHandle metricsClassHandle, int methodID, Object[] arguments ) throws Exception {
        super.preinvoke(metricsClassHandle, methodID, arguments);
    }

    public Object postinvoke( MetricsClassHandle metricsClassHandle, int methodID, Object[] arguments, Object returnObject ) throws Exception {

        try {
            // Expects the Context at index 1; a shorter argument array or a different type ends in
            // the catch below.
            postConfigureContext((org.apache.catalina.Context)arguments[1]);
        } catch( Throwable t) {
            t.printStackTrace();
        }
        return returnObject;

    }

    public void postinvoke( MetricsClassHandle metricsClassHandle, int methodID, Object[] arguments, Throwable throwable ) throws Exception {

        try {
            postConfigureContext((org.apache.catalina.Context)arguments[1]);
        } catch( Throwable t) {
            t.printStackTrace();
        }
    }

    private void postConfigureContext(org.apache.catalina.Context ctx) throws Exception {

        trace.log(TraceLevel.VERBOSE,"ServletApiTomcatAspect.postConfigureContext() call !");
        
        new ServletApiGeneric().addFilters(ctx.getServletContext());
    }


}
