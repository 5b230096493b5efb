/*
 * Reads connection settings from standard input, connects to a SQL Server instance and runs a
 * series of checks on a target database. It reports the outcome on standard output as a line
 * protocol: "+OK", "+FAIL", numbered message templates with %placeholders%, and "+PARAM
 * name=value" lines that fill those placeholders. setInputParameters fills the static fields that
 * every later step reads, so it must run first. The checks then run in a fixed order: version,
 * database existence, dbo mapping, case sensitivity. The first check that returns false ends the
 * run after printing its own status lines, and main prints "+OK" only when all four pass.
 */
package com.sydalia.shared.dbms.install;

import com.sydalia.shared.dbms.utils.DBTypes;
import com.sydalia.shared.dbms.utils.InvalidVersionException;
import com.sydalia.shared.dbms.utils.JdbcUrlBuilder;
import com.sydalia.shared.util.install.ParametersReader;
import com.sydalia.shared.util.logger.Level;
import com.sydalia.shared.util.logger.LogService;
import com.sydalia.shared.util.logger.Logger;
import com.sydalia.shared.util.string.StringUtil;

import java.io.InputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;

public class MssqlLoginVerifier extends LoginVerifier {

	private static String host = null;

	private static String instanceName = null;

	private static String dbmsType = null;

	private static String userid = null;

	private static String password = null;

	private static String dbName = null;

	private static String collation = null;

	/**
	 * Becomes true only when the use_win_authentication parameter is exactly "true"; it selects a
	 * URL-only connection without user and password.
	 */
	private static boolean useWinAuthentication = false;

	/**
	 * Used only to record the exception that aborts main.
	 */
	private static Logger logger = LogService.loadLogger(
			"com.sydalia.shared.dbms.install", null, "IN", "INBA", null, null,
			false, null);	
	
	
	public static void main(String[] args) throws java.io.UnsupportedEncodingException
	{
	   // Autoflush and UTF-8, so each protocol line reaches the reading process as soon as it is
	   // printed.
	   PrintStream ps = new PrintStream(System.out, true, "UTF-8");
	   if (!setInputParameters(System.in, ps))
	       return;

	   Connection conn = null;
	   try {
		   	// The URL names "master" rather than the target database, so the run still works when
		   	// the target does not exist yet; isDbExist looks it up in sys.databases and checkDBO
		   	// later switches to it with USE.
		   	String url = JdbcUrlBuilder.getSqlJdbcUrl(DBTypes.getDBType(dbmsType),
		   			host, "master", instanceName, userid, password, useWinAuthentication);
			Driver driver = (Driver) Class.forName(
					JdbcUrlBuilder.getDriverClassName(dbmsType)).newInstance();
			DriverManager.registerDriver(driver);				
			// With Windows authentication the URL is built with that flag and carries the login
			// itself, so no user or password is passed here.
			if (!useWinAuthentication)
				conn = DriverManager.getConnection(url, userid, password);
			else
				conn = DriverManager.getConnection(url);
			
	        if (!isValidMssqlVersion(ps, conn))
	           return;
	        
	        // False here also covers a missing database that may be created; isDbExist has then
	        // already printed "+OK", and returning avoids a second status line.
	        if (!isDbExist(ps, conn))
	           return;	        
	           
	        if (!checkDBO(ps, conn))
               return;
	        
	        if (!isDBCaseSensitive(ps, conn))
	        	return;	        
	        
	        ps.println("+OK");
	        
		} catch (Exception e) {
			logger.log(Level.SEVERE, "2050132",
					new Object[] { e.getMessage() }, e);
			ps.println("+FAIL");
		    ps.println("+17364:Error connecting to the instance because: %reason%");
		    ps.println("+PARAM reason=" + StringUtil.findAndReplace(e.getMessage(), "\n", " "));		    
		    return;
		} finally {
			// Runs after every early return as well, so the connection is closed on all paths;
			// errors from close are ignored.
			try {
				if (conn != null)
					conn.close();
			} catch (SQLException exp) {
			}
		}
	}

