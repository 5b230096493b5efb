/*
 * Builds a data object from one "row" element of an XML row set by cloning the factory and setting
 * one field per child element, keyed by the child's name. Each child's "type" attribute holds a
 * java.sql.Types code. parseValue uses that code to turn the element text into a Java value. Any
 * element not named "row" yields null instead of a data object.
 */
package com.sydalia.shared.util.sync.DataProvider;

import com.sydalia.shared.util.time.PsDateFormat;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Date;
import java.sql.Time;
import java.text.ParseException;
import java.util.Iterator;

import org.jdom.DataConversionException;
import org.jdom.Element;

public class DataLoaderFromXMLRowSet extends DataLoader {
   public DataLoaderFromXMLRowSet(DataInterface _factory){
      super(_factory);
   }

   public DataLoaderFromXMLRowSet(){
      super();
   }

   /*
    * populates a clone of the factory with the data stored
    * in the org.jdom.Element source.
    * 
    *  <row_set>
    *   <row>
    *     <table_id  type="-5" >1</table_id>
    *     <table_name  type="12" >BANDS</table_name>
    *     <dtd_id  type="-5" >1</dtd_id>
    *     ...
    *
    *  The type attribute of a column selects how its value is converted.
    */
   public DataInterface toData(Object source) {
      DataInterface ret = null;
      Element row =(Element) source;

      // The name is compared ignoring case, so "ROW" is accepted as well.
      if (row.getName().equalsIgnoreCase("row")){
         ret = (DataInterface)factory.clone();
         for (Iterator<?> it = row.getChildren().iterator(); it.hasNext();){
            Element column = (Element) it.next();
            int valType = 12; // string
            try{
                  // A missing type attribute throws NullPointerException.
                  valType = column.getAttribute("type").getIntValue();
            } catch (DataConversionException ex){
                  // type attribute is not a number
            }
            // A type attribute that is not a number keeps the default 12 (VARCHAR), so the text is
            // stored unchanged. For example, type="-5" with text "1" is BIGINT and yields
            // BigInteger 1.
            Object val = parseValue(valType,column.getText());
            ret.setFieldValue(column.getName(), val);
         }
      }
      return ret;
   }

   /*
    *  Converts the text of a column to a Java object according to its java.sql.Types code.
    */
   private Object parseValue(int type,String strVal) {
      Object ret = null;

      // An element with no text content gives null for every type.
      if (strVal == null) {
         return null;
      }

      // Types without a branch, and the branches that only break (binary, blob, clob, boolean and
      // others), leave the value null. Number branches throw NumberFormatException on bad text,
      // and that exception reaches the caller of toData.
      switch(type){
         case java.sql.Types.BIGINT:
            ret = new BigInteger(strVal);
            break;
         case java.sql.Types.BINARY:
            break;
         case java.sql.Types.BIT:
            break;
         case java.sql.Types.BLOB:
            break;
         case java.sql.Types.BOOLEAN:
            break;
         case java.sql.Types.CHAR:
            // Only the first character is kept, so an empty text throws
            // StringIndexOutOfBoundsException.
            ret = new Character(strVal.charAt(0));
            break;
         case java.sql.Types.CLOB:
            break;
         case java.sql.Types.DATALINK:
            break;
         case java.sql.Types.DATE:
            try{
                     // DATE, TIME and TIMESTAMP text is parsed as GMT by PsDateFormat. A parse
                     // failure is swallowed and leaves the value null.
                     ret = new Date(PsDateFormat.parseGMT(strVal).getTime());
            } catch (ParseException pe){
            }
            break;
         case java.sql.Types.DECIMAL:
            ret = new BigDecimal(strVal);
            break;
         case java.sql.Types.DISTINCT:
            break;
         case java.sql.Types.DOUBLE:
            ret = new Double(strVal);
            break;
         case java.sql.Types.FLOAT:
            ret = new Float(strVal);
            break;
         case java.sql.Types.INTEGER:
            ret = new Integer(strVal);
            break;
         case java.sql.Types.JAVA_OBJECT:
            break;
         case java.sql.Types.LONGVARBINARY:
            break;
         case java.sql.Types.LONGVARCHAR:
               ret = strVal;
            break;
         case java.sql.Types.NULL:
            break;
         case java.sql.Types.NUMERIC:
            ret = new BigDecimal(strVal);
            break;
         case java.sql.Types.OTHER:
            break;
         case java.sql.Types.REAL:
            // REAL is read into a BigDecimal, the same as DECIMAL and NUMERIC, and not into a
            // Float.
            ret = new BigDecimal(strVal);
            break;
         case java.sql.Types.REF:
            break;
         case java.sql.Types.SMALLINT:
            ret = new Short(strVal);
            break;
         case java.sql.Types.STRUCT:
            break;
         case java.sql.Types.TIME:
            try {
                  ret = new Time(PsDateFormat.parseGMT(strVal).getTime());
            } catch (ParseException pe) {
            }
            break;
         case java.sql.Types.TIMESTAMP:
            try {
                  // The parsed object is stored as it is, without conversion to
                  // java.sql.Timestamp.
                  ret = PsDateFormat.parseGMT(strVal);
               } catch (ParseException pe) { }
            break;
         case java.sql.Types.TINYINT:
            ret = new Byte(strVal);
            break;
         case java.sql.Types.VARBINARY:
            break;
         case java.sql.Types.VARCHAR:
            ret = strVal;
            break;
      }
      return ret;
   }

}
