package com.sydalia.shared.util.sync.DataProvider;

/**
 * One action of a sync message, by its code (such as 1 for the latest update time, 203 insert,
 * 204 update, 205 delete, 206 delete all), with the row it applies to.
 */
public class DBAction {
   /**
    * Public fields as well as getters. The no-argument constructor leaves the action 0 and the
    * data null.
    */
   public int action;
   public DataInterface data;

   public DBAction() {
   }

   /**
    * For actions without a row, such as delete all (206).
    */
   public DBAction(int action) {
      this(action, null);
   }

   public DBAction(int action, DataInterface data) {
      this.action = action;
      this.data = data;
   }

   public int getAction() {
      return action;
   }

   public DataInterface getdata() {
      return data;
   }
}
