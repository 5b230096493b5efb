package com.sydalia.api.dataloader.topic;

/**
 * Does its periodic maintenance (e.g. when a file is done).
 */
public interface MaintenanceTopicInterface extends TopicInterface
{
    /**
     * obj carries what the maintenance is for, as passed when the topic fires.
     */
    void doMaintenance(Object obj) throws TopicException;
}
