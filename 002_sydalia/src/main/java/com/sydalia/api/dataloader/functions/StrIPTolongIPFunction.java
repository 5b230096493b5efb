/*
 * Converts an IP address string into its long form using IPUtil.
 */
package com.sydalia.api.dataloader.functions;

import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.api.sharedutil.utilities.IPUtil;

public class StrIPTolongIPFunction extends AbstractFunction {

   public String in;
   public String out;

   public void doFunc(Record inputRec, Record outputRec) { 
      outputRec.setLongValue(out, IPUtil.getIpInLong(inputRec.getStringValue(in)));
   }
   
}
