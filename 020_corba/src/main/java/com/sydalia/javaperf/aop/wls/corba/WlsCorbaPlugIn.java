/*
 * Plug-in that, once initialize runs, registers one WlsCorbaClientAspect with the AOP plug-in
 * under that aspect's class name. It also extends the plug-in class loader so that classes can be
 * found through the context class loader of whichever thread asks at that moment.
 */
package com.sydalia.javaperf.aop.wls.corba;

import com.sydalia.javaperf.aop.plugin.AOPPlugIn;
import com.sydalia.javaperf.plugin.AbstractPlugIn;
import com.sydalia.javaperf.plugin.PlugInClassLoaderExtension;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

/**
 * <p>
 * Title: WlsCorbaPlugIn
 * </p>
 * 
 * <p>
 * Description: The PlugIn for obtaining statistics from CORBA client calls
 * </p>
 */
public class WlsCorbaPlugIn extends AbstractPlugIn
{
    
    /**
     * The class object is resolved by name once and cached in wlsCorbaPlugInClass.
     */
    private static final Trace trace = Trace.getInstance(
            (WlsCorbaPlugIn.wlsCorbaPlugInClass == null
                    ? (WlsCorbaPlugIn.wlsCorbaPlugInClass = WlsCorbaPlugIn.classForName(
                            "com.sydalia.javaperf.aop.wls.corba.WlsCorbaPlugIn"))
                    : WlsCorbaPlugIn.wlsCorbaPlugInClass));
    
    /**
     * Construction only traces; registration waits for initialize.
     */
    public WlsCorbaPlugIn()
    {
        trace.log(TraceLevel.DEBUG, "initializing the WlsCorbaPlugIn");
    }
    
    protected void initialize() throws Exception
    {
        trace.log(TraceLevel.DEBUG, "Registering CorbaAspect");
        AOPPlugIn
                .getAOPPlugIn()
                .registerMethodAspect(
                        "com.sydalia.javaperf.aop.wls.corba.WlsCorbaClientAspect",
                        new WlsCorbaClientAspect());
        Thread.currentThread().getContextClassLoader();
        getPlugInContext().getPlugInClassLoader().addPlugInClassLoaderExtension(
                new PlugInClassLoaderExtension() {
                    
                    // Read on each call rather than captured at initialization, so lookups follow
                    // the current thread.
                    public ClassLoader getClassLoader()
                    {
                        return Thread.currentThread().getContextClassLoader();
                    }
                    
                });
    }
    
    /**
     * Resolves a class by name, turning ClassNotFoundException into NoClassDefFoundError with that
     * cause.
     */
    static Class classForName(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch (ClassNotFoundException classnotfoundexception)
        {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(classnotfoundexception);
        }
    }
    
    /**
     * Filled on first use by the trace field's initializer.
     */
    static Class wlsCorbaPlugInClass;
}
