/*
 * Turns hex text into a BitVector and stores it as an object value in the destination field.
 */
package com.sydalia.api.dataloader.parser;

import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.api.sharedutil.utilities.BitVector;

public class BitVectorParser extends AbstractParser{
    @Override
    public void parse(Record record, Object value) {
        String str = value.toString();
        String vectorInString = str.trim();
        BitVector recordBit = null;
        // Only the exact trimmed text "null" skips conversion, so " null " stores a null object,
        // while "NULL" is passed to hexToBitVector.
        if(!vectorInString.equals("null")){
            recordBit = new BitVector();
            recordBit = recordBit.hexToBitVector(vectorInString.toCharArray());
        }
        record.setObjectValue(recordFieldName, recordBit);
    }
}
