/*
 * Parses the value as a double, multiplies by 1000 and truncates to a long, so "1.5" stores 1500
 * and "0.0009" stores 0.
 */
package com.sydalia.api.dataloader.parser;

import com.sydalia.api.dataloader.infra.record.Record;

public class DoubleToLongParser extends AbstractParser{

    @Override
    public void parse(Record record, Object value) {
        record.setLongValue(recordFieldName, (long)(Double.parseDouble((String)value)*1000));
    }
}
