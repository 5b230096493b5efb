/*
 * Outputs a double field as a whole percentage, rounding halves up, so 0.125 gives "13".
 */
package com.sydalia.api.dataloader.outputmanager.outputparser;

import com.sydalia.api.dataloader.infra.record.Record;

public class PrimitiveDoubleToPercentStringOutputParser extends AbstractOutputParser{	
	
	public String parse(Record record) {
		return String.valueOf(Math.round(100 * record.getDoubleValue(recordFieldName)));
				
	}
	
}
