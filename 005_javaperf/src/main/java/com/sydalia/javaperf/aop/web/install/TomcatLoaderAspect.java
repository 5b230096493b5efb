/*
 * Before an intercepted call that takes a Tomcat WebappClassLoader as its first argument, adds a
 * filter jar under the configured home directory to that loader's repositories. Each loader is
 * handled once: it is recorded in a weak map the first time it is seen, so later calls return at
 * once. Because the map holds its keys weakly, a loader that is no longer referenced can still be
 * collected.
 */
package com.sydalia.javaperf.aop.web.install;

import com.sydalia.javaperf.aop.plugin.AbstractMethodAspect;
import com.sydalia.javaperf.runtime.MetricsClassHandle;
import com.sydalia.javaperf.tac.config.ConfigurationManager;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

import java.io.File;
import java.util.WeakHashMap;

/**
 * Loads filter jar into Tomcat WebappClassLoader
 */
public class TomcatLoaderAspect extends AbstractMethodAspect {

    private static final Trace   trace    = Trace.getInstance(TomcatLoaderAspect.class);

    protected WeakHashMap map = new WeakHashMap();


    @Override
    public void preinvoke( MetricsClassHandle metricsClassHandle, int methodID, Object[] arguments ) throws Exception {
        // The loader is marked before the jar is added, so a failed attempt is not repeated for
        // that loader.
        if(map.containsKey(arguments[0])) return;
        map.put(arguments[0], Boolean.TRUE);
        try {
            preLoadclass((org.apache.catalina.loader.WebappClassLoader)arguments[0]);
        } catch( Throwable t) {
            t.printStackTrace();
        }
    }

    private void preLoadclass(org.apache.catalina.loader.WebappClassLoader pClassLoader)
    {
        try {
            String i3Root = ConfigurationManager.getInstance().getI3Home();
            trace.log(TraceLevel.INFO,"precise.home = "+i3Root);
            String iid = System.getProperty("indepth.web.iid");
            trace.log(TraceLevel.INFO,"indepth.web.iid = "+iid);
            // With home H and id inst1 this resolves to
            // H/products/www/instances/inst1/lib/psww_filter.jar, which is added as a file URL
            // string.
            String jarPath = "products/www/instances/"+iid+"/lib/psww_filter.jar";
            File lib= new File(i3Root, jarPath);
            pClassLoader.addRepository(lib.toURL().toString());
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public Object postinvoke( MetricsClassHandle metricsClassHandle, int methodID, Object[] arguments, Object returnObject ) throws Exception {

        return returnObject;
    }


}
