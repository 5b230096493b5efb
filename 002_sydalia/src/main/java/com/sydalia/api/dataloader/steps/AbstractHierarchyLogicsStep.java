package com.sydalia.api.dataloader.steps;

import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.api.dataloader.infra.transaction.TransLoadException;
import com.sydalia.api.dataloader.infra.transaction.UnsharedObjectsSerializor;
import com.sydalia.api.dataloader.topic.ReloadTopicInterface;
import com.sydalia.api.dataloader.topic.TopicException;
import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.utilities.InstanceFactory;
import com.sydalia.api.sharedutil.utilities.Persistentable;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * hierarchy logic step
 * This is a template class. implement: doLogic() method to enable logic override for standalone and nested records.
 */

public abstract class AbstractHierarchyLogicsStep extends TransactiveStep implements ReloadTopicInterface,
        Persistentable {

    /**
     * record field name to look for parent record by
     */
    public transient String lookParentByField;

    /**
     * field to look for in ancestor record
     */
    public transient String ancestorLookupField;

    /**
     * a data record to initialize from persistence
     */
    public transient Record dataRecord;

    /**
     * hierarchy tree stack implementation by record list
     */
    protected LinkedList<Record> hierarchyStack = new LinkedList<Record>();

    /**
     * implemented for the kind of logic we want in this step done on each data
     * record NOTE: derived classes should call to this implementation for
     * initialization base members
     */
    public void init(Conf conf) {
        // The base class must initialize first, since it sets up the step name, the bound fields
        // and the statistics holder before the data record prototype is created.
        super.init(conf);
        // The data-record entry is required here, and the prototype it names is later passed to
        // every reloaded stack entry in setPersistent.
        dataRecord = (Record) InstanceFactory.newInstance(conf.getConf("data-record"));
    }

    // Step implementation
    public StepStatus doStep(Record record, Collection<Record> recordList) throws StepException {

        // A null parent means the record is a root, either because the stack is empty or because
        // no ancestor matched.
        Record parentRecord = null;

        if (!hierarchyStack.isEmpty()) {// if not empty stack lookup for parent
                                        // else is virtual hierarchy empty
                                        // parent.
            parentRecord = lookupParentRecord(record);// TODO control returned
                                                      // value? report if
                                                      // missed parent
        }

        // do the logic/being implemented in derived classes
        doLogic(record, parentRecord);

        // prepare output records
        recordList.add(record); // save in the output record's list as a parent
                                // for the next data record coming in(children)
        hierarchyStack.add(record); // and in the tree stack as a possible
                                    // parent.

        return StepStatus.OK;
    }// doStep

    /**
     * search for parent record
     */
    protected Record lookupParentRecord(Record record) {
        Record parentRecord = null;// starts with invalid value

        // This pops entries until a match is found, so an unmatched record leaves the stack empty
        // and every earlier record becomes unreachable as a parent.
        while ((parentRecord == null) && // if ancestor not found
                (!hierarchyStack.isEmpty())) { // and tree stack has more
                                               // ancestors
            Record tmp = hierarchyStack.getLast(); // assuming tree's last leaf
                                                   // is a close ancestor

            if (tmp.getFieldValue(ancestorLookupField).equals( // compare the
                                                               // fields
                                                               // (expected to
                                                               // be the master
                                                               // also for the
                                                               // files rows
                                                               // encountered.
                    record.getFieldValue(lookParentByField))) {
                // The matching ancestor stays on the stack, so any later sibling with the same key
                // finds the same parent.
                parentRecord = tmp;// found correct parent
            } else {// if the fields are'nt equal then remove ancestor because
                    // we expect the next encountered record
                // to be a child of the removed ancestor (the same parent of
                // nested files)
                hierarchyStack.removeLast(); // remove the last and try again
            }
        }// while

        // The result is null when the stack was emptied without a match.
        return parentRecord;
    }// lookupParentRecord

    /**
     * Persistence implementation
     */
    private void writeObject(java.io.ObjectOutputStream out) throws IOException {
        // Only the stack is written, because the other fields are transient and come from
        // configuration again.
        UnsharedObjectsSerializor.writeList(hierarchyStack, out);
    }

    private void readObject(java.io.ObjectInputStream in) throws IOException, ClassNotFoundException {
        // The list is recreated before reading, because deserialization does not run field
        // initializers.
        hierarchyStack = new LinkedList<Record>();
        UnsharedObjectsSerializor.readList(hierarchyStack, in);
    }

    public boolean isPersistent() {
        // This is false only when the stack is null, and the shown code always assigns one in the
        // initializer or in readObject.
        return hierarchyStack != null;
    }

    /**
     * The argument must be an AbstractHierarchyLogicsStep, otherwise the cast throws
     * ClassCastException.
     */
    public void setPersistent(Object obj) {
        AbstractHierarchyLogicsStep hierarchyLogicsStep = (AbstractHierarchyLogicsStep) obj;

        Iterator<Record> iter = hierarchyLogicsStep.hierarchyStack.iterator();
        while (iter.hasNext()) {
            Record entry = iter.next();
            // Each loaded entry is handed the configured data record prototype and is then added
            // to this step's stack.
            entry.setPersistent(dataRecord);
            hierarchyStack.add(entry);
        }
    }

    // ReloadTopicInterface
    public void doReload() throws TopicException {
        AbstractHierarchyLogicsStep ahl;
        try {
            // A failure while loading is rethrown as a TopicException.
            Object obj = tranManager.load(this);

            // nothing loaded, nothing to reload
            if (obj == null) {
                return;
            }

            ahl = (AbstractHierarchyLogicsStep) obj;
        } catch (TransLoadException tle) {
            throw new TopicException(tle);
        }
        // This runs outside the try, so an exception from setPersistent is not wrapped.
        setPersistent(ahl);
    }// doReload

    /**
     * Abstract method that will be implemented in derived classes and will
     * execute the required logic for parent/child record
     * 
     * @param record
     * @param parentRecord
     * @throws com.sydalia.api.dataloader.steps.StepException
     */
    protected abstract void doLogic(Record record, com.sydalia.api.dataloader.infra.record.Record parentRecord) throws StepException;
}// AbstractHierarchyLogicsStep
