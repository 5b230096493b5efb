/*
 * Computes a whole-number percentage from two long fields of the output record and writes it back
 * there.
 */
package com.sydalia.api.dataloader.functions;

import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.api.sharedutil.configuration.Conf;

public class PercentFunction extends AbstractFunction {

   public String denominator;
   public String numerator;
   public String out;

   public void init(Conf configuration) {
      super.init(configuration);
   }

   public void doFunc(Record inputRec, Record outputRec) {
      double iDenominator = outputRec.getLongValue(this.denominator);
      double iNumerator = outputRec.getLongValue(this.numerator);
      // Division happens in double and the result is truncated, e.g. 1/3 gives 33. A zero
      // denominator yields Infinity, which casts to Long.MAX_VALUE, or NaN for 0/0, which casts to
      // 0.
      long percent = (long) ((iNumerator / iDenominator) * 100);
      outputRec.setLongValue(out, percent);
   }

}
