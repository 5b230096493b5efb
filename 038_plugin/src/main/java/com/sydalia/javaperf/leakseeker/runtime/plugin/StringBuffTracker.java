/*
 * Tracks a StringBuffer through the base class's weak reference and reports its live size.
 */
package com.sydalia.javaperf.leakseeker.runtime.plugin;

import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

public class StringBuffTracker extends ObjectTracker
{
    public StringBuffTracker(Object collection, String site)
    {
        super(collection, site); 
    }

    protected int getLiveObjects()
    {
        Object coll = getCollection(); 

        // A collected buffer counts 0; otherwise capacity rather than length is reported, so a
        // buffer with room for 1024 characters counts 1024 however few it holds.
        if (coll == null)
            cachedSize = 0;
        else if (coll instanceof StringBuffer)
            cachedSize = ((StringBuffer) coll).capacity();
        else {
            trace.log(TraceLevel.WARNING, "StringBuffTracker: Odd object in string buffers\n");
            cachedSize = -1;
        }

        return cachedSize; 
    }

    //used for trace.
    protected static Trace trace= Trace.getInstance(StringBuffTracker.class);
}
