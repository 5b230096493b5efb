/*
 * Runs verification checks against the database behind the "pw" connection pool and writes
 * diagnostic reports from it. The entry point serverClassFunction drains the request and calls
 * checkAvailableSize, which runs isTablespaceFull and then compares size estimates with
 * returnAvailableDiskSize; printResult then turns the messages gathered by addMsg in infoList into
 * a +SUCCESS or +FAIL reply. Each collect method reads one registry flag under PW_PARAMS and runs
 * a named predefined request from ps_pw_predefined_queries.xml through QueriesBuilder. The display
 * methods read a flag, fetch rows through a predefined request, a stored procedure or a direct
 * query, and overwrite a text report under logs/, except the memory check, which only logs.
 * infoList belongs to the instance and is never cleared, while the static isFileHandlerError
 * carries the cause of a disk-check failure from returnAvailableDiskSize to checkAvailableSize.
 */
package com.sydalia.pw.verify;

import com.sydalia.pw.manager.WarehouseStatus;
import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.connectionpool.ConnectionPoolException;
import com.sydalia.shared.dbms.utils.InstallParamsManager;
import com.sydalia.shared.pw.DBType;
import com.sydalia.shared.retriever.QueriesBuilder;
import com.sydalia.shared.util.communication.CommunicationException;
import com.sydalia.shared.util.communication.ServerClassDataInterface;
import com.sydalia.shared.util.communication.ServerClassInterface;
import com.sydalia.shared.util.db.Server;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.files.FilesHandler;
import com.sydalia.shared.util.logger.LogService;
import com.sydalia.shared.util.logger.Logger;
import com.sydalia.shared.util.registry.QuickRegistry;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import org.jdom.Document;
import org.jdom.Element;

/**
 * Implements ServerClassInterface so the communication layer can call serverClassFunction; a new
 * instance starts with an empty message list.
 */
public class WarehouseIVP implements ServerClassInterface {
    
    /**
     * Singleton status object shared by every instance; only its isFaultStatus result is
     * consulted, and only at the end of serverClassFunction.
     */
    private static WarehouseStatus  pwStatus  = WarehouseStatus.getInstance();
    /**
     * Pool manager obtained in the constructor; it stays null if ConnectionManager.getInstance
     * throws there. returnAvailableDiskSize, isTablespaceFull and checkAvailableSize use this
     * field, whereas the display methods and the memory check call ConnectionManager.getInstance()
     * themselves.
     */
    private ConnectionManager cm = null;
    /**
     * Set to true by returnAvailableDiskSize when no FilesHandler can be built for the database
     * host; checkAvailableSize's exception handler reads it to choose between a finer and a
     * warning log entry and then resets it. Being static, it is shared by all instances.
     */
    private static boolean isFileHandlerError = false;
    
    /**
     * Reply messages stored flat in groups of three: code, description, then a Properties of
     * parameters or null. Only addMsg appends, which keeps the length a multiple of three as
     * printResult's stride requires; nothing removes entries, so a reused instance reports earlier
     * messages again.
     */
    private ArrayList<Serializable> infoList = new ArrayList<Serializable>();        
    /**
     * Means the disk space could not be measured. returnAvailableDiskSize returns it or the
     * literal -1, which is the same value, and checkAvailableSize then only logs instead of adding
     * a message.
     */
    public static final int CHECK_FAILED = -1;
    /**
     * Minimum free disk space in megabytes: checkAvailableSize compares diskSize/1024 against it,
     * with diskSize in kilobytes, so 40 means at least 40960 KB. The 8204 message text hard-codes
     * the same 40.
     */
    public static final int MIN_DISK_SIZE = 40;
    /**
     * Name of the child element that getMaxPercentageAllowed reads from the MAX_PRECENT_URL
     * registry tree.
     */
    private static final String MAX_PRECENT  = "ivp-max-storage-precent";
    /**
     * Each of these keys is appended to PW_PARAMS to form a full registry path, for example
     * PW_PARAMS + COLLECT_HEAVY_STATEMENTS; the collect and display methods compare the value with
     * the exact, case-sensitive string "true".
     */
    public static final String COLLECT_HEAVY_STATEMENTS  = "ivp-collect-heavy-statements";
    public static final String DISPLAY_HEAVY_STATEMENTS  = "ivp-display-heavy-statements";
    public static final String COLLECT_MISSING_INDEXES  = "ivp-collect-missing-indexes";
    public static final String DISPLAY_MISSING_INDEXES  = "ivp-display-missing-indexes";
    /**
     * Value passed unchanged as the only string argument of the getMissingIndexes procedure.
     */
    public static final String MISSING_INDEXES_THRESHOLD  = "ivp-missing-indexes-threshold";
    public static final String COLLECT_RECOMPILED_STATEMENTS  = "ivp-collect-recompiled-statements";
    public static final String DISPLAY_RECOMPILED_STATEMENTS  = "ivp-display-recompiled-statements";
    public static final String COLLECT_EXCESSIVE_COMPILATATIONS = "ivp-collect-excessive_compilatations";
    public static final String DISPLAY_EXCESSIVE_COMPILATATIONS = "ivp-display-excessive_compilatations";
    public static final String COLLECT_BUFFER_DESCRIPTORS  = "ivp-collect-buffer-descriptors";
    public static final String DISPLAY_BUFFER_DESCRIPTORS  = "ivp-display-buffer-descriptors";
    /**
     * Read by displayBufferCachePressure as an integer and compared with the current page life
     * expectancy counter; the report is written when the counter is lower.
     */
    public static final String BUFFER_CACHE_PRESSURE_THRESHOLD  = "ivp-buffer-cache-pressure-threshold";
    public static final String COLLECT_LOCKS   = "ivp-collect-locks";
    public static final String DISPLAY_LOCKS   = "ivp-display-locks";
    public static final String COLLECT_DB_ERRORS   = "ivp-collect-db-errors";
    public static final String DISPLAY_DB_ERRORS   = "ivp-display-db-errors";
    /**
     * Gates displaySQLServerAndSystemMemoryStatus, which logs its finding instead of writing a
     * report file.
     */
    public static final String DISPLAY_MEMORY_STATUS   = "ivp-display-memory-status";
    public static final String COLLECT_DEADLOCKS   = "ivp-collect-deadlocks";
    public static final String DISPLAY_DEADLOCKS   = "ivp-display-deadlocks";
    /**
     * Read by getIvpTimeToSave, which returns "7" when the registry lookup throws.
     */
    public static final String TIME_TO_SAVE = "ivp-time-to-save";
    public static final String MAX_PRECENT_URL = "registry/products/pw/parameters";
    /**
     * Ends with a slash so the key constants above can be concatenated onto it directly;
     * MAX_PRECENT_URL is the same path without the slash.
     */
    public static final String PW_PARAMS = "registry/products/pw/parameters/";
    public static final String PW_FOCALPOINT = "registry/products/pw/focalpoint/database/";
    
    /**
     * Shared by static and instance methods; unreadable registry values are logged at info level
     * before the method returns, while failures in the checks go out at fine, config, warning or
     * severe.
     */
    private static Logger logger = LogService.loadLogger("com.sydalia.pw.verify", null, "PW", "FP", null, null, false, null);
    
    /**
     * Only acquires the pool singleton; a ConnectionPoolException is ignored and leaves cm null.
     */
    public WarehouseIVP() {
        try {
            cm = ConnectionManager.getInstance();
        } catch(ConnectionPoolException cpe) {
            
        }
        
    }
    
