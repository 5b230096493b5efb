/*
 * Test step that shows how a two-phase step keeps and restores state. Prepare appends a line to
 * vec, commit prints vec, and rollback resets vec to the single default line and prints it.
 */
package com.sydalia.api.dataloader.topictest;

import com.sydalia.api.dataloader.topic.TopicException;
import com.sydalia.api.dataloader.topic.TopicMgr;
import com.sydalia.api.dataloader.topic.TwoPhaseCommitTopicInterface;

import java.util.Vector;

/**
 * This class represents step that at each action prints the contents of a vector
 * that at the origin contains only one line.
 */
public class PrintListStep implements TwoPhaseCommitTopicInterface
{
    Vector<String> vec = new Vector<String>();

    public PrintListStep()
    {
        setDefault();
    }

    public void setDefault()
    {
        // This appends rather than replaces, so vec must be cleared first to hold exactly one
        // default line, as doRollback does.
        vec.add( "This is a default string of the step" );
    }

    public void subscribe( TopicMgr tm ) throws TopicException
    {
        tm.subscribe( this );
    }

    public void doPrepare() throws TopicException
    {
        System.out.println( "The step is doing prepare" );

        // Nothing clears vec after a commit, so two successful activations leave three lines.
        vec.add( "The string is added by the prepare" );
    }

    public void doRollback() throws TopicException
    {
        System.out.println( "doing rollback and restoring only defaults" );

        vec.removeAllElements();
        setDefault();

        System.out.println( vec.toString() );
    }

    public void doCommit() throws TopicException
    {
        System.out.println( "Doing commit" );

        System.out.println( vec.toString() );
    }
}
