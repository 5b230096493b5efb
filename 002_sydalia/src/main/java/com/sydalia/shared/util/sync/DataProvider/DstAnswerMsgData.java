package com.sydalia.shared.util.sync.DataProvider;

/**
 * The answer of the destination side to a request that returns no value.
 */
public class DstAnswerMsgData {
   /**
    * Stays false when the no-argument constructor is used.
    */
   public boolean success;

   public DstAnswerMsgData() {
   }

   public DstAnswerMsgData(boolean success) {
      this.success = success;
   }
}