    /**
     * Appends one message as three consecutive entries. params may be null, and printResult then
     * prints only the code and description line; placeholders such as %precent% stay in the
     * description as written, with their values carried in params.
     */
    private void addMsg(String msgCode, String msgDesc, Properties params) {
        infoList.add(msgCode);
        infoList.add(msgDesc);
        infoList.add(params);
        
    }
    
    
    /**
     * Writes the reply: "+SUCCESS" alone when infoList is empty, otherwise "+FAIL" followed by one
     * "+code : description" line per message and one "+ PARAM name=value" line per parameter. For
     * a single 8205 message with totalSize=12000 and maxPrecent=95 it prints +FAIL, the 8205 line,
     * then a PARAM line for each of the two values.
     */
    private void printResult(PrintStream ps) {
        if (infoList.size() == 0) {
            ps.println("+SUCCESS");
            
        }
        else {
            ps.println("+FAIL");
            // Steps from one code entry to the next; i+1 and i+2 exist because addMsg always adds
            // full triples.
            for (int i = 0; i < infoList.size(); i= i+3) {
                ps.println("+"+infoList.get(i)+ " : "+infoList.get(i+1));
                // The third slot holds whatever addMsg was given, a Properties or null.
                Properties params = (Properties)infoList.get(i+2);
                
                if (params != null) {
                    // Properties is hash based, so the PARAM lines may come out in any order, not
                    // in the order setProperty was called.
                    Enumeration<?> paramsEnum = params.propertyNames();
                    while (paramsEnum.hasMoreElements()) {
                        String paramName = (String)paramsEnum.nextElement();
                        ps.println("+ PARAM "+ paramName + "=" + params.getProperty(paramName));
                    }
                }
            }
        }
    }
    
    
    /**
     * Called by the communication layer for a verify request: the request content is read and
     * dropped, then only the size and status checks run before the reply is printed. None of the
     * collect or display methods is called from here.
     */
    public void serverClassFunction(ServerClassDataInterface myData) throws CommunicationException {
        
        
        // Drains the input stream in 1000-byte chunks until end of stream so the whole request is
        // consumed before replying; the bytes are never examined, and an IOException only stops
        // the draining.
        byte [] b = new byte[1000];   
        InputStream is = myData.getInputStream(); 
        try {
            
            while (is.read(b) != -1) {
            }
            
            
        } catch (IOException io) {}
        
        // Reply channel; printResult writes every line through it.
        PrintStream ps = new PrintStream( myData.getOutputStream() );             
        // Starts true so that if checkAvailableSize throws, the status check below still runs.
        boolean availSize = true;
        
        try {
            // Messages added before an exception stay in infoList and are still printed; failures
            // inside checkAvailableSize(int) are logged there before being rethrown, and the
            // exception is dropped here.
            availSize = checkAvailableSize();
        }
        catch (Exception ex) {
            
        }
        
        // Message 8225 is added only when checkAvailableSize did not return false (it returned
        // true or threw) and pwStatus.isFaultStatus() is true.
        if( availSize && pwStatus.isFaultStatus() ) {
            addMsg("8225", "#PW# database is not responding. Check if the database can be connected.", null );
        }
        
        // Must come last, because it reads everything the checks above put into infoList.
        printResult( ps );
        
    }
    
    
    /**
     * Returns free disk space in kilobytes for the database files: free space is summed over the
     * distinct folders of each tablespace and the smallest tablespace sum is returned. Returns -1
     * (CHECK_FAILED) when the host has no port, building Server throws, a folder starts with '+',
     * or one folder's free space can't be read; throws when FilesHandler can't be created or a
     * query fails. Each early return frees the statement and connection itself, since a return
     * does not pass through the outer catch.
     */
    public long returnAvailableDiskSize() throws Exception {
        Statement stmt  = null;
        Connection con = null;
        ResultSet rset = null;
        long diskSize = 0;
        long minDiskSize = 0;
        try {
            
            FilesHandler fh = null;
            con = cm.getConnection("pw");
            stmt = con.createStatement();
             // Install parameters supply both the tablespace names for the Oracle query and the
             // db_server host used for the file checks.
             InstallParamsManager ipm= new InstallParamsManager();
            HashMap<String,String> parameters = ipm.getParams();
            String largeTablespaceName = parameters.get("tab_large_tbs_name");
            String mediumTablespaceName = parameters.get("tab_medium_tbs_name");
            String smallTablespaceName = parameters.get("tab_small_tbs_name");
             String largeIndTablespaceName = parameters.get("ind_large_tbs_name");
            String mediumIndTablespaceName = parameters.get("ind_medium_tbs_name");
            String smallIndTablespaceName = parameters.get("ind_small_tbs_name");
            String host = parameters.get("db_server");
            // Lower-cased once and used for both the Server port lookup and FilesHandler.
            host = EnhancedString.lower(host);
	        try {
	            // A port of -1, or any exception while building Server, ends the check with -1,
	            // which checkAvailableSize treats as CHECK_FAILED: it logs "Cannot check disk
	            // size" and skips both disk comparisons.
	            if (new Server(host).getPort() == -1) {
	               stmt.close();
	               cm.freeConnection(con);
	               return -1;
	            }
	        }
	        catch (Exception e)
	        	    {
	                stmt.close();
	                cm.freeConnection(con);
	                return -1;
	        	    }

	        // On failure the static flag is set before rethrowing; the outer catch then releases
	        // the statement and connection and rethrows again, and checkAvailableSize logs the
	        // case at finer level instead of warning.
	        try {
	            fh = new FilesHandler(host);	        	
	        }
	        catch (Exception exp) {
            // the database host cannot be accessed for file information, so the disk size cannot be checked
            isFileHandlerError = true;
            throw exp;
	        }
	        
	        // Any database type other than "oracle" takes the SQL Server branch.
	        if(DBType.getPWDBType().equals("oracle"))	//ORACLE
	        {
		        // Lists each distinct folder and tablespace pair for the six table and index
		        // tablespaces. The folder is the file name up to its last backslash; for a path
		        // without one INSTR gives 0, SUBSTR with length -1 yields null and NVL falls back
		        // to the last slash, so '/u01/data/a.dbf' gives '/u01/data'. ORDER BY
		        // TABLESPACE_NAME is required, because the loop below groups rows by spotting a
		        // change of name between consecutive rows.
		        rset = stmt.executeQuery(
		
		                   new StringBuffer()
		                                          .append("SELECT DISTINCT NVL(SUBSTR(FILE_NAME,1, INSTR(FILE_NAME,'\\',-1,1)-1),SUBSTR(FILE_NAME,1, INSTR(FILE_NAME,'/',-1,1)-1)) AS FOLDER, ")
		                                          .append("TABLESPACE_NAME FROM DBA_DATA_FILES WHERE TABLESPACE_NAME IN (")
		                                          .append("'").append(EnhancedString.upper(largeTablespaceName)).append("',")
		                                          .append("'").append(EnhancedString.upper(mediumTablespaceName)).append("',")
		                                          .append("'").append(EnhancedString.upper(smallTablespaceName)).append("',")
		                                          .append("'").append(EnhancedString.upper(largeIndTablespaceName)).append("',")
		                                          .append("'").append(EnhancedString.upper(mediumIndTablespaceName)).append("',")
		                                          .append("'").append(EnhancedString.upper(smallIndTablespaceName)).append("')")
		                                          .append(" ORDER BY TABLESPACE_NAME")
		                                          .toString()
		
		                                         );
	        }
	        else	//MSSQL
	        {
	        	 // Cuts each file name at its last backslash by reversing it: 'D:\data\db.mdf'
	        	 // reverses to 'fdm.bd\atad\:D', CHARINDEX finds the backslash at 7, the substring
	        	 // from 8 is 'atad\:D', and reversing again gives 'D:\data'. Every row gets the
	        	 // constant name 'DUMMY', so all folders form one group and the result is their
	        	 // combined free space.
	        	 rset = stmt.executeQuery("SELECT DISTINCT REVERSE(SUBSTRING(REVERSE(filename),CHARINDEX('\\',REVERSE(filename),1)+1,LEN(filename))) AS FOLDER, 'DUMMY' AS TABLESPACE_NAME FROM sysfiles");
	        }
	        
	        // Starts empty so the first row always counts as a change of tablespace.
	        String lastTbsName = "";
	        
	        while (rset.next()) {
	            
	            String folder = rset.getString(1);
	            
	
	            //  If the folder name begins with a '+' then this is an ASM disk and we cannot do a proper check on it.
	            if (folder.startsWith("+")) {
	                // CHECK_FAILED makes checkAvailableSize skip both disk comparisons rather than
	                // report an error.
	                stmt.close();
	                rset.close();
	                cm.freeConnection(con);
	      	  	  	logger.fine("2000348", "Error getting disk free space information.",null);
	                return CHECK_FAILED;
	            }
	            
	            String tbsName = rset.getString(2);
	            // On a change of tablespace the previous sum is folded into minDiskSize, where 0
	            // counts as not set yet. With rows A:/u1 (100 KB free), A:/u2 (50), B:/u3 (80):
	            // the first row folds 0 and min stays 0; A sums to 150; at B min is still 0 so it
	            // becomes 150 and the sum restarts, reaching 80; the fold after the loop lowers
	            // min to 80.
	            if (!tbsName.equals(lastTbsName)){
	            	if( (diskSize < minDiskSize) || minDiskSize == 0 )
	            		minDiskSize = diskSize;
	            	diskSize = 0;
	            }
	            
	            lastTbsName = tbsName;
	            
	            try {
	               // Free space of one folder in kilobytes as reported by FilesHandler for the
	               // host; a folder holding files of two tablespaces is counted in each of them.
	               long free = fh.freeSpaceKilobytes( folder );
	               String results= new StringBuffer()
		        	.append("free disk size(kb):")
			        .append(free)
			        .append(" in folder ")
			        .append(folder)
			        .toString();
	                logger.fine("2050037", "%s",new Object[] {results});
	                
	               diskSize += free;
	            }
	            catch (Exception e) {
		  	 	// A single unreadable folder abandons the whole check with -1 rather than skipping
		  	 	// that folder; the cause is logged at config level.
		  	 	stmt.close();
	           	rset.close();
	            cm.freeConnection(con);
	  	  	  	String results = new StringBuffer()
	  	  		.append("Error getting disk free space information for folder:")
	  	  		.append(folder).toString();
		  	    logger.config("2050037", "%s", new Object[]{results},new Object[]{e});
	            
	            return -1;
	            }
	            
	        } 
	        
            // The last tablespace's sum is folded in only here, since the loop folds a group when
            // the next one starts. Because 0 means unset, a zero sum is replaced by the next
            // tablespace's sum; with no rows at all both values are 0 and 0 is returned, which
            // checkAvailableSize reports as under MIN_DISK_SIZE.
            if( (diskSize < minDiskSize) || minDiskSize == 0 )
        		minDiskSize = diskSize;

            stmt.close();
            rset.close();
            cm.freeConnection(con);
            return minDiskSize;
        } catch (Exception e) {
            // Failure path for query and FilesHandler errors: releases what was opened and
            // rethrows to checkAvailableSize.
            if (stmt != null) {
                stmt.close();
            }
            if (con != null) {
                cm.freeConnection(con);
            }
            throw e;
        }
    }
    
