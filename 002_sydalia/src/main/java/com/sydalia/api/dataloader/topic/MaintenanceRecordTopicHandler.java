/*
 * Topic handler that keeps only MaintenanceRecordTopicInterface subscribers and, when activated,
 * calls sendMaintenanceRecord on each one in subscription order, dropping the parameter.
 */
package com.sydalia.api.dataloader.topic;

public class MaintenanceRecordTopicHandler extends TopicHandler
{
    public String getTopic()
    {
        return "MaintenanceRecordTopicInterface";
    }

    protected void doFunc( TopicInterface ti, Object obj ) throws TopicException
    {
        ( ( MaintenanceRecordTopicInterface ) ti ).sendMaintenanceRecord();
    }

    public void subscribe( TopicInterface ti )
    {
        // Other subscriber types are skipped silently, so TopicMgr can offer any subscriber to
        // every handler.
        if ( ti instanceof MaintenanceRecordTopicInterface )
        {
            super.doSub( ti );
        }
    }
}
