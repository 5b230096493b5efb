/*
 * Parses the string with Double.parseDouble and stores the result as a double, so "2.5" stores
 * 2.5.
 */
package com.sydalia.api.dataloader.parser;

import com.sydalia.api.dataloader.infra.record.Record;

public class PrimitiveDoubleParser extends AbstractParser {

    @Override
    public void parse(Record record, Object value) {
        record.setDoubleValue(recordFieldName, Double.parseDouble((String)value));
    }
}
