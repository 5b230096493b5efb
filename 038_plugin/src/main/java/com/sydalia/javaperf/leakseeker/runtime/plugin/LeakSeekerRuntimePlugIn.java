/*
 * Exposes the runtime tracking calls by forwarding each one to the static registry in
 * ObjectTracker. Every register call and the leak query first run initialize, which sets the
 * leakseeker.runtime.enabled system property to true. getCurrentCount and purgeCollected forward
 * without initializing.
 */
package com.sydalia.javaperf.leakseeker.runtime.plugin;

import java.util.List;

public class LeakSeekerRuntimePlugIn extends com.sydalia.javaperf.leakseeker.LeakSeekerRuntimePlugIn
{
    public void initialize()
    {
        if (!initialized)
        {
            System.setProperty("leakseeker.runtime.enabled","true");
            initialized = true;
        }
    }

    public List getLeakInfoObjectsFromRuntime()
    {
        initialize();
        return ObjectTracker.getLeakInfoObjs();
    }

    public void registerCollection(Object collection, String site)
    {
        initialize();
        ObjectTracker.registerCollection(collection, site);
    }

    public void registerArray(Object singleArray, String site, String type)
    {
        initialize();
        ObjectTracker.registerArray(singleArray, site, type);
    }

    public void registerMultiArray(Object multiArray, String site, String type, int dim)
    {
        initialize();
        ObjectTracker.registerMultiArray(multiArray, site, type,dim);
    }

    public void registerStringBuffer(Object collection,  String site)
    {
        initialize();
        ObjectTracker.registerStringBuffer(collection, site);
    }

    public void registerObject(Object collection, String site)
    {
        initialize();
        ObjectTracker.registerObject(collection, site);
    }

    public int getCurrentCount()
    {
        return ObjectTracker.getCurrentCount();
    }

    public void purgeCollected()
    {
        ObjectTracker.purgeCollected();
    }

    /**
     * Static and shared by all instances, so once any instance has run initialize, later calls
     * skip setting the property.
     */
    private static boolean initialized = false;
}
