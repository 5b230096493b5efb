package com.sydalia.api.dataloader.functions;

import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.api.sharedutil.configuration.Conf;

/**
 * Change the value of the output value to be the avarage of input value and
 * previous value, according to avarage formula: (v1*w1 + v2*w2 / 100) /
 * (w1+w2)
 * 
 *
 */
public class DoublePercentAvgFunction extends AbstractFunction {

	/** The in_value. */
	public String in_value;

	/** The in_weight. */
	public String in_weight;

	/** The out_value. */
	public String out_value;

	/** The out_weight. */
	public String out_weight;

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
		// The input value is divided by 100 before it is weighted. The divisor has no zero guard,
		// so a zero total weight gives NaN or infinity.
		double avg = (outputRec.getDoubleValue(out_value)
				* outputRec.getDoubleValue(out_weight) + (inputRec
				.getLongValue(in_value) / 100.0 * inputRec.getDoubleValue(in_weight)))
				/ (outputRec.getDoubleValue(out_weight) + inputRec
						.getDoubleValue(in_weight));
		outputRec.setDoubleValue(out_value, avg);
	}

}
