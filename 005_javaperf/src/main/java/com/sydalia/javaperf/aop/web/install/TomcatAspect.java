/*
 * Adds two filters, pssFilter and instrFilter, to a Tomcat Context. It builds Tomcat's own filter
 * definition and mapping objects rather than using the servlet registration API. Both post hooks
 * read the Context from argument index 1 and call postConfigureContext, printing and swallowing
 * any error so the intercepted call's outcome is kept. Each filter gets the same two init
 * parameters, the configured home directory and an instance id from a system property, and is
 * mapped to every URL.
 */
package com.sydalia.javaperf.aop.web.install;

import com.sydalia.javaperf.aop.plugin.AbstractMethodAspect;
import com.sydalia.javaperf.runtime.MetricsClassHandle;
import com.sydalia.javaperf.tac.config.ConfigurationManager;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

public class TomcatAspect extends AbstractMethodAspect {

    private static final Trace   trace    = Trace.getInstance(TomcatAspect.class);

    @Override
    public void preinvoke( MetricsClassHandle metricsClassHandle, int methodID, Object[] arguments ) throws Exception {
        super.preinvoke(metricsClassHandle, methodID, arguments);
    }

    public Object postinvoke( MetricsClassHandle metricsClassHandle, int methodID, Object[] arguments, Object returnObject ) throws Exception {

        try {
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

    /**
     * Reads the instance id from indepth.j2ee.web.instance.id rather than indepth.web.iid, and
     * adds it as an init parameter whatever its value, with no null test.
     */
    public void postConfigureContext(org.apache.catalina.Context ctx)
    {
        org.apache.catalina.deploy.FilterDef filterDef = new org.apache.catalina.deploy.FilterDef();
        filterDef.setFilterName("pssFilter");

        String i3Root = ConfigurationManager.getInstance().getI3Home();
        trace.log(TraceLevel.INFO,"precise.home = "+i3Root);
        String iid = System.getProperty("indepth.j2ee.web.instance.id");
        trace.log(TraceLevel.INFO,"indepth.j2ee.web.instance.id = "+iid);

        // adding tomcat filter using name and class
        filterDef.setFilterClass("com.sydalia.ifweb.Collection.Filters.pssFilter.I4WebJ2eeFilter");
        filterDef.addInitParameter("PssI3Root", i3Root);
        filterDef.addInitParameter("PssInstanceID",iid);

        org.apache.catalina.deploy.FilterMap fm = new org.apache.catalina.deploy.FilterMap();
        fm.addURLPattern("/*");
        fm.setFilterName("pssFilter");

        trace.log(TraceLevel.INFO,"Adding precise pssFilter to "+ctx.toString() +" "+ctx.getDisplayName()+" "+System.getProperty("line.separator"));
        // The map refers to its filter only by name, so the definition it names is added to the
        // context first.
        ctx.addFilterDef(filterDef);
        ctx.addFilterMap(fm);
        // New definition and map objects are built for the second filter because the first pair
        // has already been handed to the context.
        filterDef = new org.apache.catalina.deploy.FilterDef();
        filterDef.setFilterName("instrFilter");
        filterDef.setFilterClass("com.sydalia.ifweb.instrumentation.filters.J2eeInstrFilter");
        filterDef.addInitParameter("PssI3Root", i3Root);
        filterDef.addInitParameter("PssInstanceID",iid);
        fm =  new org.apache.catalina.deploy.FilterMap();
        fm.addURLPattern("/*");
        fm.setFilterName("instrFilter");
        trace.log(TraceLevel.INFO,"Adding precise instrFilter to "+ctx.toString() +" "+ctx.getDisplayName()+" "+System.getProperty("line.separator"));
        ctx.addFilterDef(filterDef);
        ctx.addFilterMap(fm);
        trace.log(TraceLevel.VERBOSE,"TomcatAspect.postConfigureContext() called !");
    }
}
