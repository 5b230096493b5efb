/*
 * Lists the permanent and temporary tablespace names of an Oracle instance, plus a folder derived
 * from a library's file location, for a caller that reads '+'-prefixed lines. main has
 * setInputParameters fill the static fields and derive three output keys from 'path', then
 * connects with the DBA credentials. Each result is printed as '+<key> <value>', followed by
 * '+SUCCESS' and '+'. A connection failure is reported as error 17302 and a later query failure as
 * error 17304; lines printed before the failure remain.
 */
package com.sydalia.shared.dbms.install;

import com.sydalia.shared.dbms.utils.DBTypes;
import com.sydalia.shared.dbms.utils.JdbcUrlBuilder;
import com.sydalia.shared.util.install.ParametersReader;
import com.sydalia.shared.util.string.StringUtil;

import java.io.InputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Map;

public class OracleTablespacesDetector 
{
    /**
     * setInputParameters sets these once; tbsPath, temptbsPath and fileLocationPath are derived
     * from path, not read from input.
     */
    private static String host = null;
    private static String port = null;
	private static String dbmsType = null;
	private static String dbaUserid = null;
	private static String dbaPassword = null;
	private static String path = null;
	private static String tbsPath = null;
	private static String temptbsPath = null;
	private static String fileLocationPath = null;
	private static String dbname = null;
	private static String srvName = null;
	
	private static final String PATH="path";
	/**
	 * Bound once with 'PERMANENT' and once with 'TEMPORARY' to fetch each kind of tablespace name.
	 */
	private static final String QUERY ="select tablespace_name	from dba_tablespaces where contents=?";
	/**
	 * Cuts the DBMS_SUMADV_LIB file_spec before its second-to-last backslash. With no backslash,
	 * instr gives 0, substr with length -1 gives NULL, and NVL falls back to the second-to-last
	 * '/': '/a/b/lib/x.so' gives '/a/b'.
	 */
	private static final String GET_ORACLE_HOME_QUERY = "select NVL(substr(file_spec, 1, instr(file_spec, '\\', -1, 2) -1) , substr(file_spec, 1, instr(file_spec, '/', -1, 2) -1)) folder from dba_libraries where library_name = 'DBMS_SUMADV_LIB'";

	public static void main(String[] args) 
	{
	    PrintStream ps = new PrintStream(System.out);

        if(!setInputParameters(System.in, ps))
            return;
		
		Connection dbaConn = null;
        try
        {
            // Builds the URL the same way as the login check but with the DBA account; no login
            // timeout is set here.
            String url = JdbcUrlBuilder.getJdbcUrl(DBTypes.getDBType(dbmsType), host, Integer.parseInt(port), dbname, null, null, null, dbaUserid, dbaPassword, srvName);
            Driver driver = (Driver)Class.forName (JdbcUrlBuilder.getDriverClassName(dbmsType)).newInstance();
            DriverManager.registerDriver(driver);
            dbaConn = DriverManager.getConnection (url, dbaUserid, dbaPassword);
        }
        catch (Exception e) 
        {
            System.out.println("+FAIL");
            System.out.println("+17302:Error connecting to the instance because: %reason%");
            System.out.println("+PARAM reason=" + StringUtil.findAndReplace(e.getMessage(),"\n"," "));
            return;
        }

		try
		{
			PreparedStatement pstmt = dbaConn.prepareStatement(QUERY);
			pstmt.setString(1,"PERMANENT");
			ResultSet rs = pstmt.executeQuery();
			// Each list numbers its keys from 1, so two permanent tablespaces print under
			// '<tbsPath>/tablespace1' and '<tbsPath>/tablespace2'.
			int counter = 1;
			while (rs.next())
			{
				System.out.println("+"+tbsPath + "/"+"tablespace"+counter+" "+rs.getString(1));
				System.out.println("+SUCCESS");
				System.out.println("+");
				counter++;
			}

			// Closed before the statement is prepared again for the temporary query.
			rs.close();
			pstmt.close();

			pstmt = dbaConn.prepareStatement(QUERY);
			pstmt.setString(1,"TEMPORARY");
			rs = pstmt.executeQuery();
			counter = 1;
			while (rs.next())
			{
				System.out.println("+"+temptbsPath + "/"+"tablespace"+counter+" "+rs.getString(1));
				System.out.println("+SUCCESS");
				System.out.println("+");
				counter++;
			}
			// add the dbFiles path
			System.out.println("+"+fileLocationPath+" "+getOracleHome(dbaConn));
			System.out.println("+SUCCESS");
			System.out.println("+");
		}
		catch (Exception e) 
		{
			System.out.println("+FAIL");
			System.out.println("+17304:Error getting table spaces names from the requested instance because: %reason%");
			System.out.println("+PARAM reason=" + StringUtil.findAndReplace(e.getMessage(),"\n"," "));
			return;
		}
	}
	
