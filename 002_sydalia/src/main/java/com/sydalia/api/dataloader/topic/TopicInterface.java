package com.sydalia.api.dataloader.topic;

/**
 * A subscriber of the TopicMgr: each TopicHandler keeps the subscribers that implement its
 * topic's interface.
 */
public interface TopicInterface
{
}
