/*
 * Generates manual schema-creation SQL scripts from key/value parameters read from an input
 * stream, for a DBA to run by hand. createSchema first calls getInputParameters, which validates
 * the parameters, reduces the version to a major version, picks the "partitioned" or "nopartition"
 * script folder and, for Oracle, derives data file names into the parameters and the registry.
 * customizeScripts then collects the template scripts for that dbms, version and partition choice,
 * sorts them, and replaces every %%key%% placeholder with its parameter value. It writes the
 * results into a main, a proxy and a generic script. createActionItems finally reports the manual
 * steps, naming the main script path that customizeScripts stored in outfile, so the three calls
 * must run in this order.
 */
package com.sydalia.shared.dbms.install;

import com.sydalia.shared.dbms.utils.DateUtil;
import com.sydalia.shared.pw.HourOfOffSet;
import com.sydalia.shared.pw.InstanceServersController;
import com.sydalia.shared.pw.OracleDateUtil;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.install.ParametersReader;
import com.sydalia.shared.util.logger.LogService;
import com.sydalia.shared.util.logger.Logger;
import com.sydalia.shared.util.os.LocalOsDetails;
import com.sydalia.shared.util.registry.QuickRegistry;
import com.sydalia.shared.util.streams.DynamicBufferPrintStream;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.time.I3Time;
import com.sydalia.shared.util.ui.UiMessage;

import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Set;

/**
 * Fields not declared here (in, out, parameters, dbmsType, sid, dataPath, filegroupName,
 * m_outputHandler and the rest) are inherited from BaseSchemaInstaller and shared by the methods
 * below.
 */
public class ManualSchemaCustomizer extends BaseSchemaInstaller
{
   
   private static final Logger m_localLogger = LogService.loadLogger("com.sydalia.shared.dbms.install",
         null, "IN", "INBA", null, null, false, null, InstanceServersController.getInstance());
   /**
    * Separator used to build the relative script paths and the folder filter below.
    */
   private static final String PATH_SEPERATOR = new LocalOsDetails().getPathSeparator();
   /**
    * Relative root of the template scripts; a java.io.File built from it resolves against the
    * process working directory, so the installer must run from the installation root.
    */
   private static final String MANUAL_SCHEMA_SCRIPTS_PATH = new StringBuffer("products").append(PATH_SEPERATOR).append("i3fp").append(PATH_SEPERATOR)
   .append("install").append(PATH_SEPERATOR).append("pw-manual-schemas").toString();
   private static final String SCHEMA_OWNER = "userid";
   private static final String SCHEMA_OWNER_PASSWORD = "password";
   private static final String DBMS_TYPE = "dbms";
   private static final String MANUAL_SCHEMA_VERSION = "version";
   private static final String MANUAL_SCHEMA_USE_PARTITIONS = "partitioned";
   private static final String TEMP_TABLESPACE_NAME = "tmp_tbs_name";
   private static final String TEMP_DATAFILE_NAME = "tmp_dbf_name";
   private static final String TABLESPACE_FOLDER_NAME = "tableSpaceFolder";
   /**
    * Keys that must be present for every dbms; validation stops at the first one missing.
    */
   private static final String generalParamsNames[] 
        = { SCHEMA_OWNER, SCHEMA_OWNER_PASSWORD, DBMS_TYPE, MANUAL_SCHEMA_VERSION, MANUAL_SCHEMA_USE_PARTITIONS };
   /**
    * Keys required only for Oracle; like every other key in the map, each can also be used as a
    * %%key%% placeholder inside a template.
    */
   private static final String oracleParamsNames[] 
        = { "tab_large_tbs_name", "tab_medium_tbs_name", "tab_small_tbs_name", "tab_sts_tbs_name", "tab_infra_tbs_name",
            "ind_large_tbs_name", "ind_medium_tbs_name", "ind_small_tbs_name","tab_large_initial_size", 
            "tab_medium_initial_size", "tab_small_initial_size","tab_sts_initial_size", "ind_large_initial_size",
            "ind_medium_initial_size", "ind_small_initial_size", "tab_large_extent_size", "tab_medium_extent_size",
            "tab_small_extent_size", "tab_sts_extent_size", "ind_large_extent_size", "ind_medium_extent_size", "ind_small_extent_size",
            "tab_large_uniform_size", "tab_medium_uniform_size", "tab_small_uniform_size", "tab_sts_uniform_size",
            "ind_large_uniform_size", "ind_medium_uniform_size", "ind_small_uniform_size", TEMP_TABLESPACE_NAME,
            TEMP_DATAFILE_NAME, TABLESPACE_FOLDER_NAME, "use_bigfile_for_tablespaces" };
   /**
    * Template files to concatenate, filled by the listing methods. The list is static, so it is
    * shared by every instance and is only ever added to in this class.
    */
   private static ArrayList<File> files = new ArrayList<File>();
   /**
    * Version reduced to its major form, e.g. "11g" or "2008", and used in folder names.
    */
   private String version;
   /**
    * Holds the folder name "partitioned" or "nopartition" until customizeScripts overwrites it
    * with an Oracle partition clause.
    */
   private String partitionStr;
   private String hasPartitons;
   /**
    * Path of the main output script; set in customizeScripts and read by createActionItems, so it
    * is null before customizeScripts runs.
    */
   private File outfile = null;

