package com.sydalia.api.dataloader.outputmanager;

import com.sydalia.api.dataloader.infra.record.Record;

import java.util.Collection;

/**
 * An output handler manager that keeps the records in memory until they are picked up.
 */
public interface MemoryOutputHandlerManagerInterface extends OutputHandlerManagerInterface
{
	/**
	 * Records whose transaction has committed and that wait to be picked up.
	 */
	Collection<Record> getAvailableCommittedRecords();
}
