/*
 * TableConfig wraps one table element of the sync configuration and hands out typed views of its
 * children: SyncNode for src and dst, ColumnPair for pk and columns, and plain values for the
 * where and dependencies children. Every getter re-reads the element, so a new wrapper is built on
 * each call. Through FieldsAccess the whole element travels as the XML text of a single field,
 * "tableElement". setFieldValue parses that text back into the element. The no-argument
 * constructor leaves the element null until setFieldValue succeeds.
 */
package com.sydalia.shared.util.sync.Config;

import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.sync.serialize.FieldsAccess;
import com.sydalia.shared.util.xml.XmlBuilder;
import com.sydalia.shared.util.xml.XmlPrinter;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jdom.Element;

/**
 * Wraps a table element of the sync configuration. It is serialized as a single field
 * holding the XML text of the element.
 */

public class TableConfig implements FieldsAccess {

   /**
    * Null after the no-argument constructor, so every getter throws NullPointerException until an
    * element is set.
    */
   Element m_element = null;
   public TableConfig(){
   }

   public TableConfig(Element _element){
      m_element = _element;
   }

   public String getSyncType(){
      return m_element.getAttributeValue("sync_type");
   }

   /**
    * Defaults to false when the attribute is missing.
    */
   public boolean getIsConvert() throws PssInternalException {
       return XmlUtility.getAttributeAsBooleanWithDefault(m_element, "convert", false);
   }
   
   /**
    * With no "src" child, null reaches the SyncNode constructor, which then throws
    * NullPointerException. The same holds for getDstNode with "dst".
    */
   public SyncNode getSrcNode(){
      Element syncNodeElement = m_element.getChild("src");
      return new SyncNode (syncNodeElement);
   }

   public SyncNode getDstNode(){
      Element syncNodeElement = m_element.getChild("dst");
      return new SyncNode (syncNodeElement);
   }

   public ColumnPair getPKNode(){
      Element columnPairElement = m_element.getChild("pk");
      return new ColumnPair (columnPairElement);
   }

   public ColumnPair getColumnsNode(){
      Element columnPairElement = m_element.getChild("columns");
      return new ColumnPair (columnPairElement);
   }

   /**
    * Returns null when the table has no where child, and otherwise the raw text of that child.
    */
   public String getWhere(){
        Element where = m_element.getChild("where");
        String sWhere = null;
        if (where != null) {
           sWhere = where.getText();    
        }

        return sWhere;
   }
   
    /**
     * Gives one entry for each child of "dependencies", in document order, holding that child's
     * text. Child element names are not checked. The result is an empty list, never null, when the
     * element is absent.
     */
    public List<String> getTableDependencies() {
        Element dependencies = m_element.getChild("dependencies");
        List<String> dependenciesList = new ArrayList<String>();

        if (dependencies != null) {
            for (Object element : dependencies.getChildren()) {
                String table = ((Element) element).getText();
                dependenciesList.add(table);
            }
        }
        
        return dependenciesList;
    } 
    
    /**
     * The single name listed here is the only field this class serializes. getFieldValue and
     * setFieldValue ignore the name they are given.
     */
    public Collection<?> getFieldNameList(){
        ArrayList<String> fldList = new ArrayList<String>(1);
        fldList.add("tableElement");
        return fldList;
     }
     
     public Object getFieldValue(String fieldName)
     {
         // The XML text of the whole element is the serialized value, and setFieldValue parses it
         // back.
         return new XmlPrinter(m_element).toString();
     }
     
     public void setFieldValue(String fieldName, Object val)
     {
         
         try {
             // The value is encoded as UTF-8 bytes before parsing, so the text must be a complete
             // XML document whose root becomes the new element.
             ByteArrayInputStream ba = new ByteArrayInputStream(val.toString().getBytes("UTF-8"));
             XmlBuilder xmlb = new XmlBuilder(ba);
             m_element = xmlb.getRoot();
         }
         catch (Exception e)
         {
             // On any parse failure only the message is printed, and the previous element,
             // possibly null, stays in place.
             System.out.println (e.getMessage());
         }
     }

     /**
      * The attribute methods of FieldsAccess are not used for this type. They return null or do
      * nothing.
      */
     public Collection<?> getAttributeNameList()
     {
         return null;
     }
     
     public Object getAttributeValue(String fieldName)
     {
         return null;
     }
     
     public void setAttributeValue(String fieldName, String val)
     {
         
     }
     
}
