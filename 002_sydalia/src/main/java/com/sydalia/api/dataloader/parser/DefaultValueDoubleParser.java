/*
 * Stores a double in the destination field and uses the configured "default-value" when the input
 * is blank.
 */
package com.sydalia.api.dataloader.parser;

import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.api.sharedutil.configuration.Conf;

public class DefaultValueDoubleParser extends AbstractParser{
    protected double defaultVal;

    @Override
    public void init(Conf conf){
        super.init(conf);
        defaultVal = conf.getDouble("default-value");
    }

    @Override
    public void parse(Record record, Object value) {
        double doubleValue = defaultVal;
        String doubleValueStr = ((String) value).trim();

        // Because trimming happens first, whitespace-only input such as "  " becomes "" and keeps
        // defaultVal, while " 3.5 " stores 3.5.
        if (doubleValueStr!=null && !doubleValueStr.equals("")) {
            doubleValue = Double.parseDouble(doubleValueStr);
        }

        record.setDoubleValue(recordFieldName, doubleValue);
    }
}
