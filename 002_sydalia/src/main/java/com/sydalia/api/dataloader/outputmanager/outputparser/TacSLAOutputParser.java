package com.sydalia.api.dataloader.outputmanager.outputparser;

import com.sydalia.api.dataloader.infra.record.Record;

/**
 * TAC SLA convert to string representation from long.
 */
public class TacSLAOutputParser extends AbstractOutputParser{
	String[] slaStrValues = {"B", "G", "Y", "R"};
	
	public String parse(Record record) {	
		// Field must be 0..3; other values throw ArrayIndexOutOfBoundsException.
		return slaStrValues[(int)record.getLongValue(recordFieldName)];	
	}

}
