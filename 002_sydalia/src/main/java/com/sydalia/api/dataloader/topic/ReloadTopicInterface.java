package com.sydalia.api.dataloader.topic;

/**
 * Reloads its data when the topic is activated.
 */
public interface ReloadTopicInterface extends TopicInterface
{
    /**
     * A reload failure is reported as a TopicException.
     */
    void doReload() throws TopicException;
}
