/*
 * Shows a millisecond long field as seconds with up to three decimals.
 */
package com.sydalia.api.dataloader.outputmanager.outputparser;

import com.sydalia.api.dataloader.infra.record.Record;

import java.text.NumberFormat;
import java.util.Locale;

public class MilliToSecWithFractionMilliOutputParser extends AbstractOutputParser {
	
	protected NumberFormat nf;

	public MilliToSecWithFractionMilliOutputParser() {
		super();
		nf = NumberFormat.getInstance(Locale.ENGLISH);
		// The English locale keeps "." as the decimal point, and with grouping off 1500 prints
		// "1.5" and 1234567 prints "1234.567".
		nf.setMaximumFractionDigits(3);
		nf.setGroupingUsed(false);
	}
	
	public String parse(Record record) {
		return nf.format((double)record.getLongValue(recordFieldName) / 1000);		
	}

}
