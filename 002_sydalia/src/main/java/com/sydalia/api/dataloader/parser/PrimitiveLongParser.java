/*
 * Parses the string with Long.parseLong and stores it as a long. Decimal or blank text throws
 * NumberFormatException.
 */
package com.sydalia.api.dataloader.parser;

import com.sydalia.api.dataloader.infra.record.Record;

public class PrimitiveLongParser extends AbstractParser {
    @Override
    public void parse(Record record, Object value) {
        record.setLongValue(recordFieldName, Long.parseLong((String)value));
    }
}
