/*
 * Turns the current row of a JDBC ResultSet into a fresh clone of the factory data object, with
 * one field per column keyed by the metadata column name. The caller must already have moved the
 * cursor onto a row.
 */
package com.sydalia.shared.util.sync.DataProvider;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

public class DataLoaderFromJDBCResultSet extends DataLoader {

   public DataLoaderFromJDBCResultSet(DataInterface _factory) {
      super(_factory);
   }

   public DataLoaderFromJDBCResultSet() {
      super();
   }

   public DataInterface toData(Object source) throws SQLException {
      DataInterface ret = null;
      ResultSet rs = (ResultSet)source;
      ResultSetMetaData rsmd = rs.getMetaData();
      // A clone is filled on every call, so the factory itself is never changed by loading.
      ret = (DataInterface)factory.clone();
      for(int idx=1 ;idx<=rsmd.getColumnCount() ;idx++) {
         Object columnVal;
         // date columns are read as timestamps
         if (rsmd.getColumnType(idx) == java.sql.Types.DATE) {
             columnVal = rs.getTimestamp(idx);
         }
         else {
             columnVal = rs.getObject(idx);
         }  
         
         ret.setFieldValue(rsmd.getColumnName(idx),columnVal);
      }
      return ret;
   }

}
