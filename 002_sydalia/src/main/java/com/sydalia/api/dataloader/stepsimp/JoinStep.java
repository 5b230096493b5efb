package com.sydalia.api.dataloader.stepsimp;

import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.api.dataloader.steps.AbstractStep;
import com.sydalia.api.dataloader.steps.StepException;
import com.sydalia.api.dataloader.steps.StepStatus;

import java.util.Collection;

/**
 * A step whose functions is to join all locking steps of records:<br>
 * Any record that was sent via a split step releases one of its locks. If all
 * locks were released, this step sends the record for further processing.
 * Else, it keeps the record in limbo so it is not processed further on.
 * The step's status is always <code>OK</code>.<br>
 * <div align="center"><b>STEP FIELDS</b></div><br>
 * <table border="1" width="100%" cellspacing="0" cellpadding="3">
 * <tr><td colspan="3"><center><b>INPUT FIELDS</b></center></td></tr>
 * <tr><th>Name</th><th>Class</th><th>Description</th></tr>
 * <tr><td colspan="3"><center><b>CONFIGURABLE PARAMETERS</b></center></td></tr>
 * <tr><th>Name</th><th>Class</th><th>Description</th></tr>
 * </table><br>
 */
public class JoinStep extends AbstractStep
{

    /**
     * Performs the step.<br>
     * For more information, refer to the description of the class.
     *
     * @param record The input record.
     *
     * @param recordList The list of records that were initially empty and this
     * method will add records to this list.
     *
     * @return The step's result.
     */
    public StepStatus doStep
    (Record record,Collection<Record> recordList) throws StepException
    {
        // Each arrival releases one of the locks that SplitterStep added with addLocks. Only the
        // arrival that releases the last lock forwards the record.
        record.releaseLock();
        // Until every branch has reached this step, nothing is added to recordList. The record is
        // held back, yet the status is still OK, so the pipeline does not treat the hold as a
        // failure.
        if (record.isReleased())
        {
            recordList.add(record);
        }
        return StepStatus.OK;
    }
}
