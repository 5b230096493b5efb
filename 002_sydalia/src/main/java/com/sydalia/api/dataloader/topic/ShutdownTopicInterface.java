package com.sydalia.api.dataloader.topic;

/**
 * Shuts down when the data loader stops; returns whether it did.
 */
public interface ShutdownTopicInterface extends TopicInterface
{
    /**
     * Returns false when the component did not shut down.
     */
    boolean doShutdown() throws TopicException;
}
