/*
 * Formats a seconds-valued long field as a GMT date string.
 */
package com.sydalia.api.dataloader.outputmanager.outputparser;

import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.shared.util.time.PsDateFormat;

public class LongSecToGMTStringDateOutputParser extends AbstractOutputParser {
	public String parse(Record record) {
		// Seconds are scaled to milliseconds before formatting, so 60 is passed as 60000.
		return PsDateFormat.formatGMT(record.getLongValue(recordFieldName) * 1000);
	}
}
