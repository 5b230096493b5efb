package com.sydalia.api.dataloader.parser;

import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.api.sharedutil.configuration.Configurable;

/**
 * Parses the input value of one field and sets it in the record.
 */
public interface ParserInterface extends Configurable
{
	/**
	 * value is the raw input value. The result is set into record, not returned.
	 */
	void parse(Record record, Object value);
}
