/*
 * Reads Oracle connection settings from standard input, connects to the instance and checks that
 * its release is supported. The same line protocol applies: "+OK", or "+FAIL" followed by a
 * numbered template and "+PARAM" values. setInputParameters must succeed first, because it fills
 * the static fields that main and isValidOracleVersion read. "+OK" is printed only when the
 * connection succeeds and the version check returns true.
 */
package com.sydalia.shared.dbms.install;

import com.sydalia.shared.dbms.dbUtility.DBUtility;
import com.sydalia.shared.dbms.utils.DBTypes;
import com.sydalia.shared.dbms.utils.InvalidVersionException;
import com.sydalia.shared.dbms.utils.JdbcUrlBuilder;
import com.sydalia.shared.util.install.ParametersReader;
import com.sydalia.shared.util.string.StringUtil;

import java.io.InputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Map;

public class OracleDBVersionVerifier extends LoginVerifier {

  private static String host = null;

  private static String port = null;

  private static String dbmsType = null;

  private static String userid = null;

  private static String password = null;

  private static String dbName = null;
  
  private static String srvName = null;

  public static void main(String[] args) throws UnsupportedEncodingException
  {
	   PrintStream ps = new PrintStream(System.out, true, "UTF-8");
	   if (!setInputParameters(System.in, ps))
	       return;
	
	   Connection conn = null;
	   try {
		   	// A non-numeric port throws NumberFormatException here, which is reported below like a
		   	// connection error. srvName may be null because service_name is optional.
		   	String url = JdbcUrlBuilder.getJdbcUrl(DBTypes.getDBType(dbmsType),
		   			host, Integer.parseInt(port), dbName, null, null,null,userid,
		   			password,srvName);
			Driver driver = (Driver) Class.forName(
					JdbcUrlBuilder.getDriverClassName(dbmsType)).newInstance();
			DriverManager.registerDriver(driver);
			// Limit the login time to 300 seconds (5 minutes).
			DriverManager.setLoginTimeout(300);
			
		    conn = DriverManager.getConnection(url, userid, password);
		      	
	        if (!isValidOracleVersion(ps, conn))
	           return;
	   } catch (Exception e) {
	       ps.println("+FAIL");
	       ps.println("+17302:Error connecting to the instance because: %reason%");
	       // For SQLException, the vendor error code is added after the message so the reason can
	       // be matched to the database's own error.
	       if (e instanceof SQLException) 
	          ps.println("+PARAM reason=" + StringUtil.findAndReplace(e.getMessage(), "\n", " ")
	    		  					   + " Oracle code=" + ((SQLException)e).getErrorCode());
	       else 
	    	  ps.println("+PARAM reason=" + StringUtil.findAndReplace(e.getMessage(), "\n", " "));
	       return;
	   }
	
	   ps.println("+OK");
  
  }

  /**
   * Required keys are dbms, host, port, userid, password and sid; the first missing key is
   * reported as 17301 and stops the run. service_name is read last and may be absent.
   */
  private static boolean setInputParameters(InputStream in, PrintStream out) {
    Map<String, String> parameters = ParametersReader.getParameterAsMap(in,
				out);
		if (parameters == null) {
			out.println("+FAIL");
			out.println("+17300:Error getting parameters from std input for %module%");
			out.println("+PARAM module=verify oracle");
			return false;
		}

		// check dbms
		dbmsType = parameters.get("dbms");
		if (dbmsType == null) {
			out.println("+FAIL");
			out.println("+17301:Error getting %parameter% for %module%");
			out.println("+PARAM parameter=dbms");
			out.println("+PARAM module=verify oracle");
			return false;
		}
		
		// check host
		host = parameters.get("host");
		if (host == null) {
			out.println("+FAIL");
			out.println("+17301:Error getting %parameter% for %module%");
			out.println("+PARAM parameter=host");
			out.println("+PARAM module=verify oracle");
			return false;
		}

		// check port
		port = parameters.get("port");
		if (port == null) {
			out.println("+FAIL");
			out.println("+17301:Error getting %parameter% for %module%");
			out.println("+PARAM parameter=port");
			out.println("+PARAM module=verify oracle");
			return false;
		}
		
		// check user id
		userid = parameters.get("userid");
		if (userid == null) {
			out.println("+FAIL");
			out.println("+17301:Error getting %parameter% for %module%");
			out.println("+PARAM parameter=userid");
			out.println("+PARAM module=verify oracle");
			return false;
		}

		// check password
		password = parameters.get("password");
		if (password == null) {
			out.println("+FAIL");
			out.println("+17301:Error getting %parameter% for %module%");
			out.println("+PARAM parameter=password");
			out.println("+PARAM module=verify oracle");
			return false;
		}

		// check sid
		dbName = parameters.get("sid");
		if (dbName == null) {
			out.println("+FAIL");
			out.println("+17301:Error getting %parameter% for %module%");
			out.println("+PARAM parameter=sid");
			out.println("+PARAM module=verify oracle");
			return false;
		}
		
		srvName = parameters.get("service_name");	
		return true;
  }

	private static boolean isValidOracleVersion(PrintStream out, Connection conn)
			throws SQLException, InvalidVersionException, Exception {
		// Get Oracle db version
		DBUtility dbUtill = DBUtility.handlerFactory(dbmsType);
		m_dbVersion = dbUtill.getDatabaseEdition(conn);
		// Adding 8 skips "Release" plus the following space. For an edition string "Oracle
		// Database 19c Enterprise Edition Release 19.0.0.0.0 - Production", the substring runs
		// from the version's first character to the next space, giving "19.0.0.0.0". This number
		// is then passed to the inherited isValidVersion.
		int index = m_dbVersion.indexOf("Release") + 8;
		m_dbVersion = m_dbVersion.substring(index, m_dbVersion.indexOf(" ", index + 1));
		return isValidVersion(out, "registry/products/pw/versions/parameters/oracle");
	}
}
