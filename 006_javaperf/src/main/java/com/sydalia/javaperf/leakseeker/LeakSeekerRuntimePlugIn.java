/*
 * Abstract contract for the leak-seeker runtime plug-in, fetched by name from PlugInManager.
 * Implementations register collections, arrays, multi-dimensional arrays, string buffers and plain
 * objects under class names, report a current count and purge collected entries.
 */
package com.sydalia.javaperf.leakseeker;

import com.sydalia.javaperf.plugin.AbstractPlugIn;
import com.sydalia.javaperf.plugin.PlugInManager;

import java.util.List;

public abstract class LeakSeekerRuntimePlugIn extends AbstractPlugIn
{
    public static LeakSeekerRuntimePlugIn getInstance()
    {
        // The cast throws ClassCastException if the plug-in registered under this name is of
        // another type.
        return (LeakSeekerRuntimePlugIn) PlugInManager.getInstance().
        getPlugIn("com.sydalia.javaperf.leakseeker.runtime.plugin.LeakSeekerRuntimePlugIn");
    }

    protected abstract void initialize();

    protected abstract List getLeakInfoObjectsFromRuntime();

    public abstract void registerCollection(Object objCollection, String sClassName);

    public abstract void registerArray(Object objArray, String sClassName, String sComponentClass);

    /**
     * numDim gives the number of array dimensions, alongside the component class name.
     */
    public abstract void registerMultiArray(Object objArray, String sClassName, String sComponentClass, int numDim);

    public abstract void registerStringBuffer(Object objStringBuffer, String sClassName);

    public abstract void registerObject(Object objObject, String sClassName);

    public abstract int getCurrentCount();

    public abstract void purgeCollected();
}
