package com.sydalia.api.dataloader.functions;

import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.api.sharedutil.configuration.Conf;

/**
 * Scales a long input by a double factor from the same record and writes the product as a double.
 */
public class SplitLongToDoubleFunction extends AbstractFunction {

   public String in;
   public String splitter;
   public String out;

   public void init(Conf conf) {
      super.init(conf);
   }

   public void doFunc(Record inputRec, Record outputRec) {
      outputRec.setDoubleValue(out, inputRec.getDoubleValue(splitter)
            * inputRec.getLongValue(in));
   }
}
