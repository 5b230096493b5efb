package com.sydalia.api.dataloader.functions;

import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.api.sharedutil.configuration.Conf;

import java.util.HashMap;

/**
 * Copies the statistic value of an input record to the output record
 * when the record's name is one of the configured counter names.
 */
public class InstanceStatisticFunction extends AbstractFunction {

   public String name;
   public String value;
   public String out;

   protected HashMap<String,String> counterNameHash;

   public void init(Conf conf) {
      super.init(conf);

      // If no counter names are configured, the set stays null and doFunc copies nothing.
      String[] counterNames = conf.getStringArray("counter-optional-names", "counter-name");
      if (counterNames.length > 0) {
         // Used as a set; only key membership is checked, and duplicate names collapse to one
         // entry.
         counterNameHash = new HashMap<String,String>();
         for (int i=0; i < counterNames.length; i++) {
            counterNameHash.put(counterNames[i], counterNames[i]);
         }
      } else {
         counterNameHash = null;
      }
   }

   public void doFunc(Record inputRec, Record outputRec) {
      String curName = inputRec.getStringValue(name);
      // When the name does not match, the output field is left untouched.
      if (counterNameHash != null && counterNameHash.containsKey(curName)) {
         outputRec.setDoubleValue(out, inputRec.getDoubleValue(value));
      }
   }
}