	/**
	 * Returns the folder from GET_ORACLE_HOME_QUERY, or an empty string when no row matches; query
	 * errors propagate to main as error 17304.
	 */
	private static	String getOracleHome(Connection con) throws Exception
	{
		Statement stmt =null;
		String home = "";
		ResultSet rs = null;
		try
		{
			stmt = con.createStatement();
			rs = stmt.executeQuery(GET_ORACLE_HOME_QUERY);
			if(rs.next())
				home = rs.getString(1);			
		}
		finally
		{
			// Under JDBC, closing the statement also closes its result set, and closing an already
			// closed result set has no effect.
			if(stmt!=null)
				stmt.close();
			if(rs!=null)
				rs.close();
		}
		return home;
	}

    /**
     * Works like the login check's reader, with module name 'detecting tablespaces' and required
     * keys dbms, host, port, dbauserid, dbapassword, sid and path; service_name is optional.
     */
    private static boolean setInputParameters(InputStream in, PrintStream out)
    {
        Map<String, String> parameters = ParametersReader.getParameterAsMap(in, out);

        if( parameters == null )
        {
            out.println("+FAIL");
			out.println("+17300:Error getting parameters from std input for %module%");
			out.println("+PARAM module=detecting tablespaces");
            return false;
        }

        dbmsType = parameters.get( "dbms" );
        if( dbmsType == null )
        {
            out.println("+FAIL");
			out.println("+17301:Error getting %parameter% for %module%");
			out.println("+PARAM parameter=dbms");
			out.println("+PARAM module=detecting tablespaces");
            return false;
        }

        host = parameters.get( "host" );
        if( host == null )
        {
            out.println("+FAIL");
			out.println("+17301:Error getting %parameter% for %module%");
			out.println("+PARAM parameter=host");
			out.println("+PARAM module=detecting tablespaces");
            return false;
        }

        port = parameters.get( "port" );
        if( port == null )
        {
            out.println("+FAIL");
			out.println("+17301:Error getting %parameter% for %module%");
			out.println("+PARAM parameter=port");
			out.println("+PARAM module=detecting tablespaces");
            return false;
        }

        dbaUserid = parameters.get( "dbauserid" );
        if( dbaUserid == null )
        {
            out.println("+FAIL");
			out.println("+17301:Error getting %parameter% for %module%");
			out.println("+PARAM parameter=dbauserid");
			out.println("+PARAM module=detecting tablespaces");
            return false;
        }

        dbaPassword = parameters.get( "dbapassword" );
        if( dbaPassword == null )
        {
            out.println("+FAIL");
			out.println("+17301:Error getting %parameter% for %module%");
			out.println("+PARAM parameter=dbapassword");
			out.println("+PARAM module=detecting tablespaces");
            return false;
        }
		
		dbname = parameters.get( "sid" );
        if( dbname == null )
        {
            out.println("+FAIL");
			out.println("+17301:Error getting %parameter% for %module%");
			out.println("+PARAM parameter=sid");
			out.println("+PARAM module=detecting tablespaces");
            return false;
        }

		path = parameters.get( PATH );
        if( path == null )
        {
            out.println("+FAIL");
			out.println("+17301:Error getting %parameter% for %module%");
			out.println("+PARAM parameter=path");
			out.println("+PARAM module=detecting tablespaces");
            return false;
        }
		
		srvName = parameters.get( "service_name" );

		// The three keys replace the last segment of path: 'x/y/tablespace' gives
		// 'x/y/tablespaces', 'x/y/temporary-tablespaces' and 'x/y/files-location'. A path with no
		// '/' makes substring throw StringIndexOutOfBoundsException, which is not caught here.
		tbsPath = path.substring(0, path.lastIndexOf('/')) + "/tablespaces";
		temptbsPath = path.substring(0, path.lastIndexOf('/')) + "/temporary-tablespaces";
		fileLocationPath = path.substring(0, path.lastIndexOf('/')) + "/files-location";

        return true;
    }
}
