/*
 * Outputs a double field as a long, scaled by a power of ten and rounded half up.
 */
package com.sydalia.api.dataloader.outputmanager.outputparser;

import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.api.sharedutil.configuration.Conf;

public class PrimitiveDoubleAsLongToStringOutputParser extends AbstractOutputParser{
	protected double mult;
	
	public void init(Conf conf) {
		super.init(conf);
		// The number of digits defaults to 3, which gives a multiplier of 1000.
		long decPale = conf.getLong("max-fraction-digits", 3);
		mult = Math.pow((double)10, decPale);
	}
	
	public String parse(Record record) {
		double d = record.getDoubleValue(recordFieldName);
		// With 3 digits, 1.2346 becomes about 1234.6, and floor(1234.6 + 0.5) gives 1235.
		long l = (long) Math.floor(d * mult + 0.5);
		return Long.toString(l);
	}
}
