package com.sydalia.api.dataloader.functions;

import com.sydalia.api.dataloader.infra.record.Record;

/**
 * Gets a string value and uses it as the value of the field "out" in the output
 * record.
 * 
 * @see com.sydalia.api.dataloader.functions.DefaultDoubleFunction
 * @see com.sydalia.api.dataloader.functions.DefaultLongFunction
 * 
 *
 */
public class DefaultStringFunction extends AbstractFunction {

	/** The in. */
	public String in;

	/** The out. */
	public String out;

	/**
	 * {@inheritDoc}
	 */
	public void doFunc(Record inputRec, Record outputRec) {
		// The configured "bind-name" string of "in" is copied as is. No input field is read.
		outputRec.setStringValue(out, in);
	}
}
