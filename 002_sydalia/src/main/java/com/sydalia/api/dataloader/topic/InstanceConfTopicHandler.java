/*
 * Topic handler that keeps only InstanceConfTopicInterface subscribers and, when activated, calls
 * doUpdateConf on each one while ignoring the activation parameter.
 */
package com.sydalia.api.dataloader.topic;

public class InstanceConfTopicHandler extends TopicHandler 
{
    public String getTopic()
    {
        // TopicMgr.addHandler registers this handler under this key.
        return "InstanceConfTopicInterface";
    }

    protected void doFunc( TopicInterface ti, Object obj ) throws TopicException
    {
        ( ( InstanceConfTopicInterface ) ti ).doUpdateConf();
    }

    public void subscribe( TopicInterface ti )
    {
        if ( ti instanceof InstanceConfTopicInterface )
        {
            super.doSub( ti );
        }
    }
}
