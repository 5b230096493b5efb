/*
 * Converts a long-valued record field to an IP address string using IPUtil.getIpInString.
 */
package com.sydalia.api.dataloader.outputmanager.outputparser;

import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.api.sharedutil.utilities.IPUtil;

public class LongIPToStringIPOutputParser extends AbstractOutputParser{
	public String parse(Record record) {
		return IPUtil.getIpInString(record.getLongValue(recordFieldName));
	}
}
