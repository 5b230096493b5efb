/*
 * Adds a fixed step of 1 to the output field on every call.
 */
package com.sydalia.api.dataloader.functions;

import com.sydalia.api.dataloader.infra.record.Record;

public class LongIncrementFunction extends AbstractFunction {

   public String out;
   long increment = 1;

   public void doFunc(Record inputRec, Record outputRec) {
      outputRec.setLongValue(out, outputRec.getLongValue(out)+increment);
   }

}