    /**
     * get the heavy statements from the source DB
     */
    public void collectHeavyStatements() throws Exception {
        String value = null;
        QueriesBuilder qb;
        
        try {
            // A missing key or registry error is logged at info level and the method returns
            // without running anything.
            value = QuickRegistry.getValue(PW_PARAMS + COLLECT_HEAVY_STATEMENTS);
        } catch(Exception exp) {
            logger.info("-1", "Unable to get " + COLLECT_HEAVY_STATEMENTS + " value from the registry.",null,exp);
            return;
        }
        if(value.equals("true")) {
            qb = new QueriesBuilder("pw", true);
            // The eight-argument overload takes the XML file name in fifth place, whereas the
            // display methods use the six-argument form with the file name third.
            qb.addPreDefinedRequest("10", "collect_heavy_statements", null,null, "ps_pw_predefined_queries.xml",null,null,null);
            // The Document returned by runRequestInFocal is not used; only running the request
            // matters here.
            qb.runRequestInFocal();
        }
    }
    
    
    /**
     * Compares the instance-level "Page life expectancy" counter with the registry threshold and,
     * when the counter is lower, calls the getBufferCachePressure procedure and overwrites
     * logs/pw.buffer_cache_pressure_report.out with a header, the counter value and one line per
     * returned row. sys.dm_os_performance_counters is a SQL Server view; on another database type
     * the query fails and the error is logged and swallowed.
     */
    public void displayBufferCachePressure() throws Exception {
        String value = null;
        int threshold = 300; // default page life expectancy value 
        Connection conn = null;
        CallableStatement getBufferCachePressure = null;
        Statement getPageLifeExpectancy = null;
        ResultSet rs = null;
        ResultSet pageLifeRs = null;
        int currentThreshold = 0;

        try {
            value = QuickRegistry.getValue(PW_PARAMS + DISPLAY_BUFFER_DESCRIPTORS);
            // Both values must be readable: a non-numeric threshold makes Integer.valueOf throw
            // NumberFormatException, which is caught here, so the method returns without a report.
            threshold = Integer.valueOf(QuickRegistry.getValue(PW_PARAMS + BUFFER_CACHE_PRESSURE_THRESHOLD));
        } catch(Exception exp) {
            logger.info("-1", "Unable to get ivp-display-buffer-cache-pressure-threshold value from the registry.",null,exp);
            return;
        }

        try {
            if(value.equals("true")) {
                conn = ConnectionManager.getInstance().getConnection("pw");
                getPageLifeExpectancy = conn.createStatement();
                
                pageLifeRs = getPageLifeExpectancy.executeQuery(
                "select cntr_value " + 
                "from sys.dm_os_performance_counters  " + 
                "where counter_name  = 'Page life expectancy'  " + 
                "and object_name = 'SQLServer:Buffer Manager'");

                // The if covers only the assignment; the comparison below runs either way, and
                // with no row currentThreshold stays 0, so any positive threshold leads to the
                // report being written.
                if (pageLifeRs.next())
                    currentThreshold = pageLifeRs.getInt(1);

                    // Example: with threshold 300 a counter of 250 writes the report, while 400
                    // writes nothing and leaves any earlier report file as it was.
                    if (currentThreshold < threshold){
                        getBufferCachePressure = conn.prepareCall("{call getBufferCachePressure}");
                        rs = getBufferCachePressure.executeQuery();
                        FileWriter file = null;

                        // FileWriter without the append flag truncates the file, so each run
                        // replaces the previous report; the path is relative to the process
                        // working directory.
                        file = new FileWriter("logs/pw.buffer_cache_pressure_report.out");
                        file.write("BUFFER CACHE PRESSURE REPORT \n\n" +
                                "-----------------------------------------------------------------------------------------------------------------------------------------\n" +
                                "TABLE - The name of the table.\n" +
                                "CURRENT_SIZE - How many MB does the tabe and its indexes take on the bufer pool.\n" +
                                "DIFF_SIZE - How many MB added to the buffer cache to satisfy different queries on the last hour\n" +
                                "CURRENT_ROWS - How many rows reside on that pages.\n" +
                                "DIFF_ROWS - How many rows reside on that pages on the last hour.\n" +
                                "AVG_CURRENT_USED_SPACE_PERCENT - Amount of used space in percent of the object pages.\n" +
                                "SUM_CURRENT_PAGES_MODIFIED - Amount of pages which have been modified after they were read from the disk.\n" +
                                "SUM_PREV_PAGES_MODIFIED - Amount of pages which have been modified after they were read from the disk from the last run.\n" +
                                "POSSIBLE_FRAGMENTATION_ON_LAST_HOUR - Possible fragmentation occured on the last hour caused by DML queries.\n" +
                                "\nPage Life Expectancy (Instance Level) - the number of seconds a page will stay in the buffer pool without references.\n" +
                        		"\tValue less than 300 should be noticed and less than 200 definitely means buffer cache pressure.\n"
                        		);
                        file.write("-----------------------------------------------------------------------------------------------------------------------------------------\n\n");
                        file.write("Page Life Expectancy = " + currentThreshold + "\n\n");
                        
                        StringBuffer result = new StringBuffer();
                        // Each row becomes one line, with tabs after the first three fields and
                        // commas after the rest; getString and getInt look columns up by name, so
                        // these names must match what getBufferCachePressure returns.
                        while( rs.next() ) 
                        {
                            result.append("DIFF_SIZE = " + rs.getString("diff_size") + "\t");
                            result.append("CURRENT_SIZE = " + rs.getString("current_size") + "\t");
                            result.append("TABLE = " + rs.getString("table_name") + "\t");
                            result.append("DIFF_ROWS = " + rs.getInt("diff_rows") + ","); 
                            result.append("CURRENT_ROWS = " + rs.getInt("current_rows") + ","); 
                            result.append("AVG_CURRENT_USED_SPACE_PERCENT = " + rs.getInt("avg_current_used_space_percent") + ","); 
                            result.append("SUM_CURRENT_PAGES_MODIFIED = " + rs.getInt("sum_current_pages_modified") + ","); 
                            result.append("AVG_PREV_USED_SPACE_PERCENT = " + rs.getInt("avg_prev_used_space_percent") + ","); 
                            result.append("POSSIBLE_FRAGMENTATION_ON_LAST_HOUR = " + rs.getString("possible_fragmentation_on_last_hour").toUpperCase() + "\n");
                        }
                        file.write(result.toString());
                        file.close();
                    } 
            } 
        } catch(ConnectionPoolException e1) {
            logger.severe("Could not get DB connection for pool pw", e1);
            throw e1;
        } catch (Exception e1) {
            logger.severe("Error at selectBufferCachePressure ", e1);
        } finally {
           if (getBufferCachePressure != null) {
               getBufferCachePressure.close();
           }
           if (getPageLifeExpectancy != null) {
               getPageLifeExpectancy.close();
           }
           if (conn != null) {
               ConnectionManager.getInstance().freeConnection(conn);
           }
       }
    }
    
    /**
     * Runs the display_heavy_statements predefined request and, when the returned XML has at least
     * one row under root/rowset, overwrites logs/pw.heavy_statements.out with a header and the
     * rows formatted by displayData. The flag follows the same rules as in the collect methods: a
     * registry error returns, only "true" proceeds.
     */
    public void displayHeavyStatements() throws Exception {
        
        String value = null;
        FileWriter file = null;
        
        try {
            value = QuickRegistry.getValue(PW_PARAMS + DISPLAY_HEAVY_STATEMENTS);
        } catch(Exception exp) {
            logger.info("-1", "Unable to get " + DISPLAY_HEAVY_STATEMENTS + " value from the registry.",null,exp);
            return;
        }
        if(value.equals("true")) {
          
            StringBuffer result = new StringBuffer();
            // Display requests pass false as the second argument and use the six-argument overload
            // with the XML file name third.
            QueriesBuilder qb = new QueriesBuilder("pw", false);
            qb.addPreDefinedRequest("1", "display_heavy_statements", "ps_pw_predefined_queries.xml", null,null,null);
            Document inputXmlDoc = qb.runRequestInFocal();
            Element root = inputXmlDoc.getRootElement();
            Element rowset = root.getChild("rowset");
            // Rows are the row children of the rowset element; when there are none no file is
            // opened, so a previous report stays in place.
            List<Element> rowsList   = XmlUtility.getChildren(rowset,"row");
            if (rowsList.size() > 0) {
                file = new FileWriter("logs/pw.heavy_statements.out");
                file.write("HEAVY STATEMENTS REPORT \n\n" +
                           "-------------------------------------------------------------------------------------------------------------------------------------------------\n\n");
                displayData(result, rowsList);
                file.write(result.toString());
                file.close();
            }
        }
    }

