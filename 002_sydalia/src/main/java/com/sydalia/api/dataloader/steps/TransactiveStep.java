/*
 * Links a step to the two-phase-commit topic: prepare hands the object from getObjectToSave, the
 * step itself unless overridden, to the transaction manager, and commit or rollback finish it,
 * with manager failures rethrown as TopicException. subscribe records the topic manager, so it
 * must run before sendTwoPhaseCommitMesssage activates the two-phase-commit topic.
 */
package com.sydalia.api.dataloader.steps;

import com.sydalia.api.dataloader.infra.transaction.TransSaveException;
import com.sydalia.api.dataloader.infra.transaction.TransactionManager;
import com.sydalia.api.dataloader.infra.transaction.TransactionManagerIntrface;
import com.sydalia.api.dataloader.topic.TopicException;
import com.sydalia.api.dataloader.topic.TopicMgr;
import com.sydalia.api.dataloader.topic.TwoPhaseCommitTopicInterface;

import java.io.Serializable;

/**
* Simple wrapper for managing the use of the TransactionManager with two phase commit transaction
 */
public abstract class TransactiveStep extends AbstractStep implements TwoPhaseCommitTopicInterface, Serializable
{
    /**
     * Transient, so the manager reference is not written when the step itself is saved.
     */
    protected transient TransactionManagerIntrface tranManager = TransactionManager.getManager(this);
    protected transient TopicMgr tranTopic = null;
 
    public void doPrepare() throws TopicException {
        try {
            tranManager.prepare(this, this.getObjectToSave());
        } catch (TransSaveException ex) {
            throw new TopicException(ex);
        }
    }

    public void doCommit() throws TopicException {
        try {
            tranManager.commit(this);
        } catch (TransSaveException ex) {
            throw new TopicException(ex);
        }
    }

    public void doRollback() throws TopicException {
        try {
            tranManager.rollback(this);
        } catch (Exception tle) {
            throw new TopicException(tle);
        }
    }

    public void subscribe(TopicMgr topicManager) {
        topicManager.subscribe(this);
        tranTopic = topicManager;
    }
    
    protected void sendTwoPhaseCommitMesssage() throws TopicException {
        tranTopic.activate("TwoPhaseCommitTopicInterface", null);
    }
    
    /**
     * Subclasses override this to save a different object than the whole step.
     */
    protected Serializable getObjectToSave(){
        return this;
    }



}
