/*
 * Base for SQL plugins; getInstance fetches and casts the registered one.
 */
package com.sydalia.javaperf.sql;

import com.sydalia.javaperf.plugin.AbstractPlugIn;
import com.sydalia.javaperf.plugin.PlugInManager;

/**
 * Base class of the Sql instrumentation plugins.
 */
public abstract class SQLPlugIn extends AbstractPlugIn
{    

    public static SQLPlugIn getInstance()
    {
        return (SQLPlugIn) PlugInManager.getInstance().getPlugIn("com.sydalia.javaperf.sql");
    }

    /**
     * Package-private, so only this package can subclass directly.
     */
    SQLPlugIn()
    {}
}
