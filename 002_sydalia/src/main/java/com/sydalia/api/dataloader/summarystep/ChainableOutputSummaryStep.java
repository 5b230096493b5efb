/*
 * Summary step that, instead of passing each input record downstream, emits whatever records the
 * multi-file branch manager reports as committed and available. init refuses any other branch
 * manager type, which keeps the cast in getAvailableCommittedRecords from failing later.
 */
package com.sydalia.api.dataloader.summarystep;

import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.api.dataloader.outputmanager.MultiFileBranchManager;
import com.sydalia.api.dataloader.steps.StepException;
import com.sydalia.api.dataloader.steps.StepStatus;
import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.configuration.ConfigurationException;
import com.sydalia.api.sharedutil.utilities.Logger;

import java.util.Collection;

public class ChainableOutputSummaryStep extends AbstractSummaryStep
{
    
    public ChainableOutputSummaryStep()
	{
		super();
	}
    
    public void init(Conf conf)
    {
        super.init(conf);
        // super.init has already built branchManager; a wrong type is logged and raised as a
        // ConfigurationException carrying a fixed error code.
        if(!(branchManager instanceof MultiFileBranchManager))
        {
            String errorCode = "9010152";
    		Logger.severe(errorCode);
    		throw new ConfigurationException(errorCode);
        }
    }
    
    public void handleReturnedRecords(Record inputRecord, Collection<Record> returnedRecordsList)
	{
	    // The input record itself is not forwarded; the list may receive zero or many records per
	    // input.
	    returnedRecordsList.addAll(getAvailableCommittedRecords());
	}

    public StepStatus handleMaintenanceRecord(Record record, Collection<Record> recordList) throws StepException
    {
        // Pending committed records are added before the maintenance record, so they stay ahead of
        // it in the output list.
        recordList.addAll(getAvailableCommittedRecords());
        recordList.add(record);
        return StepStatus.OK;
    }
    
    private Collection<Record> getAvailableCommittedRecords() {
    	return ((MultiFileBranchManager)branchManager).getAvailableCommittedRecords();
     }
    
}
