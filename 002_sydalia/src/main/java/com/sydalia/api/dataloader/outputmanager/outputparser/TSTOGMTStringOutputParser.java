package com.sydalia.api.dataloader.outputmanager.outputparser;

import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.api.sharedutil.utilities.DateUtil;

import java.util.SimpleTimeZone;

/**
 * Parser that takes a time stamp in milliseconds and formats it as a GMT string with milliseconds.
 */
public class TSTOGMTStringOutputParser  extends AbstractOutputParser{	
	public String parse(Record record) {
		// Zero-offset zone, so output is GMT regardless of the JVM's default zone.
		return DateUtil.formatWithMilli(record.getLongValue(recordFieldName), new SimpleTimeZone(0, "GMT"));		
	}	
}
