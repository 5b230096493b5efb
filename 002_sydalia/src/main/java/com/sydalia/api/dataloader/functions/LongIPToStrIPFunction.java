/*
 * Converts a long-encoded IP address into its string form using IPUtil.
 */
package com.sydalia.api.dataloader.functions;

import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.api.sharedutil.utilities.IPUtil;

public class LongIPToStrIPFunction extends AbstractFunction {

   public String in;
   public String out;

   public void doFunc(Record inputRec, Record outputRec) {
      outputRec.setStringValue(out, IPUtil.getIpInString(inputRec.getLongValue(in)));
   }
   
}
