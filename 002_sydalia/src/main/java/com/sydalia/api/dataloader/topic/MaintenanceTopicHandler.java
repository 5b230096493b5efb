/*
 * Topic handler that keeps only MaintenanceTopicInterface subscribers and passes the activation
 * parameter unchanged to doMaintenance on each one.
 */
package com.sydalia.api.dataloader.topic;

public class MaintenanceTopicHandler extends TopicHandler
{
    public String getTopic()
    {
        return "MaintenanceTopicInterface";
    }

    protected void doFunc( TopicInterface ti, Object obj ) throws TopicException
    {
        ( ( MaintenanceTopicInterface ) ti ).doMaintenance( obj );
    }

    public void subscribe( TopicInterface ti )
    {
        // Subscribers of other types are skipped without error.
        if ( ti instanceof MaintenanceTopicInterface )
        {
            super.doSub( ti );
        }
    }
}
