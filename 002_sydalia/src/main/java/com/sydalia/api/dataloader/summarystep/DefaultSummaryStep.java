/*
 * Summary step that, after the record is summarised, forwards the original input record unchanged
 * to the next step.
 */
package com.sydalia.api.dataloader.summarystep;

import com.sydalia.api.dataloader.infra.record.Record;

import java.util.Collection;

public class DefaultSummaryStep extends AbstractSummaryStep
{
    public DefaultSummaryStep()
	{
		super();
	}
    
    public void handleReturnedRecords(Record inputRecord, Collection<Record> returnedRecordsList)
	{
        returnedRecordsList.add(inputRecord);
	}
}
