/*
 * Tracks a Collection or Map through the base class's weak reference and reports its element count
 * as its live size, caching it in cachedSize.
 */
package com.sydalia.javaperf.leakseeker.runtime.plugin;

import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

public class CollectionTracker extends ObjectTracker
{
    public CollectionTracker(Object collection, String site)
    {
        super(collection, site); 
    }

    protected int getLiveObjects()
    {
        Object coll = getCollection(); 

        if (coll == null)
            cachedSize = 0;
        else if (coll instanceof java.util.Collection)
            cachedSize = ((java.util.Collection) coll).size();
        else if (coll instanceof java.util.Map)
            cachedSize = ((java.util.Map) coll).size();
        else {
            // Other object types give -1, which the leak report skips just like a collected or
            // empty collection.
            trace.log(TraceLevel.WARNING, "CollectionTracker: Odd object in collections\n");
            cachedSize = -1;
        }

        return cachedSize; 
    }

    //used for trace.
    protected static Trace trace = Trace.getInstance(CollectionTracker.class);
}
