/*
 * Returns a record field's string value as it is stored.
 */
package com.sydalia.api.dataloader.outputmanager.outputparser;

import com.sydalia.api.dataloader.infra.record.Record;

public class StringToStringOutputParser extends AbstractOutputParser{		

	public String parse(Record record) {
		return record.getStringValue(recordFieldName);
	}

}