   /**
    * The input stream is the source from which getInputParameters reads the parameter map.
    */
   public ManualSchemaCustomizer(InputStream iIn, PrintStream iOut)
   {
      super(iIn, iOut);
   }
   
   public static void main(String[] args)
   {
	   // In DEBUG mode a fixed set of Oracle sample parameters is fed through System.in instead of
	   // real input.
	   if(args.length > 0 && args[0].equals("DEBUG"))
	   {
	   try{
		   DynamicBufferPrintStream out = new DynamicBufferPrintStream();
     		out.getPrint().print("product PW\ndbms oracle\nos_flavor Windows\nversion 11g\npartitioned true\ndbauserid \ndbapassword *** password ***\nuserid PRECISE_PW_MAN\npassword *** password ***\ntab_large_tbs_name PRECISE_I3_PW_TAB_LARGE\ntab_medium_tbs_name PRECISE_I3_PW_TAB_MEDIUM\ntab_small_tbs_name PRECISE_I3_PW_TAB_SMALL\ntab_large_initial_size 32\ntab_medium_initial_size 32\ntab_small_initial_size 32\ntab_large_uniform_size 2048\ntab_medium_uniform_size 512\ntab_small_uniform_size 80\nind_large_tbs_name PRECISE_I3_PW_IND_LARGE\nind_medium_tbs_name PRECISE_I3_PW_IND_MEDIUM\nind_small_tbs_name PRECISE_I3_PW_IND_SMALL\nind_large_initial_size 32\nind_medium_initial_size 32\nind_small_initial_size 32\ntab_large_extent_size 100\ntab_medium_extent_size 100\ntab_small_extent_size 100\nind_large_uniform_size 1024\nind_large_extent_size 1024\nind_small_extent_size 1024\nind_medium_extent_size 1024\nind_medium_uniform_size 256\nind_small_uniform_size 80\ntab_sts_tbs_name PRECISE_I3_PW_STS\ntab_sts_initial_size 32\ntab_sts_extent_size 1024\ntab_sts_uniform_size 256\ntmp_tbs_name PRECISE_PW_MAN_TMP\ntmp_dbf_name PRECISE_PW_MAN_TMP.dbf\ntableSpaceFolder D:\\Oracle11g2\\oradata\\orclhost workstation-1.example\nport 1521\nsid ORCL\nfocal-admin-mode none\nserver-operation none\ni3-root D:\\QA3_Oracle_Manual_3 \nserver-name workstation-1.example\n");
		   // System.in is replaced before the customizer is built at the next step, so the sample
		   // parameters become its input.
		   System.setIn(new EnhancedString(out.getResultString()).getInputStream());
	   }catch (Exception e1) {
		e1.printStackTrace();
	}
	   }
      ManualSchemaCustomizer scriptCustomizer = new ManualSchemaCustomizer(System.in, System.out);
      scriptCustomizer.createSchema();
   }
   
   /**
    * Lists the template files for one dbms/version/partition combination. The scan starts at root
    * + separator + filter, for example root/oracle11g/partitioned. Plain files whose path contains
    * the filter are added to files, and subfolders are walked by listFilesInDir.
    */
   private void listFilesRecursive(String fileName, String filter) {
	      File dir = new File(new StringBuffer(fileName).append(File.separator).append(filter).toString());
	      for (File file : dir.listFiles()) {
	         if (file.isDirectory()) {
	        	 listFilesInDir(file, filter);
	         }else if((file.getPath().contains(filter))){
	            	files.add(file);
	         }
	      }
	      
	  }

