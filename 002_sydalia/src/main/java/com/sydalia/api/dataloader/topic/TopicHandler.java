package com.sydalia.api.dataloader.topic;

import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.configuration.Configurable;

import java.util.Iterator;
import java.util.Vector;

/**
 * This class represents the base class for topic handlers. The class keeps
 * a set of topic subscribers in a vector and notifies each one.
 */
public abstract class TopicHandler implements Configurable
{
    /**
     * Subscribers are notified in the order they subscribed.
     */
    protected Vector<TopicInterface> vec = new Vector<TopicInterface>();

    public abstract String getTopic();

    public abstract void subscribe( TopicInterface ti );

    protected abstract void doFunc( TopicInterface ti, Object parameter ) throws TopicException;

    public void init( Conf conf )
    {
        // Do nothing

    }

    /**
     * A subscriber already present, as decided by equals, is not added a second time, so it is
     * never notified twice.
     */
    protected void doSub( TopicInterface ti )
    {
        if ( !vec.contains( ti ) )
        {
            vec.add( ti );
        }
    }

    public void unsubscribe( TopicInterface ti )
    {
		vec.remove( ti );
    }

    /**
     * The first exception from doFunc stops the loop, and later subscribers are not notified.
     */
    public void activate( Object parameter ) throws TopicException
    {
        Iterator<TopicInterface> iter = vec.iterator();
        while ( iter.hasNext() )
        {
            doFunc( iter.next(), parameter );
        }
    }
}
