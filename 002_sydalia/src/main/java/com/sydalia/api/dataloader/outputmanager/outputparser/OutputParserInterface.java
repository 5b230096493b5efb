package com.sydalia.api.dataloader.outputmanager.outputparser;

import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.api.sharedutil.configuration.Configurable;

/**
 * Gives the output text of one field of the record.
 */
public interface OutputParserInterface extends Configurable
{
	/**
	 * Returns the text written for this parser's field of record.
	 */
	String parse(Record record);
}
