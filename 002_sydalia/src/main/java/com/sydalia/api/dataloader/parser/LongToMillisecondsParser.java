/*
 * Parses a whole-number string and multiplies it by 1000, so "12" stores 12000. Decimal text such
 * as "1.5" throws NumberFormatException.
 */
package com.sydalia.api.dataloader.parser;

import com.sydalia.api.dataloader.infra.record.Record;

public class LongToMillisecondsParser extends AbstractParser{

    @Override
    public void parse(Record record, Object value) {
        record.setLongValue(recordFieldName, Long.parseLong(((String) value))*1000);
    }
}
