/*
 * Appends "0" to a field value's string form; a null value gives null.
 */
package com.sydalia.api.dataloader.outputmanager.outputparser;

import com.sydalia.api.dataloader.infra.record.Record;

public class BitVectorToStringOutputParser extends AbstractOutputParser{	
	
	public String parse(Record record) {
		Object obj = record.getObjectValue(recordFieldName);
		if (obj != null) {
			StringBuffer sb = new StringBuffer(obj.toString());
			// A value printing as "101" becomes "1010".
			sb.append("0");
			return sb.toString();
		}
		
		return null;
		
	}
	
}
