/*
 * Reads Oracle connection settings and an output path from standard input, connects to the
 * instance and prints one record per database user listed in dba_users, giving that user's
 * temporary tablespace. setInputParameters must succeed first, because it fills the static fields
 * main uses. Connection failures are reported as 17302 and query failures as 17303, in the same
 * "+FAIL"/"+PARAM" protocol. Each user becomes a three-line block whose key is built from the
 * caller's path, a running counter and the user name.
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
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Map;

public class OracleDatabasesDetector {

  private static String host = null;

  private static String port = null;

  private static String dbmsType = null;

  private static String userid = null;

  private static String password = null;

  private static String path = null;
  
  private static String dbname = null;
  
  private static String srvName = null;

  /**
   * Input key under which the caller gives the prefix for every output record.
   */
  private static final String PATH = "path";

  /**
   * Sorted by username, so the A-numbers printed by main follow alphabetical order of users.
   */
  private static final String QUERY = 
    "SELECT username, temporary_tablespace FROM dba_users ORDER BY username";

  public static void main(String[] args) throws UnsupportedEncodingException
  {
	   PrintStream ps = new PrintStream(System.out, true, "UTF-8");
	   if (!setInputParameters(System.in, ps))
	       return;
	
	   Connection conn = null;
	   try {
		   	String url = JdbcUrlBuilder.getJdbcUrl(DBTypes.getDBType(dbmsType),
		   			host, Integer.parseInt(port), dbname, null, null, null,
		   			userid, password,srvName);
			
			Driver driver = (Driver) Class.forName(
					JdbcUrlBuilder.getDriverClassName(dbmsType)).newInstance();
			DriverManager.registerDriver(driver);
		    conn = DriverManager.getConnection(url, userid, password);
	   } catch (Exception e) {
	       ps.println("+FAIL");
	       ps.println("+17302:Error connecting to the instance because: %reason%");
	       ps.println("+PARAM reason=" + StringUtil.findAndReplace(e.getMessage(), "\n", " "));
	       return;
	   }
	
	   try {
	       Statement stmt = conn.createStatement();
	       ResultSet rs = stmt.executeQuery(QUERY);
	       // Starts at 1 and grows by one per row. With path "root", a first row SCOTT/TEMP prints
	       // "+root/A1/SCOTT/tmptablespace TEMP", then "+SUCCESS" and "+". If the query returns no
	       // rows, nothing is printed.
	       int counter = 1;
	       while (rs.next()) {
	          ps.println("+" + path + "/A" + counter + "/" + rs.getString(1) + "/tmptablespace " + rs.getString(2));
	          ps.println("+SUCCESS");
	          ps.println("+");
	          counter++;
	       }
		   
	   } catch (Exception e) {
	       ps.println("+FAIL");
	       ps.println("+17303:Error getting databases names from the requested instance because: %reason%");
	       ps.println("+PARAM reason=" + StringUtil.findAndReplace(e.getMessage(), "\n", " "));
	       return;
	   }
  }

  /**
   * Required keys are dbms, host, port, userid, password, sid and path, checked in that order; the
   * first missing key is reported as 17301 and stops the run. service_name is optional and may
   * stay null.
   */
  private static boolean setInputParameters(InputStream in, PrintStream out) {
    Map<String, String> parameters = ParametersReader.getParameterAsMap(in,
				out);
		if (parameters == null) {
			out.println("+FAIL");
			out.println("+17300:Error getting parameters from std input for %module%");
			out.println("+PARAM module=detecting databases");
			return false;
		}

		// check dbms
		dbmsType = parameters.get("dbms");
		if (dbmsType == null) {
			out.println("+FAIL");
			out.println("+17301:Error getting %parameter% for %module%");
			out.println("+PARAM parameter=dbms");
			out.println("+PARAM module=detecting databases");
			return false;
		}
		
		// check host
		host = parameters.get("host");
		if (host == null) {
			out.println("+FAIL");
			out.println("+17301:Error getting %parameter% for %module%");
			out.println("+PARAM parameter=host");
			out.println("+PARAM module=detecting databases");
			return false;
		}

		// check port
		port = parameters.get("port");
		if (port == null) {
			out.println("+FAIL");
			out.println("+17301:Error getting %parameter% for %module%");
			out.println("+PARAM parameter=port");
			out.println("+PARAM module=detecting databases");
			return false;
		}
		
		// check user id
		userid = parameters.get("userid");
		if (userid == null) {
			out.println("+FAIL");
			out.println("+17301:Error getting %parameter% for %module%");
			out.println("+PARAM parameter=userid");
			out.println("+PARAM module=detecting databases");
			return false;
		}

		// check password
		password = parameters.get("password");
		if (password == null) {
			out.println("+FAIL");
			out.println("+17301:Error getting %parameter% for %module%");
			out.println("+PARAM parameter=password");
			out.println("+PARAM module=detecting databases");
			return false;
		}

		// check sid
		dbname = parameters.get("sid");
		if (dbname == null) {
			out.println("+FAIL");
			out.println("+17301:Error getting %parameter% for %module%");
			out.println("+PARAM parameter=sid");
			out.println("+PARAM module=detecting databases");
			return false;
		}

		// check path
		path = parameters.get(PATH);
		if (path == null) {
			out.println("+FAIL");
			out.println("+17301:Error getting %parameter% for %module%");
			out.println("+PARAM parameter=path");
			out.println("+PARAM module=detecting databases");
			return false;
		}
		srvName = parameters.get("service_name");
		return true;
	}
}
