package com.sydalia.shared.util.sync.DataProvider;

import com.sydalia.shared.util.sync.Config.TableConfig;

import java.util.LinkedList;

/**
 * A request to the destination side of a table synchronization: the table configuration and the
 * actions to run, in order.
 */
public class DstRequestMsgData {
   /**
    * Null when the no-argument constructor is used.
    */
   public TableConfig tableConfig;
   /**
    * Actions keep the order in which they were added.
    */
   public LinkedList<DBAction> list = new LinkedList<DBAction>();

   public DstRequestMsgData() {
   }

   public DstRequestMsgData(TableConfig tableConfig) {
      this.tableConfig = tableConfig;
   }

   public TableConfig getTableConfig() {
      return tableConfig;
   }

   /**
    * The live list: changes through it change this request.
    */
   public LinkedList<DBAction> getList() {
      return list;
   }

   public void addDBAction(DBAction action) {
      list.add(action);
   }

   public void addDBAction(int action, DataInterface data) {
      addDBAction(new DBAction(action, data));
   }
}
