package com.sydalia.javaperf.j2c.plugin;

import com.sydalia.javaperf.bootstrap.BootstrapProperties;
import com.sydalia.javaperf.j2c.Collector;
import com.sydalia.javaperf.j2c.J2CJNI0;
import com.sydalia.javaperf.lib.io.IOPlugIn;
import com.sydalia.javaperf.plugin.AbstractPlugIn;
import com.sydalia.javaperf.plugin.PlugInContext;

public class J2CPlugIn extends AbstractPlugIn 
{

    private final PlugInJ2CJNI0 j2cJNI0 = new PlugInJ2CJNI0();
    
    /**
     * Read once when the class loads; changes after that have no effect.
     */
    private static final String dotNetCollectorModeProperty = 
        BootstrapProperties.getInstance().getProperty("indepth.j2ee.dotNetCollectorMode");
    
    /**
     * True only for a case-insensitive "TRUE"; a missing or other value selects the plain plugin
     * collector.
     */
    public static final boolean isDotNetCollectorMode =  
        (dotNetCollectorModeProperty != null) && 
        ("TRUE".equalsIgnoreCase(dotNetCollectorModeProperty));

    /**
     * Installs the collector for the current mode, hands the J2C JNI
     * interface to the IO plugin and initializes the plugin.
     */
    protected void initialize(PlugInContext plugInContext) throws Exception
    {
        // The collector must be installed before super.initialize so later setup finds the right
        // instance.
        if (isDotNetCollectorMode) {
            Collector.setInstance(new DotNetCollector(this));
        } else {
            Collector.setInstance(new PlugInCollector(this));
        }
        // The cast holds because getJ2CJNI0 returns the PlugInJ2CJNI0 field built in this class.
        IOPlugIn.getInstance().setIOJNI0((PlugInJ2CJNI0) getJ2CJNI0());
        super.initialize(plugInContext);
    }

    /**
    * Nothing to do on activate; initialization handles everything.
    */
    protected void activate(PlugInContext plugInContext)
    {
    }

    /**
     * Provides access to the plugin context.
     */
    public PlugInContext getPlugInContext()
    {
        return super.getPlugInContext();
    }

    /**
     * Provides access to the J2C JNI interface.
     */
    public J2CJNI0 getJ2CJNI0()
    {
        return j2cJNI0;
    }

}