    /**
     * Appends one block per row: twelve PEHS_ values as "NAME = text" lines, then the heavy
     * operators, the statement text and the plan, and a dashed separator. Every row must carry all
     * of these children, since JDOM's getChild returns null for a missing one and the getText call
     * that follows then throws NullPointerException.
     */
    private void displayData(StringBuffer result, List<Element> rowsList) throws PssInternalException {
    	
    	int counter = 0;
    	Element e = null;
    	Element rowElement = null;
		
    	while (counter < rowsList.size()) {
    		rowElement = rowsList.get(counter);
            try {
                e = rowElement.getChild("PEHS_LAST_ELAPSED_TIME_SEC");
                result.append("PEHS_LAST_ELAPSED_TIME_SEC = " + e.getText() + "\n");
                e = rowElement.getChild("PEHS_LAST_CPU_TIME_SEC");        
        		result.append("PEHS_LAST_CPU_TIME_SEC = " + e.getText() + "\n");
        		e = rowElement.getChild("PEHS_TOTAL_EXECUTION_COUNT");
        		result.append("PEHS_TOTAL_EXECUTION_COUNT = " + e.getText() + "\n");
        		e = rowElement.getChild("PEHS_TOTAL_ELAPSED_TIME_SEC");
        		result.append("PEHS_TOTAL_ELAPSED_TIME_SEC = " + e.getText() + "\n");
        		e = rowElement.getChild("PEHS_TOTAL_CPU_TIME_SEC");
        		result.append("PEHS_TOTAL_CPU_TIME_SEC = " + e.getText() + "\n");
        		e =  rowElement.getChild("PEHS_LAST_EXECUTION_TIME");
        		result.append("PEHS_LAST_EXECUTION_TIME = " + e.getText() + "\n");
        		e = rowElement.getChild("PEHS_PLAN_CREATION_TIME");
        		result.append("PEHS_PLAN_CREATION_TIME = " + e.getText() + "\n");
        		e = rowElement.getChild("PEHS_PLAN_GENERATION_NUM");
        		result.append("PEHS_PLAN_GENERATION_NUM = " + e.getText() + "\n");        
        		e = rowElement.getChild("PEHS_LAST_PHYSICAL_READS");
                result.append("PEHS_LAST_PHYSICAL_READS = " + e.getText() + "\n");
                e = rowElement.getChild("PEHS_LAST_LOGICAL_READS_WRITES");        
        		result.append("PEHS_LAST_LOGICAL_READS_WRITES = " + e.getText() + "\n");
        		e = rowElement.getChild("PEHS_QUERY_HASH");
        		result.append("PEHS_QUERY_HASH = " + e.getText() + "\n");
        		e = rowElement.getChild("PEHS_QUERY_PLAN_HASH");
        		result.append("PEHS_QUERY_PLAN_HASH = " + e.getText() + "\n");
        		e = rowElement.getChild("Heavy_Operator");
        		result.append("\nHEAVY OPERATORS = " + e.getText() + "\n");
        		e = rowElement.getChild("TEXT");        
        		result.append("\nSTATEMENT_TEXT\n" + e.getText() + "\n");
        		e =  rowElement.getChild("PEBP_QUERY_PLAN");
        		result.append("\nSTATEMENT_PLAN\n" + e.getText() + "\n\n");
                result.append("-------------------------------------------------------------------------------------------------------------------------------------------------\n\n");
                // Advances only after a full block is appended; an exception leaves the loop
                // through the throw below.
                counter++;
            } catch (NumberFormatException nfe) {
                // Wraps the exception in InfraException with the translated message 2050065 and
                // the row element's name.
                throw new InfraException(nfe, logger.getMSGTranslation("2050065", null, new Object[] {rowElement.getName()}));
            }
    	}	
    }
    
    /**
     * Same flow as displayHeavyStatements for the display_deadlocks request, writing
     * logs/pw.deadlocks.out with a timestamp and deadlock graph per row.
     */
    public void displayDeadlocks() throws Exception {
        
        String value = null;
        FileWriter file = null;
        
        try {
            value = QuickRegistry.getValue(PW_PARAMS + DISPLAY_DEADLOCKS);
        } catch(Exception exp) {
            logger.info("-1", "Unable to get " + DISPLAY_DEADLOCKS + " value from the registry.",null,exp);
            return;
        }
        if(value.equals("true")) {
          
            StringBuffer result = new StringBuffer();
            QueriesBuilder qb = new QueriesBuilder("pw", false);
            qb.addPreDefinedRequest("1", "display_deadlocks", "ps_pw_predefined_queries.xml", null,null,null);
            Document inputXmlDoc = qb.runRequestInFocal();
            Element root = inputXmlDoc.getRootElement();
            Element rowset = root.getChild("rowset");
            List<Element> rowsList   = XmlUtility.getChildren(rowset,"row");
            if (rowsList.size() > 0) {
                file = new FileWriter("logs/pw.deadlocks.out");
                file.write("DEADLOCKS REPORT \n\n" +
                           "-------------------------------------------------------------------------------------------------------------------------------------------\n\n");
                displayDeadlock(result, rowsList);
                file.write(result.toString());
                file.close();
            }
        }
    }
      
    /**
     * Appends the timestamp and graph for each row followed by a separator; both children must be
     * present for the same reason as in displayData.
     */
    private void displayDeadlock(StringBuffer result, List<Element> rowsList) throws PssInternalException {
    	
    	int counter = 0;
    	Element e = null;
    	Element rowElement = null;
		
    	while (counter < rowsList.size()) {
    		rowElement = rowsList.get(counter);
            try {
                e = rowElement.getChild("PEDG_DEADLOCK_TIMESTAMP");
                result.append("PEDG_DEADLOCK_TIMESTAMP = " + e.getText() + "\n");                
        		e = rowElement.getChild("PEDG_DEADLOCK_GRAPH");
        		result.append("\nPEDG_DEADLOCK_GRAPH\n" + e.getText() + "\n\n");
                result.append("-------------------------------------------------------------------------------------------------------------------------------------------\n\n");
                counter++;
            } catch (NumberFormatException nfe) {
                throw new InfraException(nfe, logger.getMSGTranslation("2050065", null, new Object[] {rowElement.getName()}));
            }
    	}	
    }
    
    /**
     * Same request pattern, but the rows are formatted inline: the header is written as soon as
     * there are rows, the blocks are built in result, and the body is written only when the file
     * was opened. With zero rows the loop does not run and no file is touched.
     */
    public void displayExcessiveCompilations() throws Exception {
        
        String value = null;
        FileWriter file = null;
        
        try {
            value = QuickRegistry.getValue(PW_PARAMS + DISPLAY_EXCESSIVE_COMPILATATIONS);
        } catch(Exception exp) {
            logger.info("-1", "Unable to get ivp-display-excessive-compilations value from the registry.",null,exp);
            return;
        }
        if(value.equals("true")) {
          
            StringBuffer result = new StringBuffer();
            Element e = null;
            QueriesBuilder qb = new QueriesBuilder("pw", false);
            qb.addPreDefinedRequest("1", "display_excessive_compilations", "ps_pw_predefined_queries.xml", null,null,null);
            Document inputXmlDoc = qb.runRequestInFocal();
            Element root = inputXmlDoc.getRootElement();
            Element rowset = root.getChild("rowset");
            List<Element> rowsList   = XmlUtility.getChildren(rowset,"row");
            if (rowsList.size() > 0) {
            	file = new FileWriter("logs/pw.excessive_compilations.out");
                file.write("EXCESSIVE COMPILATIONS REPORT \n\n" +
                		"------------------------------------------------------------------------------------------------------------------------------------------\n\n" +
                		"The report displays the top 100 queries over the last 7 days with the most number of excessive compilations.\n" +
                		"Queries with the same query plan hash that have multiple query plans are good candidate for binding (or Prepared Statement)\n" +
                		"------------------------------------------------------------------------------------------------------------------------------------------\n\n" +
                		"\n");
            }
            
            int counter = 0;
            Element rowElement = null;
            while (counter < rowsList.size()) {
            	
        		rowElement = rowsList.get(counter);
                try {
                    // Ten PEEC_ values and the statement text per row; no plan is included, unlike
                    // the heavy-statements and recompiled reports.
                    e = rowElement.getChild("PEEC_DISTINCT_PLANS");
                    result.append("PEEC_DISTINCT_PLANS = " + e.getText() + "\n");                
                    e = rowElement.getChild("PEEC_PLANS_NUMBER");
                    result.append("PEEC_PLANS_NUMBER = " + e.getText() + "\n");
                    e = rowElement.getChild("PEEC_LAST_EXECUTION_TIME");
                    result.append("PEEC_LAST_EXECUTION_TIME = " + e.getText() + "\n");
                    e = rowElement.getChild("PEEC_USECOUNTS");
                    result.append("PEEC_USECOUNTS = " + e.getText() + "\n");
                    e = rowElement.getChild("PEEC_TOTAL_ELAPSED_TIME_SEC");
                    result.append("PEEC_TOTAL_ELAPSED_TIME_SEC = " + e.getText() + "\n");
                    e = rowElement.getChild("PEEC_LAST_CPU_TIME_SEC");
                    result.append("PEEC_LAST_CPU_TIME_SEC = " + e.getText() + "\n");
                    e = rowElement.getChild("PEEC_TOTAL_CPU_TIME_SEC");
                    result.append("PEEC_TOTAL_CPU_TIME_SEC = " + e.getText() + "\n");
                    e = rowElement.getChild("PEEC_CACHEOBJTYPE");
                    result.append("PEEC_CACHEOBJTYPE = " + e.getText() + "\n");
                    e = rowElement.getChild("PEEC_OBJTYPE");
                    result.append("PEEC_OBJTYPE = " + e.getText() + "\n");
                    e = rowElement.getChild("PEEC_SIZE_IN_MB");
                    result.append("PEEC_SIZE_IN_MB = " + e.getText() + "\n");
                    e = rowElement.getChild("TEXT");        
            		result.append("\nSTATEMENT_TEXT\n" + e.getText() + "\n");
                    result.append("-----------------------------------------------------------------------------------------------------------------------------------------\n\n");
                    counter++;
                } catch (NumberFormatException nfe) {
                    throw new InfraException(nfe, logger.getMSGTranslation("2050065", null, new Object[] {rowElement.getName()}));
                }
        	}
            // file is non-null exactly when rowsList had rows, matching the check above.
            if (file != null) {
                file.write(result.toString());
                file.close();
            }
        }
    }
    
