package com.sydalia.api.dataloader.filters;

import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.api.sharedutil.configuration.Configurable;

/**
 * Tells whether a record is to be filtered out.
 */
public interface FilterInterface extends Configurable
{
	/**
	 * Returns true to drop the record and false to keep it.
	 */
	boolean isToBeFiltered(Record record);
}
