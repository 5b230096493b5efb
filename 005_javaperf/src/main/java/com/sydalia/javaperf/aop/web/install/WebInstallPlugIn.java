/*
 * Plugs the web-install aspects into the AOP plug-in, registering each under its class name. The
 * loader aspect is created directly. The two servlet-API aspects are wrapped in GenericAspect, so
 * their classes, which refer to Tomcat and servlet types, are only loaded and instantiated on the
 * first hook call. The plug-in class loader is also extended with the thread context loader.
 */
package com.sydalia.javaperf.aop.web.install;

import com.sydalia.javaperf.aop.plugin.AOPPlugIn;
import com.sydalia.javaperf.bootstrap.lib.trace.BootstrapTrace;
import com.sydalia.javaperf.bootstrap.lib.trace.BootstrapTraceLevel;
import com.sydalia.javaperf.plugin.AbstractPlugIn;
import com.sydalia.javaperf.plugin.PlugInClassLoaderExtension;

/**
 * Registers the aspects that install the web filters.
 */
public class WebInstallPlugIn extends AbstractPlugIn
{

    public WebInstallPlugIn() {
        // The debug check guards the log call, so nothing is logged when debug tracing is off.
        if( BootstrapTrace.getInstance(getClass()).isBootstrapTraceLevelEnabled(BootstrapTraceLevel.DEBUG) ) {
            BootstrapTrace.getInstance(getClass()).log(BootstrapTraceLevel.DEBUG, this, "initializing the Web WebInstall PlugIn");
        }
    }

    @Override
    protected void initialize() throws Exception {

        String TomcatSrvApiAspectClassName = "com.sydalia.javaperf.aop.web.install.ServletApiTomcatAspect";
        String WeblogicSrvApiAspectClassName = "com.sydalia.javaperf.aop.web.install.ServletApiWeblogicAspect";
        String TomcatLoaderAspectClassName = "com.sydalia.javaperf.aop.web.install.TomcatLoaderAspect";

        if( BootstrapTrace.getInstance(getClass()).isBootstrapTraceLevelEnabled(BootstrapTraceLevel.DEBUG) ) {
            BootstrapTrace.getInstance(getClass()).log(BootstrapTraceLevel.DEBUG, this, "Registering "
                    + TomcatSrvApiAspectClassName);

            BootstrapTrace.getInstance(getClass()).log(BootstrapTraceLevel.DEBUG, this, "Registering "
                    + WeblogicSrvApiAspectClassName);

            BootstrapTrace.getInstance(getClass()).log(BootstrapTraceLevel.DEBUG, this, "Registering "
                    + TomcatLoaderAspectClassName);
        }

        AOPPlugIn.getAOPPlugIn().registerMethodAspect(TomcatLoaderAspectClassName,
            new TomcatLoaderAspect());

        AOPPlugIn.getAOPPlugIn().registerMethodAspect(TomcatSrvApiAspectClassName,
            new GenericAspect(TomcatSrvApiAspectClassName));

        AOPPlugIn.getAOPPlugIn().registerMethodAspect(WeblogicSrvApiAspectClassName,
            new GenericAspect(WeblogicSrvApiAspectClassName));

        // getClassLoader reads the context loader of whichever thread calls it, so the loader
        // supplied can change from call to call rather than being fixed at initialization.
        super.getPlugInContext().getPlugInClassLoader().addPlugInClassLoaderExtension(new PlugInClassLoaderExtension()
        {
            public ClassLoader getClassLoader() {
                return Thread.currentThread().getContextClassLoader();
            }
        });
    }
}
