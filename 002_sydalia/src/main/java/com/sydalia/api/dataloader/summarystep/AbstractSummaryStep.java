/*
 * Builds a summary record for each input by cloning the configured default record and running the
 * configured record processor from input into that copy. Both records then go to the branch
 * manager inherited from the output step. Subclasses decide, through handleReturnedRecords, what
 * is passed on to the next step. init must run before doStep so the processor, default record and
 * branch manager exist.
 */
package com.sydalia.api.dataloader.summarystep;

import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.api.dataloader.steps.StepException;
import com.sydalia.api.dataloader.steps.StepStatus;
import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.utilities.InstanceFactory;

import java.util.Collection;

public abstract class AbstractSummaryStep extends OutputStep
{
	protected RecordProcessor recordProcessor; 

	public void init(Conf conf)
	{
		super.init(conf);
		// The processor is created from the "record-processor" sub-configuration after super.init,
		// which has already built the branch manager and default record.
		recordProcessor = (RecordProcessor)InstanceFactory.newInstance(conf.getConf("record-processor"));
	}
	
	public String getDebugData()
	{
		// Joins the parent's debug text with the branch manager count using " ~\t"; if either part
		// is null the other is returned alone, and both null gives null.
		String 		strTmp = super.getDebugData();
		String 		strBranchData = null;
		
		if( branchManager != null)
			strBranchData = "Branch manager records count in DefaultSummaryStep is " + branchManager.getRecordCount();
		
		if( strTmp != null && strBranchData != null ) 
			strTmp = strTmp + " ~\t" + strBranchData;
		else if( strBranchData != null )
			strTmp = strBranchData;
		
		return strTmp;
	}
	
	public StepStatus doStep(Record inputRec, Collection<Record> recordList) throws StepException
	{
		try
		{
	    	// Each input gets its own copy of the template, so the processor never writes into
	    	// defaultRecord itself.
	    	Record		newRecord = (Record)defaultRecord.clone();
		    recordProcessor.process(inputRec, newRecord);
		    
		    branchManager.addRecord(inputRec, newRecord);
		    // Counts only records that reached the branch manager without throwing; doLoopDebug
		    // reports this total.
		    recordCounter++;
		    
			// Runs after the record is stored, so a subclass that returns committed records can
			// already see the effect of this one.
			handleReturnedRecords(inputRec, recordList);
			
		    return	StepStatus.OK;

		} catch(Throwable ex) {
			// Any Throwable, including checked ones and StepException, leaves unchanged rather
			// than wrapped.
			throw sneakyThrow(ex);
	    }
	}
	
	public abstract void handleReturnedRecords(Record inputRecord, Collection<Record> returnedRecordsList);
	
	// Rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the throw needs no checked declaration; the RuntimeException
        // return type lets callers write "throw sneakyThrow(ex)".
        throw (T)thrown;
    }
}
