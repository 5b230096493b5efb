/*
 * Keeps an ordered list of tables and turns them into, or reads them from, a root object whose
 * "tables" array holds one entry per table in ThinTable's format. ThinScheduledSender fills one
 * manager through addTable and the returned tables' addRow, sends the result of getData, then
 * replaces the manager.
 */
package com.sydalia.infra.thin.core.data;

import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.thin.InterfaceThinData;
import com.sydalia.shared.util.thin.InterfaceThinDataArray;
import com.sydalia.shared.util.thin.InterfaceThinDataElement;
import com.sydalia.shared.util.thin.InterfaceThinTable;
import com.sydalia.shared.util.thin.InterfaceThinTablesManager;

import java.util.Iterator;
import java.util.LinkedList;

public class ThinTablesManager implements InterfaceThinTablesManager
 {
   private static final String TABLES = "tables";   
   private LinkedList<InterfaceThinTable> m_tables;
   
   
   public ThinTablesManager()
    {
     m_tables = new LinkedList<>();
    }

   
   public ThinTablesManager(InterfaceThinDataElement data) throws PssInternalException
    {
     m_tables = new LinkedList<>();
     InterfaceThinDataArray tables = data.getChildArray(TABLES, true);
     for (Iterator iterator = tables.iterator();iterator.hasNext();)
      {
       InterfaceThinData table = (InterfaceThinData)iterator.next();
       InterfaceThinDataElement tableElement = table.getAsElement();
       ThinTable thinTable = new ThinTable(tableElement);  
       m_tables.add(thinTable);        
      } 
    }


    public LinkedList<InterfaceThinTable> getTables()
    {
     return m_tables;
    }

   public InterfaceThinTable addTable(String tableName,String...columns) throws PssInternalException
    {
     // Duplicate names are not checked here, so each call appends another table;
     // ThinScheduledSender avoids duplicates with its own map.
     ThinTable table = new ThinTable(tableName,columns); 
     m_tables.add(table);
     return table;
    }
   
   public InterfaceThinDataElement getData() throws PssInternalException
    {
    // Builds a new tree on each call, so rows added later do not appear in an element already
    // returned.
    ThinDataElement element = new ThinDataElement(); 
    InterfaceThinDataArray tablesElement = element.addArray(TABLES);
    for (InterfaceThinTable table : m_tables)
     {
     // getData needs every table to be a ThinTable, and the tables created by addTable and by the
     // reading constructor are.
     ThinTable thinTable = (ThinTable)table;
     thinTable.addData(tablesElement);
     }    
    return element;
    }
   
   
   public String toString()
    {
    StringBuffer result = new StringBuffer();
    for (InterfaceThinTable table : getTables())
     {
      result.append(table + "\n");
     }
    return result.toString();
    }
 }
