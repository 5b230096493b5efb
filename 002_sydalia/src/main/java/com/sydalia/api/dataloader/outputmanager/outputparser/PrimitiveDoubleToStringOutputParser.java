/*
 * Rounds a double field half up to a configured number of decimals, three by default, and prints
 * it as a double.
 */
package com.sydalia.api.dataloader.outputmanager.outputparser;

import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.api.sharedutil.configuration.Conf;

public class PrimitiveDoubleToStringOutputParser extends AbstractOutputParser{
	protected double mult;
	
	public void init(Conf conf) {
		super.init(conf);
		long decPale = conf.getLong("max-fraction-digits", 3);
		mult = Math.pow((double)10, decPale);
	}
	
	public String parse(Record record) {
		double d = record.getDoubleValue(recordFieldName);
		d = Math.floor(d * mult + 0.5);
		// With 3 digits, 2.71828 becomes 2718, which prints as "2.718".
		return Double.toString(d / mult);
	}
}
