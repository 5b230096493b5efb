package com.sydalia.javaperf.mxp;

import com.sydalia.javaperf.plugin.AbstractPlugIn;
import com.sydalia.javaperf.plugin.PlugInManager;

/**
 * This class represents MXP Plug-In top level interface.
 */
public abstract class MXPTopLevelPlugIn extends AbstractPlugIn
{
    /**
     * Looks the plug-in up by package name in PlugInManager; the cast fails if something else is
     * registered under that name.
     */
    public static MXPTopLevelPlugIn
        getInstance( )
    {
        // Returns null if no plug-in is registered under this name.
        return (MXPTopLevelPlugIn)PlugInManager.getInstance( ).getPlugIn( "com.sydalia.javaperf.mxp" );
    }

    protected MXPTopLevelPlugIn
        ( )
    {}

    /**
     * This method creates an MetricsExplorer instance for the given parameters.
     * @param appServerHost
     * @param appServerUser
     * @param appServerPassword
     * @return MetricsExplorer
     */
    public abstract MetricsExplorer
        getMetricsExplorer
        (
            String appServerHost,
            String appServerUser,
            String appServerPassword );

    /**
     * This method creates a command object (an opaque reference to an
     * internal command object) for the given parameters.
     * @param query
     * @param listener
     * @return Object
     */
    public abstract Object createMetricsExplorerCommand(
        String query,
        MetricsExplorer.QueryMBeanServerListener listener);
}
