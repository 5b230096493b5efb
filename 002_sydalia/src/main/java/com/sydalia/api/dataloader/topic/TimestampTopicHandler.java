/*
 * Topic handler that keeps only TimestampTopicInterface subscribers and hands the activation
 * parameter to doWakeup on each one.
 */
package com.sydalia.api.dataloader.topic;

public class TimestampTopicHandler extends TopicHandler 
{
    public String getTopic()
    {
        return "TimestampTopicInterface";
    }

    /**
     * TopicMgr.activateTimestampTopic passes the current time here as a Long.
     */
    protected void doFunc( TopicInterface ti, Object obj ) throws TopicException
    {
        ( ( TimestampTopicInterface ) ti ).doWakeup( obj );
    }

    public void subscribe( TopicInterface ti )
    {
        if ( ti instanceof TimestampTopicInterface )
        {
            super.doSub( ti );
        }
    }
}
