/*
 * Stores the trimmed value in the destination field. When "original-name" was configured, it also
 * stores the untrimmed input in that second field.
 */
package com.sydalia.api.dataloader.parser;

import com.sydalia.api.dataloader.infra.record.Record;

public class TrimmedStringSaveValueParser extends AbstractSaveValueParser {

    @Override
    public void parse(Record record, Object value) {
        String originalValue = (String)value;
        record.setStringValue(recordFieldName, originalValue.trim());

        if (originalValueFieldName!=null)
            record.setStringValue(originalValueFieldName, originalValue);
    }
}
