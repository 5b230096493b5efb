package com.sydalia.api.dataloader.topic;

/**
 * Keeps timing statistics of a loop, logged when the loop-debug topic is activated.
 */
public interface LoopDebugTopicInterface extends TopicInterface
{
    /**
     * obj is the argument passed when the loop-debug topic is activated.
     */
    void doLoopDebug(Object obj) throws TopicException;

    void startDebugHolder();

    void stopDebugHolder();

    boolean isChanged();
}
