/*
 * Stores the long that IPUtil.getIpInLong returns for the IP address string in the destination
 * field.
 */
package com.sydalia.api.dataloader.parser;

import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.api.sharedutil.utilities.IPUtil;

public class StringIPToLongIPParser extends AbstractParser {
    @Override
    public void parse(Record record, Object value) {
        record.setLongValue(recordFieldName, IPUtil.getIpInLong((String) value));
    }
}
