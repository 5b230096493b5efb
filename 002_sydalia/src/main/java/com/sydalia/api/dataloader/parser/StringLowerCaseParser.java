/*
 * Stores the string lowered by EnhancedString.lower in the destination field.
 */
package com.sydalia.api.dataloader.parser;

import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.shared.util.string.EnhancedString;

public class StringLowerCaseParser extends AbstractParser{

    @Override
    public void parse(Record record, Object value) {
        record.setStringValue(recordFieldName, EnhancedString.lower((String)value));
    }
}
