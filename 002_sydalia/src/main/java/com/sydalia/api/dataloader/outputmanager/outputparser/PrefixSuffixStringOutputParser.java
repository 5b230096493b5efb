/*
 * Wraps a field's string value in a configured prefix and suffix.
 */
package com.sydalia.api.dataloader.outputmanager.outputparser;

import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.api.sharedutil.configuration.Conf;

public class PrefixSuffixStringOutputParser extends AbstractOutputParser{
	protected String prefix;
	protected String suffix;
	
	public void init(Conf conf) {
		super.init(conf);
		// Both default to empty; prefix "[" and suffix "]" turn abc into "[abc]".
		prefix = conf.getString("prefix", "");
		suffix = conf.getString("suffix", "");
	}
	
	public String parse(Record record) {
		// StringBuffer appends a null value as the text "null".
		return new StringBuffer().append(prefix).append(record.getStringValue(recordFieldName)).
			append(suffix).toString();
	}
}
