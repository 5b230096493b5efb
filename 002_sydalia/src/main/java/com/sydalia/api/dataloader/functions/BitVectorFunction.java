package com.sydalia.api.dataloader.functions;

import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.utilities.BitVector;

/**
 * Updates the bit vector in the field of the output record according to the  in field of the input record 
 *
 */
public class BitVectorFunction extends AbstractFunction {
	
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
		// The input value is cast to int, so longs outside the int range wrap around.
		int inValue = (int)inputRec.getLongValue(in);
		BitVector bitVector = null;
		// The vector is created lazily. A negative input value leaves the output untouched and
		// creates no vector.
		Object obj = outputRec.getObjectValue(out);
		if (inValue > -1){
			if (obj == null){
				bitVector = new BitVector();
				// The new vector is stored before its bit is set, so the set bit lands in the
				// stored object.
				outputRec.setObjectValue(out , bitVector); 
			}else{
				bitVector = (BitVector)obj;
			}
			if (inValue >= 0){
				bitVector.set(inValue);
			}
		}
	}
}
