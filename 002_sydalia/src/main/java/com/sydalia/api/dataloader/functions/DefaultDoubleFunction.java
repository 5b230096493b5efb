package com.sydalia.api.dataloader.functions;

import com.sydalia.api.dataloader.infra.record.Record;

/**
 * Gets a double value and uses it as the value of the field "out" in the output
 * record.
 * 
 * @see com.sydalia.api.dataloader.functions.DefaultDoubleFunction
 * @see com.sydalia.api.dataloader.functions.DefaultLongFunction
 * 
 *
 */
public class DefaultDoubleFunction extends AbstractFunction {

	/** The in. */
	public String in;

	/** The out. */
	public String out;

	/**
	 * {@inheritDoc}
	 */
	public void doFunc(Record inputRec, Record outputRec) {
		// "in" is the configured constant itself, not a field name. A non-numeric value throws
		// NumberFormatException on every record.
		outputRec.setDoubleValue(out, Double.parseDouble(in));
	}
}
