/*
 * Adds the input field's value to the running total held in the output field.
 */
package com.sydalia.api.dataloader.functions;

import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.api.sharedutil.configuration.Conf;

public class LongSumFunction extends AbstractFunction 
{
  
  public String in;
  public String out;
  
  public void init(Conf conf) {
    super.init(conf);
  }

  public void doFunc(Record inputRec, Record outputRec) {
    outputRec.setLongValue(out, inputRec.getLongValue(in) + outputRec.getLongValue(out));
  }
}
