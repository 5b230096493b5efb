/*
 * Topic handler that keeps only ReloadTopicInterface subscribers and, when activated, calls
 * doReload on each one; it does not use the activation parameter.
 */
package com.sydalia.api.dataloader.topic;

public class ReloadTopicHandler extends TopicHandler 
{
    public String getTopic()
    {
        return "ReloadTopicInterface";
    }

    protected void doFunc( TopicInterface ti, Object obj ) throws TopicException
    {
        ( ( ReloadTopicInterface ) ti ).doReload();
    }

    public void subscribe( TopicInterface ti )
    {
        if ( ti instanceof ReloadTopicInterface )
        {
            super.doSub( ti );
        }
    }
}
