/*
 * Loads a custom-alert export archive into the database. It unzips the archive into the shared
 * temporary folder, imports the seven CSV files, repairs the imported rows, and finally restores
 * the user-programs folder from the nested zip. There are two entry points:
 * importCustomAlertsWithMapping also reads an id mapping file and sends the settings, action and
 * matrix CSVs through the mapping-aware importer, while the indicator CSVs go through the plain
 * one. After the tables are loaded, both paths reset matrix rows whose sample no longer exists,
 * may delete rows for missing instances, and then add a matrix row for each alert and instance of
 * its technology type that has none.
 */
package com.sydalia.alerts.custom.exportImport.handler;

import com.sydalia.alerts.custom.exportImport.Alert;
import com.sydalia.alerts.custom.exportImport.db.ConnectionHelper;
import com.sydalia.alerts.custom.exportImport.db.CustomAlertsImportDB;
import com.sydalia.alerts.custom.exportImport.driver.DriverImportAlerts;
import com.sydalia.alerts.custom.exportImport.zip.UnzipUtils;
import com.sydalia.alerts.custom.exportImport.zip.ZipConstants;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CustomAlertsImportHandler {

   private static String tempFolder = ZipConstants.TEMP_FOLDER_PATH;
   
   /**
    * instanceIdCheck decides whether rows naming instance ids that do not exist are deleted;
    * DriverImportAlerts always passes true.
    */
   public static void importCustomAlertsData(String sourceFilePath, boolean instanceIdCheck)
   {
      //remove old temp folder
      File file = new File(tempFolder);
      file.delete();
      
      //unzip zip file
      UnzipUtils.unzip(sourceFilePath, tempFolder);

      //import tables from csv files
      importAllAlertTables();
      
      //take care of the sample id's
      nullifySampleIdIfNotExist();
      
      //take care of instance id's which don't exist
      if(instanceIdCheck)
      {
         // This runs before insertAlertMatrixRows, so the rows that step adds are not subject to
         // the deletion in this call.
         CustomAlertsCleanHandler.deleteNonExistingInstanceIdRows();
      }
      
      //insert missing mappings
      insertAlertMatrixRows();
      
      //unzip user programs zip
      unzipAllAlertUserPrograms();
      
   }
   
   public static void importCustomAlertsWithMapping(String sourceFilePath, String mappingFile)
   {
      //remove old temp folder
      File file = new File(tempFolder);
      file.delete();
      
      //unzip zip file
      UnzipUtils.unzip(sourceFilePath, tempFolder);
      
      //read file to get mapping for MN and PS
      HashMap<String, String> MN_ids = new HashMap<String, String>();
      HashMap<String, String> PS_ids = new HashMap<String, String>();
      CustomAlertsImportDB.readMappingFile(mappingFile, MN_ids, PS_ids);
      // -99 is mapped to itself in both maps, so a lookup of -99 in either map gives -99 back
      // whether or not the file lists it.
      MN_ids.put("-99", "-99");
      PS_ids.put("-99", "-99");
      
      //import tables from csv files using mapping for MN and PS
      importAllAlertTablesWithMapping(MN_ids, PS_ids);
      
      //take care of the sample id's
      nullifySampleIdIfNotExist();
      
      //delete rows of instance id's which don't exist
      CustomAlertsCleanHandler.deleteNonExistingInstanceIdRows();
      
      //insert missing mappings
      insertAlertMatrixRows();
      
      //unzip user programs zip
      unzipAllAlertUserPrograms();
   }
   
   
   /**
    * This runs last, after all the database work, and restores the user-programs folder from the
    * nested zip the exporter wrote.
    */
   private static void unzipAllAlertUserPrograms()
   {
      UnzipUtils.unzip( 
            new StringBuffer().append(tempFolder).append(File.separator)
            .append("userprograms.zip").toString(), 
            ZipConstants.USER_PROGRAMS_FOLDER_PATH
      );
   }
   
   private static void importAllAlertTables()
   {
      // idDiff and PS_names are read once, before any insert, and handed unchanged to every call.
      // PS_new_ids starts empty, and the same instance is shared by all seven calls, so anything
      // one call records in it is seen by the calls after it.
      int idDiff = CustomAlertsImportDB.getIndicatorIdDiff(); 
      Map<String, Integer> PS_names = CustomAlertsImportDB.getAllNamesWithIds();
      Map<Integer, Integer> PS_new_ids = new HashMap<Integer, Integer>();
      
      // One connection serves all seven CSV imports and is committed and closed only once, after
      // the last of them.
      Connection conn = ConnectionHelper.getConnection(false);
      
      // Tables are loaded in the same order the exporter writes them: each indicator table comes
      // before the settings, action and matrix tables of its family.
      CustomAlertsImportDB.importCSVToDB
      (   
         conn,
         new StringBuffer().append(tempFolder).append(File.separator)
         .append("MN_PUIN_INDICATORS.csv").toString() ,
         idDiff,
         PS_names, 
         PS_new_ids 
      );
      
      CustomAlertsImportDB.importCSVToDB
      (   
         conn,
         new StringBuffer().append(tempFolder).append(File.separator)
         .append("MN_PUIS_INDICATOR_SETTINGS.csv").toString() ,
         idDiff,
         PS_names, 
         PS_new_ids 
      );
      
      CustomAlertsImportDB.importCSVToDB
      (   
         conn,
         new StringBuffer().append(tempFolder).append(File.separator)
         .append("MN_PUAS_ACTION_SETTINGS.csv").toString() ,
         idDiff ,
         PS_names, 
         PS_new_ids
      );
      
      CustomAlertsImportDB.importCSVToDB
      (   
         conn,
         new StringBuffer().append(tempFolder).append(File.separator)
         .append("PS_PUIN_INDICATORS.csv").toString() ,
         idDiff ,
         PS_names, 
         PS_new_ids 
      );
      
      CustomAlertsImportDB.importCSVToDB
      (   
         conn,
         new StringBuffer().append(tempFolder).append(File.separator)
         .append("PS_PUIS_INDICATOR_SETTINGS.csv").toString() ,
         idDiff ,
         PS_names, 
         PS_new_ids 
      );
      
      CustomAlertsImportDB.importCSVToDB
      (   
         conn,
         new StringBuffer().append(tempFolder).append(File.separator)
         .append("PS_PUAM_ALERT_MATRIX.csv").toString() ,
         idDiff,
         PS_names, 
         PS_new_ids 
      );
      
      CustomAlertsImportDB.importCSVToDB
      (   
         conn,
         new StringBuffer().append(tempFolder).append(File.separator)
         .append("PS_PUAS_ACTION_SETTINGS.csv").toString() ,
         idDiff ,
         PS_names, 
         PS_new_ids
      );
      
      ConnectionHelper.commitNCloseConnection(conn);
   }
   
   private static void nullifySampleIdIfNotExist()
   {
      // Resets group-8 matrix rows whose sample id is not among the samples of group-8 indicators:
      // the sample, time, status and user fields are set to null and the value is set to 0.000.
      // Rows whose sample id is already null are not matched, because in SQL NULL NOT IN (...) is
      // unknown rather than true.
      String query = 
         "update PS_PUAM_ALERT_MATRIX set PUAM_SAMPLE_ID = null, PUAM_ACTUAL_SAMPLE_TIME = null, PUAM_VALUE = 0.000, PUAM_STATUS = null, PUAM_UPDATING_USER = null, PUAM_STATUS_UPDATE_TIME = null " +
         "where " +
         "PUAM_GROUP_ID = 8 and " +
         "PUAM_SAMPLE_ID not in (select PUSM_SAMPLE_ID FROM PS_PUSM_SAMPLES where PUSM_INDICATOR_ID in (SELECT PUIN_INDICATOR_ID FROM PS_PUIN_INDICATORS where PUIN_GROUP_ID = 8))";
      
      CustomAlertsImportDB.update(query);
      DriverImportAlerts.getLogger().log(3, "3511130");
   }
   
   private static void insertAlertMatrixRows()
   {
      // For each alert, every instance id of its technology type is checked; for example, an alert
      // whose type has 3 instances, one of them already mapped, gets 2 new rows.
      List<Alert> alerts = getAllCustomAlerts();
      
      for(Alert alert: alerts)
      {
         String techType = alert.getTechType();
         int indicatorId = alert.getIndicatorId();
         
         List<Integer> instances = getAllInstanceIdsForThisType(techType);
         for(int instanceId: instances)
         {
            boolean isExist = CustomAlertsImportDB.mappingExistsForInstanceIdNIndicatorId(instanceId, indicatorId);
            
            if(isExist == false)
            {
               // Group 8, alert -1, value 0.000 and an estimated process time of 30 are fixed in
               // the SQL; only the technology, instance, node and indicator ids are bound.
               String query = 
                  new StringBuffer()
                  .append("INSERT INTO PS_PUAM_ALERT_MATRIX")
                  .append("(PUAM_TECHNOLOGY_ID, PUAM_INSTANCE_ID, PUAM_NODE_ID, PUAM_GROUP_ID, PUAM_INDICATOR_ID, PUAM_DISPLAY_TYPE, PUAM_VALUE, PUAM_ALERT, PUAM_ACTUAL_SAMPLE_TIME, PUAM_SAMPLE_ID, PUAM_SEVERE_HISTORY, PUAM_CRITICAL_EVENT, PUAM_NEAR_CRITICAL_EVENT, PUAM_NORMAL_EVENT, PUAM_STATUS, PUAM_UPDATING_USER, PUAM_STATUS_UPDATE_TIME, PUAM_ESTIMATED_PROCESS_TIME)")
                  .append("VALUES")
                  .append("(?, ?, ?, 8, ?, 0, 0.000, -1, NULL, NULL, -1, 0, 0, 0, NULL, NULL, NULL, 30)")
                  .toString();
                  
               // A failing insert is logged at level 1 with its query and ids and the loop goes
               // on, so one bad row does not stop the others; each row commits on its own
               // connection.
               try
               {
                  insertAlertMatrixRow(query, techType, instanceId, indicatorId);
                  DriverImportAlerts.getLogger().log(3, "3511131", new Object[]{instanceId, indicatorId});
               }
               catch(Exception e)
               {
                  DriverImportAlerts.getLogger().log(1, "3511132", new Object[]{query, instanceId, indicatorId});
               }
            }
            
         }
      }
   }
   
   /**
    * Each call opens its own connection, so a committed row stays in place even if a later row
    * fails.
    */
   private static void insertAlertMatrixRow(String query, String techType, int instanceId, int indicatorId) throws SQLException
   {
      Connection conn = ConnectionHelper.getConnection(false);
      PreparedStatement stmt = null;
      boolean committed = false;
      try
      {
         stmt = conn.prepareStatement(query);
         stmt.setString(1, techType);
         stmt.setInt(2, instanceId);
         // The node id is bound as the negated instance id, so instance 42 gets node -42.
         stmt.setInt(3, -instanceId);
         stmt.setInt(4, indicatorId);
         stmt.executeUpdate();
         stmt.close();
         stmt = null;
         // committed is set only after commitNCloseConnection returns. If the update or the commit
         // throws, it stays false and the finally block closes the connection itself, while the
         // exception still reaches the caller.
         ConnectionHelper.commitNCloseConnection(conn);
         committed = true;
      }
      finally
      {
         if(stmt != null)
            stmt.close();
         if(!committed)
            conn.close();
      }
   }
   
   private static List<Alert> getAllCustomAlerts()
   {
      return CustomAlertsImportDB.getAllCustomAlerts();
   }
   
   private static List<Integer> getAllInstanceIdsForThisType(String techType)
   {
      return CustomAlertsImportDB.getAllInstanceIdsForThisType(techType);
   }
   
   
   private static void importAllAlertTablesWithMapping(HashMap<String, String> MN_ids, HashMap<String, String> PS_ids)
   {
      // This uses the same shared-state setup as importAllAlertTables; only the five non-indicator
      // CSVs take the two mapping tables.
      int idDiff = CustomAlertsImportDB.getIndicatorIdDiff(); 
      Map<String, Integer> PS_names = CustomAlertsImportDB.getAllNamesWithIds();
      Map<Integer, Integer> PS_new_ids = new HashMap<Integer, Integer>();
      
      Connection conn = ConnectionHelper.getConnection(false);
      
      // The MN and PS indicator CSVs are loaded without the mapping, exactly as in the plain
      // import.
      CustomAlertsImportDB.importCSVToDB
      (   
         conn,
         new StringBuffer().append(tempFolder).append(File.separator)
         .append("MN_PUIN_INDICATORS.csv").toString() ,
         idDiff ,
         PS_names, 
         PS_new_ids 
      );
      
      CustomAlertsImportDB.importCSVToDBWithMapping
      (   
         conn,
         new StringBuffer().append(tempFolder).append(File.separator)
         .append("MN_PUIS_INDICATOR_SETTINGS.csv").toString() ,
         MN_ids,
         PS_ids,
         idDiff ,
         PS_names, 
         PS_new_ids 
      );
      
      CustomAlertsImportDB.importCSVToDBWithMapping
      (   
         conn,
         new StringBuffer().append(tempFolder).append(File.separator)
         .append("MN_PUAS_ACTION_SETTINGS.csv").toString() ,
         MN_ids,
         PS_ids,
         idDiff ,
         PS_names, 
         PS_new_ids
      );
      
      CustomAlertsImportDB.importCSVToDB
      (   
         conn,
         new StringBuffer().append(tempFolder).append(File.separator)
         .append("PS_PUIN_INDICATORS.csv").toString() ,
         idDiff ,
         PS_names, 
         PS_new_ids 
      );
      
      CustomAlertsImportDB.importCSVToDBWithMapping
      (   
         conn,
         new StringBuffer().append(tempFolder).append(File.separator)
         .append("PS_PUIS_INDICATOR_SETTINGS.csv").toString() ,
         MN_ids,
         PS_ids,
         idDiff ,
         PS_names, 
         PS_new_ids 
      );
      
      CustomAlertsImportDB.importCSVToDBWithMapping
      (   
         conn,
         new StringBuffer().append(tempFolder).append(File.separator)
         .append("PS_PUAM_ALERT_MATRIX.csv").toString() ,
         MN_ids,
         PS_ids,
         idDiff,
         PS_names, 
         PS_new_ids 
      );
      
      CustomAlertsImportDB.importCSVToDBWithMapping
      (   
         conn,
         new StringBuffer().append(tempFolder).append(File.separator)
         .append("PS_PUAS_ACTION_SETTINGS.csv").toString() ,
         MN_ids,
         PS_ids,
         idDiff ,
         PS_names, 
         PS_new_ids
      );
      
      ConnectionHelper.commitNCloseConnection(conn);
   }

}
