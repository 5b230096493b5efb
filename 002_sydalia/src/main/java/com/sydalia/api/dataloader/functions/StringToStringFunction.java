/*
 * Copies a string field from the input record to the output record unchanged.
 */
package com.sydalia.api.dataloader.functions;

import com.sydalia.api.dataloader.infra.record.Record;

public class StringToStringFunction extends AbstractFunction {

   public String in;
   public String out;

   public void doFunc(Record inputRec, Record outputRec) {
      outputRec.setStringValue(out, inputRec.getStringValue(in));
   }

}
