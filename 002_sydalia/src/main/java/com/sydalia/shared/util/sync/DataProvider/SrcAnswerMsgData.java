package com.sydalia.shared.util.sync.DataProvider;

import com.sydalia.shared.util.sync.Config.TableConfig;

import java.util.LinkedList;

/**
 * The answer of the source side: whether it succeeded and the rows it read.
 */
public class SrcAnswerMsgData {
   /**
    * Public fields and a no-argument constructor let ClassFactoryHelper write this object as xml
    * and rebuild it.
    */
   public boolean success;
   public TableConfig tableConfig;
   /**
    * Starts empty, so a new answer has no rows until addResult is called. When decoded, this list
    * is replaced by the collection read from xml.
    */
   public LinkedList<DataInterface> results = new LinkedList<DataInterface>();

   /**
    * Leaves success false and tableConfig null.
    */
   public SrcAnswerMsgData() {
   }

   public SrcAnswerMsgData(boolean success) {
      this.success = success;
   }

   /**
    * An answer built for a table starts as a success.
    */
   public SrcAnswerMsgData(TableConfig tableConfig) {
      this(true);
      this.tableConfig = tableConfig;
   }

   public void addResult(DataInterface data) {
      results.add(data);
   }
}