	/**
	 * Switches this connection to the target database and asks SELECT USER which database user the
	 * login maps to; it passes only for "dbo" in any letter case. If the query returns no row,
	 * isDbo stays true. Every failure path prints the same 17306 message.
	 */
	private static boolean checkDBO(PrintStream out, Connection conn) {

		Statement stmt = null;
		ResultSet rset = null;
		
		try {
		
			boolean  isDbo = true;
			
			stmt = conn.createStatement();
			// The name is wrapped in brackets, and each "]" is doubled so a name such as a]b
			// becomes [a]]b]. The USE stays in effect on this connection, so isDBCaseSensitive
			// later runs against this database.
			stmt.execute("USE [" + new String(dbName.getBytes("UTF-8"), "UTF-8").replace("]", "]]") + "]");
	
			// check which user the login is mapped to in the db
			rset = stmt.executeQuery("SELECT USER");
			if (rset.next()) {
				String user = rset.getString(1);
				if (!user.equalsIgnoreCase("dbo"))
					isDbo = false;						
			}
			rset.close();
			stmt.close();
			
			// If the dbo is not accessible
			if (!isDbo) {
		        out.println("+FAIL");
				out.println("+17306:The login name %name% has no DBO access to database %database%");
			    out.println("+PARAM name=" +	new String(userid.getBytes("UTF-8"),"UTF-8"));
			    out.println("+PARAM database=" + new String(dbName.getBytes("UTF-8"),"UTF-8"));
			}			
			return isDbo;
		}
		catch (SQLException sqle) {
			if (stmt != null)
				try {stmt.close();} catch (SQLException sq2) {} 
	        // If the dbo is not accessible
	        out.println("+FAIL");
			out.println("+17306:The login name %name% has no DBO access to database %database%");					   
			try
			{
				out.println("+PARAM name=" +	new String(userid.getBytes("UTF-8"),"UTF-8"));
				out.println("+PARAM database=" + new String(dbName.getBytes("UTF-8"),"UTF-8"));
			}
			catch(java.io.UnsupportedEncodingException UNE)
			{
				out.println("+PARAM name=" +	userid);
				out.println("+PARAM database=" + dbName);				
			}
			
			return false;
		}
		catch(java.io.UnsupportedEncodingException unE)
		{
			try {stmt.close();} catch (SQLException sq2) {}
	        // If the dbo is not accessible
	        out.println("+FAIL");
			out.println("+17306:The login name %name% has no DBO access to database %database%");					   
		    out.println("+PARAM name=" + userid);
		    out.println("+PARAM database=" + dbName);
		    
			return false;
		}
	}
	

	/**
	 * Looks up the target name in sys.databases by case-insensitive match and returns true if it
	 * exists. If it is absent, the database may still be created when no collation was given, or
	 * when the collation is a known case-sensitive one; in both cases it prints "+OK" and returns
	 * false to stop main. For example, "latin1_general_cs_as" matches the row
	 * "Latin1_General_CS_AS" through upper() and fits the LIKE pattern, in which each _ stands for
	 * any single character.
	 */
	private static boolean isDbExist(PrintStream out, Connection conn)
	{		
	      try {
	         Statement stmt = conn.createStatement();
	         // Single quotes are doubled, so O'Brien is sent as N'O''Brien'; the N prefix makes
	         // the literal Unicode.
	         ResultSet rs = stmt.executeQuery("select * from sys.databases where upper(name) = upper(N'"+ dbName.replace("'", "''") +"')");
	         if (rs.next())
	            return true;
	         else {
	        	 if (collation == null) {
	        		out.println("+OK");
	        		return false;
	        	 }
	        	 rs = stmt.executeQuery("SELECT name FROM fn_helpcollations() where upper(name) = upper('" + collation.replace("'", "''") +
	        			 "') and name like '%_CS_%'");	        		 
	        	 if (rs.next()) {
	        		out.println("+OK");
	        		return false;
	        	 } else {
	        		try {  
				        out.println("+FAIL");
				        out.println("+8221:Invalid or unsupported collation: %collation%.");
				        out.println("+PARAM collation=" + new String(collation.getBytes("UTF-8"),"UTF-8"));
				        return false;
		        	}
		            catch(java.io.UnsupportedEncodingException UNE)
		            {         
				        out.println("+PARAM collation=" + collation);
				        return false;
		            }
	        	 }
	         }
	      }
	      catch (SQLException e) {
	    	 try {  
		         out.println("+FAIL");
		         out.println("+8220:Unable to select database %database% from master db. The following error occurred: %message%.");
		         out.println("+PARAM database=" + new String(dbName.getBytes("UTF-8"),"UTF-8"));
		         out.println("+PARAM message=" + e.getMessage());
		         return false;
	    	}
             catch(java.io.UnsupportedEncodingException UNE)
             {         
        		 out.println("+PARAM database=" + dbName);
		         out.println("+PARAM message=" + e.getMessage());		        
		         return false;
             }
	      }
	}

