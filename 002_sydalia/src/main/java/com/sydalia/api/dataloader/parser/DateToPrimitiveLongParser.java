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
            // Adds the nanosecond field divided by 1000 to the millisecond time, e.g. getTime 1000
            // with nanos 5000000 gives 1000 + 5000 = 6000.
            res = ts.getTime() + ts.getNanos() / 1000l;
        }catch(Exception ex){
            res = Long.parseLong(((String) value));
        }
        record.setLongValue(recordFieldName, res);
    }
}
