/*
 * Copies a long field from the input record to the output record.
 */
package com.sydalia.api.dataloader.functions;

import com.sydalia.api.dataloader.infra.record.Record;

public class LongToLongFunction extends AbstractFunction {

   public String in;
   public String out;

   public void doFunc(Record inputRec, Record outputRec) {
      outputRec.setLongValue(out, inputRec.getLongValue(in));
   }

}
