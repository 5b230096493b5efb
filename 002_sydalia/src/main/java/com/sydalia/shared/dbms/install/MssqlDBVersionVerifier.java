/*
 * Checks that a SQL Server instance runs an accepted version, reporting the result to the caller
 * on standard output as "+"-prefixed lines. main first has setInputParameters read key/value
 * parameters from standard input into static fields, then connects to the master catalog over JDBC
 * with either SQL credentials or Windows authentication. It stores the server's product version in
 * the inherited m_dbVersion and passes the decision to isValidVersion. Success prints "+OK"; any
 * exception prints "+FAIL", a message code and a "+PARAM reason" line.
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
import java.sql.SQLException;
import java.util.Map;

/**
 * Inherits m_dbVersion and isValidVersion from LoginVerifier; this class only gathers input,
 * connects and reads the version.
 */
public class MssqlDBVersionVerifier extends LoginVerifier 
{
	/**
	 * Filled by setInputParameters and read by main, so setInputParameters must run first.
	 */
	private static String host = null;
	private static String instanceName = null;
	private static String dbmsType = null;
	private static String userid = null;
	private static String password = null;
	/**
	 * Becomes true only for the exact, case-sensitive value "true"; "TRUE" or a missing key keeps
	 * SQL authentication.
	 */
	private static boolean useWinAuthentication = false;
	
	private static Logger logger = LogService.loadLogger("com.sydalia.shared.dbms.install", null, "IN", "INBA", null, null, false, null);

	public static void main(String args[]) throws UnsupportedEncodingException {
		// Autoflush with UTF-8 sends each protocol line to the caller as soon as it is printed.
		PrintStream ps = new PrintStream(System.out, true, "UTF-8");
		
		// On false the failure lines have already been printed, so main just stops.
		if (!setInputParameters(System.in, ps))
			return;

		Connection conn = null;
		
		try {
			String name = "master";
			String url = JdbcUrlBuilder.getSqlJdbcUrl(DBTypes.getDBType(dbmsType), host, name, instanceName, userid, password, useWinAuthentication);
			//Load the driver
			Driver driver = (Driver) Class.forName(JdbcUrlBuilder.getDriverClassName(dbmsType)).newInstance();
			// The driver must be registered before DriverManager.getConnection can resolve the
			// URL.
			DriverManager.registerDriver(driver);

			// Connect to the database
			if(!useWinAuthentication)
				conn = DriverManager.getConnection(url, userid, password);
			else
				conn = DriverManager.getConnection(url);
			
			// Returns without printing "+OK"; the finally block still closes the connection.
			if (!isValidMssqlVersion(ps, conn))
				return;
			
			ps.println("+OK");
		} catch (Exception e) {
			// Driver loading, URL building, connecting and InvalidVersionException all end here,
			// logged as severe and reported as one FAIL block.
			logger.log(Level.SEVERE, "2050132", new Object[] { e.getMessage() }, e);
			ps.println("+FAIL");
			ps.println("+17364:Error connecting to the instance because: %reason%");
			// Newlines become spaces so the whole reason stays on one "+PARAM" line.
			ps.println("+PARAM reason=" + StringUtil.findAndReplace(e.getMessage(), "\n", " "));
			return;
		} finally {
			// Close errors are ignored so they cannot replace the result already printed.
			try {
				if (conn != null) {
					conn.close();
				}
			} catch (SQLException exp) {
			}
		}
	}

	/**
	 * Keys are checked in the order dbms, host, instanceName, userid, password, and only the first
	 * missing one is reported. userid and password are required even with Windows authentication.
	 */
	private static boolean setInputParameters(InputStream in, PrintStream out) {
		Map<String, String> parameters = ParametersReader.getParameterAsMap(in, out);
		if (parameters == null) {
			out.println("+FAIL");
			out.println("+17300:Error getting parameters from std input for %module%");
			out.println("+PARAM module=verify mssql");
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
			out.println("+PARAM module=verify mssql");
			return false;
		}

		if ((host = parameters.get("host")) == null) {
			out.println("+FAIL");
			out.println("+17301:Error getting %parameter% for %module%");
			out.println("+PARAM parameter=host");
			out.println("+PARAM module=verify mssql");
			return false;
		}

		if ((instanceName = parameters.get("instanceName")) == null) {
			out.println("+FAIL");
			out.println("+17301:Error getting %parameter% for %module%");
			out.println("+PARAM parameter=instanceName");
			out.println("+PARAM module=verify mssql");
			return false;
		}

		if ((userid = parameters.get("userid")) == null) {
			out.println("+FAIL");
			out.println("+17301:Error getting %parameter% for %module%");
			out.println("+PARAM parameter=userid");
			out.println("+PARAM module=verify mssql");
			return false;
		}

		if ((password = parameters.get("password")) == null) {
			out.println("+FAIL");
			out.println("+17301:Error getting %parameter% for %module%");
			out.println("+PARAM parameter=password");
			out.println("+PARAM module=verify mssql");
			return false;
		}

		return true;
	}
	
	/**
	 * The version is stored in m_dbVersion rather than passed as an argument; the result of
	 * isValidVersion and its exceptions go straight back to main.
	 */
	private static boolean isValidMssqlVersion(PrintStream out, Connection conn)  throws SQLException, InvalidVersionException {

		DatabaseMetaData dbData = conn.getMetaData();
		m_dbVersion = dbData.getDatabaseProductVersion();

		return isValidVersion(out, "registry/products/pw/versions/parameters/mssql");
	}

}
