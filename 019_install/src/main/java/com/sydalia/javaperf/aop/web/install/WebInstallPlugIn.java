/*
 * Registers three method aspects with the shared AOP plugin and adds a class loader extension to
 * this plugin's class loader. The constructor only traces at debug level. initialize() registers
 * the aspects first, keyed by their fully qualified class names, and then adds the extension that
 * answers with the calling thread's context class loader.
 */
package com.sydalia.javaperf.aop.web.install;

import com.sydalia.javaperf.aop.plugin.AOPPlugIn;
import com.sydalia.javaperf.bootstrap.lib.trace.BootstrapTrace;
import com.sydalia.javaperf.bootstrap.lib.trace.BootstrapTraceLevel;
import com.sydalia.javaperf.plugin.AbstractPlugIn;
import com.sydalia.javaperf.plugin.PlugInClassLoaderExtension;

/**
 * 
 * WebInstallPlugIn is the main class for the WebInstallPlugIn.  It registers the Tomcat and servlet API MethodAspects
 * and a ClassLoader extension for the plugin ClassLoader
 *
 */
public class WebInstallPlugIn extends AbstractPlugIn {

    /**
     * The trace level is checked before logging, so the message is only built when debug tracing
     * is on.
     */
    public WebInstallPlugIn() {
        if (BootstrapTrace.getInstance(getClass()).isBootstrapTraceLevelEnabled(BootstrapTraceLevel.DEBUG)) {
            BootstrapTrace.getInstance(getClass()).log(BootstrapTraceLevel.DEBUG, this, "initializing the Web WebInstall PlugIn");
        }
    }

    /**
     * initializes the plugin -- registers the MethodAspect objects and the ClassLoader extension
     */
    protected void initialize() throws Exception {
        // Each string is both the registry key and, for a GenericAspect, its constructor argument,
        // so the two must stay identical.
        String servletApiTomcatAspect = "com.sydalia.javaperf.aop.web.install.ServletApiTomcatAspect";
        String servletApiWeblogicAspect = "com.sydalia.javaperf.aop.web.install.ServletApiWeblogicAspect";
        String tomcatLoaderAspect = "com.sydalia.javaperf.aop.web.install.TomcatLoaderAspect";

        if (BootstrapTrace.getInstance(getClass()).isBootstrapTraceLevelEnabled(BootstrapTraceLevel.DEBUG)) {
            BootstrapTrace.getInstance(getClass()).log(BootstrapTraceLevel.DEBUG, this, "Registering " + servletApiTomcatAspect);
            BootstrapTrace.getInstance(getClass()).log(BootstrapTraceLevel.DEBUG, this, "Registering " + servletApiWeblogicAspect);
            BootstrapTrace.getInstance(getClass()).log(BootstrapTraceLevel.DEBUG, this, "Registering " + tomcatLoaderAspect);
        }

        // TomcatLoaderAspect has its own class, while both servlet API aspects share GenericAspect
        // and differ only in the name passed in.
        AOPPlugIn.getAOPPlugIn().registerMethodAspect(tomcatLoaderAspect, new TomcatLoaderAspect());
        AOPPlugIn.getAOPPlugIn().registerMethodAspect(servletApiTomcatAspect, new GenericAspect(servletApiTomcatAspect));
        AOPPlugIn.getAOPPlugIn().registerMethodAspect(servletApiWeblogicAspect, new GenericAspect(servletApiWeblogicAspect));

        // register an extension that supplies the calling thread's context ClassLoader
        getPlugInContext().getPlugInClassLoader().addPlugInClassLoaderExtension(new PlugInClassLoaderExtension() {
            // The loader is read on every call, so the answer depends on the asking thread, and it
            // may be null if that thread has no context loader.
            public ClassLoader getClassLoader() {
                return Thread.currentThread().getContextClassLoader();
            }
        });

    }
}
