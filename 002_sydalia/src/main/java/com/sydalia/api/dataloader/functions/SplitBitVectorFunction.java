/*
 * Cuts one fixed-length slice out of a bit vector held in a record. The slice length comes from a
 * period given in milliseconds, and the input's split order picks which slice is taken. The
 * result, or null, goes to the output field.
 */
package com.sydalia.api.dataloader.functions;

import com.sydalia.api.dataloader.infra.record.DefaultRecord;
import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.utilities.BitVector;

public class SplitBitVectorFunction extends AbstractFunction {

   public String in;
   public String out;
   public String splitOrderField;
   public String bitVectorPeriodStr;

   /**
    * Divides the configured period to get seconds, which serve as the bit count for one slice.
    */
   private final static int MILLISECONDS_IN_A_SECOND = 1000;

   public void init(Conf conf) {
      super.init(conf);
   }

   public void doFunc(Record inputRec, Record outputRec) {
      // The output stays null unless both guards below pass.
      BitVector inputBitVector = (BitVector) inputRec.getObjectValue(in), splittedBitVector = null;
      long splitOrder = inputRec.getLongValue(splitOrderField);
      // A missing vector or a split order of 0 or less writes null.
      if ((inputBitVector != null) && (splitOrder > 0)) {
         // For example, "300000" gives 300 bits per slice. The string is parsed on every call.
         int bitVectorPeriod = Integer.parseInt(bitVectorPeriodStr) / MILLISECONDS_IN_A_SECOND;
         // Split order is 1-based, so order 1 starts at bit 0 and order 2 starts at bit 300.
         int splitStartBit = (int) (bitVectorPeriod * (splitOrder - 1));
         splittedBitVector = inputBitVector.createSubVector(splitStartBit, bitVectorPeriod);
      }

      outputRec.setObjectValue(out, splittedBitVector);
   }

   // For Test
   public static void main(String[] args) {

      BitVector testVector = new BitVector(300);
      testVector.setBit(2);
      testVector.setBit(400);
      testVector.setBit(777);
      testVector.setBit(997);
      
      SplitBitVectorFunction testFunc = new SplitBitVectorFunction();
      testFunc.splitOrderField = "splitOrder";
      testFunc.in = "BitVector";
      testFunc.out = "BitVector";
      testFunc.bitVectorPeriodStr = "300000";
      DefaultRecord record = new DefaultRecord(new String[0], new String[] {testFunc.splitOrderField}, new String[0],
            new String[] {testFunc.in}, new String[0], "split-test");
      record.setLongValue(testFunc.splitOrderField, 2);
      record.setObjectValue(testFunc.in, testVector);
      // The same record acts as input and output, and in and out name one field, so the slice
      // replaces the source vector. With order 2 and period 300000 it starts at bit 300 and spans
      // 300 bits.
      testFunc.doFunc(record, record);
      BitVector resultVector = (BitVector)record.getObjectValue(testFunc.out);
      resultVector.printBitVectorData("resultVector");
   }
}
