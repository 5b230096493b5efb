package com.sydalia.api.dataloader.topic;

/**
 * Told when the instance configuration has changed.
 */
public interface InstanceConfTopicInterface extends TopicInterface
{
    /**
     * Called when the instance configuration changes, so it can be re-read.
     */
    void doUpdateConf() throws TopicException;
}