   /**
    * Depth-first walk that adds every plain file whose path contains the filter. listFiles gives
    * no fixed order, so the list is sorted later in customizeScripts.
    */
   private void listFilesInDir(File dir, String filter) {
	      for (File file : dir.listFiles()) {
	         if (file.isDirectory()) {
	        	 listFilesInDir(file, filter);
	         }else if((file.getPath().contains(filter))){
	            	files.add(file);
	         }
	      }
	  }
   
   /**
    * Builds the MSSQL command that creates the database if it does not exist yet.
    * @return - database creation string, or <code>null</code> if a required parameter is missing
    */
   private String createDatabase() {
	   // Each required MSSQL value is both checked and stored into its inherited field. The first
	   // missing one is reported and ends the build with null, and fields after it keep their
	   // earlier values.
	   if((sid = parameters.get("sid")) == null){
			reportMissingParameter("sid");
			return null;
	   }
	   if((dataPath = parameters.get("data-path")) == null){
			reportMissingParameter("data-path");
			return null;
	   }
	   if((dataSize = parameters.get("data-size")) == null){
			reportMissingParameter("data-size");
			return null;
	   }
	   if((dataGrowth = parameters.get("data-growth")) == null){
			reportMissingParameter("data-growth");
			return null;
	   }
	   if((logPath = parameters.get("log-path")) == null){
			reportMissingParameter("log-path");
			return null;
	   }
	   if((logSize = parameters.get("log-size")) == null){
			reportMissingParameter("log-size");
			return null;
	   }
	   if((logGrowth = parameters.get("log-growth")) == null){
			reportMissingParameter("log-growth");
			return null;
	   }
	   if((collation = parameters.get("collation")) == null){
			reportMissingParameter("collation");
			return null;
	   }
	   
	   // The IF NOT EXISTS guard lets the script run again against a server where the database
	   // already exists.
	   StringBuffer createDB = new StringBuffer(new StringBuffer("IF NOT EXISTS (SELECT * FROM sys.databases WHERE name = N'").append(sid)
			.append("')\nBEGIN\n").toString()); 
	   createDB.append(new StringBuffer("CREATE DATABASE [").append(sid).append("] ON PRIMARY\n").toString());
	   String logName = new StringBuffer().append(sid).append("_log").toString();
	   // Example: sid PW, data-path D:\data, data-size 100 and data-growth 10 give "(NAME = N'PW',
	   // FILENAME = N'D:\data\PW.mdf' , SIZE = 100 MB , FILEGROWTH = 10 MB)".
	   createDB.append(new StringBuffer("(NAME = N'").append(sid).append("', FILENAME = N'").append(dataPath).append("\\").append(sid).append(".mdf' , SIZE = ")
			.append(dataSize).append(" MB , FILEGROWTH = ").append(dataGrowth).append(" MB)\n").toString());
	   // A filegroup clause, with a data file of its own, is added only for a filegroup set and
	   // not named PRIMARY; it comes before the log.
	   if (!(filegroupName == null) && !filegroupName.equals("PRIMARY")) {
		   // filegroupName is inherited and is not set in this class. For sid PW and filegroup
		   // STATS the extra data file is PW_STATS.ndf, which takes the same size and growth as
		   // the primary file.
		   String fgFileName = sid + "_" + filegroupName;
		   createDB.append(new StringBuffer(",FILEGROUP [").append(filegroupName).append("] (NAME = N'").append(fgFileName).append("', FILENAME = N'").append(dataPath).append("\\").append(fgFileName).append(".ndf' , SIZE = ")
				.append(dataSize).append(" MB , FILEGROWTH = ").append(dataGrowth).append(" MB)\n").toString());
	   }
	   // The log file is named sid_log.ldf, and its growth is written as a percentage, unlike the
	   // data growth, which is in MB.
	   createDB.append(new StringBuffer("LOG ON (NAME = N'").append(logName).append("', FILENAME = N'").append(logPath).append("\\").append(logName).append(".ldf' , SIZE = ")
	        .append(logSize).append(" MB , FILEGROWTH = ").append(logGrowth).append(" %)\n").toString());
	   createDB.append(new StringBuffer(" COLLATE ").append(collation).toString());
	   // "go" ends the batch, so the following "Use [sid]" runs only after the CREATE DATABASE
	   // batch.
	   createDB.append("\nEND\ngo\n");
	   return createDB.toString();
	   
   }
   
