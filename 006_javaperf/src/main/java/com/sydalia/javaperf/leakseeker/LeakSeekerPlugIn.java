/*
 * Gives typed access to the leak-seeker plug-in by looking it up by class name in the shared
 * PlugInManager.
 */
package com.sydalia.javaperf.leakseeker;

import com.sydalia.javaperf.plugin.AbstractPlugIn;
import com.sydalia.javaperf.plugin.PlugInManager;

public abstract class LeakSeekerPlugIn extends AbstractPlugIn
{
    public static LeakSeekerPlugIn getInstance()
    {
        return (LeakSeekerPlugIn) PlugInManager.getInstance().
        getPlugIn("com.sydalia.javaperf.leakseeker.plugin.LeakSeekerPlugIn");
    }

    LeakSeekerPlugIn()
    {
    }
}
