package com.sydalia.api.dataloader.parser;

import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.shared.util.time.PsDateFormat;

import java.sql.Timestamp;

public class DateToPrimitiveLongParser extends AbstractParser{
    @Override
    public void parse(Record record, Object value) {
        long res = 0l;
        try {
            Timestamp ts = PsDateFormat.parse(((String) value));
            // Uses the millisecond time, which already includes the fractional second, e.g. getTime 1005
            // with nanos 5000000 gives 1005.
            res = ts.getTime();
        }catch(Exception ex){
            res = Long.parseLong(((String) value));
        }
        record.setLongValue(recordFieldName, res);
    }
}
