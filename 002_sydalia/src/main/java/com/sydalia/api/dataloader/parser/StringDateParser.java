/*
 * Parses date text with a SimpleDateFormat built from the "date-format" setting and stores epoch
 * milliseconds. When parsing fails, it stores 0 instead.
 */
package com.sydalia.api.dataloader.parser;

import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.api.sharedutil.configuration.Conf;

import java.text.SimpleDateFormat;

public class StringDateParser extends AbstractParser {
    SimpleDateFormat df;

    @Override
    public void init(Conf conf) {
        super.init(conf);
        df = new SimpleDateFormat(conf.getString("date-format"));
    }

    @Override
    public void parse(Record record, Object value) {
        // Stays 0 when df.parse throws, because the exception is swallowed below. An unparseable
        // value therefore stores 0 rather than failing.
        long num = 0;
        try {
            num = df.parse((String) value).getTime();
        } catch (Exception ex) {
        }
        record.setLongValue(recordFieldName, num);
    }
}
