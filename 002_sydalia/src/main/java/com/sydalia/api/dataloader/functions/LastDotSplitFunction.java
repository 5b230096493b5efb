/*
 * Splits a string field at its last dot into a prefix field and a postfix field.
 */
package com.sydalia.api.dataloader.functions;

import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.api.sharedutil.configuration.Conf;

public class LastDotSplitFunction extends AbstractFunction {
  
   public String inputField;
   protected String prefixField;
   protected String postfixField;

   public void init(Conf conf) {

      // Field names come from explicit config keys rather than public fields.
      inputField = conf.getString("input-field");
      prefixField = conf.getString("prefix-field");
      postfixField = conf.getString("postfix-field");
   }

   
   /**
    * A value with no dot gives an empty prefix and the whole value as postfix.
    */
   public void doFunc(Record inputRec, Record OutputRec) {
      String inputString = inputRec.getStringValue(inputField);
      int dotIndex = inputString.lastIndexOf('.');
      OutputRec.setStringValue(prefixField, dotIndex < 0 ? "" : inputString.substring(0,dotIndex));
      // With dotIndex -1 this starts at index 0. For example, "a.b.c" gives prefix "a.b" and
      // postfix "c", and "a." gives an empty postfix.
      OutputRec.setStringValue(postfixField, inputString.substring(dotIndex+1,inputString.length()));
   }
}
