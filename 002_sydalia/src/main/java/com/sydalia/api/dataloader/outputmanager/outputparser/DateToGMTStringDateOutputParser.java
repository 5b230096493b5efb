/*
 * Formats a record's date field as a GMT date string through PsDateFormat.formatGMT.
 */
package com.sydalia.api.dataloader.outputmanager.outputparser;

import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.shared.util.time.PsDateFormat;

public class DateToGMTStringDateOutputParser extends AbstractOutputParser{
	
	public String parse(Record record) {
		return PsDateFormat.formatGMT(record.getDateValue(recordFieldName));
	}
}
