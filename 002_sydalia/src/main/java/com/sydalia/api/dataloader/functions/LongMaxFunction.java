/*
 * Keeps the largest input value seen in the output field.
 */
package com.sydalia.api.dataloader.functions;

import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.api.sharedutil.configuration.Conf;

public class LongMaxFunction extends AbstractFunction {

   public String in;
   public String out;

   public void init(Conf conf) {
      super.init(conf);
   }
   
   public void doFunc(Record inputRec, Record outputRec) {
    // A stored 0 counts as unset, so the first input replaces it even when smaller, e.g. -5
    // replaces 0.
    if ((inputRec.getLongValue(in) > outputRec.getLongValue(out))
          || (outputRec.getLongValue(out) == 0)) {
       outputRec.setLongValue(out, inputRec.getLongValue(in));
    }
   }

}
