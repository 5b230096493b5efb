/*
 * Trims leading and trailing whitespace and stores the result, so "  ab " stores "ab".
 */
package com.sydalia.api.dataloader.parser;

import com.sydalia.api.dataloader.infra.record.Record;

public class TrimmedStringParser extends AbstractParser{

    @Override
    public void parse(Record record, Object value) {
        String trimmedVal = ((String)value).trim();
        record.setStringValue(recordFieldName, trimmedVal);
    }
}
