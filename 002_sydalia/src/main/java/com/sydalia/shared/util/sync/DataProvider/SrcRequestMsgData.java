package com.sydalia.shared.util.sync.DataProvider;

import com.sydalia.shared.util.sync.Config.TableConfig;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * A request to the source side of a table synchronization: the table configuration and the
 * actions to run; the source runs the first.
 */
public class SrcRequestMsgData {
   /**
    * Public fields and the implicit no-argument constructor let ClassFactoryHelper write this
    * request as xml and read it back.
    */
   public TableConfig tableConfig;
   public LinkedList<DBAction> list = new LinkedList<DBAction>();

   public TableConfig getTableConfig() {
      return tableConfig;
   }

   /**
    * This iterates the live list, so a remove through it changes the request itself.
    */
   public Iterator<DBAction> getIterator() {
      return list.iterator();
   }
}
