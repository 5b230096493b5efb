/*
 * Holds one named table of string rows in memory, in insertion order, and converts it to and from
 * the JSON shape {"name": ..., "columns": [...], "rows": [[...], ...]}. One constructor starts an
 * empty table for the given columns. The other reads that shape back, so addData followed by the
 * reading constructor reproduces the name, columns and rows.
 */
package com.sydalia.infra.thin.core.data;

import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.thin.InterfaceThinData;
import com.sydalia.shared.util.thin.InterfaceThinDataArray;
import com.sydalia.shared.util.thin.InterfaceThinDataElement;
import com.sydalia.shared.util.thin.InterfaceThinTable;

import java.util.Iterator;
import java.util.LinkedList;

import net.sourceforge.retroweaver.runtime.java.util.Arrays_;

public class ThinTable implements InterfaceThinTable
 {
   private static final String NAME = "name";
   private static final String COLUMNS = "columns";
   private static final String ROWS = "rows";
   private String m_name;
   private String[] m_columns;
   private LinkedList<String[]> m_rows;
   
      
   public ThinTable(String name,String... columns)
    {
     m_name = name;
     m_columns = columns;
     m_rows = new LinkedList<>();
    }
   
   public ThinTable(InterfaceThinDataElement table) throws PssInternalException
    {
     m_name = table.getProperty(NAME,true);
     InterfaceThinDataArray columns = table.getChildArray(COLUMNS,true);
     m_columns = columns.getAsStringArray();
     m_rows = new LinkedList<>();
     InterfaceThinDataArray rows = table.getChildArray(ROWS,true);
     for (Iterator iterator=rows.iterator();iterator.hasNext();)
      {
        InterfaceThinData row = (InterfaceThinData) iterator.next();
        // Each row must be a JSON array; an object row fails the cast in getAsArray.
        InterfaceThinDataArray values = row.getAsArray();
        String[] valuesString = values.getAsStringArray();
        m_rows.add(valuesString);
      }
    }
   
   public void addRow(String... values) throws PssInternalException 
    {
      // Example: with columns a, b, c, adding two values throws "table t has 3 columns, but added
      // 2 values" and stores nothing.
      if (values.length != m_columns.length)
       {
        throw new InfraException(null,"table " + m_name + " has " + m_columns.length + " columns, but added " + values.length + " values");
       }         
      // The values array is stored as given, so a caller that later changes it also changes this
      // row.
      m_rows.add(values);
    }   
   
   public void addData(InterfaceThinDataArray root) throws PssInternalException 
    {
    // Each call appends a new object to root, so calling addData twice on one array writes the
    // table twice.
    InterfaceThinDataElement table = root.addChild();
    table.setProperty(NAME,m_name);
    InterfaceThinDataArray columns = table.addArray(COLUMNS);
    for (String column : m_columns)
     {
      columns.addValue(column);
     }
    InterfaceThinDataArray rows = table.addArray(ROWS);
    for (String[] row : m_rows)
     {
     InterfaceThinDataArray rowContainer = rows.addArray();
     for (String value : row)
      {
       rowContainer.addValue(value);
      }
     }    
    }
   
   public String toString()
    {
    StringBuffer result = new StringBuffer();
    result.append("table " +  getName() + "\n");
    result.append("columns: " + Arrays_.toString(getColumns()) + "\n");
    for (String[] row : getRows())
     {
     result.append("row: " + Arrays_.toString(row)+ "\n");        
     }    
    return result.toString();
    }
   
   /**
    * Returns the live list; changes made to it bypass the column-count check in addRow.
    */
   public LinkedList<String[]> getRows()
    {
      return m_rows;
    }

   public String[] getColumns()
    {
      return m_columns;
    }

   public String getName()
    {
      return m_name;
    }   
 }
