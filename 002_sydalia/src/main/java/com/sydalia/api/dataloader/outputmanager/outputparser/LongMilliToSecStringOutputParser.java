/*
 * Turns a millisecond long field into whole seconds as a string.
 */
package com.sydalia.api.dataloader.outputmanager.outputparser;

import com.sydalia.api.dataloader.infra.record.Record;

public class LongMilliToSecStringOutputParser extends AbstractOutputParser{	
	
	public String parse(Record record) {
		// Integer division drops the remainder: 1999 gives "1".
		return String.valueOf(record.getLongValue(recordFieldName) / 1000 );		
	}
	
}