    /**
     * Writes logs/pw.recompiled_statements.out from the display_recompiled_statements request; the
     * header is written inside displayRecompiled, which is why the open file is passed to it, and
     * the body after it returns.
     */
    public void displayRecompiledStatements() throws Exception {
        
        String value = null;
        FileWriter file = null;
        
        try {
            value = QuickRegistry.getValue(PW_PARAMS + DISPLAY_RECOMPILED_STATEMENTS);
        } catch(Exception exp) {
            logger.info("-1", "Unable to get " + DISPLAY_RECOMPILED_STATEMENTS + " value from the registry.",null,exp);
            return;
        }
        if(value.equals("true")) {
          
            StringBuffer result = new StringBuffer();
            QueriesBuilder qb = new QueriesBuilder("pw", false);
            qb.addPreDefinedRequest("1", "display_recompiled_statements", "ps_pw_predefined_queries.xml", null,null,null);
            Document inputXmlDoc = qb.runRequestInFocal();
            Element root = inputXmlDoc.getRootElement();
            Element rowset = root.getChild("rowset");
            List<Element> rowsList   = XmlUtility.getChildren(rowset,"row");
            if (rowsList.size() > 0) {
                file = new FileWriter("logs/pw.recompiled_statements.out");
                displayRecompiled(file, result, rowsList);
                file.write(result.toString());
                file.close();
            }
        }
    }
    
    /**
     * Writes the header straight to file and then only appends to result, so the caller must write
     * result and close the file afterwards. Each row gives ten PERS_ values, the statement text
     * and the plan.
     */
    private void displayRecompiled(FileWriter file, StringBuffer result, List<Element> rowsList) throws IOException, PssInternalException {
    	
    	file.write("RECOMPILED STATEMENTS REPORT \n\n" +
        "------------------------------------------------------------------------------------------------------------------------------------------\n\n" +
        "The report displays the top 100 queries over the last 7 days with the most number of recompilations.\n" +
        "------------------------------------------------------------------------------------------------------------------------------------------\n\n" +
        "\n");
        
    	int counter = 0;
    	Element e = null;
    	Element rowElement = null;
		
    	while (counter < rowsList.size()) {
    		rowElement = rowsList.get(counter);
            try {
                e = rowElement.getChild("PERS_PLAN_GENERATION_NUM");
                result.append("PERS_PLAN_GENERATION_NUM = " + e.getText() + "\n");                
        		e = rowElement.getChild("PERS_LAST_EXECUTION_TIME");
        		result.append("PERS_LAST_EXECUTION_TIME = " + e.getText() + "\n");
        		e = rowElement.getChild("PERS_OBJTYPE");
        		result.append("PERS_OBJTYPE = " + e.getText() + "\n");
        		e = rowElement.getChild("PERS_CACHEOBJTYPE");
        		result.append("PERS_CACHEOBJTYPE = " + e.getText() + "\n");
        		e = rowElement.getChild("PERS_TOTAL_ELAPSED_TIME_SEC");
        		result.append("PERS_TOTAL_ELAPSED_TIME_SEC = " + e.getText() + "\n");        
        		e = rowElement.getChild("PERS_USECOUNTS");
                result.append("PERS_USECOUNTS = " + e.getText() + "\n");
                e = rowElement.getChild("PERS_QUERY_HASH");        
        		result.append("PERS_QUERY_HASH = " + e.getText() + "\n");
        		e =  rowElement.getChild("PERS_LAST_CPU_TIME_SEC");
        		result.append("PERS_LAST_CPU_TIME_SEC = " + e.getText() + "\n");
        		e = rowElement.getChild("PERS_TOTAL_CPU_TIME_SEC");
        		result.append("PERS_TOTAL_CPU_TIME_SEC = " + e.getText() + "\n");
        		e = rowElement.getChild("PERS_SIZE_IN_MB");
        		result.append("PERS_SIZE_IN_MB = " + e.getText() + "\n");        
        		e = rowElement.getChild("TEXT");        
        		result.append("\nSTATEMENT_TEXT\n" + e.getText() + "\n");
        		e =  rowElement.getChild("PEBP_QUERY_PLAN");
        		result.append("\nSTATEMENT_PLAN\n" + e.getText() + "\n\n");
                result.append("-----------------------------------------------------------------------------------------------------------------------------------------\n\n");
                counter++;
            } catch (NumberFormatException nfe) {
                throw new InfraException(nfe, logger.getMSGTranslation("2050065", null, new Object[] {rowElement.getName()}));
            }
    	}	
    }
    
    /**
     * Same flow for the display_db_errors request, written to logs/pw.db_errors.out.
     */
    public void displayDBErrors() throws Exception {
        
        String value = null;
        
        try {
            value = QuickRegistry.getValue(PW_PARAMS + DISPLAY_DB_ERRORS);
        } catch(Exception exp) {
            logger.info("-1", "Unable to get " + DISPLAY_DB_ERRORS + " value from the registry.",null,exp);
            return;
        }
        if(value.equals("true")) {
        
            StringBuffer result = new StringBuffer();
            QueriesBuilder qb = new QueriesBuilder("pw", false);
            qb.addPreDefinedRequest("1", "display_db_errors", "ps_pw_predefined_queries.xml", null,null,null);
            Document inputXmlDoc = qb.runRequestInFocal();
            Element root = inputXmlDoc.getRootElement();
            Element rowset = root.getChild("rowset");
            List<Element> rowsList   = XmlUtility.getChildren(rowset,"row");
            if (rowsList.size() > 0) {
                FileWriter file = new FileWriter("logs/pw.db_errors.out");
                file.write("DATABASE ERRORS REPORT \n\n" +
                		"------------------------------------------------------------------------------------------------------------------------------------------\n\n" +
                		"The report displays every error occured on the PMDB because of an incorrect synrax or other problems such as no space left etc." +
                		"\n" + 
                		"------------------------------------------------------------------------------------------------------------------------------------------\n\n" +
                		"\n");
                displayError(result, rowsList);
                file.write(result.toString());
                file.close();
            }
        }
    }
    
