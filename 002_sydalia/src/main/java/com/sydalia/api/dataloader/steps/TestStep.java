/*
 * Counts doStep calls in a serializable field so the transaction manager can save and restore it;
 * in and out are transient and excluded from Java serialization. Prepare and commit defer to
 * TransactiveStep and print a marker, while rollback rolls back through the manager and then
 * reloads the saved copy to restore the count.
 */
package com.sydalia.api.dataloader.steps;

import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.api.dataloader.infra.transaction.TransLoadException;
import com.sydalia.api.dataloader.topic.TopicException;

import java.util.Collection;

/**
 * This class is a test step for the transaction manager.
 */

public class TestStep extends TransactiveStep
{
    public transient String in = null;
    public transient String out = null;
    public int value = 0;

    public StepStatus doStep(Record record, Collection<Record> recordList)
    {
        ++value;
        System.out.println(new StringBuffer().append("TestStep::doStep value=").append(value).toString());
        return StepStatus.OK;
    }

    public void doPrepare() throws TopicException
    {
        super.doPrepare();
        System.out.println("doPrepare");
    }

    public void doRollback() throws TopicException
    {
        tranManager.rollback(this);
        TestStep temp = null;
        try {
            // The loaded object is a separate TestStep, so only its value is copied into this
            // instance.
            temp = (TestStep)tranManager.load(this);
        } catch (TransLoadException tle) {
            throw new TopicException(tle);
        }

        // When nothing was saved load returns null and the current count is kept.
        if(temp != null)
            this.value = temp.value;
        System.out.println("doRollback");
    }

    public void doCommit() throws TopicException
    {
        super.doCommit();
        System.out.println("doCommit");
    }
}
