/*
 * Test step whose doPrepare always throws, which drives TwoPhaseCommitTopicHandler into rollback.
 * Its doRollback only prints and never throws, so that rollback ends in a normal return.
 */
package com.sydalia.api.dataloader.topictest;

import com.sydalia.api.dataloader.topic.TopicException;
import com.sydalia.api.dataloader.topic.TopicMgr;
import com.sydalia.api.dataloader.topic.TwoPhaseCommitTopicInterface;

public class PrepareErrorStep implements TwoPhaseCommitTopicInterface
{

    public void subscribe( TopicMgr tm ) throws TopicException
    {
        tm.subscribe( this );
    }

    public void doPrepare() throws TopicException
    {
        throw new TopicException( "PrepareErrorStep doing error" );
    }

    public void doRollback() throws TopicException
    {
        System.out.println( "Doing rollback" );
    }

    public void doCommit() throws TopicException
    {
        // Does nothing
    }

}
