package com.sydalia.api.dataloader.functions;

import com.sydalia.api.dataloader.infra.record.Record;

/**
 * Gets a long value and uses it as the value of the field "out" in the output
 * record.
 * 
 * @see com.sydalia.api.dataloader.functions.DefaultDoubleFunction
 * @see com.sydalia.api.dataloader.functions.DefaultLongFunction
 * 
 *
 */
public class DefaultLongFunction extends AbstractFunction {

	/** The in. */
	public String in;

	/** The out. */
	public String out;

	/**
	 * {@inheritDoc}
	 */
	public void doFunc(Record inputRec, Record outputRec) {
		// "in" holds the literal value from configuration. A non-integer string throws
		// NumberFormatException on every record.
		outputRec.setLongValue(out, Long.parseLong(in));
	}
}
