/*
 * Casts the value to String and stores it unchanged, without trimming.
 */
package com.sydalia.api.dataloader.parser;

import com.sydalia.api.dataloader.infra.record.Record;

public class StringParser extends AbstractParser{

    @Override
    public void parse(Record record, Object value) {
        record.setStringValue(recordFieldName,(String)value);
    }
}
