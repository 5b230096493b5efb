package com.sydalia.api.dataloader.stepsimp;

import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.api.dataloader.steps.AbstractStep;
import com.sydalia.api.dataloader.steps.StepException;
import com.sydalia.api.dataloader.steps.StepStatus;
import com.sydalia.api.sharedutil.configuration.Conf;

import java.util.Collection;

/**
 * Rounds each record's start time down to the start of its branch period, so records falling in
 * the same period share one key.
 */
public class PrepareBranchStartTimeStep extends AbstractStep
{
    /**
     * The field from which we get the start time
     */
    public String fieldStartTime = null;
    /**
     * The new branch start time field
     */
    public String fieldBranchStartTime = null;
    /**
     * The branch length time
     */
    protected long branchPeriod;

    /**
     * Initialization of the step. Configuration is done here.<br>
     * For more information, refer to the description of the class.
     *
     * @param conf The configuration of the step.
     */
    public void init(Conf conf)
    {
        super.init(conf);
        // The default period is 15 minutes, written in milliseconds: 15*60*1000 = 900000. The
        // period must be non-zero, or the division in doStep fails.
        branchPeriod = conf.getLong("branch-period",15*60*1000);
    }

    /**
     * Calculate the branch start time.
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
        long branchTimestamp = record.getLongValue(fieldStartTime);
        // Integer division truncates. With a period of 900000, a start time of 1000000 becomes
        // 900000, and 1800000 stays 1800000.
        branchTimestamp = (branchTimestamp / branchPeriod) * branchPeriod;
        record.setLongValue(fieldBranchStartTime,branchTimestamp);
        recordList.add(record);
        return StepStatus.OK;
    }
}
