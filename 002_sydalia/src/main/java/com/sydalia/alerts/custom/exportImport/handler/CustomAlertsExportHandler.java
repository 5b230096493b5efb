/*
 * Builds the custom-alert export archive. It writes seven CSV files, one per alert table, into a
 * shared temporary folder, adds a nested zip of the user-programs folder next to them, and finally
 * zips the whole temporary folder to the target path. Every query is limited to group id 8, either
 * directly through PUIN_GROUP_ID or PUAM_GROUP_ID, or through the indicator ids of that group. The
 * two table methods write the same seven file names, so the importer finds the same set either
 * way; they differ only in whether the settings and matrix rows are limited to instance id -99.
 */
package com.sydalia.alerts.custom.exportImport.handler;

import com.sydalia.alerts.custom.exportImport.db.CustomAlertsExportDB;
import com.sydalia.alerts.custom.exportImport.zip.ZipConstants;
import com.sydalia.alerts.custom.exportImport.zip.ZipUtils;

import java.io.File;

public class CustomAlertsExportHandler {

   /**
    * CustomAlertsImportHandler uses the same ZipConstants path and unzips the archive into it.
    */
   private static String tempFolder = ZipConstants.TEMP_FOLDER_PATH;
   
      
   /**
    * The steps must run in this order: the folder must exist before the CSVs and the nested zip
    * are written into it, and the final zip must come last so that it contains them.
    */
   public static void exportCustomAlertsData(String targetFile, boolean includeInstanceData)
   {
      createTempFolder();
      if(includeInstanceData)
         exportAllAlertTables();
      else
         exportDefnAlertTables();
      
      // The nested userprograms.zip is written inside the temp folder, so the final archive holds
      // it alongside the CSV files.
      zipAllAlertUserPrograms();
      
      ZipUtils.zipFolder(tempFolder, targetFile);
      
   }
   
   private static void createTempFolder()
   {      
      File file = new File(tempFolder);
      file.delete();
      
      // mkdirs also creates any missing parent folders; when the folder is still there, it is
      // reused as it is.
      if(!file.exists()){
         file.mkdirs();
       }
   }
   
   private static void zipAllAlertUserPrograms()
   {
      ZipUtils.zipFolder(ZipConstants.USER_PROGRAMS_FOLDER_PATH, 
            new StringBuffer().append(tempFolder).append(File.separator)
            .append("userprograms.zip").toString());
   }
   
   /**
    * In instance data mode, the export takes the indicator rows of group 8 plus all settings,
    * action and matrix rows tied to those indicators, whatever their instance id.
    */
   private static void exportAllAlertTables()
   {
      CustomAlertsExportDB.exportToCSVfile
      (   
         new StringBuffer().append(tempFolder).append(File.separator)
         .append("MN_PUIN_INDICATORS.csv").toString() ,   
         "SELECT * FROM MN_PUIN_INDICATORS where PUIN_GROUP_ID = 8"
      );
      
      CustomAlertsExportDB.exportToCSVfile
      (   
         new StringBuffer().append(tempFolder).append(File.separator)
         .append("MN_PUIS_INDICATOR_SETTINGS.csv").toString() ,   
         "SELECT * FROM MN_PUIS_INDICATOR_SETTINGS where PUIS_INDICATOR_ID in (SELECT PUIN_INDICATOR_ID FROM MN_PUIN_INDICATORS where PUIN_GROUP_ID = 8)"
      );
      
      CustomAlertsExportDB.exportToCSVfile
      (   
         new StringBuffer().append(tempFolder).append(File.separator)
         .append("MN_PUAS_ACTION_SETTINGS.csv").toString() ,   
         "SELECT * FROM MN_PUAS_ACTION_SETTINGS where PUAS_INDICATOR_ID in (SELECT PUIN_INDICATOR_ID FROM MN_PUIN_INDICATORS where PUIN_GROUP_ID = 8)"
      );
      
      
      // The PS tables are filtered through PS_PUIN_INDICATORS, not through the MN indicator table,
      // so each family of tables keys off its own indicator ids.
      CustomAlertsExportDB.exportToCSVfile
      (   
         new StringBuffer().append(tempFolder).append(File.separator)
         .append("PS_PUIN_INDICATORS.csv").toString() ,   
         "SELECT * FROM PS_PUIN_INDICATORS where PUIN_GROUP_ID = 8"
      );
      
      CustomAlertsExportDB.exportToCSVfile
      (   
         new StringBuffer().append(tempFolder).append(File.separator)
         .append("PS_PUIS_INDICATOR_SETTINGS.csv").toString() ,   
         "SELECT * FROM PS_PUIS_INDICATOR_SETTINGS where  PUIS_INDICATOR_ID in (SELECT PUIN_INDICATOR_ID FROM PS_PUIN_INDICATORS where PUIN_GROUP_ID = 8)"
      );
      
      
      CustomAlertsExportDB.exportToCSVfile
      (   
         new StringBuffer().append(tempFolder).append(File.separator)
         .append("PS_PUAM_ALERT_MATRIX.csv").toString() ,   
         "SELECT * FROM PS_PUAM_ALERT_MATRIX where PUAM_GROUP_ID = 8"
      );
      
      
      CustomAlertsExportDB.exportToCSVfile
      (   
         new StringBuffer().append(tempFolder).append(File.separator)
         .append("PS_PUAS_ACTION_SETTINGS.csv").toString() ,   
         "SELECT * FROM PS_PUAS_ACTION_SETTINGS where PUAS_INDICATOR_ID in (SELECT PUIN_INDICATOR_ID FROM PS_PUIN_INDICATORS where PUIN_GROUP_ID = 8)"
      );
   }
   