    /**
     * Per row: error timestamp, SQL, message and program, followed by a separator line.
     */
    private void displayError(StringBuffer result, List<Element> rowsList) throws PssInternalException {
    	
    	int counter = 0;
    	Element e = null;
    	Element rowElement = null;
		
    	while (counter < rowsList.size()) {
    		rowElement = rowsList.get(counter);
            try {
                e = rowElement.getChild("PEDE_ERROR_TIMESTAMP");
                result.append("PEDE_ERROR_TIMESTAMP = " + e.getText() + "\n\n");                
        		e = rowElement.getChild("PEDE_SQL");
        		result.append("PEDE_SQL = " + e.getText() + "\n\n");
        		e = rowElement.getChild("PEDE_MESSAGE");
        		result.append("PEDE_MESSAGE = " + e.getText() + "\n");
        		e = rowElement.getChild("PEDE_PROGRAM");        
        		result.append("PEDE_PROGRAM = " + e.getText() + "\n");
                result.append("-----------------------------------------------------------------------------------------------------------------------------------------\n");
                counter++;
            } catch (NumberFormatException nfe) {
                throw new InfraException(nfe, logger.getMSGTranslation("2050065", null, new Object[] {rowElement.getName()}));
            }
    	}
    }
    
    
    /**
     * Calls the getMissingIndexes procedure with the registry threshold passed as a string. It
     * writes a report only when the procedure returns rows.
     */
    public void displayMissingIndexes() throws Exception {
        String value = null;
        String impact = null;
        
        Connection conn = null;
        CallableStatement getMissingIndexes = null;
        ResultSet rs = null;
       
        try {
            value = QuickRegistry.getValue(PW_PARAMS + DISPLAY_MISSING_INDEXES);
            
            // If either read fails the method returns before any connection is taken.
            impact = QuickRegistry.getValue(PW_PARAMS + MISSING_INDEXES_THRESHOLD);
        
        } catch(Exception exp) {
            logger.info("-1", "Unable to get " + COLLECT_MISSING_INDEXES + " value from the registry.",null,exp);
            return;
        }

        try {
            if(value.equals("true")) {

                conn = ConnectionManager.getInstance().getConnection("pw");
                // The stored procedure takes the threshold text as its only parameter.
                getMissingIndexes = conn.prepareCall("{call getMissingIndexes(?)}");
                
                getMissingIndexes.setString(1,impact);
                
                rs = getMissingIndexes.executeQuery();
                
                // The report file is created lazily on the first row, so an empty result leaves
                // any existing report untouched; fileExist then tells the code after the loop
                // whether there is a file to write to.
                boolean fileExist = false;
                StringBuffer result = new StringBuffer();
                FileWriter file = null;
                
                while(rs.next()) 
                {
                	if (!fileExist) {
                        file = new FileWriter("logs/pw.missing_indexes_report.out");
                        file.write("MISSING INDEXES REPORT \n" +
                        		"-----------------------------------------------------------------------------------------------------------------------------------------\n\n" +
                        		"TABLE - The name of the table that will benefit from applying the index\n" +
                        		"EQUALITY_COLUMNS - Recommendations for columns which participate on the query with equality sign\n" +
                        		"INEQUALITY_COLUMNS - Recommendations for columns which participate on the query with nonequality sign\n" +
                        		"INCLUDE_COLUMNS - Recommendations for columns that are not part of the search conditions (Relevant for nonclustered indexes only)"   + "\n" 
                        		);
                        
                        file.write("-----------------------------------------------------------------------------------------------------------------------------------------\n\n");
                        fileExist = true;
                    }
            		// One entry per suggested index, fields separated by commas and entries by
            		// blank lines; the column names must match the procedure's result set.
            		result.append("TABLE = " + rs.getString("object_name") + ",");
            		result.append(" IMPACT = " + rs.getInt("impact") + ","); 
            		result.append(" EQUALITY_COLUMNS = " + rs.getString("equality_columns") + ","); 
            		result.append(" INEQUALITY_COLUMNS = " + rs.getString("inequality_columns") + ","); 
            		result.append(" INCLUDE_COLUMNS = " + rs.getString("include_columns") + ","); 
            		result.append(" STATEMENT = " + rs.getString("sql_text") + "\n\n\n"); 
                    
                }
                if (fileExist) {
                    file.write(result.toString());
                    file.close();
                }
            } 
        } catch(ConnectionPoolException e1) {
            logger.severe("Could not get DB connection for pool pw", e1);
            throw e1;
        } catch (Exception e1) {
            logger.severe("Error at getMissingIndexes ", e1);
        } finally {
           if (getMissingIndexes != null) {
               getMissingIndexes.close();
           }
           if (conn != null) {
               ConnectionManager.getInstance().freeConnection(conn);
           }
       }
    }
    
    /**
     * get the recompiled statements from the source DB
     */
    public void collectRecompiledStatements() throws Exception {
        String value = null;
        
        try {
            value = QuickRegistry.getValue(PW_PARAMS + COLLECT_RECOMPILED_STATEMENTS);
        } catch(Exception exp) {
            logger.info("-1", "Unable to get " + COLLECT_RECOMPILED_STATEMENTS + " value from the registry.",null,exp);
            return;
        }
        // Runs only for the exact value "true"; like collectHeavyStatements it passes true to
        // QueriesBuilder and discards the returned document.
        if(value.equals("true")) {
            QueriesBuilder qb = new QueriesBuilder("pw", true);
            qb.addPreDefinedRequest("10", "collect_recompiled_statements", null,null,"ps_pw_predefined_queries.xml", null,null,null);
            qb.runRequestInFocal();
        }
    }
    
	/**
     * get the excessive compilations from the source DB
     */
    public void collectExcessiveCompilations() throws Exception {
        String value = null;
        
        try {
            value = QuickRegistry.getValue(PW_PARAMS + COLLECT_EXCESSIVE_COMPILATATIONS);
        } catch(Exception exp) {
            logger.info("-1", "Unable to get ivp-collect-excessive-compilations value from the registry.",null,exp);
            return;
        }
        // Registry and request handling are the same as in collectRecompiledStatements; only the
        // request name collect_excessive_compilations differs.
        if(value.equals("true")) {
            QueriesBuilder qb = new QueriesBuilder("pw", true);
            qb.addPreDefinedRequest("10", "collect_excessive_compilations", null,null,"ps_pw_predefined_queries.xml", null,null,null);
            qb.runRequestInFocal();
        }
    }
    
    /**
     * get the buffer descriptors from the source DB
     */
    public void collectBufferDescriptors() throws Exception {
        String value = null;
        
        try {
            value = QuickRegistry.getValue(PW_PARAMS + COLLECT_BUFFER_DESCRIPTORS);
        } catch(Exception exp) {
            logger.info("-1", "Unable to get " + COLLECT_BUFFER_DESCRIPTORS + " value from the registry.",null,exp);
            return;
        }
        // Same rules, with the request collect_buffer_descriptors.
        if(value.equals("true")) {
            QueriesBuilder qb = new QueriesBuilder("pw", true);
            qb.addPreDefinedRequest("10", "collect_buffer_descriptors", null,null,"ps_pw_predefined_queries.xml",null,null,null);
            qb.runRequestInFocal();
        }
    }
	
	/**
     * get the locks from the source DB
     */
    public void collectLocks() throws Exception {
        String value = null;
        
        try {
            value = QuickRegistry.getValue(PW_PARAMS + COLLECT_LOCKS);
        } catch(Exception exp) {
            logger.info("-1", "Unable to get " + COLLECT_LOCKS + " value from the registry.",null,exp);
            return;
        }
        // Unlike the collect methods above, this one passes false to QueriesBuilder and always
        // runs a request once the value is read: collect_locks for "true" and stop_locks_trace for
        // any other value.
        QueriesBuilder qb = new QueriesBuilder("pw", false);
        if(value.equals("true")) {
            qb.addPreDefinedRequest("10", "collect_locks", null,null,"ps_pw_predefined_queries.xml", null,null,null);
            qb.runRequestInFocal();
        } else {
        	qb.addPreDefinedRequest("10", "stop_locks_trace", null,null,"ps_pw_predefined_queries.xml", null,null,null);
            qb.runRequestInFocal();
        }
    }
    
