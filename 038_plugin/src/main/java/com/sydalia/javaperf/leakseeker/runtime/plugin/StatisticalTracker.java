package com.sydalia.javaperf.leakseeker.runtime.plugin;

import com.sydalia.javaperf.leakseeker.LeakSeekerLogger;

public class StatisticalTracker extends ObjectTracker
{
    public StatisticalTracker(Object collection, String site){ 
        super(collection, site); 
        // The class name is read right away, so a null object throws here.
        type = collection.getClass().getName();
    }

    // The object's size is not measured; each sampled object is
    // reported with the sampling frequency as its size.

    protected int getLiveObjects()
    {
        // Example: with a sampling frequency of 10, each live sample reports a size of 10. A
        // collected object reports 0, so the caller skips it.
        if (getCollection() == null)
            cachedSize = 0;
        else
            cachedSize = LeakSeekerLogger.samplingFrequency;
        return cachedSize;
    }
}
