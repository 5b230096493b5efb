package com.sydalia.api.dataloader.functions;

import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.api.sharedutil.configuration.Conf;

/**
 * Scales a long input by a double factor and stores the product as a long.
 */
public class SplitLongToLongFunction extends AbstractFunction {

   public String in;
   public String splitter;
   public String out;

   public void init(Conf conf) {
      super.init(conf);
   }

   public void doFunc(Record inputRec, Record outputRec) {
      // longValue truncates toward zero, e.g. 0.5 × 7 = 3.5 gives 3.
      outputRec.setLongValue(out, new Double(inputRec.getDoubleValue(splitter)
            * inputRec.getLongValue(in)).longValue());
   }
}