   /**
    * In definition-only mode, the two indicator tables are exported whole for group 8, while every
    * settings, action and matrix query also requires an instance id of -99, so rows for any other
    * instance are left out.
    */
   private static void exportDefnAlertTables()
   {
      CustomAlertsExportDB.exportToCSVfile
      (   
         new StringBuffer().append(tempFolder).append(File.separator)
         .append("MN_PUIN_INDICATORS.csv").toString() ,   
         "SELECT * FROM MN_PUIN_INDICATORS where PUIN_GROUP_ID = 8"
      );
      
      CustomAlertsExportDB.exportToCSVfile
      (   
         new StringBuffer().append(tempFolder).append(File.separator)
         .append("MN_PUIS_INDICATOR_SETTINGS.csv").toString() ,   
         "SELECT * FROM MN_PUIS_INDICATOR_SETTINGS where PUIS_INDICATOR_ID in (SELECT PUIN_INDICATOR_ID FROM MN_PUIN_INDICATORS where PUIN_GROUP_ID = 8) and PUIS_INSTANCE_ID = -99"
      );
      
      CustomAlertsExportDB.exportToCSVfile
      (   
         new StringBuffer().append(tempFolder).append(File.separator)
         .append("MN_PUAS_ACTION_SETTINGS.csv").toString() ,   
         "SELECT * FROM MN_PUAS_ACTION_SETTINGS where PUAS_INSTANCE_ID = -99 and PUAS_INDICATOR_ID in (SELECT PUIN_INDICATOR_ID FROM MN_PUIN_INDICATORS where PUIN_GROUP_ID = 8)"
      );      
      
      CustomAlertsExportDB.exportToCSVfile
      (   
         new StringBuffer().append(tempFolder).append(File.separator)
         .append("PS_PUIN_INDICATORS.csv").toString() ,   
         "SELECT * FROM PS_PUIN_INDICATORS where PUIN_GROUP_ID = 8"
      );
      
      CustomAlertsExportDB.exportToCSVfile
      (   
         new StringBuffer().append(tempFolder).append(File.separator)
         .append("PS_PUIS_INDICATOR_SETTINGS.csv").toString() ,   
         "SELECT * FROM PS_PUIS_INDICATOR_SETTINGS where  PUIS_INDICATOR_ID in (SELECT PUIN_INDICATOR_ID FROM PS_PUIN_INDICATORS where PUIN_GROUP_ID = 8) and PUIS_INSTANCE_ID = -99"
      );
      
      CustomAlertsExportDB.exportToCSVfile
      (   
         new StringBuffer().append(tempFolder).append(File.separator)
         .append("PS_PUAM_ALERT_MATRIX.csv").toString() ,   
         "SELECT * FROM PS_PUAM_ALERT_MATRIX where PUAM_GROUP_ID = 8 and PUAM_INSTANCE_ID = -99"
      );
      
      CustomAlertsExportDB.exportToCSVfile
      (   
         new StringBuffer().append(tempFolder).append(File.separator)
         .append("PS_PUAS_ACTION_SETTINGS.csv").toString() ,   
         "SELECT * FROM PS_PUAS_ACTION_SETTINGS where PUAS_INSTANCE_ID = -99 and PUAS_INDICATOR_ID in (SELECT PUIN_INDICATOR_ID FROM PS_PUIN_INDICATORS where PUIN_GROUP_ID=8)"
      );
   }
   
}
