/*
 * Formats a double field with an English-locale NumberFormat, and gives the marker "NULL_VALUE"
 * for negative values.
 */
package com.sydalia.api.dataloader.outputmanager.outputparser;

import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.api.sharedutil.configuration.Conf;

import java.text.NumberFormat;
import java.util.Locale;

public class PrimitiveNullableDoubleToStringOutputParser extends AbstractOutputParser{
	protected NumberFormat nf;
	protected long maxFractionDigits;

	public PrimitiveNullableDoubleToStringOutputParser() {
		super();
		nf = NumberFormat.getInstance(Locale.ENGLISH);
    	
	}
	
	public void init(Conf conf) {
		super.init(conf);
		maxFractionDigits = conf.getLong("max-fraction-digits", 3);
		// The fraction limit and the grouping setting are applied here, so parse depends on init
		// having run first; the limit defaults to 3.
		nf.setMaximumFractionDigits((int)maxFractionDigits);
		nf.setGroupingUsed(false);
	}

	public String parse(Record record) {
		// Every negative value gives the marker, while zero formats as "0".
		if(record.getDoubleValue(recordFieldName) < 0) {
			return "NULL_VALUE";
		}
		else {
			return nf.format(record.getDoubleValue(recordFieldName));
		}
	}


}