   private void customizeScripts() throws PssInternalException {
      // Progress starts at 0 and reaches 80 at the end of this method; createSchema's done call
      // finishes it.
      m_outputHandler.reportProgress(0, 100);
      // The main output goes to root/customer-specific/<dbmsType><version>/<partition
      // folder>/install_precise_schema.sql, for example
      // .../customer-specific/oracle11g/partitioned/install_precise_schema.sql. dbmsType is used
      // here exactly as given.
      outfile = new File(new StringBuffer().append(MANUAL_SCHEMA_SCRIPTS_PATH).append(PATH_SEPERATOR).append("customer-specific")
            .append(PATH_SEPERATOR).append(dbmsType).append(version).append(PATH_SEPERATOR).append(partitionStr)
            .append(PATH_SEPERATOR).append("install_precise_schema.sql").toString());
      // Each output file is written piece by piece below, so any file left by an earlier run is
      // removed first and the result holds only this run's commands.
      if (outfile.exists()) {
         outfile.delete();
      }
      EnhancedFile output = new EnhancedFile(outfile);
      // The filter lowercases the dbms name, e.g. "oracle11g" + separator + "partitioned". It is
      // built before the loop, so the later overwrite of partitionStr does not change it.
      String filter = new StringBuffer(EnhancedString.lower(dbmsType)).append(version).append(PATH_SEPERATOR).append(partitionStr).toString();
      listFilesRecursive(MANUAL_SCHEMA_SCRIPTS_PATH, filter);

      // Receives only the IN4_install_ scripts.
      File proxyOutfile = new File(new StringBuffer().append(MANUAL_SCHEMA_SCRIPTS_PATH).append(PATH_SEPERATOR).append("customer-specific")
              .append(PATH_SEPERATOR).append(dbmsType).append(version).append(PATH_SEPERATOR).append(partitionStr)
              .append(PATH_SEPERATOR).append("install_precise_proxy_sch.sql").toString());
      if (proxyOutfile.exists()) {
         proxyOutfile.delete();
      }
      EnhancedFile proxyOutput = new EnhancedFile(proxyOutfile);
      
      // Receives everything the main script gets plus the IN3_install_ scripts.
      File genericOutfile = new File(new StringBuffer().append(MANUAL_SCHEMA_SCRIPTS_PATH).append(PATH_SEPERATOR).append("customer-specific")
              .append(PATH_SEPERATOR).append(dbmsType).append(version).append(PATH_SEPERATOR).append(partitionStr)
              .append(PATH_SEPERATOR).append("install_precise_generic_sch.sql").toString());
      if(genericOutfile.exists()){
    	  genericOutfile.delete();
      }
      EnhancedFile genericOutput = new EnhancedFile(genericOutfile);
      // The key set also includes the keys derived in getInputParameters, such as use_big_file and
      // the *_dbf_name entries.
      Set<String> keySet = parameters.keySet();
      // For MSSQL, both the main and the generic script begin with the header, the CREATE DATABASE
      // block and a switch into the new database. Both reuse the same createDatabase result.
      if(dbmsType.equalsIgnoreCase("mssql")){
    	  String createDbStr = createDatabase();
    	  output.createWithData("--\n-- This script contains the commands to create database schema of the PW.\n--\n" , true);
    	  output.createWithData(createDbStr, true);
    	  output.createWithData(new StringBuffer("Use [").append(sid).append("]\ngo\n").toString(), true);
    	  
    	  genericOutput.createWithData("--\n-- This script contains the commands to create database schema of the PW.\n--\n" , true);
    	  genericOutput.createWithData(createDbStr, true);
    	  genericOutput.createWithData(new StringBuffer("Use [").append(sid).append("]\ngo\n").toString(), true);
      }
      Comparator<File> mssfc = new ManualSchemaScriptFileComparator();
      // Sorting with ManualSchemaScriptFileComparator fixes the order in which the scripts are
      // concatenated, which the directory listing alone does not.
      Collections.sort(files, mssfc);
      for (Iterator<File> iter = files.iterator(); iter.hasNext();) {
           File file = iter.next();
           
           //Proxy and generic-only scripts get their header further below.
           if(!(file.getName().startsWith("IN3_install_") || file.getName().startsWith("IN4_install_"))){
	           output.createWithData(new StringBuffer("\n--\n-- Commands of script: ").append(file.getName()).append("\n--\n\n").toString(), true);
	           genericOutput.createWithData(new StringBuffer("\n--\n-- Commands of script: ").append(file.getName()).append("\n--\n\n").toString(), true);
           }
         EnhancedFile scriptFile = new EnhancedFile(file.getPath());
         String  scriptFileStr = null;
         
         String  replacedCmd = null;
         // The whole template is read into memory, and all substitution happens on that string.
         scriptFileStr = scriptFile.getAllData();
         if(dbmsType.equalsIgnoreCase("oracle")){
	         EnhancedString commands = new EnhancedString(scriptFileStr);
        
	         if(file.getName().startsWith("PW_install_oracle")){
	        	 // Replace the partition clause of the script with a single partition whose high value
	        	 // is one second after the end of the current day.
				Timestamp currentTime = new Timestamp((long) (I3Time.getTime() - 3.6E06 * HourOfOffSet.getHourOfOffSet()));
				Timestamp partitionHighValueTimestamp = DateUtil.addSecs(DateUtil.getEndOfDayInLocalTime(currentTime), 1);
				// Timestamp.toString starts with "yyyy-mm-dd hh:mm:ss". Its first 19 characters,
				// with '-', ':' and ' ' turned into '_', give a name of the form
				// PWJH_yyyy_mm_dd_hh_mm_ss.
				String partitionName = new StringBuffer("PWJH_").append(partitionHighValueTimestamp.toString().substring(0, 19).replace('-', '_').replace(':', '_').replace(' ', '_')).toString();
				// partitionStr no longer holds the folder name after this step; the output paths
				// and the filter were already built from it.
				partitionStr = new StringBuffer("PARTITION BY RANGE(PWJH_BEGIN_TIMESTAMP)(\n")
				   .append("PARTITION ").append(partitionName).append(" VALUES LESS THAN (").append(OracleDateUtil.getOracleToDate(partitionHighValueTimestamp))
				   .append(")").append(")").toString();
				
				// The replaced region runs from this marker to 25 characters past the start of the
				// first date mask after it. The mask is 21 characters long, so the 4 characters
				// that follow it are included too. A template with this name must contain both
				// markers; otherwise indexOf returns -1 and substring throws.
				int start = scriptFileStr.indexOf("PARTITION BY RANGE(PWJH_BEGIN_TIMESTAMP)");
				String stringToReplace = scriptFileStr.substring(start, scriptFileStr.indexOf("yyyy-mm-dd:hh24:mi:ss", start) + 25);
	
		         replacedCmd = commands.replaceAll(stringToReplace, partitionStr);
		         commands = new EnhancedString(replacedCmd);
	         }
		     
	         
	         // Each key becomes a %%key%% placeholder, e.g. %%userid%% is replaced by the userid
	         // value. commands is rebuilt after every key, so the replacements add up, and
	         // replacedCmd ends up holding the fully substituted script.
	         for (String key : keySet) {
	            replacedCmd = commands.replaceAll(new StringBuffer().append("%%").append(key).append("%%").toString(),
	                  parameters.get(key));
	            commands = new EnhancedString(replacedCmd);
	         }
	         // Routing: IN4_install_ scripts go only to the proxy script and IN3_install_ scripts
	         // only to the generic script. Each of these gets its header here. All other scripts
	         // go to both the main and the generic script.
	         if(file.getName().startsWith("IN4_install_")){
	           proxyOutput.createWithData(new StringBuffer("\n--\n-- Commands of script: ").append(file.getName()).append("\n--\n\n").toString(), true);
	           proxyOutput.createWithData(new StringBuffer(replacedCmd).append("\n").toString(), true);
	         }
	         else if(file.getName().startsWith("IN3_install_")){
		           genericOutput.createWithData(new StringBuffer("\n--\n-- Commands of script: ").append(file.getName()).append("\n--\n\n").toString(), true);
		           genericOutput.createWithData(new StringBuffer(replacedCmd).append("\n").toString(), true);
		         }
	         else{
	        	 output.createWithData(new StringBuffer(replacedCmd).append("\n").toString(), true);
	        	 genericOutput.createWithData(new StringBuffer(replacedCmd).append("\n").toString(), true);
	         }
	         
	       //After each DBA script, switch the connection to the PW schema owner
	         if(file.getName().startsWith("DBA_install")){
	        	 //The command to connect to the PW user
	        	 String switchUserCmd = "\n-- Switch from DBA user to PW schema owner user.\n";
	        	 // The connect line is "conn <userid>/<password>", so the scripts that follow a
	        	 // DBA script run as the schema owner rather than the DBA.
	        	 switchUserCmd = new StringBuffer().append(switchUserCmd).append("conn ").append(parameters.get("userid")).append("/").
	        			 append(parameters.get("password")).toString();
	        	 output.createWithData(new StringBuffer().append(switchUserCmd).append("\n").toString(), true);
	        	 genericOutput.createWithData(new StringBuffer().append(switchUserCmd).append("\n").toString(), true);
	         }

         }else{
        	 // This branch needs stats-fg-name in the parameters, because its value is compared
        	 // with "PRIMARY" without a null check.
        	 String userFilegroup = parameters.get("stats-fg-name");
	         EnhancedString commands = new EnhancedString(scriptFileStr);
	         if(!userFilegroup.equals("PRIMARY")){
			         // Every "[PRIMARY]" in the template is redirected to the chosen filegroup;
			         // for a value of STATS it becomes "[STATS]". The replacement is made before
			         // the %%key%% pass.
			         replacedCmd = commands.replaceAll("[PRIMARY]",new StringBuffer().append("[").append(userFilegroup).append("]").toString());
			         commands = new EnhancedString(replacedCmd);
	         }
	         for (String key : keySet) {
	            replacedCmd = commands.replaceAll(new StringBuffer().append("%%").append(key).append("%%").toString(),
	                  parameters.get(key));
	            commands = new EnhancedString(replacedCmd);
	         }
	         if(file.getName().startsWith("IN4_install_")){
	           proxyOutput.createWithData(new StringBuffer("\n--\n-- Commands of script: ").append(file.getName()).append("\n--\n\n").toString(), true);
	           proxyOutput.createWithData(new StringBuffer(replacedCmd).append("\n").toString(), true);
	         }
	         else if(file.getName().startsWith("IN3_install_")){
		           genericOutput.createWithData(new StringBuffer("\n--\n-- Commands of script: ").append(file.getName()).append("\n--\n\n").toString(), true);
		           genericOutput.createWithData(new StringBuffer(replacedCmd).append("\n").toString(), true);
		         }
	         else{
	        	 output.createWithData(new StringBuffer(replacedCmd).append("\n").toString(), true);
	        	 genericOutput.createWithData(new StringBuffer(replacedCmd).append("\n").toString(), true);
	         }         
         }
      }
      m_outputHandler.reportProgress(80, 100);
   }

