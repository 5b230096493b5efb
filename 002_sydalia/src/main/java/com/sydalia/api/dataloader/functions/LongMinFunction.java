/*
 * Keeps the smallest input value seen in the output field.
 */
package com.sydalia.api.dataloader.functions;

import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.api.sharedutil.configuration.Conf;

public class LongMinFunction extends AbstractFunction{

   public String in;
   public String out;

   public void init(Conf conf) {
      super.init(conf);
   }

   public void doFunc(Record inputRec, Record outputRec) {
      // A stored 0 counts as unset. For example, inputs 3, 0 and 5 leave 5, because 5 replaces the
      // 0.
      if ((inputRec.getLongValue(in) < outputRec.getLongValue(out))
            || (outputRec.getLongValue(out) == 0)) {
         outputRec.setLongValue(out, inputRec.getLongValue(in));
      }
   }
   
}
