/*
 * Prints a millisecond long field as seconds in Double.toString form, so 1500 gives "1.5".
 */
package com.sydalia.api.dataloader.outputmanager.outputparser;

import com.sydalia.api.dataloader.infra.record.Record;

public class TacTimeOutputParser extends AbstractOutputParser{

	public String parse(Record record) {	
		return String.valueOf(((double)record.getLongValue(recordFieldName))/1000);	
	}

}
