/*
 * Lists the databases of a SQL Server instance as records on standard output for the caller to
 * read. After setInputParameters loads the connection settings and two output key prefixes from
 * standard input, main connects to master with SQL or Windows authentication. It first prints the
 * server version under the versionPath key, then one record per database name from sysdatabases.
 * Each record is three lines: "+key value", "+SUCCESS" and a bare "+". A failure to connect or
 * query prints a "+FAIL" block with a reason and ends the run.
 */
package com.sydalia.shared.dbms.install;

import com.sydalia.shared.dbms.utils.DBTypes;
import com.sydalia.shared.dbms.utils.JdbcUrlBuilder;
import com.sydalia.shared.util.install.ParametersReader;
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

public class MssqlDatabasesDetector {

	private static String host = null;
	private static String instanceName = null;
	private static String dbmsType = null;
	private static String userid = null;
	private static String password = null;
	/**
	 * path is the key prefix for each database record, and dbVersionPath is the full key of the
	 * version record.
	 */
	private static String path = null;
	private static String dbVersionPath = null;
	private static boolean useWinAuthentication = false;
	
	private static final String PATH = "path";
	private static final String DB_VERSION = "versionPath";	
	/**
	 * Sorting by name fixes the numbering: the alphabetically first database gets A1.
	 */
	private static final String QUERY = "SELECT name FROM master.dbo.sysdatabases ORDER BY name";	

	public static void main(String args[]) throws UnsupportedEncodingException {
		PrintStream ps = new PrintStream(System.out, true, "UTF-8");

		// Missing parameters are already reported, so nothing is connected.
		if (!setInputParameters(System.in, ps))
			return;

		Connection conn = null;	
		try{
			String name = "master";
			String url = JdbcUrlBuilder.getSqlJdbcUrl(DBTypes.getDBType(dbmsType), host, name, instanceName, userid, password, useWinAuthentication);
		    //Load the driver		
			Driver driver = (Driver)Class.forName (JdbcUrlBuilder.getDriverClassName(dbmsType)).newInstance();
		    DriverManager.registerDriver(driver);
			if(!useWinAuthentication)
				conn = DriverManager.getConnection(url, userid, password);
			else
				conn = DriverManager.getConnection(url);			
		} catch (Exception e) {
				ps.println("+FAIL"); 
				ps.println("+17364:Error connecting to the instance because: %reason%");
				ps.println("+PARAM reason=" +StringUtil.findAndReplace(e.getMessage(), "\n", " "));
				return;
		}		
		
		Statement stmt = null;
		try{
			DatabaseMetaData dbData = conn.getMetaData();
			String dbVersion = dbData.getDatabaseProductVersion();
			
			// Example: versionPath "inst/version" and version "9.00.1399" print "+inst/version
			// 9.00.1399".
			ps.println("+"+ dbVersionPath + " " + dbVersion);
			ps.println("+SUCCESS");
			ps.println("+");							
			stmt = conn.createStatement();
			ResultSet rs = stmt.executeQuery(QUERY);
			// Numbering starts at 1; with path "inst/db" and databases master and model, the
			// output is "+inst/db/A1 master" and then "+inst/db/A2 model".
			int counter = 1;
			while (rs.next()){
				// Because the left operand is already a String, 'A' is appended as the letter, not
				// as its character code. Encoding the name to UTF-8 and decoding it again gives
				// back the same text. A NULL name would throw here and end in the FAIL branch.
				ps.println("+" + path + "/" + 'A' + counter + " " + new String(rs.getString(1).getBytes("UTF-8"), "UTF-8"));
				ps.println("+SUCCESS");
				ps.println("+");
				counter++;
			}
		} catch (Exception e) {
			// Records printed before the failure stay on the output, so a FAIL block can follow
			// some database entries.
			ps.println("+FAIL"); 
			ps.println("+17303:Error getting databases names from the requested instance because: %reason%");
			ps.println("+PARAM reason=" + StringUtil.findAndReplace(e.getMessage(), "\n", " "));
			return;
		} finally {
			// The statement is closed before the connection; closing a JDBC Statement also closes
			// its ResultSet.
			try {
				if (stmt != null) {
					stmt.close();
				}
				if (conn != null) {
					conn.close();
				}
			} catch (SQLException exp) {
			}
		}	
	}

	/**
	 * Same checks as the version verifier, plus path and versionPath. The first missing key, in
	 * the order of the checks, is the one reported.
	 */
	private static boolean setInputParameters(InputStream in, PrintStream out) {
		Map<String, String> parameters = ParametersReader.getParameterAsMap(in, out);
		if (parameters == null) {
			out.println("+FAIL");
			out.println("+17300:Error getting parameters from std input for %module%");
			out.println("+PARAM module=detecting databases");
			return false;
		}
		
		String isWinAuth = parameters.get("use_win_authentication");
		if(isWinAuth != null && isWinAuth.equals("true"))
		{
			useWinAuthentication = true;
		}		
		
		if ((dbmsType = parameters.get("dbms")) == null) {
			out.println("+FAIL");
			out.println("+17301:Error getting %parameter% for %module%");
			out.println("+PARAM parameter=dbms");
			out.println("+PARAM module=detecting databases");
			return false;
		}

		if ((host = parameters.get("host")) == null) {
			out.println("+FAIL");
			out.println("+17301:Error getting %parameter% for %module%");
			out.println("+PARAM parameter=host");
			out.println("+PARAM module=detecting databases");
			return false;
		}

		if ((instanceName = parameters.get("instanceName")) == null) {
			out.println("+FAIL");
			out.println("+17301:Error getting %parameter% for %module%");
			out.println("+PARAM parameter=instanceName");
			out.println("+PARAM module=detecting databases");
			return false;
		}
		// Unlike the protocol lines, this line has no "+" prefix.
		out.println("instance name " + instanceName);
		if ((userid = parameters.get("userid")) == null) {
			out.println("+FAIL");
			out.println("+17301:Error getting %parameter% for %module%");
			out.println("+PARAM parameter=userid");
			out.println("+PARAM module=detecting databases");
			return false;
		}

		if ((password = parameters.get("password")) == null) {
			out.println("+FAIL");
			out.println("+17301:Error getting %parameter% for %module%");
			out.println("+PARAM parameter=password");
			out.println("+PARAM module=detecting databases");
			return false;
		}

		if ((path = parameters.get(PATH)) == null) {
			out.println("+FAIL");
			out.println("+17301:Error getting %parameter% for %module%");
			out.println("+PARAM parameter=path");
			out.println("+PARAM module=detecting databases");
			return false;
		}

		if ((dbVersionPath = parameters.get(DB_VERSION)) == null) {
			out.println("+FAIL");
			out.println("+17301:Error getting %parameter% for %module%");
			out.println("+PARAM parameter=versionPath");
			out.println("+PARAM module=detecting databases");
			return false;
		}
		
		return true;
	}
}
