/*
 * Formats a long field, passed to PsDateFormat.formatGMT without scaling, as a GMT date string.
 */
package com.sydalia.api.dataloader.outputmanager.outputparser;

import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.shared.util.time.PsDateFormat;

public class LongToGMTStringDateOutputParser extends AbstractOutputParser{

	public String parse(Record record) {
		return PsDateFormat.formatGMT(record.getLongValue(recordFieldName));
	}

}