   /**
    * Only checks that each named key is present in parameters; nothing is stored. It reports the
    * first missing key and returns false without checking the rest.
    */
   private boolean validateAndStoreInputParams(String[] paramsNames) {
	   String paramName;
	   String paramValue;
	   
	   for (int i = 0; i < paramsNames.length; i++) {
		   paramName = paramsNames[i];
		   paramValue = parameters.get(paramName);
		   if (paramValue == null) {
			   reportMissingParameter(paramName);
			   return false;
		   }
	   }
	   
	   return true;
   }

  
   /**
	 * Reads and validates the input parameters, maps the version to its major version
	 * and, for Oracle, stores the data file names in the parameters and in the registry.
	 * 
	 * @return <code>false</code> if the parameters are missing or incomplete.
	 */
   private boolean getInputParameters() throws PssInternalException {
      m_localLogger.fine("start setInputParameters");

      // Parameters are read from the stream only when one was given; otherwise the inherited map
      // is used as it stands.
      if (in != null) {
         m_localLogger.fine("input stream is not null");
         parameters = ParametersReader.getParameterAsMap(in, out);
      }

      if (parameters == null) {
         m_localLogger.fine("parameters is null and exit the setInputParameters");
         reportGeneralError("No paramater was sent fot manual schema script creation process.", null);
         return false;
      }

      //Create Manual Schema Part of Registry
      m_localLogger.fine("creating focalpoint.xml file");
      // The registry folder is created before validation, so it exists even when the parameters
      // later prove incomplete.
      QuickRegistry.createDir("/registry/products/pw/focalpoint/");
 
      //Get General 
      if(!validateAndStoreInputParams(generalParamsNames)){
        m_localLogger.severe("6600005", "Missing parameter for manual schema install process.", null);
        reportGeneralError("Missing parameter for manual schema install process.", null);
        return false;
      }
      // Both values are non-null here because the general keys were just validated.
      dbmsType = parameters.get(DBMS_TYPE);
      version = parameters.get(MANUAL_SCHEMA_VERSION);
      
      if (dbmsType.equalsIgnoreCase("oracle")) {
    	  // Map the version string to the major version only.
          if (version.startsWith("8")) {
              version = "8i";

          } else if (version.startsWith("9")) {
              version = "9i";
              
          } else if (version.startsWith("10")) {
              version = "10g";
              
          } else if (version.startsWith("11")) {
              version = "11g";
              
          } else if (version.startsWith("12")) {
              version = "12c";
          }
      } else if (dbmsType.equalsIgnoreCase("mssql")) {
    	  // Map the version string to the major version only.
          if (version.startsWith("2000")) {
              version = "2000";
              
          } else if (version.startsWith("2005")) {
              version = "2005";
              
          } else if (version.startsWith("2008")){
              version = "2008";
              
          } else if (version.startsWith("2012")) {
              version = "2012";
          } else if (version.startsWith("2014")) {
              version = "2014";
          } 
      } else if(dbmsType.equalsIgnoreCase("udb")){
    	  
      }
      
      hasPartitons = parameters.get(MANUAL_SCHEMA_USE_PARTITIONS);
      // Only the exact lowercase string "true" selects the partitioned scripts; any other value,
      // "TRUE" included, selects nopartition.
      if(hasPartitons.equals("true")){
    	  partitionStr = "partitioned";
      }else{
    	  partitionStr = "nopartition";
      }
      
      
      //Get ORACLE Params
      if(dbmsType.equalsIgnoreCase("oracle")){
          // The Oracle-only keys are checked only after the partition folder is chosen; a missing
          // one stops the run here.
          boolean valid = validateAndStoreInputParams(oracleParamsNames);
          if(!valid){
              m_localLogger.severe("6600005", "Missing parameter for manual schema install process.", null);
              reportGeneralError("Missing parameter for manual schema install process.", null);
              return false;     	  
          }
      
          // The value is non-null here because it was validated as an Oracle key. The derived
          // use_big_file key holds "BIGFILE" or an empty string, so a %%use_big_file%% placeholder
          // either adds that keyword or disappears.
          String useBigFile = parameters.get("use_bigfile_for_tablespaces");
          if(useBigFile != null && useBigFile.equals("true")){
        	  parameters.put("use_big_file","BIGFILE");
          }else{
        	  parameters.put("use_big_file","");
          }
          
          //Store the data file names in the parameters and in the registry.
          m_localLogger.fine("writing oracle data files names to focalpoint.xml file");
          // Each data file name is its tablespace name plus ".dbf"; for example, a
          // tab_large_tbs_name of X_TAB_LARGE gives X_TAB_LARGE.dbf. The name is put in the
          // parameters, so templates can use %%tab_large_dbf_name%%, and also under the registry's
          // focalpoint/database node.
          String paramValue = parameters.get("tab_large_tbs_name");
          parameters.put("tab_large_dbf_name", new StringBuffer().append(paramValue).append(".dbf").toString());
          QuickRegistry.setValue("/registry/products/pw/focalpoint/database/tab_large_dbf_name", new StringBuffer().append(paramValue).append(".dbf").toString());
          paramValue = parameters.get("tab_medium_tbs_name");
          parameters.put("tab_medium_dbf_name", new StringBuffer().append(paramValue).append(".dbf").toString());
          QuickRegistry.setValue("/registry/products/pw/focalpoint/database/tab_medium_dbf_name", new StringBuffer().append(paramValue).append(".dbf").toString());
          paramValue = parameters.get("tab_small_tbs_name");
          parameters.put("tab_small_dbf_name", new StringBuffer().append(paramValue).append(".dbf").toString());
          QuickRegistry.setValue("/registry/products/pw/focalpoint/database/tab_small_dbf_name", new StringBuffer().append(paramValue).append(".dbf").toString());
          paramValue = parameters.get("tab_sts_tbs_name");
          parameters.put("tab_sts_dbf_name", new StringBuffer().append(paramValue).append(".dbf").toString());
          QuickRegistry.setValue("/registry/products/pw/focalpoint/database/tab_sts_dbf_name", new StringBuffer().append(paramValue).append(".dbf").toString());
          paramValue = parameters.get("tab_infra_tbs_name");
          parameters.put("tab_infra_dbf_name", new StringBuffer().append(paramValue).append(".dbf").toString());
          QuickRegistry.setValue("/registry/products/pw/focalpoint/database/tab_infra_dbf_name", new StringBuffer().append(paramValue).append(".dbf").toString());
          paramValue = parameters.get("ind_large_tbs_name");
          parameters.put("ind_large_dbf_name", new StringBuffer().append(paramValue).append(".dbf").toString());  
          QuickRegistry.setValue("/registry/products/pw/focalpoint/database/ind_large_dbf_name", new StringBuffer().append(paramValue).append(".dbf").toString());
          paramValue = parameters.get("ind_medium_tbs_name");
          parameters.put("ind_medium_dbf_name", new StringBuffer().append(paramValue).append(".dbf").toString());
          QuickRegistry.setValue("/registry/products/pw/focalpoint/database/ind_medium_dbf_name", new StringBuffer().append(paramValue).append(".dbf").toString());
          paramValue = parameters.get("ind_small_tbs_name");
          parameters.put("ind_small_dbf_name", new StringBuffer().append(paramValue).append(".dbf").toString());
          QuickRegistry.setValue("/registry/products/pw/focalpoint/database/ind_small_dbf_name", new StringBuffer().append(paramValue).append(".dbf").toString());
      }
      
      return true;

   }
   
