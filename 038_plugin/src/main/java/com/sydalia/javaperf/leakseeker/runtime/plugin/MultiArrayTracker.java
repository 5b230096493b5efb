/*
 * Tracks the outer level of a multidimensional array and reports that outer array's length, since
 * every array of arrays is an Object[].
 */
package com.sydalia.javaperf.leakseeker.runtime.plugin;

import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

public class MultiArrayTracker extends ArrayTracker
{
    public MultiArrayTracker(Object collection, String site, String typeName, int dims)
    {
        super(collection, site, typeName); 
        // Replaces the count that the ArrayTracker constructor derived from the brackets in
        // typeName with the caller's dims.
        dimension = dims;
    }

    // Like arrays, report size when multiarray

    protected int getLiveObjects()
    {
        Object coll = getCollection(); 

        if (coll == null)
            cachedSize = 0;
        else if (coll instanceof Object [])
            cachedSize = ((Object [])coll).length;
        else {
            trace.log(TraceLevel.WARNING, "ArrayTracker: Odd object in multiarray tracker\n");
            cachedSize = -1;
        }

        return cachedSize; 
    }

    //used for trace.
    protected static Trace trace = Trace.getInstance(MultiArrayTracker.class);
}
