package com.sydalia.api.dataloader.functions;

import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.utilities.BitVector;

/**
 * Updates the bit vector in the out field of the output record according to
 * in field of the input record and out
 * 
 *
 */
public class BitVectorsOrFunction extends AbstractFunction {

	/** The in. */
	public String in;

	/** The out. */
	public String out;

	/**
	 * {@inheritDoc}
	 */
	public void init(Conf conf) {
		super.init(conf);
	}

	/**
	 * {@inheritDoc}
	 */
	public void doFunc(Record inputRec, Record outputRec) {
		// A null input leaves the output as it is.
		Object inObj = inputRec.getObjectValue(in);
		Object obj = outputRec.getObjectValue(out);

		if (inObj != null) {
			if (obj == null) {
				// The input vector object itself is stored, not a copy, so later ORs into the
				// output also change the input record's vector.
				outputRec.setObjectValue(out, inObj);
			} else {
				BitVector inBitVector = (BitVector) inObj;
				BitVector outBitVector = (BitVector) obj;
				// The OR is done in place on the output vector, and the input is not modified.
				outBitVector.or(inBitVector);
				outputRec.setObjectValue(out, outBitVector);
			}
		}
	}
}
