package com.sydalia.shared.dbms.utils;

import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.connectionpool.ConnectionTimestamp;
import com.sydalia.shared.ddml.DdmlFilesReader;
import com.sydalia.shared.pw.ErrorCodesHolder;
import com.sydalia.shared.pw.HourOfOffSet;
import com.sydalia.shared.pw.OracleDateUtil;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.logger.Level;
import com.sydalia.shared.util.logger.LogService;
import com.sydalia.shared.util.logger.Logger;
import com.sydalia.shared.util.registry.QuickRegistry;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.string.StringUtil;
import com.sydalia.shared.util.time.I3Time;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

/**
 * This class is used as the handler of sql script. It takes the SQL script and runs it.
 * 
 * The usage of this class is :<br>
 * 1. <Call>run()</Call><br>
 * 
 * It needs to get pool and sql script name, and the product code
 * 
 */

public class SQLScriptHandler {

	/**
	 * This reg is set to 1 if PW is using partitions else it is 0
	 */
	public final static String IS_PW_DB_ENTERPRISE_EDITION_REGISTRY_URL = "registry/products/pw/focalpoint/database/is-enterprise-edition"; 
	
	public final static String COLUMNS_FILE_LOCATION = "products/dbms/files/etc/";  
	public final static String COLUMNS_FILE_NAME_POSTFIX = "_columns.properties";
	public final static String END_OF_STATEMENT_OR1 = "/";  // Example : CREATE..... / END; /
	public final static String END_OF_STATEMENT_OR2 = ";";  // Example : CREATE..... ; END;
	public final static String END_OF_STATEMENT_SQ1 = "GO";  // Example : CREATE..... GO 
	
	// Defined a statement that starts with pss change eol is a replacement of the end of line character.
	public final static String CHANGE_END_OF_LINE = "pss change eol";
	
	public final static String LOG_FOLDER = "products/dbms/files/sqlscripts/";
	public final static String LOG_FOLDER_WIN = "products\\dbms\\files\\sqlscripts\\";
	
    private static final String ORACLE_TBS_COMPRESSION_CLAUSE_SYNTAX = " DEFAULT COMPRESS FOR ALL OPERATIONS";
    
	/**
	 * the logger holder.
	 */
	public static Logger logger = null;
	
	/**
	 * Date format for the log
	 */
	private SimpleDateFormat formatter = new SimpleDateFormat ("yyyyMMdd_Hms");
	
	/**
	 * PrintWriter for the log
	 */
	private PrintWriter out = null;
	
	// ResultSet for parsing select
	private ResultSet m_rs = null;
	// Statement for creating return statement
	private Statement m_stmt = null;
    // Hashtable for holding the column's lengths
    private HashMap<Object, Object> lengths = new HashMap<Object, Object>();
    
	/**
	 * Saves the values that should be substituted in the sql
	 */
	private HashMap<String, String> replaceStrings = new HashMap<String, String>();
	
	private boolean 	m_setUpgradeParams =true;
	
	
	public SQLScriptHandler()
	{
	}
	/**
	 * Constructor
	 * 
	 * @param setUpgradeParams
	 *            if true, the partition substitution values and the
	 *            enterprise-edition registry value are set when running on a pool.
	 */
	public SQLScriptHandler(boolean setUpgradeParams) {
		m_setUpgradeParams = setUpgradeParams;
	}
	
