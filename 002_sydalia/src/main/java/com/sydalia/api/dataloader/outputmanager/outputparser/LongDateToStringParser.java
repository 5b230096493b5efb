/*
 * Formats a record's long field as a date string using PsDateFormat.format rather than its GMT
 * variant.
 */
package com.sydalia.api.dataloader.outputmanager.outputparser;

import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.shared.util.time.PsDateFormat;

public class LongDateToStringParser extends AbstractOutputParser{

	public String parse(Record record) {
		return PsDateFormat.format(record.getLongValue(recordFieldName));
	}

}
