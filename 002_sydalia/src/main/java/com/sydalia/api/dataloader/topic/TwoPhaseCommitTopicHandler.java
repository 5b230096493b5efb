/*
 * Runs the subscribed steps as a two-phase commit. doPrepare runs on each subscriber in
 * subscription order, and every subscriber gets doCommit only if no prepare throws. If a prepare
 * throws, every subscriber gets doRollback, and any rollback failures are collected into one
 * ExcListTopicException.
 */
package com.sydalia.api.dataloader.topic;

import com.sydalia.api.sharedutil.utilities.Logger;

import java.util.Iterator;

/**
 * This class represents the TwoPhaseCommit topic handler. The steps subscribed
 * to this handler are used to create a two phase commit work if the activate
 * procedures goes smoothly than we actually do the all the steps. 
 */
public class TwoPhaseCommitTopicHandler extends TopicHandler
{
    public String getTopic()
    {
        return "TwoPhaseCommitTopicInterface";
    }

    /**
     * activate is overridden, so the base dispatch never reaches this method.
     */
    @Override
    protected void doFunc( TopicInterface ti, Object obj ) throws TopicException
    {
        // This function is not supported in this handler
    }

    @Override
    public void subscribe( TopicInterface ti )
    {
        if ( ti instanceof TwoPhaseCommitTopicInterface )
        {
            super.doSub( ti );
        }
    }

    @Override
    public void activate( Object obj ) throws TopicException
    {
        Iterator<TopicInterface> iter = vec.iterator();
        boolean fullRollback = true;
        try
        {
            while ( iter.hasNext() )
            {
                ( ( TwoPhaseCommitTopicInterface ) iter.next() ).doPrepare();
            }
        }
        catch ( TopicException te )
        {
            Logger.warning( "9010037", null, new Object[] { te } );

            // Rollback restarts from the first subscriber. With steps A, B and C where B's prepare
            // throws, all three are rolled back, including C, whose doPrepare never ran, and none
            // commits.
            iter = vec.iterator();

            ExcListTopicException ete = null;

            while ( iter.hasNext() )
            {
                try
                {
                    ( ( TwoPhaseCommitTopicInterface ) iter.next() ).doRollback();
                }
                catch ( TopicException te2 )
                {
                    // The list exception is created only when a rollback fails, so ete is non-null
                    // exactly when fullRollback is false.
                    if ( ete == null )
                    {
                        ete = new ExcListTopicException( "TwoPhaseCommit failed while doing rollback!!!" );
                    }

                    ete.addException( te2 );

                    fullRollback = false;
                }
            }

            if ( fullRollback == false )
            {
                throw ete;
            }
            else
            {
                // A full rollback swallows the prepare failure: the caller sees a normal return,
                // and only the warning log records it.
                return;
            }
        }

        iter = vec.iterator();
        while ( iter.hasNext() )
        {
            // A commit failure is logged and the loop continues, so one failing commit neither
            // stops later commits nor reaches the caller.
            try
            {
                ( ( TwoPhaseCommitTopicInterface ) iter.next() ).doCommit();
            }
            catch ( TopicException te )
            {
                Logger.severe( "9010017", null, new Object[] { te } );
            }
        }
    }
}
