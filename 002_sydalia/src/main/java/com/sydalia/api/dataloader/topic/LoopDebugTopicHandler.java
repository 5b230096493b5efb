package com.sydalia.api.dataloader.topic;

import com.sydalia.api.dataloader.utilities.LoggerContextInterface;
import com.sydalia.api.sharedutil.utilities.Logger;

import java.util.Iterator;

public class LoopDebugTopicHandler extends TopicHandler
{
    public String getTopic()
    {
        return "LoopDebugTopicInterface";
    }

    protected void doFunc( TopicInterface ti, Object obj ) throws TopicException
    {
        ( ( LoopDebugTopicInterface ) ti ).doLoopDebug( obj );
    }

    public void subscribe( TopicInterface ti )
    {
        if ( ti instanceof LoopDebugTopicInterface )
        {
            super.doSub( ti );
        }
    }

    /**
     * Passes the parameter to every subscriber, and logs JVM memory use once afterwards if any
     * subscriber reported a change.
     */
    public void activate( Object parameter ) throws TopicException
    {
        boolean changed = false;

        Iterator<TopicInterface> iter = vec.iterator();
        while ( iter.hasNext() )
        {
            LoopDebugTopicInterface loopy = ( ( LoopDebugTopicInterface ) iter.next() );
            // The short-circuit skips isChanged on later subscribers once a change is found, but
            // doFunc is still called on each of them.
            changed = changed || loopy.isChanged();
            doFunc( loopy, parameter );
        }

        if ( changed )
        {
            //
            // Log the memory size.
            //
            // Note that this is not a real indication about the size of the objects in RAM (memory) The reason 
            // is that the JVM invoked the GC late (if possible at all).
            //
            Runtime runtime = Runtime.getRuntime();
            // Used memory is total minus free; for example, total 512 MB and free 128 MB logs used
            // as 384 MB.
            long totalMem = runtime.totalMemory();
            long freeMem = runtime.freeMemory();
            Logger.trace( LoggerContextInterface.DL_STATISTICS, Logger.FINE,
                    "JVM memory consumption (in bytes) used=" + ( totalMem - freeMem ) + ", free=" + freeMem + ", total=" + totalMem );
        }
    }
}
