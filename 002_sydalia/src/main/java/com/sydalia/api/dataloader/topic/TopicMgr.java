/*
 * Routes named topic activations to handlers. init creates one handler for each configured topic
 * entry and keys it by that handler's getTopic string. A subscriber is offered to every registered
 * handler, and each handler decides whether to keep it. Call subscribe after init or addHandler,
 * or the subscriber never reaches the handlers added later.
 */
package com.sydalia.api.dataloader.topic;

import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.configuration.Configurable;
import com.sydalia.api.sharedutil.utilities.InstanceFactory;
import com.sydalia.shared.util.time.I3Time;

import java.util.HashMap;
import java.util.Iterator;

public class TopicMgr implements Configurable
{
    /**
     * A second handler with the same topic string replaces the first, and the replaced handler's
     * subscribers are not carried over.
     */
    private HashMap<String, TopicHandler> hashMap = new HashMap<String, TopicHandler>();

    public void init( Conf conf )
    {
        Iterator<Conf> confs = conf.getConf( "topics" ).getConfs( "topic" );
        while ( confs.hasNext() )
        {
            Conf temp = confs.next();
            addHandler( ( TopicHandler ) InstanceFactory.newInstance( temp ) );
        }
    }

    public void activate( String key, Object parameter ) throws TopicException
    {
        TopicHandler th = hashMap.get( key );
        // An unknown key does nothing rather than raising an error.
        if ( th != null )
        {
            th.activate( parameter );
        }
    }

    public void activateTimestampTopic() throws TopicException
    {
        activate( "TimestampTopicInterface", new Long( I3Time.getTime() ) );
    }

    public void subscribe( TopicInterface ti )
    {
        Iterator<TopicHandler> iter = hashMap.values().iterator();
        while ( iter.hasNext() )
        {
            iter.next().subscribe( ti );
        }
    }

    public void unsubscribe( TopicInterface ti )
    {
        Iterator<TopicHandler> iter = hashMap.values().iterator();
        while ( iter.hasNext() )
        {
            iter.next().unsubscribe( ti );
        }
    }

    public void addHandler( TopicHandler th )
    {
        hashMap.put( th.getTopic(), th );
    }
}
