package com.sydalia.javaperf.admin.plugin;

import com.sydalia.javaperf.plugin.AbstractPlugIn;
import com.sydalia.javaperf.plugin.PlugInManager;
import com.sydalia.javaperf.xml.objects.Jvm;

/**
 * Abstract base class for an InstroScope application server admin plugin
 * implementation.  Derivitive implementations must implement the
 * interface methods in this class.
 */
public abstract class AdminJ2CPlugIn extends AbstractPlugIn {
    /**
     * Looks up the plugin registered under the j2c admin id; the cast fails if that registration
     * is of another type.
     */
    public static AdminJ2CPlugIn getInstance() {
        return (AdminJ2CPlugIn) PlugInManager.getInstance().getPlugIn("com.sydalia.javaperf.admin.j2c");
    }
    
    /**
     * Package-private so only classes in this package can extend directly.
     */
    AdminJ2CPlugIn()
    {
    }
    
    public abstract void sendCollectorConfigToCCCC(Jvm jvm, String collectorHost, int collectorPort) throws Exception;
}
