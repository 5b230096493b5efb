/*
 * Stores the trimmed input string, or the configured "default-value" string when the trimmed input
 * is empty.
 */
package com.sydalia.api.dataloader.parser;

import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.api.sharedutil.configuration.Conf;

public class DefaultValueStringParser extends AbstractParser{
    protected String defaultVal;

    @Override
    public void init(Conf conf){
        super.init(conf);
        defaultVal = conf.getString("default-value");
    }

    @Override
    public void parse(Record record, Object value) {
        String trimmedVal = ((String)value).trim();

        // For example, "  abc " stores "abc", and "   " trims to "" and stores defaultVal.
        if (trimmedVal!=null && !trimmedVal.equals(""))
            record.setStringValue(recordFieldName, trimmedVal);
        else
            record.setStringValue(recordFieldName, defaultVal);
    }
}
