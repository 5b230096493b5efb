/*
 * Collects rows into named tables from any thread and ships them through a producer on a fixed
 * schedule. The constructor builds the producer and logger, creates an empty table manager, then
 * starts a SchedulerTimer thread that calls sendData every 30 seconds. addTable, addRow and
 * sendData are synchronized on this object and share the manager, the name-to-table map and the
 * last-used table. Each send hands the manager's data to the producer and then replaces the
 * manager, keeping table definitions but dropping their rows.
 */
package com.sydalia.infra.thin.core.client.schedule;

import com.sydalia.infra.thin.core.client.log.ThinClientLoggerInfra;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.thin.FactoryThin;
import com.sydalia.shared.util.thin.InterfaceThinLogger;
import com.sydalia.shared.util.thin.InterfaceThinProducer;
import com.sydalia.shared.util.thin.InterfaceThinScheduledSender;
import com.sydalia.shared.util.thin.InterfaceThinTable;
import com.sydalia.shared.util.thin.InterfaceThinTablesManager;
import com.sydalia.shared.util.time.EnhancedTime;

import java.util.HashMap;

public class ThinScheduledSender implements InterfaceThinScheduledSender
 { 
   private InterfaceThinProducer m_producer;
   private long m_graceTimeMilliseconds;
   private InterfaceThinTablesManager m_tablesManager;
   private HashMap<String,InterfaceThinTable> m_tables;      
   private String m_requestType;
   private String m_applicationVersion;
   private InterfaceThinLogger m_logger;
   private InterfaceThinTable m_lastTable;
   
   public ThinScheduledSender(String technology,String folder,String instanceName,long graceTimeMilliseconds,String requestType,String applicationVersion) throws PssInternalException
    {
     m_producer = FactoryThin.getProducer(technology,folder,instanceName);
     m_graceTimeMilliseconds=graceTimeMilliseconds;
     m_requestType = requestType;
     m_applicationVersion = applicationVersion;
     m_logger = ThinClientLoggerInfra.getLogger(technology,instanceName);
     // resetData must run before setupScheduler so that the scheduler thread never finds the
     // manager or the map unset.
     resetData();
     setupScheduler();
    }
   
   public void setupScheduler()
    {
    SchedulerTimer timer = new SchedulerTimer(this,m_graceTimeMilliseconds);
    Thread thread = new Thread(timer);
    thread.start();    
    }
   
   public void resetData() throws PssInternalException
    {
    // The old manager and its rows are discarded, and only names and columns carry over through
    // the loop below; on the first call there is no previous map, so the new manager stays empty.
    m_tablesManager = m_producer.createTableManager();
    HashMap<String,InterfaceThinTable> tempTables=m_tables;
    m_tables = new HashMap<>();
    if (tempTables==null)
     {
     return;
     }
    // The map is iterated in HashMap order, so the new manager may list tables in a different
    // order than they were first added.
    for (InterfaceThinTable table : tempTables.values())
     {
     addTable(table.getName(),table.getColumns());
     }
    }
   
   public synchronized void addTable(String tableName,String...columns) throws PssInternalException
    { 
     // allowing re-adding: an existing table is reused
     InterfaceThinTable table = m_tables.get(tableName);
     // For a duplicate name the first column list is kept and the new columns are ignored.
     if (table == null)
      {
       table = m_tablesManager.addTable(tableName,columns);
       m_tables.put(tableName,table);
      }
     m_lastTable=table;
    }
       
   public synchronized void addRow(String tableName,String... values) throws PssInternalException
    {
    // saving since in many cases we add more then one row on the table.
    
    InterfaceThinTable table = m_lastTable;
    // Consecutive rows for one table skip the map lookup; an unknown name throws InfraException.
    if ((table==null) || (!table.getName().equals(tableName)))
     { 
      table = m_tables.get(tableName);
      if (table == null)
       {
         throw new InfraException(null,"table " + tableName + " not added");
       }
     }  
    table.addRow(values);
    m_lastTable = table;
    }
      
   public synchronized void sendData()
    {
     try
      {
       sendDataWrapped();     
      }
     catch (Exception e)
      {
       m_logger.warn(e,"send data failed"); 
      }     
    }

   
   public void sendDataWrapped() throws PssInternalException
    {
    try
    {
     m_logger.fine("sending data - before grace period");
     // This runs while holding the lock taken by sendData, so addTable and addRow callers wait
     // through the grace sleep and the send.
     EnhancedTime.sleep(m_graceTimeMilliseconds);
     m_logger.fine("sending data");
     m_producer.sendData(m_requestType,m_applicationVersion,m_tablesManager.getData());
     m_logger.fine("sending data - complete");
    }
    catch (Exception e)
     {
      m_logger.warn(e,"send failed");
     }
    // Runs even when the send failed, so those rows are not retried.
    resetData(); 
    }

   @Override
   public InterfaceThinLogger getLogger()
    {
      return m_logger;
    }
 }
