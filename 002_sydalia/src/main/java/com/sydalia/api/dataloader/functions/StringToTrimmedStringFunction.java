package com.sydalia.api.dataloader.functions;

import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.api.sharedutil.configuration.Conf;

/**
 * Copies a string, cutting it to at most max-length characters.
 */
public class StringToTrimmedStringFunction extends AbstractFunction {

   public String in;
   public String out;
   public int maxLength;

   public void init(Conf conf) {
       super.init(conf);
       // The default Integer.MAX_VALUE means no limit, so the string is copied whole.
       maxLength = (int) conf.getLong("max-length", Integer.MAX_VALUE);
   }

   public void doFunc(Record inputRec, Record outputRec) {
      String val = inputRec.getStringValue(in);
      // A null input string is copied as null, and a negative maxLength makes substring throw.
      outputRec.setStringValue(out, val == null ? null : val.substring(0, Math.min(maxLength, val.length())));
   }

}
