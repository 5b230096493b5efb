/*
 * Abstract admin plug-in resolved through the PlugInManager under the id
 * "com.sydalia.javaperf.admin"; getInstance casts whatever is registered there, so a plug-in of
 * another type makes it throw ClassCastException. Its factories create per-server managers keyed
 * by a server id.
 */
package com.sydalia.javaperf.admin;

import com.sydalia.javaperf.j2c.CopyInstrumentationPackageManager;
import com.sydalia.javaperf.j2c.InstrumentationListManager;
import com.sydalia.javaperf.plugin.AbstractPlugIn;
import com.sydalia.javaperf.plugin.PlugInManager;

/**
 * Application server admin plug-in, looked up in the plug-in manager; the installed plug-in
 * com.sydalia.javaperf.admin holds the implementation.
 */
public abstract class AdminPlugIn extends AbstractPlugIn {
    public static AdminPlugIn getInstance() {
        return (AdminPlugIn) PlugInManager.getInstance().getPlugIn("com.sydalia.javaperf.admin");
    }

    public abstract InstrumentationListManager createInstrumentationListManager(String serverID) throws Exception;

    public abstract CopyInstrumentationPackageManager createCopyInstrumentationPackageManager(String serverID) throws Exception;

    /**
     * Both methods take their settings as an argument array, in the form a command line supplies.
     */
    public abstract void addServer(String[] arguments) throws Exception;

    public abstract void updateCollectorConfig(String[] arguments) throws Exception;

    public abstract String getCollectorHost();

    public abstract int getCollectorPort();

    /**
     * Package-private: implementations extend AbstractAdminPlugIn.
     */
    AdminPlugIn() {
    }
}