	/**
	 * Required keys are checked in the order dbms, host, instanceName, userid, password, sid. The
	 * first missing key is reported as 17301 with its name, and the method returns at once, so
	 * later fields stay null. A password is required even when Windows authentication is chosen.
	 */
	private static boolean setInputParameters(InputStream in, PrintStream out) {
		Map<String, String> parameters = ParametersReader.getParameterAsMap(in,
				out);
		if (parameters == null) {
			out.println("+FAIL");
			out.println("+17300:Error getting parameters from std input for %module%");
			out.println("+PARAM module=verify mssql");
			return false;
		}
		
		// check useWinAuthentication
		String isWinAuth = parameters.get("use_win_authentication");
		if ( (isWinAuth != null) &&
			 (isWinAuth.equals("true")) )
			useWinAuthentication = true;
		
		// check dbms
		dbmsType = parameters.get("dbms");
		if (dbmsType == null) {
			out.println("+FAIL");
			out.println("+17301:Error getting %parameter% for %module%");
			out.println("+PARAM parameter=dbms");
			out.println("+PARAM module=verify mssql");
			return false;
		}
		
		// check host
		host = parameters.get("host");
		if (host == null) {
			out.println("+FAIL");
			out.println("+17301:Error getting %parameter% for %module%");
			out.println("+PARAM parameter=host");
			out.println("+PARAM module=verify mssql");
			return false;
		}

		// check instance name
		instanceName = parameters.get("instanceName");
		if (instanceName == null) {
			out.println("+FAIL");
			out.println("+17301:Error getting %parameter% for %module%");
			out.println("+PARAM parameter=instanceName");
			out.println("+PARAM module=verify mssql");
			return false;
		}
		
		// check user id
		userid = parameters.get("userid");
		if (userid == null) {
			out.println("+FAIL");
			out.println("+17301:Error getting %parameter% for %module%");
			out.println("+PARAM parameter=userid");
			out.println("+PARAM module=verify mssql");
			return false;
		}

		// check password
		password = parameters.get("password");
		if (password == null) {
			out.println("+FAIL");
			out.println("+17301:Error getting %parameter% for %module%");
			out.println("+PARAM parameter=password");
			out.println("+PARAM module=verify mssql");
			return false;
		}

		// check database
		dbName = parameters.get("sid");
		if (dbName == null) {
			out.println("+FAIL");
			out.println("+17301:Error getting %parameter% for %module%");
			out.println("+PARAM parameter=sid");
			out.println("+PARAM module=verify mssql");
			return false;
		}

		// collation is optional
		collation = parameters.get("collation");
		
		return true;
	}

	/**
	 * Stores the server's product version string in the inherited m_dbVersion, then leaves the
	 * decision to the inherited isNotSupportedVersion with the mssql registry path; main goes on
	 * only on true.
	 */
	private static boolean isValidMssqlVersion(PrintStream out, Connection conn) throws SQLException, InvalidVersionException {
		// Get MSSQL db version
		DatabaseMetaData dbData = conn.getMetaData();
		m_dbVersion = dbData.getDatabaseProductVersion();
		return isNotSupportedVersion(out, "registry/products/pw/versions/parameters/mssql");		
	}
	
	/**
	 * Relies on checkDBO having already issued USE on the same connection, so the comparison runs
	 * under the target database's collation. Under a case-insensitive collation 'A'<>'a' is false,
	 * no row comes back, and 8212 is printed.
	 */
	private static boolean isDBCaseSensitive(PrintStream out, Connection conn) {

		Statement stmt = null;
		ResultSet rset = null;
		
		try {
		
			stmt = conn.createStatement();
					
			// returns a row only when string comparison is case sensitive
			rset = stmt.executeQuery("SELECT 1 WHERE 'A'<>'a'");
			if (rset.next()) {
				return true;
			}
			
			rset.close();
			stmt.close();
						
			// If database is not case sensitive
			out.println("+FAIL");
			out.println("+8212:The PMDB doesn't support installation on SQL Server database which defined as case insensitive. Please change the database collation to a case sensitive collation.");
			out.println("+PARAM database=" + dbName);
			return false;			
		}
		catch (SQLException sqle) {
			if (stmt != null)
				try {stmt.close();} catch (SQLException sq2) {} 
	        out.println("+FAIL");
			out.println("+8213:Unable to verfiy database property. The following error occurred: %message%.");					   
			out.println("+PARAM message=" + sqle.getMessage());
			return false;
		}
	}
}
