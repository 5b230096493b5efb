package com.sydalia.api.dataloader.functions;

import com.sydalia.api.dataloader.infra.record.Record;

import java.util.Iterator;

/**
 * Sums every source field listed by the dynamic base class into one long.
 */
public class MultiLongSumFunction extends DynamicAbstractFunction {

   public String out;

   public void doFunc(Record inputRec, Record outputRec) {
      Iterator<String> sources = linkedList.iterator();
      long result = 0;
      while (sources.hasNext()) {
         String srcFieldName = sources.next();
         result += inputRec.getLongValue(srcFieldName);
      }
      // The sum is written to the output record. An empty source list gives
      // 0.
      outputRec.setLongValue(out, result);
   }

}