    /**
     * get the db errors from the source DB
     */
    public void collectDbErrors() throws Exception {
        String value = null;
        
        try {
            value = QuickRegistry.getValue(PW_PARAMS + COLLECT_DB_ERRORS);
        } catch(Exception exp) {
            logger.info("-1", "Unable to get " + COLLECT_DB_ERRORS + " value from the registry.",null,exp);
            return;
        }
        // Same two-way choice as collectLocks, between collect_dbErrors and stop_dbErrors_trace.
        QueriesBuilder qb = new QueriesBuilder("pw", false);
        if(value.equals("true")) {
            qb.addPreDefinedRequest("10", "collect_dbErrors", null,null,"ps_pw_predefined_queries.xml", null,null,null);
            qb.runRequestInFocal();
        } else {
        	qb.addPreDefinedRequest("10", "stop_dbErrors_trace", null,null,"ps_pw_predefined_queries.xml", null,null,null);
            qb.runRequestInFocal();
        }
    }
    
    
    /**
     * checks memory status on the source DB
     */
    public void displaySQLServerAndSystemMemoryStatus() throws Exception {
        String value = null;
        ResultSet rs = null;
        String message = "";

        Connection conn = null;
        Statement getMemoryStatus = null;
        String query = "";
       

        try {
            try {
                // The connection is taken before the flag is read, so even a disabled check or a
                // registry error borrows and returns one connection; a pool failure is logged and
                // rethrown.
                conn = ConnectionManager.getInstance().getConnection("pw");
            } catch (ConnectionPoolException e1) {
                logger.severe("Could not get DB connection for pool pw", e1);
                throw e1;
            }

            try {
                value = QuickRegistry.getValue(PW_PARAMS + DISPLAY_MEMORY_STATUS);
            } catch(Exception exp) {
                logger.info("-1", "Unable to get " + DISPLAY_MEMORY_STATUS + " value from the registry.",null,exp);
                // This return still passes through the finally block, which frees the connection.
                return;
            }
            if(value.equals("true")) {  	
					try {
						getMemoryStatus = conn.createStatement();
						// Joins the two SQL Server memory views and returns a row only while at
						// least one low-memory signal is set; kilobyte values are divided by 1024
						// so the logged figures are in megabytes.
						query = "select  physical_memory_in_use_kb/1024 as  sql_server_physical_memory_in_use_mb, total_physical_memory_kb/1024 as system_total_physical_memory_mb, available_physical_memory_kb/1024 as system_available_physical_memory_mb, system_low_memory_signal_state, process_physical_memory_low from sys.dm_os_process_memory, sys.dm_os_sys_memory where system_low_memory_signal_state != 0 or process_physical_memory_low != 0";           
						rs = getMemoryStatus.executeQuery(query);
						  
					    if (rs.next()) {
					    	long SQLServerPhysicalMemory = rs.getLong("sql_server_physical_memory_in_use_mb");
					    	long SystemPhysicalMemory = rs.getLong("system_total_physical_memory_mb");
					    	long SystemAvailableMemory = rs.getLong("system_available_physical_memory_mb");
					    	int SytemLowMemorySignal = rs.getInt("system_low_memory_signal_state");
					    	int SQLServerLowMemorySignal = rs.getInt("process_physical_memory_low");
					       
					        // The WHERE clause requires one of the two signals to be non-zero, so
					        // one of these three branches always sets message; for example a
					        // system signal of 1 and a process signal of 0 gives "Available
					        // physical memory is low".
					        if (SytemLowMemorySignal != 0 && SQLServerLowMemorySignal != 0)
					        	message = "Available physical memory is low and SQL Server is suffering from lack of physical memory";

					        else if (SytemLowMemorySignal != 0)
					            message = "Available physical memory is low";

					        else if (SQLServerLowMemorySignal != 0)
					            message = "SQL Server is suffering from lack of physical memory";
					        
					        String results= new StringBuffer()
					        .append("Memory Pressure Detected: ")
					        .append(message)
					        .append(". system memory(MB) = ")
					        .append(SystemPhysicalMemory)
					        .append(", system available memory(MB) = ")
					        .append(SystemAvailableMemory)
					        .append(", SQL Server memory(MB) = ")
					        .append(SQLServerPhysicalMemory)
					        .toString();
					        
					        // Only logged at severe; nothing goes into infoList, so this check
					        // never changes the verify reply.
					        logger.severe("2050037", "%s", new Object[]{results});
					               
					        }
					    }catch(SQLException e) {
							// SQL errors are logged with the query text and not rethrown; other
							// exceptions propagate after the finally block runs.
							logger.severe(new StringBuffer().append("Failed in query:").append(query).toString(), e);
					    }                       		
            }
        } finally {
           if (getMemoryStatus != null) {
               getMemoryStatus.close();
           }
           if (conn != null) {
               ConnectionManager.getInstance().freeConnection(conn);
           }
        }
    }
    
    
    
    /**
     * get the deadlocks from the source DB
     */
    public void collectDeadlocks() throws Exception {
        String value = null;
        
        try {
            value = QuickRegistry.getValue(PW_PARAMS + COLLECT_DEADLOCKS);
        } catch(Exception exp) {
            logger.info("-1", "Unable to get " + COLLECT_DEADLOCKS + " value from the registry.",null,exp);
            return;
        }
        QueriesBuilder qb = new QueriesBuilder("pw", false);
        // Runs collect_deadlocks only for "true"; for other values no request runs, unlike
        // collectLocks and collectDbErrors.
        if(value.equals("true")) {
            qb.addPreDefinedRequest("10", "collect_deadlocks", null,null,"ps_pw_predefined_queries.xml", null,null,null);
            qb.runRequestInFocal();
        }        
    }
    
    /**
     * Returns the registry text unchanged; only a lookup exception yields the fallback "7".
     */
    public static String getIvpTimeToSave() {
    	String ivpTimeToKeep = null;
        try {
            ivpTimeToKeep = QuickRegistry.getValue(PW_PARAMS + TIME_TO_SAVE);
            
        } catch(Exception exp) {
        	logger.info("-1", "Unable to get " + TIME_TO_SAVE + " value from the registry.",null,exp);
        	return "7";
        } 
        return ivpTimeToKeep;
    }
    
    public boolean checkAvailableSize() throws Exception {
        
        // Uses the percentage from getMaxPercentageAllowed, 95 unless the registry sets another; a
        // NumberFormatException from a non-numeric registry value reaches the caller before any
        // check runs.
        return checkAvailableSize(getMaxPercentageAllowed());
        
    }
    
