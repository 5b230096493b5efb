/*
 * Converts a date string to epoch milliseconds, reading it as GMT through PsDateFormat.parseGMT.
 * If that fails, it reads the text as a plain number.
 */
package com.sydalia.api.dataloader.parser;

import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.shared.util.time.PsDateFormat;

import java.sql.Timestamp;

public class GMTDateToLongParser extends AbstractParser{
    @Override
    public void parse(Record record, Object value) {
        long res = 0l;
        try {
            Timestamp ts = PsDateFormat.parseGMT(((String) value));
            // Epoch milliseconds, with the text read as GMT.
            res = ts.getTime();
        }catch(Exception ex){
            // Any failure from parseGMT, including a thrown exception, falls back to a plain long,
            // so "1005" stores 1005. A non-numeric value then throws NumberFormatException out of
            // parse.
            res = Long.parseLong(((String) value));
        }
        record.setLongValue(recordFieldName, res);
    }
}
