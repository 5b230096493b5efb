/*
 * Outputs a long field as its decimal string.
 */
package com.sydalia.api.dataloader.outputmanager.outputparser;

import com.sydalia.api.dataloader.infra.record.Record;

public class PrimitiveLongToStringOutputParser extends AbstractOutputParser{	
	
	public String parse(Record record) {
		return String.valueOf(record.getLongValue(recordFieldName));		
	}
	
}