	/**
	 * Main of the program. The args[0] is the pool name, args[1] is the sql file name and args[2] is the product name.
	 * In order to rename the sql file and in that way run some file from the tables, indices and views of oracle and 
	 * sql server at once, you can add T at the end of the arguments.
	 */
	public static void main(String[] args) throws Exception {
		SQLScriptHandler sqlh = new SQLScriptHandler(); 
		// Fewer than three arguments is a usage error; a fourth argument "T" adds the DBMS name to
		// the file name, and a fifth "express" marks the log.
		if (args.length < 3 ) throw new Exception("Usage is : SQLScriptHandler  [pool name] [path/sql_script_name.sql]  [product code]");
		if (args[0] != null && args[1] != null && args[2] != null) {
			boolean renameFileName = false;
			if (args.length > 3) {
				if (args[3].equals("T")) {
					renameFileName = true;
				}
			}
			boolean express = false;
			if (args.length > 4) {
				if (args[4].equalsIgnoreCase("express")) {
					express = true;
				}
			}
           	try { 
           		sqlh.run(args[0], args[1], args[2], renameFileName, express);
           		// Print to stdout so that an install script can catch it.
           		System.out.println("+OK");
           	} catch (Throwable th) {
				// Print to stdout so that an install script can catch it.
				System.out.println("+FAIL");
           		String exceptionMsg = th.getMessage();
           		if (th instanceof PssInternalException) {
           			StringWriter sw = new StringWriter(); 
					PrintWriter print = new PrintWriter(sw);
					((PssInternalException) th).printMessageStackTrace(print);
					exceptionMsg = sw.toString();
           		}
				// Print to stdout so that an install script can catch it.
				System.out.println("+1605:XXX");
				System.out.println("+PARAM action=Failure in running sql script " 
							+ StringUtil.findAndReplace(exceptionMsg, "\n", " ")	+ " For more information look at the pw.install.script log."); 			
            }
		} else {
			throw new Exception("Usage is : SQLScriptHandler  [pool name] [path/sql_script_name.sql]  [product code]");
		}
	}

