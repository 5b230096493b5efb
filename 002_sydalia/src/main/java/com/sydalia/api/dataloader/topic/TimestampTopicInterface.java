package com.sydalia.api.dataloader.topic;

/**
 * Wakes up on the timestamp topic; returns whether it did work.
 */
public interface TimestampTopicInterface extends TopicInterface
{
    /**
     * Returns false when the wakeup found nothing to do.
     */
    boolean doWakeup(Object obj) throws TopicException;
}
