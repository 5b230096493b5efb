package com.sydalia.api.dataloader.inputmanagement;

import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.api.dataloader.infra.record.recordTypes.RecordTypesManager;
import com.sydalia.api.sharedutil.configuration.Configurable;

/**
 * Reads the records of an input (reader, stream or XML stream) one by one.
 */
public interface RecordProcessor extends Configurable
{
	/**
	 * input is the reader or stream being read. Call hasNext before each process.
	 */
	boolean hasNext(Object input) throws Exception;

	Record process(Object input) throws Exception;

	RecordTypesManager getRecordTypesManager();
}
