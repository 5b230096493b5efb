/*
 * Stores the string as is, except that the marker "***EMPTY" is replaced by an empty string.
 */
package com.sydalia.api.dataloader.parser;

import com.sydalia.api.dataloader.infra.record.Record;

public class StringPwEmptyStringParser extends AbstractParser {
    @Override
    public void parse(Record record, Object value) {
        String strValue = (String) value;
        // The match is exact and case-sensitive, so " ***EMPTY" or "***empty" is stored unchanged.
        if (strValue.equals("***EMPTY"))
            strValue = "";

        record.setStringValue(recordFieldName, strValue);
    }
}
