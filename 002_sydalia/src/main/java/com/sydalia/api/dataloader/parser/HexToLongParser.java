/*
 * Reads the string as a base-16 long, so "ff" stores 255. A "0x" prefix is rejected with
 * NumberFormatException.
 */
package com.sydalia.api.dataloader.parser;

import com.sydalia.api.dataloader.infra.record.Record;

public class HexToLongParser extends AbstractParser{

    @Override
    public void parse(Record record, Object value) {
        record.setLongValue(recordFieldName,Long.parseLong(((String)value),16));
    }
}
