package com.sydalia.api.dataloader.steps;

import com.sydalia.api.dataloader.infra.record.ReadOnlyRecord;
import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.api.dataloader.topic.TopicMgr;
import com.sydalia.api.sharedutil.configuration.Configurable;

import java.util.Collection;

/**
 * One step of the data loader's flow: it handles a record and adds the records it produces to
 * recordList.
 */
public interface Step extends Configurable
{
	/**
	 * Records to pass on go into recordList. The returned status tells whether the record was
	 * handled.
	 */
	StepStatus doStep(Record record, Collection<Record> recordList) throws StepException;

	/**
	 * Maintenance records come through here instead of doStep.
	 */
	StepStatus handleMaintenanceRecord(Record record, Collection<Record> recordList) throws StepException;

	/** Tells whether the step runs for the instance of configurationRecord. */
	boolean shouldRun(ReadOnlyRecord configurationRecord);

	/** Subscribes the step, and the steps it holds, to the topics they take part in. */
	void subscribe(TopicMgr topicManager);
}
