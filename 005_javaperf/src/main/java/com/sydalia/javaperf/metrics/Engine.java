package com.sydalia.javaperf.metrics;

import com.sydalia.javaperf.mxp.MetricsExplorer;
import com.sydalia.javaperf.plugin.PlugInManager;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

import java.util.ArrayList;
import java.util.List;

/**
 * Abstract Class that defines the Engine that is capable of
 * exposing application server specific metrics.
 * @see com.sydalia.javaperf.plugin.PlugInManager#getPlugIn
 */
public abstract class Engine implements StartupClassListener {

    // Declared before startupClassList, whose constructor traces
    private static final Trace TRACE = Trace.getInstance(Engine.class);

    /**
     * Set through setInstance, normally by the metrics plug-in as it loads; reads outside the lock
     * are not synchronized with that write.
     */
    private static Engine instance;
    /**
     * Built during class initialization, so the optional vendor system property is read once, when
     * Engine is first used.
     */
    private static StartupClassList startupClassList = new StartupClassList();

    /**
     * Loads the metrics plug-in if no instance is available yet.
     *
     * @see #getInstance(String) 
     * @return The current Engine instance; may be null if loading the
     * metrics plug-in did not set one.
     */   
    public static Engine getInstance(){
        
        TRACE.log(TraceLevel.DEBUG,"getInstance()");
        return getInstance(true);
    }
    
    /**
     * @param vendorInfo A String that represents the application server
     * being used. 
     * @return The current instance without loading the plug-in if the vendor
     * requires a startup class, otherwise the result of getInstance(create)
     * with <b>true</b>.
     */    
    public static Engine getInstance(String vendorInfo){
        TRACE.log(TraceLevel.DEBUG,"getInstance(vendorInfo)",new Object[]{vendorInfo});
        // Vendors that require a StartupClass get only the instance
        // that is already set, which may be null.
        if(startupClassList.contains(vendorInfo)){
            // These vendors get their instance set from the startup class, so the plug-in is not
            // loaded here and the caller may receive null.
            TRACE.log(TraceLevel.DEBUG,"getInstance(vendorInfo) vendor requires startup class");
            return Engine.instance;
        }
        return getInstance(true);
    }

    /**
     * 
     * @param create 
     * A flag that indicates whether the metrics plug-in should be loaded if 
     * an instance is not available.
     * 
     * @return The current <code>Engine</code> instance, possibly null.
     */    
    private static Engine getInstance(boolean create) {
        TRACE.log(TraceLevel.DEBUG,"getInstance(create)",new Object[]{Boolean.valueOf(create)});
        // The lock makes concurrent first callers load the plug-in only once; the plug-in is
        // expected to call setInstance, and setInstance itself takes no lock.
        synchronized(Engine.class){
            if (instance == null  ){
                if(create) {
                    // Load the metrics plug-in
                    TRACE.log(TraceLevel.INFO,"getInstance(create) loading Metrics PlugIn...");
                    PlugInManager plugInManager = PlugInManager.getInstance();
                    // The return value is ignored; only the side effect of the plug-in setting the
                    // instance matters. If it does not, null is returned and the next call tries
                    // loading again.
                    plugInManager.getPlugIn("com.sydalia.javaperf.metrics");
                }
            }
        }
        // Read after the lock is released, so a concurrent setInstance may make this differ from
        // what was checked inside.
        return instance;
    }

    /**
     * Sets the instance of the Engine that is returned when {@link #getInstance()}
     * is called
     * @param e Engine 
     */
    public static void setInstance(Engine e) {
        // Not synchronized; passing null lets the next getInstance() load the plug-in again.
        instance = e;
    }

    /**
     * Default constructor
     */
    protected Engine() {}

    /**
     * Start application server-specific metric gathering
     * @throws CollectorException
     */
    public abstract void start() throws CollectorException;
    
    /**
     * Gather application server-specific metrics
     * @param  interval interval in which to gather metrics
     * @param  level gathering metrics level
     * @param  l Metrics listener
     * @throws CollectorException
     */
    public abstract void collect(long interval, int level, MetricsListener l) throws CollectorException;
    
