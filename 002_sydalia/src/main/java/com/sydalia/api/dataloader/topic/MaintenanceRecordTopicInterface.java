package com.sydalia.api.dataloader.topic;

/**
 * Sends a maintenance record through the flow when the topic is activated.
 */
public interface MaintenanceRecordTopicInterface extends TopicInterface
{
    /**
     * Runs only when the topic is activated.
     */
    void sendMaintenanceRecord() throws TopicException;
}
