/*
 * SyncNode wraps one src or dst element of a sync table's configuration and reads its attributes
 * on demand. The table name is read once in the constructor, and every other value is read from
 * the element at each call. The server attribute is split on ";" into an address part and a port
 * part. Values under the update, create and deleted fields come from the "sync_fields" child, so
 * that child must exist before those getters are used.
 */
package com.sydalia.shared.util.sync.Config;

import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.string.StringUtil;

import org.jdom.Element;

public class SyncNode  
{
   
   /**
    * syncFields is whatever getChild returns and is null when there is no "sync_fields" child, so
    * the three field getters below then throw NullPointerException.
    */
   private Element syncNodeElement = null;
   private Element syncFields = null;
   private String m_tableName = null;
   
   /**
    * The element must not be null, because getChild is called on it straight away.
    */
   public SyncNode(Element _element){
      syncNodeElement = _element;
      syncFields = syncNodeElement.getChild("sync_fields");  
      m_tableName = syncNodeElement.getAttributeValue("table_name");

      // A missing table_name attribute is left as null, and the line-break replacement runs only
      // on a real value.
      if ( m_tableName != null ) {
         // Carriage returns and line feeds are replaced with spaces so that a multi-line
         // sub-select in the attribute becomes a single line.
         m_tableName = new EnhancedString(m_tableName).replaceAll("\n"," ");
         m_tableName = new EnhancedString(m_tableName).replaceAll("\r"," ");
      }
   }
   
   // server is the string from the xml
   private String getServer(){
      return syncNodeElement.getAttributeValue("server");
   }
   
   public String getServerAddress(){
      // server attribute has address and port: "address;port"
      String server = getServer();
      // For "dbhost;1521" the index is 6, giving address "dbhost", and getServerPort gives 1521.
      int index = server.indexOf(";");
      // without a separator the address stays empty
      String Address = "";
      
      if (index >-1 ){
         Address = server.substring(0,index);
      }        
      return Address;
   }   
   public int getServerPort(){
      // server attribute has address and port: "address;port"
      String server = getServer();
      int index = server.indexOf(";");
      // without a separator the port stays empty
      String port = "";
      
      if (index >-1 ){
         port = server.substring(index+1);
      }        
      // With no ";" the port text is empty, so Integer.parseInt throws NumberFormatException. A
      // text such as "x" after the separator fails the same way.
      return Integer.parseInt(port);
   }

    
   public String getConnectionPool(){
      return syncNodeElement.getAttributeValue("connection_pool");
   }
   
   public String getAlias(){
      return syncNodeElement.getAttributeValue("alias");
   }  
   
   public String getTableName(){
      return m_tableName;
   }
     
   /**
    * A plain table name is returned as it is, but a name containing "select" in any letter case is
    * wrapped so it can be used as a derived table: "select a from t" becomes "(select a from t)
    * DUMMY".
    */
   public String getTableNameForSubQueries() {

       if (!EnhancedString.lower(m_tableName).contains("select")) {
           return m_tableName;
       }
       
       String result = new StringBuffer().append("(").append(m_tableName).append(") DUMMY").toString();
       
       return result;
   }
   
   public String getProductCode(){
      return syncNodeElement.getAttributeValue("product_code");
   }
   
   public String getHandlerType(){
      return syncNodeElement.getAttributeValue("handler_type");
   }
   
   public String getHandlerName(){
      return syncNodeElement.getAttributeValue("handler_name");
   }
   
   public String getUpdateTimeField(){
      return syncFields.getAttributeValue("update_time");
   }
   
   public String getCreateTimeField(){
      return syncFields.getAttributeValue("create_time");
   }

   public String getDeletedField(){
      return syncFields.getAttributeValue("deleted");
   }
    
   /**
    * Returns 0 whenever StringUtil.isNumeric rejects the attribute text, as it does for a missing
    * or non-numeric value.
    */
   public int getCommitRowsLimit() {
       
       String tmp = syncNodeElement.getAttributeValue("commit_rows_limit");
       if (StringUtil.isNumeric(tmp)) {
           return Integer.parseInt(tmp);
       } else {
           return 0;
       }
   }
    
}