    /**
     * Stop application server-specific metric gathering
     * @throws CollectorException
     */
    public abstract void stop() throws CollectorException ;

    /**
     * Adds an EngineClassLoaderExtension to enable loading of application
     * server-specific classes and resources.
     * @param classLoaderExtension <code>EngineClassLoaderExtension</code> 
     */
    public abstract void addEngineClassLoaderExtension(EngineClassLoaderExtension classLoaderExtension);

    /**
     * Removes the classLoaderExtension previously passed to the addEngineClassLoaderExtension method.
     * @param classLoaderExtension <code>EngineClassLoaderExtension</code>
     */
    public abstract void removeEngineClassLoaderExtension(EngineClassLoaderExtension classLoaderExtension);
    
    /**
     * Receive notification when the named startupClass is instantiated.
     * @param startupClassName name of startup class
     * @param startupClass the object instance of the startup class
     */
    public abstract void registerStartupClass(String startupClassName,Object startupClass);

    /**
     * Reports whether the startup classes named in <code>classNames</code>
     * have been loaded.
     *
     * @param classNames <code>List</code> of classnames.
     * @return true if the Engine is ready with the given
     * List of Classnames and false otherwise
     */
    public abstract boolean requiredStartupClassesLoaded(List classNames);
        
    /**
     * Used to get Data from the Engine for the given query
     *
     * @param  query <code>String</code>
     * @param   qbml <code>QueryMBeanServerListener</code>
     */
    public abstract void evaluate(String query,MetricsExplorer.QueryMBeanServerListener qbml);
    
    /**
     * Vendors whose metrics instrumentation requires a startup class.
     * One more vendor can be added through the
     * indepth.j2ee.metrics.add.vendor system property.
     */
    private static class StartupClassList extends ArrayList {

        /**
         * Raw ArrayList subclass; entries are "VENDOR VERSION" strings compared by equals.
         */
        private static final long serialVersionUID = 1L;

        public StartupClassList() {
            super();
            this.add("WEBLOGIC 7.0");
            this.add("WEBLOGIC 8.1");
            this.add("WEBLOGIC 9.0");
            this.add("WEBLOGIC 9.1");
            this.add("WEBLOGIC 9.2");
            this.add("WEBLOGIC 10.0");
            this.add("WEBLOGIC 10.3");
            this.add("WEBLOGIC 10.3.X");
            this.add("WEBLOGIC 12C");

            this.add("WEBSPHERE 5.0");
            this.add("WEBSPHERE 5.1");
            this.add("WEBSPHERE 6.0");
            this.add("WEBSPHERE 6.1");
            this.add("WEBSPHERE 7.0");
            this.add("WEBSPHERE 8.0");

            this.add("JBOSS 3.2");
            this.add("JBOSS 4.0");
            this.add("JBOSS 4.2");
            this.add("JBOSS 5.0");
            this.add("JBOSS 6.0");

            this.add("ORACLE 9.0.4");
            this.add("ORACLE 10.1.2");
            this.add("ORACLE 10.1.3");

            this.add("SAP 6.4");
            this.add("SAP 7.0");
            
            this.add("TOMCAT 5.0");
            this.add("TOMCAT 5.5");
            this.add("TOMCAT 6.0");
            this.add("TOMCAT 7.0");
            
            // Accepted only when it contains a space, in the same "VENDOR VERSION" form, for
            // example "TOMCAT 8.0"; a value without a space is silently ignored and only one extra
            // vendor is possible.
            String sysPropVendor = System.getProperty("indepth.j2ee.metrics.add.vendor");
            if(sysPropVendor != null &&  sysPropVendor.indexOf(" ") != -1) {
                // TRACE must already be initialized here, which is why it is declared before
                // startupClassList.
                TRACE.log(TraceLevel.INFO,"<init>", new Object[]{sysPropVendor});
                this.add(sysPropVendor);
            }
        }
    }

}
