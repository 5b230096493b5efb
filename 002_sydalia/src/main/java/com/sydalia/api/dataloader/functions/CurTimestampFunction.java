package com.sydalia.api.dataloader.functions;

import com.sydalia.api.dataloader.infra.record.Record;

/**
 * Put the current time in milli-seconds as the value of the field "out" in the
 * output record.
 * 
 *
 */
public class CurTimestampFunction extends AbstractFunction {

	/** The out. */
	public String out;

	/**
	 * {@inheritDoc}
	 */
	public void doFunc(Record inputRec, Record outputRec) {
		// The time is taken when each record is processed, not once per batch.
		outputRec.setLongValue(out, System.currentTimeMillis());
	}
}
