package com.sydalia.shared.util.sync.DataProvider;

import com.sydalia.shared.util.sync.Config.TableConfig;

/**
 * Tells a destination that only wants to know of a synchronization which table was synchronized.
 */
public class DstRequestNotifyOnly {
   /**
    * The configuration is read only when getSourceTable is called, so a null configuration fails
    * there and not at construction.
    */
   private TableConfig m_tableConfig;

   public DstRequestNotifyOnly(TableConfig tableConfig) {
      m_tableConfig = tableConfig;
   }

   /**
    * @return the name of the source table
    */
   public String getSourceTable() {
      // This is the table name of the source node, even though the request goes to the
      // destination.
      return m_tableConfig.getSrcNode().getTableName();
   }
}
