/*
 * Scales a double input by a double factor from the same record and writes the product.
 */
package com.sydalia.api.dataloader.functions;

import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.api.sharedutil.configuration.Conf;

public class SplitDoubleToDoubleFunction extends AbstractFunction {

   public String in;
   public String splitter;
   public String out;

   public void init(Conf conf) {
      super.init(conf);
   }

   public void doFunc(Record inputRec, Record outputRec) {
      outputRec.setDoubleValue(out, inputRec.getDoubleValue(splitter) * inputRec.getDoubleValue(in));
   }
}