	/**
	 * Running sql script on the given connection.
	 * The DB will be the one from the url connection.
	 * 
	 * @param conn the Connection to use.
	 * @param sqlFileName the file name including path.
	 * @param product the related product 
	 * */
	public void run(Connection conn, String sqlFileName, String product, String dbmsType, String dbmsVersion) throws Exception {
		// set const parameters
		logger = LogService.loadLogger("pw.install.script", null, "IN","INBA" ,null,null,false,null);

		// fill the lengths hashtable
		fillHashTable(product);
		
		try {
			// Currently always true, so object-exists and object-missing errors never stop a
			// script.
			boolean ignoreErrors = shouldIgnoreErrors(conn, product);
			// Execute sql
			executeSqlScript(conn, product,
					dbmsType,
					dbmsVersion,
					sqlFileName,
					ignoreErrors); 
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE , "2050040" , new Object[] {e.getMessage() } ,e);
			throw e;
		} 
	}

	/**
	 * Running sql script on the given connection.
	 * The DB will be the one from the url connection.
	 * 
	 * @param conn the Connection to use.
	 * @param sqlString the script in a string
	 * @param product the related product 
	 * */
	public void run(Connection conn, String sqlString, String product, boolean ignoreErrors ) throws Exception {
		// set const parameters
		logger = LogService.loadLogger("pw.install.script", null, "IN","INBA" ,null,null,false,null);

		// fill the lengths hashtable
		fillHashTable(product);
		
		try {
			
			BufferedReader sqlBuffer = new BufferedReader(new StringReader(sqlString));
			
			// Execute sql
			executeSqlScript(conn, product,
					 ((ConnectionTimestamp)conn).getPoolType(),
					  ((ConnectionTimestamp)conn).getPoolVersion(),
					  null,
					  sqlBuffer,
					  ignoreErrors); 
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE , "2050040" , new Object[] {e.getMessage() } ,e);
			throw e;
		} 
	}	
	
	
	
	/**
	 * Running sql script on the given connection.
	 * The DB will be the one from the url connection.
	 * 
	 * @param conn the Connection to use.
	 * @param sqlFileName the file name including path.
	 * @param product the related product 
	 * */
	public void run(Connection conn, String sqlFileName, String product, String dbmsType, String dbmsVersion, boolean ignoreErrors ) throws Exception {
		// set const parameters
		logger = LogService.loadLogger("pw.install.script", null, "IN","INBA" ,null,null,false,null);

		// fill the lengths hashtable
		fillHashTable(product);
		
		try {
			// Execute sql
			executeSqlScript(conn, product,
					dbmsType,
					dbmsVersion,
					sqlFileName,
					ignoreErrors); 
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE , "2050040" , new Object[] {e.getMessage() } ,e);
			throw e;
		} 
	}	
	
	

	/**
	 * Running sql script on the given db of the given pool. No need to close the connection after run this method.
	 * 
	 * @param poolName - the name of the db to use.
	 * @param sqlFileName - the file name including path.  
	 * @param product - the product that owns this sql script file.
	 * @param renameFileName - if we want to rename the file name, i.e. add or remove 
	 * the _oracle or _sqlserver (depends on the RDMS) from command line.
	 * @param express - if true, the log file name gets an .express suffix.
	 * */
	public void run(String poolName, String sqlFileName, String product, boolean renameFileName, boolean express) throws Exception {

		// set const parameters
		logger = LogService.loadLogger("pw.install.script", null, "IN","INBA" ,null,null,false,null);
		ConnectionManager cm = null;
		Connection conn  = null;
		
		String checkupLogName = LOG_FOLDER + product + "." 
								+ "sqlscript." 
								+ formatter.format(new Date()) +".log";
		if(express)
		{
			checkupLogName = checkupLogName +".express";
		}
		out = new PrintWriter(new BufferedWriter(new FileWriter(checkupLogName)));
		
		try {
			// Get the db name
			cm = ConnectionManager.getInstance(); 
			conn = cm.getConnection(poolName, true);
			String dbName = cm.getPoolAttribute(poolName, "db-name");
			String poolVersion = cm.getPoolVersion(poolName);
			// The database name is stored already wrapped in single quotes, ready to drop into SQL
			// as a literal.
			addReplacedValues("database", "'"+dbName+"'");
			if(m_setUpgradeParams){
				// The offset in hours is converted to milliseconds, 1000 * 3600 per hour; an
				// offset of 2 subtracts 7,200,000 ms.
				Timestamp currentTime = new Timestamp ((long) ( I3Time.getTime() - (1000 * 3600) * HourOfOffSet.getHourOfOffSet() ));
				// One second after the end of the local day gives the start of the next day, used
				// as the partition upper bound.
				Timestamp partitionHighValueTimestamp = DateUtil.addSecs(DateUtil.getEndOfDayInLocalTime(currentTime),1);

	            String sysdate = OracleDateUtil.getOracleToDate(partitionHighValueTimestamp);
	            addReplacedValues("partition-high-value-oracle", sysdate );
	            addReplacedValues("partition-high-value-sqlserver", partitionHighValueTimestamp.toString());
	            
	            SimpleDateFormat format = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
	            // The partition name holds the bound down to seconds, e.g.
	            // PWJH_2000_01_02_00_00_00 for the start of that day.
	            String partName = "PWJH_" + format.format(partitionHighValueTimestamp);
	            addReplacedValues("partition-name", partName );
	            
	            if (cm.isPWUsePartitions(conn))
	            	QuickRegistry.setValue(IS_PW_DB_ENTERPRISE_EDITION_REGISTRY_URL, "1");
	            else
	            	QuickRegistry.setValue(IS_PW_DB_ENTERPRISE_EDITION_REGISTRY_URL, "0");
            
			}
			
			String dbmsType = null;
			// A pooled connection reports its own type; otherwise the type is looked up by pool
			// name.
			if (conn instanceof ConnectionTimestamp) {
				dbmsType = ((ConnectionTimestamp)conn).getPoolType();
			} else {
				dbmsType = cm.getPoolType(poolName);
			}
			
			String fileName = sqlFileName;
			// In case renameFileName is true add the dbms name to the sql file name!
			if (renameFileName) {
				fileName = renameFileName(sqlFileName, dbmsType);
			}
			
			boolean ignoreErrors = shouldIgnoreErrors(conn, product);			
			
			// Execute sql
			executeSqlScript(conn, product, 
									dbmsType, 
									poolVersion,
									fileName, 
									ignoreErrors);
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE , "2050040" , new Object[] {e.getMessage() } ,e);
			throw e;
		}
		finally
		{
			// Release
			if (cm != null) cm.freeConnection(conn);
		}
	}
	
	private boolean checkIfRemark(String line) 
	{
		if (line.startsWith("--")) return true;
		// A "prompt" line is echoed without its keyword and the following blank; "prompt" alone
		// has no text after it and is echoed as nothing.
		if (line.startsWith("prompt")) {
			if (out != null) {
				try {
					// The offset is 7, the length of "prompt" plus one separator.
					out.println(line.substring(line.indexOf("prompt") + 7));
				} catch (IndexOutOfBoundsException e) {
				}
			}
			return true;
		}
		
		return false;
	}	
	
	private void executeSqlScript(Connection conn, String productName, String dbmsType, String dbmsVersion, String sqlName, boolean acceptExistingObjects) throws PssInternalException {
		executeSqlScript(conn, productName, dbmsType, dbmsVersion, sqlName, null, acceptExistingObjects);
	}
		
	public void executeSqlScript(Connection conn, String productName, String dbmsType, String dbmsVersion, String sqlName, BufferedReader sqlBuffer, boolean acceptExistingObjects) throws PssInternalException {
		String command = "";
		int[] endStatement = null;
		boolean useLine = false;
		try { 
			BufferedReader bf = null;
			if ( sqlBuffer != null )
				bf = sqlBuffer;
			else
				bf = new BufferedReader(new FileReader(sqlName));
			
			String line = bf.readLine();
			// The end of statement character, can be changed by a "pss change eol" line
			String orEnd2 = END_OF_STATEMENT_OR2;
			while (line != null) {

				if (checkIfRemark(line)) {
					line = bf.readLine();
					continue;
				}
				
				if (checkIfReplaceEol(line)) {
					orEnd2 = replaceEol(line);
					line = bf.readLine();
					continue;
				}
	
				endStatement = getIndexOfEndOfStatement(line, dbmsType, orEnd2);
				if (endStatement != null) { // End of statement
					command = command + line.substring(0,endStatement[0]);
					// A terminator at the start of a line with nothing buffered yields an empty
					// command, which is skipped instead of being sent to the database.
					if (!command.equals("")) { //not empty statement (a statement that starts with ';') 				
						try {
						  // Substitution runs on the finished command, so "~name~" placeholders
						  // are only resolved once the whole statement is assembled.
						  command = DdmlFilesReader.getSubstituted (command);
	                      command = replaceValues(command);
							
						  logger.fine("Running command:\n" + command);
						  m_stmt = conn.createStatement();
						  // Only upper- or lower-case SELECT is routed to the result table; any
						  // other statement, or a SELECT with leading blanks or mixed case, goes
						  // to execute().
						  if (command.startsWith("SELECT")||command.startsWith("select")) {
						  	// Without a log writer a SELECT is neither run nor reported, so
						  	// queries only take effect through the pool-name run.
						  	if (out != null) {
						  		buildResultTable(command);
						  	}
						  } else {
						  	m_stmt.execute(command);
						  }
						  m_stmt.close();
						} catch (SQLException sqle) {
							logger.fine("sqle error code:\n" + sqle.getErrorCode());
							ErrorCodesHolder ech = null;
							try {
								ech = ErrorCodesHolder.getInstance();
							} catch (Exception e) {
								logger.severe("2050069", null, null, e);
								throw new InfraException(sqle, " script: " + sqlName + ", command: " + command + ", error code: " + sqle.getErrorCode());
							}
							
							if (dbmsType == null) {
								throw new InfraException(sqle, " script: " + sqlName + ", command: " + command + ", error code: " + sqle.getErrorCode());
							}
							
							// When errors are not accepted every SQL error aborts the script; the
							// tolerant checks below apply only when the flag is true.
							if (!acceptExistingObjects) {
								throw new InfraException(sqle, " script " + sqlName + ", command " + command);
							}
							// For an unsupported-option error the command is retried without the
							// compression clause, reusing the same statement; a retry that reports
							// the object already existing or missing is also accepted.
							if(ech.isInvalidOptionSqlCode(dbmsType, null, sqle.getErrorCode())) {
								String standardEditionCmd = "";
								try {
									// The option is not supported (e.g. tablespace compression),
									// so retry without the compression clause
									standardEditionCmd = command.replace(ORACLE_TBS_COMPRESSION_CLAUSE_SYNTAX, "");
									m_stmt.execute(standardEditionCmd);
								} catch (SQLException tablespaceSqlE) {
									if (ech.isObjectExistsSqlCode(dbmsType, null, tablespaceSqlE.getErrorCode()) || 
										ech.isObjectNotExistsSqlCode(dbmsType, null, tablespaceSqlE.getErrorCode())){
										// All OK continue
									} else {
										throw new InfraException(tablespaceSqlE, " script: " + sqlName + ", command: " + standardEditionCmd + ", error code: " + tablespaceSqlE.getErrorCode());
									}
								}
							} else {
								// "Object exists" and "object does not exist" errors are treated
								// as success so a script can be rerun over an installed schema.
								if (ech.isObjectExistsSqlCode(dbmsType, null, sqle.getErrorCode()) || 
									ech.isObjectNotExistsSqlCode(dbmsType, null, sqle.getErrorCode())){
									// All OK continue
								} else {
									throw new InfraException(sqle, " script: " + sqlName + ", command: " + command + ", error code: " + sqle.getErrorCode());
								}
							}
							if (m_stmt != null)	m_stmt.close();  // Close the statement
						}  					
						command = "";
					}
					// check if there is still a statement left... string before the end of the ddl statement 
					if (!line.substring(endStatement[0] + endStatement[1]).equals("")) 
					{
						useLine = true;
					}

					// read the line as it is if needed!!!
					if (!useLine) {
						line = bf.readLine();
					} else {
						// If it is a new statement then move;
						line = line.substring(endStatement[0] + endStatement[1]);
						useLine = false;
					}
				} else {
					// Lines are joined with a single space rather than a newline, so a "--"
					// comment inside a statement line would swallow the rest of the command.
					command = command + line;
					if (!command.equals("")) {
						command = command + " ";
					}
					if (!useLine) {
						line = bf.readLine();
					}
				}	
			}
			
			// Commit the executed statements.
			conn.commit();
		 } catch (Exception e) {
			 if (m_stmt != null) {
			 	try {
			 		m_stmt.close();  // Close the statement
			 	} catch (Throwable t) {
			 		// go on
			 	}
			 }
			 throw new InfraException(e, "Recieved error when executing script " + sqlName + " in command " + command);
		 } finally {
			if (out != null) {
				// The log writer is closed after the first script, so a later run on the same
				// instance writes to a closed writer.
				out.close();
			}
		 }
	}
	
	private String replaceEol(String line)
	{
		String eol = END_OF_STATEMENT_OR2;
		if (line != null)
		{
			if (line.startsWith(CHANGE_END_OF_LINE))
			{
				// Get the next char after the statement which is the end of statement!!!
				eol = line.substring(15,16);
			}
		}

		return eol;
	}


	private boolean checkIfReplaceEol(String line) 
	{
		if (line != null)
		{
			if (line.startsWith(CHANGE_END_OF_LINE))
			{
				return true;
			}
		}

		return false;
	}

	private void buildResultTable(String command)
		throws SQLException
	{
		out.println(command);
		// Print headers of columns according to their length in the hashtable m_lengths
		boolean firstRun = true;
		StringBuffer strbuf = new StringBuffer();
		StringBuffer strbuf2 = new StringBuffer();
		StringBuffer strbuf3 = null;
		int length;
		m_rs = m_stmt.executeQuery(command);
		ResultSetMetaData rsm = m_rs.getMetaData();

		while (m_rs.next())
		{
			strbuf3 = new StringBuffer();
	        for (int counter = 1; counter <= rsm.getColumnCount(); counter++) {
	        	length = getLength(rsm.getColumnLabel(counter));
	            if (firstRun) {
	            	strbuf.append(rsm.getColumnLabel(counter));
	            	// Headers and the "=" underline are built only on the first row, so an empty
	            	// result prints only the command and an empty line.
	            	for (int counter2 = length - rsm.getColumnLabel(counter).length();counter2 > 0;counter2 = counter2 - 1) 
	            		strbuf.append(" ");
	            	for (int counter3 = 0; counter3 < length; counter3 = counter3 + 1) 
	            		strbuf2.append("=");
	            	strbuf.append(" ");
	            	strbuf2.append(" ");
	            }
	            if (m_rs.getString(counter) == null) {
	            	for (int counter2 = 0;counter2 < length;counter2 = counter2 + 1) strbuf3.append(" ");
	            }
	            else if (m_rs.getString(counter).length() > length) {
	            	// Values longer than the column width are cut, and shorter ones padded, so
	            	// columns stay aligned.
	            	strbuf3.append(m_rs.getString(counter).substring(0, length));
	            } else {
	            	strbuf3.append(m_rs.getString(counter));
	            	for (int counter2 = length - m_rs.getString(counter).length(); counter2 > 0; counter2 = counter2 - 1) {
	            		strbuf3.append(" ");
	            	}
	            }
	            strbuf3.append(" ");
	        }
	        if (firstRun) {
	        	out.println(strbuf.toString());
	        	out.println(strbuf2.toString());
	        	firstRun=false;
	        }
	        out.println(strbuf3.toString());
		}
		out.println(strbuf2.toString());
	}
	
    private void fillHashTable(String product) 
    {
    	// If the product has no columns file the default lengths are used
    	Properties p = new Properties();
    	try {
    		// A product with no columns file, or an unreadable one, leaves every column at the
    		// default width.
    		p.load(new FileInputStream(COLUMNS_FILE_LOCATION + EnhancedString.lower(product) + COLUMNS_FILE_NAME_POSTFIX));
    	} catch (Throwable th) {
    		return;
    	}
    	// Found a defined product
    	Enumeration<Object> keys = p.keys();
    	Enumeration<Object> values = p.elements();
        // Keys and values are enumerated in parallel, relying on both enumerations visiting
        // entries in the same order.
        for (int i=0;i<p.size();i++) {
        	lengths.put(keys.nextElement(), values.nextElement());
        }
     }    
    
    /**
     * Gets the length of the column is the file, according to the product that is being installed.
     * 
     * @param columnName
     * @return number representing the length of the header display
     */
    private int getLength(String columnName) 
    {
    	if (lengths.get(columnName) == null) {
    		// Columns not listed in the product's file are shown 30 characters wide.
    		return 30;
    	} else {
    		// Values loaded from the properties file are strings
    		return Integer.parseInt(lengths.get(columnName).toString().trim());
    	}
    }    
    
    /**
     * Gets the the end of statement positions or null if didn't find any
     * 
     * @param line the line 
     * @param dbmsType the type of dbms
     * @param orEnd2  the second "or" to search for end of statement (+1 is the first)
     */
    private int[] getIndexOfEndOfStatement(String line, String dbmsType, String orEnd2)
    {
    	int[] endStatement = null;
		String trimLine = line.trim();  
    	if (dbmsType.equalsIgnoreCase("oracle")) {
			if (trimLine.equalsIgnoreCase(END_OF_STATEMENT_OR1)) {
				endStatement = new int[2];
				// The whole trimmed line equals "/", so this index is always 0 and the whole line
				// is dropped as the terminator.
				endStatement[0] = trimLine.indexOf(END_OF_STATEMENT_OR1); // location of end of statement= 0 
				endStatement[1] = END_OF_STATEMENT_OR1.length();  // 1
			}            				
			if (endStatement == null) {
				if (trimLine.indexOf(orEnd2) != -1) {  
					endStatement = new int[2];
					// The index is taken on the untrimmed line, because the caller cuts the
					// untrimmed line with it; the trimmed line is used only to test whether a
					// terminator exists.
					endStatement[0] = line.indexOf(orEnd2);
					endStatement[1] = orEnd2.length();
				}   
			}
    	} else {  // SQL SERVER CASE			
            if (trimLine.equalsIgnoreCase(END_OF_STATEMENT_SQ1)) {
				endStatement = new int[2];
				// Fixed at 0 because the trimmed line is exactly "GO"; leading blanks before GO
				// are dropped together with it.
				endStatement[0] = 0; // location of end of statement= 0 
				endStatement[1] = END_OF_STATEMENT_SQ1.length();  // 2            				
            }
			if (endStatement == null) {
				if (trimLine.indexOf(orEnd2) != -1) {  
					endStatement = new int[2];
					endStatement[0] = line.indexOf(orEnd2);
					endStatement[1] = orEnd2.length();
				}   
			}                
            	
    	}	
    	return endStatement;
    }
    
	/**
     * Return if we should not stop the installation in case of an error.
     * Currently errors are always ignored.
     * 
	 * @param conn 
	 * @param product the product
	 * @return true if should ignore errors
	 */
	private boolean shouldIgnoreErrors(Connection conn, String product) {
		return true;
	}
	
	/** 
	 * Rename the file name to add the dbms name and in that way the 
	 * change will be according to the dbms type.
	 * 
	 * @param sqlFileName the original sql file name
	 * @param dbmsType the dbms type
	 * 
	 * @return the renamed file name
	 */
	private String renameFileName(String sqlFileName, String dbmsType) {
		String newFileName = EnhancedString.lower(sqlFileName);
		int index = sqlFileName.indexOf(".sql");
		
		// The name is lower-cased before the DBMS name is inserted, but the ".sql" position comes
		// from the original name; a name without ".sql" gives index -1 and throws.
		newFileName = newFileName.substring(0,index) + "_" + dbmsType + newFileName.substring(index);
		return newFileName;
	}    
	
   
    
	/**
	 * Replaces the string in the command
	 */
	private String replaceValues(String command)
	{
		String newcommand = command;
		int index = -1;
		
		Iterator<String> keys = replaceStrings.keySet().iterator();
		while (keys.hasNext())
		{
			String key = keys.next();
			index = newcommand.indexOf(key);
			while (index > -1)
			{
				// Every occurrence of each key is replaced; the search resumes after the
				// inserted value.
				newcommand = newcommand.substring(0,index) + replaceStrings.get(key) + newcommand.substring(index + key.length());
				index = newcommand.indexOf(key, index + String.valueOf(replaceStrings.get(key)).length());
			}
		}
		
		return newcommand;
	}
	
	/**
	 * Saves the replaced values in the methods. <br>
	 * Note - It is important to have the name you send to replace with the dbms type.
	 * Each oracle string to oracle and sql server to sql server!
	 */
	public void addReplacedValues(String name, String value)
	{
		String n = name;
		// Names are wrapped as "~name~" unless already starting with "~", so "database" and
		// "~database~" both store the same key.
		if (!name.startsWith("~")) {
			n = "~" + n + "~";
		}
		replaceStrings.put(n,value);
	}	    
	
}
