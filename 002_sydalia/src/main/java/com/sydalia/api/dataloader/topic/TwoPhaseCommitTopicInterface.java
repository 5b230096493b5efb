package com.sydalia.api.dataloader.topic;

/**
 * Takes part in the two-phase commit of the data loader's transaction: prepare, then commit or rollback.
 */
public interface TwoPhaseCommitTopicInterface extends TopicInterface
{
    /**
     * doPrepare comes first, then doCommit or doRollback follows.
     */
    void doPrepare() throws TopicException;

    void doCommit() throws TopicException;

    void doRollback() throws TopicException;
}