    /**
     * Returns true after adding one message for the first row over maxPrecent, false when no row
     * qualifies. For Oracle each row covers one of eight tablespaces named in the install
     * parameters; for SQL Server there is one row for the log group (0) and one for the data group
     * (1). If the install parameters can't be read it adds 8202 and returns false.
     */
    public boolean isTablespaceFull(int maxPrecent) throws Exception {
    	
    	Statement stmt = null;
    	Connection con = null;
    	ResultSet rset = null;
        HashMap<String,String> parameters =  null;
    	try {
            con = cm.getConnection("pw");
            
        	stmt = con.createStatement();
            if(DBType.getPWDBType().equals("oracle")) {
                try {
                    InstallParamsManager ipm= new InstallParamsManager();
                    parameters = ipm.getParams();
                } catch (PssInternalException e) {
                    // A missing parameter file is reported as message 8202 and treated as not
                    // full, so checkAvailableSize goes on with the disk checks.
                    stmt.close();
                    cm.freeConnection(con);
                    Properties prop = new Properties();
                    prop.setProperty("filename", "registry/products/pw/focalpoint/");
                    addMsg("8202", "Could not read PW parameters file: %filename%. Make sure the file exist, and rerun verify procedure for #PW#", prop );
                    return false;
                }
     
             	 	String largeTablespaceName = parameters.get("tab_large_tbs_name");
                    String mediumTablespaceName = parameters.get("tab_medium_tbs_name");
                    String smallTablespaceName = parameters.get("tab_small_tbs_name");
                    String stsTablespaceName = parameters.get("tab_sts_tbs_name");
                    String infraTablespaceName = parameters.get("tab_infra_tbs_name");
                    
                    String largeIndTablespaceName = parameters.get("ind_large_tbs_name");
                    String mediumIndTablespaceName = parameters.get("ind_medium_tbs_name");
                    String smallIndTablespaceName = parameters.get("ind_small_tbs_name");
             
                    
                    // Per tablespace, used percent = (total bytes - free bytes) / max bytes * 100,
                    // rounded, with decode falling back to total bytes when max is 0. The max sums
                    // each file's current size when it doesn't autoextend, otherwise its MAXBYTES,
                    // or 34359721984 when the file already exceeds MAXBYTES. Example: two
                    // non-autoextending 500 MB files with 40 MB free give ROUND(960/1000*100) =
                    // 96. MAX over 'NO' and 'YES' yields 'YES' when any file autoextends.
                    String text = new StringBuffer()
                    .append("SELECT AUTOEXTENSIBLE,")
                    .append("ROUND(((TOT_BYTES - SUM_FREE_BYTES)/decode(MAXBYTES,0,TOT_BYTES,MAXBYTES))*100),")
                    .append("MAXBLOCKS FROM (")
                    .append("SELECT MAX(MAXBLOCKS) MAXBLOCKS,MAX(DDF.AUTOEXTEND) AUTOEXTENSIBLE, DDF.TABLESPACE_NAME TS,")
                    .append("\tMAX(MAXBYTES) MAXBYTES,")
                    .append("NVL(SUM(DFS.BYTES),0) SUM_FREE_BYTES,")
                    .append("\tMAX(DDF.TOT_BYTES) TOT_BYTES ")
                    .append("FROM SYS.DBA_FREE_SPACE DFS, ")
                    .append("(SELECT TABLESPACE_NAME,")
                    .append("SUM(BYTES) TOT_BYTES,")
                    .append("\tMAX(AUTOEXTENSIBLE) AUTOEXTEND,")
                    .append("SUM(MAXBLOCKS) MAXBLOCKS,")
                    .append("SUM(DECODE(AUTOEXTENSIBLE, 'NO', BYTES, DECODE(SIGN(BYTES - MAXBYTES), 1, ")
                    .append("34359721984")
                    .append(", MAXBYTES))) ")
                    .append("MAXBYTES FROM DBA_DATA_FILES ")
                    .append("WHERE TABLESPACE_NAME IN")
                    .append(" (")
                    .append("'").append(EnhancedString.upper(largeTablespaceName)).append("',")
                    .append("'").append(EnhancedString.upper(mediumTablespaceName)).append("',")
                    .append("'").append(EnhancedString.upper(smallTablespaceName)).append("',")
                    .append("'").append(EnhancedString.upper(stsTablespaceName)).append("',")
                    .append("'").append(EnhancedString.upper(infraTablespaceName)).append("',")
                    .append("'").append(EnhancedString.upper(largeIndTablespaceName)).append("',")
                    .append("'").append(EnhancedString.upper(mediumIndTablespaceName)).append("',")
                    .append("'").append(EnhancedString.upper(smallIndTablespaceName)).append("'")
                    .append(") ")
                    .append("GROUP BY TABLESPACE_NAME)")
                    .append(" DDF ")
                    .append("WHERE DDF.TABLESPACE_NAME = DFS.TABLESPACE_NAME(+) ")
                    .append("GROUP BY DDF.TABLESPACE_NAME) ")
                    .toString();
               		 rset = stmt.executeQuery(text);
            	}
            
            else  //if the DB version is MSSQL
            {
           		// Per file: 'YES' and 0 percent when a data file has unlimited size (maxsize -1)
           		// and growth, or a log file (groupid 0) has maxsize 268435456 and growth;
           		// otherwise percent = SpaceUsed / (size or maxsize) * 100. A group is 'YES' if any
           		// file is, and takes its lowest file percentage. Example: a log file with maxsize
           		// 268435456, growth 0, size 1000 and SpaceUsed 970 gives 97.
           		rset = stmt.executeQuery("SELECT case when (max(case when autoextensible = 'YES' then 1 else 0 end)) = 1 then 'YES' else 'NO' end AS autoextensible, min(precent_used) AS precent_used, groupid FROM (SELECT CASE WHEN maxsize = -1 and growth > 0 THEN 'YES' /* Data file */" +
            			" WHEN groupid = 0 and maxsize=268435456 and growth>0 THEN 'YES' /* log file */ ELSE 'NO' END AS autoextensible,"+
            			" CASE WHEN maxsize = -1 and growth > 0 THEN 0 /* Data file */"+
            			" WHEN groupid = 0 and maxsize = 268435456 and growth>0 THEN 0 /* log file */" +
            			" ELSE(cast(FILEPROPERTY (name, 'SpaceUsed') as float)" + 
            	        "/ cast("+
            			" CASE WHEN groupid=0 and maxsize = 268435456 and growth=0 then size /* log file without auto growth */"+ 
            	        " WHEN maxsize=-1 then size /* data file without auto growth */" +
            	        " ELSE maxsize /* log or data file with restrict size */" +
            			" END as float)*100.0 ) END AS precent_used,"+
            			" CASE when groupid <> 0 then 1 else 0 END as groupid" +
            	        " FROM sysfiles) tab GROUP BY groupid "); 
            }
            while (rset.next()) {
        	    	
            String autoExtend = rset.getString(1);
            // On Oracle the third column is MAXBLOCKS, so groupId holds a block count there and
            // only appears in the 8203 text; on SQL Server it is 0 for the log group and 1 for
            // data.
            long groupId = rset.getLong(3);
        	float precentUsed = rset.getFloat(2);
        	    	
            // Over the limit without autoextension: SQL Server maps group 0 to 8208 and group 1 to
            // 8209, and Oracle falls through to 8203. The comparison is strict, so 95 with a limit
            // of 95 passes, and String.valueOf(float) makes 96 appear as "96.0".
            if(precentUsed > maxPrecent && autoExtend.equals("NO")) {
                	
                Properties prop = new Properties();
                prop.setProperty("precent",String.valueOf(precentUsed));
                if (DBType.getPWDBType().equals("mssql") && groupId == 0)
                	addMsg("8208","The transaction log is %precent% full. Set autogrowth on with unlimited size or increase the transaction log size.", prop );
                else if (DBType.getPWDBType().equals("mssql") && groupId == 1)
                	addMsg("8209","The filegroup is %precent% full. Add additional files to the filegroup, or set autogrowth on with unlimited size for the existing files in the filegroup.", prop );
                else
                	addMsg("8203","groupId= " + groupId + "DB Tablespace is not autoextensible and is %precent% full. Set autoextend on with unlimited size or increase the tablespace size.", prop );
                
                return true;				

        	} else if(DBType.getPWDBType().equals("oracle") && precentUsed > maxPrecent) {
            	
        		Properties prop = new Properties();
                prop.setProperty("precent",String.valueOf(precentUsed));
                addMsg("8207","DB Tablespace size is %precent% full. Set autoextend on with unlimited size or increase the tablespace size.", prop );
                return true;
        	} 
            }
        	
        	// Reached when no row exceeded the limit, including when the query returned no rows.
        	return false;
    	}catch(Exception e) {
    		throw e;
    	}
    	finally {
    		// Closes statement and result set, ignoring close errors, and frees the connection on
    		// every exit, including the returns inside the loop.
    		if (stmt != null) {
        		try {
    				stmt.close();
    			} catch (SQLException e) {
    			}
    		}
    		if (rset != null) {
        		try {
    				rset.close();
    			} catch (SQLException e) {
    			}
    		}
        	if (con != null) {
        		cm.freeConnection(con);
        	}
    	}
    }
    
    
    /**
     * Order matters: isTablespaceFull may add its message first, then the size estimates are
     * compared with the free disk space. Returns false when the tablespace check or one of the
     * disk comparisons fails, true otherwise; on an exception it logs, frees its connection,
     * resets isFileHandlerError and rethrows.
     */
    public boolean checkAvailableSize(int maxPrecent) throws Exception {
        
    	Connection con = null;
        boolean res = true;
        try {
        	if(isTablespaceFull(maxPrecent)) {
            	res = false;
            }
            // A separate connection for SizeEstimation; isTablespaceFull and
            // returnAvailableDiskSize each borrow and free their own.
            con = cm.getConnection("pw");
            
            SizeEstimation se = new SizeEstimation();
            // The message and log text treat totalSize as megabytes.
            long currentSize = se.getCurrentSizeEstimation(con);
            long totalSize = se.getTotalSizeEstimation(con);
            long diskSize = returnAvailableDiskSize();
            
          
            // Only one of the three branches applies; -1 means the disk couldn't be measured and
            // is just logged, leaving res as set by the tablespace check.
            if (diskSize == CHECK_FAILED) {
                String results= "Cannot check disk size";
                logger.fine("2050037", "%s",new Object[] {results});
            }
            else if (diskSize/1024 < MIN_DISK_SIZE){
                Properties prop = new Properties();
                prop.setProperty("currentSize",String.valueOf(currentSize));
                prop.setProperty("maxPrecent",String.valueOf(maxPrecent));
                
                if (DBType.getPWDBType().equals("oracle")) {
                    addMsg("8204", " The tablespace folders has less then 40 of disk space.", prop );
                }
                else {
                    addMsg("8204", " The database files folders has less then 40 of disk space.", prop );
                    String results = new StringBuffer()
                    .append("The database files folders has less then 40 of disk space. Current size = ")
                    .append(currentSize)
                    .append(", maxPrecent = ")
                    .append(maxPrecent)
                    .toString();
                    logger.warning("2050037", "%s",new Object[]{results});
                }
                
                res = false;
            }
            else if (totalSize > ((float)maxPrecent/100)*(diskSize/1024)) {
                Properties prop = new Properties();
                prop.setProperty("totalSize",String.valueOf(totalSize));
                prop.setProperty("maxPrecent",String.valueOf(maxPrecent));
                addMsg("8205", "The total estimated size predicted for the #PW# database is %totalSize%MB~and it will consume more than %maxPrecent%% of the available disk space", prop );
                String results= new StringBuffer()
                .append("The total estimated size predicted for the PMDB atabase is ")
                .append(totalSize)
                .append("(MB) and it will consume more than ")
                .append(maxPrecent)
                .append(" of the available disk space")
                .toString();
                logger.config("2050037", "%s",new Object[]{results});
                res = false;
            }
            // On success this method's connection is freed here; the catch below frees it on
            // failure.
            cm.freeConnection(con);
            return res;
        } catch (Exception e) {
        	if (isFileHandlerError) {
        		//This error is ok. The database is on a server with no BA. we can't check the available disk size
        		logger.finer("The database is on a server with no BA. we can't check the available disk size. ", e);
        	} else {
        		logger.warning("2000349", "Error checking available disk size.", null, e);
        	}
        	// Reset so the next call starts with the flag cleared, whichever log level was used.
        	isFileHandlerError = false;
          	if (con != null) {
        		cm.freeConnection(con);
        	}
            throw e;
        }
    }
    
    /**
     * Reads the limit from the registry tree; 95 when the element is missing or the registry
     * throws PssInternalException. Text that isn't an integer makes parseInt throw
     * NumberFormatException, which is not caught here.
     */
    public static int getMaxPercentageAllowed() {
        try {
            Element root = QuickRegistry.getTree(MAX_PRECENT_URL);
            Element elem = root.getChild(MAX_PRECENT);
            if (elem == null) {
                return 95;
            }
        	String maxPrecent = elem.getText();
            return Integer.parseInt(maxPrecent);
        } catch (PssInternalException re) {
            return 95;
        }
    }
	
	 /**
	   * runs the excessive compilations report directly when the pool version starts with 10
	   */
	 public static void main(String args[]) { 
		 try {
			 WarehouseIVP ivp = new WarehouseIVP();
			 // The pool attribute "version" decides whether the report runs; a version string not
			 // starting with "10" does nothing, and any exception is printed with its stack trace.
			 String version = com.sydalia.shared.connectionpool.ConnectionManager.getInstance().getPoolAttribute("pw", "version");
			 if (version.startsWith("10")) {
				 ivp.displayExcessiveCompilations();
			 }
		 }
		 catch (Exception ex) {
			 ex.printStackTrace();
		 }
	 }
	
}
