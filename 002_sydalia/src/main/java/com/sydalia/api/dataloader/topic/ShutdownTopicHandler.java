/*
 * Topic handler that keeps only ShutdownTopicInterface subscribers and, when activated, calls
 * doShutdown on each one; it does not use the activation parameter.
 */
package com.sydalia.api.dataloader.topic;

public class ShutdownTopicHandler extends TopicHandler
{
    public String getTopic()
    {
        return "ShutdownTopicInterface";
    }

    protected void doFunc( TopicInterface ti, Object obj ) throws TopicException
    {
        ( ( ShutdownTopicInterface ) ti ).doShutdown();
    }

    public void subscribe( TopicInterface ti )
    {
        if ( ti instanceof ShutdownTopicInterface )
        {
            super.doSub( ti );
        }
    }
}