   /**
    * Entry point. Incomplete parameters end the run after the error is reported, with no progress,
    * done signal or action items. A PssInternalException from either step is reported through
    * reportGeneralError.
    */
   public void createSchema() 
   {
      try
      {
         if (!getInputParameters()) // Read input parameters and setup the registry.
         {
            return;
         }
         customizeScripts();

         // Must follow customizeScripts, since the first action item names outfile's path.
         createActionItems();
         m_outputHandler.done();
      }
      catch(PssInternalException e)
      {
         reportGeneralError(e.getMessage(), e);
      }
   }

   /**
    * Logs the failure with the throwable and shows message 8553 with the given text in its
    * %message% slot.
    */
   private void reportGeneralError(String origMessage, Throwable e) {
      m_localLogger.severe("6600005", "general error", null, e);
      UiMessage message = new UiMessage(8553, "Fail to create manual schema script. The following error occurred: %message%.");
      message.setParameterSafe("message",origMessage);
      reportError(message);
   }

   /**
    * Reports three manual follow-up steps in order: run the main script, run the schema defaults
    * script, then initialise the Alerts settings. Only the main script's path is filled into a
    * message.
    */
   private void createActionItems() {
      UiMessage actionItem1 = new UiMessage(8554, "Run the manual schema creation script.~~"
                                                   + "To create the PMDB schema, the schema creation "
                                                   + "script must be run manually.~~"
                                                   + "Open SQLPlus/Management Studio,  connect to your PMDB, and "
                                                   + "run the following script: %file%.");
      actionItem1.setParameterSafe("file", outfile.getPath());
      UiMessage actionItem2 = new UiMessage(8555, "Run the schema defaults script.~~"
                                                   + "To insert the initial values in the PMDB tables, "
                                                   + "the schema defaults script must be run.~~"
                                                   + "Run the script products\\pw\\bin\\schemaDefaults.bat " 
                                                   + "on Windows or ./products/pw/bin/schemaDefaults.sh on UNIX.");
      UiMessage actionItem3 = new UiMessage(8556, "Finalize the Alerts installation.~~"
                                                   + "To complete the framework, the manual installation "
                                                   + "of the Alerts settings must be initialized.~~"
                                                   + "Run the script products\\pw\\bin\\pspw_manual_alerts_self_attach.bat " 
                                                   + "on Windows or ./products/pw/bin/pspw_manual_alerts_self_attach.sh on unix.");
      m_outputHandler.reportActionItem(actionItem1);
      m_outputHandler.reportActionItem(actionItem2);
      m_outputHandler.reportActionItem(actionItem3);
   }

 
}
