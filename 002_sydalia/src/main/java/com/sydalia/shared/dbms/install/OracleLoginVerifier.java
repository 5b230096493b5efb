/*
 * Verifies that an Oracle instance can be reached with the supplied credentials and that it runs a
 * supported version, talking to its caller over standard input and output. main has
 * setInputParameters fill the static fields, then builds a JDBC URL, registers the driver and
 * connects. It then runs isValidOracleVersion and, when an Oracle user id was supplied,
 * checkUserPassword. It prints '+OK' when every check passes; otherwise it prints '+FAIL', a
 * numbered message and its '+PARAM' values. The public helpers match a database version against
 * XML version elements and build the readable list of supported versions.
 */
package com.sydalia.shared.dbms.install;

import com.sydalia.shared.dbms.dbUtility.DBUtility;
import com.sydalia.shared.dbms.utils.DBTypes;
import com.sydalia.shared.dbms.utils.InvalidVersionException;
import com.sydalia.shared.dbms.utils.JdbcUrlBuilder;
import com.sydalia.shared.dbms.utils.MultiLevelVersion;
import com.sydalia.shared.util.install.ParametersReader;
import com.sydalia.shared.util.string.StringUtil;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.InputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

public class OracleLoginVerifier extends LoginVerifier
{
     /**
      * setInputParameters sets these values and main and the checks read them; they are static
      * because every method here is static.
      */
     private static String host = null;
     private static String port = null;
     private static String dbmsType = null;
     private static String userid = null;
     private static String password = null;
	 /**
	  * Optional; when it is set, main also runs checkUserPassword, which then requires
	  * oraclePassword.
	  */
	 private static String oracleUserid = null;
	 private static String oraclePassword  = null; 
	 private static String dbName	=	null;
	 private static String srvName = null;

	public static void main(String[] args) throws UnsupportedEncodingException
	{
		// The stream flushes on every println, so each status line reaches the caller at once, and
		// UTF-8 keeps non-ASCII text in error messages intact.
		PrintStream ps = new PrintStream(System.out,true,"UTF-8");
        // setInputParameters has already printed the failure lines for a missing parameter, so
        // main just stops.
        if( !setInputParameters(System.in, ps) )
            return;

		Connection conn = null;
		try
		{
			// port must parse as an integer; a NumberFormatException lands in the catch below and
			// is reported as connection error 17302.
			String url = JdbcUrlBuilder.getJdbcUrl(DBTypes.getDBType(dbmsType),host,Integer.parseInt(port),dbName,null,null,null,userid,password,srvName);
			// The dbms parameter picks the driver class, which is registered explicitly before
			// getConnection looks for a driver that accepts the URL.
			Driver driver = (Driver)Class.forName (JdbcUrlBuilder.getDriverClassName(dbmsType)).newInstance();
			DriverManager.registerDriver(driver);

			
			// Gives the login up to 300 seconds before getConnection fails.
			DriverManager.setLoginTimeout(300);
			conn = DriverManager.getConnection (url, userid, password);

			//check if the database version is supported
			if(!isValidOracleVersion(ps, conn))
				return;
			//check the userName & password of the oracle user			
			if(oracleUserid!=null)
			{
				if(!checkUserPassword(ps)) 
				{
					return;
				}
			}
			
		}
		catch (Exception e) 
		{
            // Every exception from URL building through the version checks ends here as error
            // 17302, including SQL errors that isValidOracleVersion rethrows.
            ps.println("+FAIL");
            ps.println("+17302:Error connecting to the instance because: %reason%");
            if( e instanceof SQLException )
            {
                // Newlines in the message become spaces so the reason stays on one output line;
                // SQL errors also report the vendor error code.
                ps.println("+PARAM reason=" + StringUtil.findAndReplace(e.getMessage(),"\n"," ") + " Oracle code=" + ((SQLException)e).getErrorCode());
            }
            else
            {
                ps.println("+PARAM reason=" + StringUtil.findAndReplace(e.getMessage(),"\n"," "));
            }
            return;
		}
        // Reached only when no check returned false and nothing threw.
        ps.println("+OK");
	}

    /**
     * Reads the key/value parameters from in into the static fields, requiring dbms, host, port,
     * userid, password and sid. At the first missing key it prints '+FAIL', error 17301 and that
     * key's name, then returns false.
     */
    private static boolean setInputParameters(InputStream in, PrintStream out)
    {
        Map<String, String> parameters = ParametersReader.getParameterAsMap(in, out);

        // A null map means the input could not be read at all, which is reported as error 17300.
        if( parameters == null )
        {
            out.println("+FAIL");
            out.println("+17300:Error getting parameters from std input for %module%");
            out.println("+PARAM module=verify oracle");
            return false;
        }

        dbmsType = parameters.get( "dbms" );
        if( dbmsType == null )
        {
            out.println("+FAIL");
            out.println("+17301:Error getting %parameter% for %module%");
            out.println("+PARAM parameter=dbms");
            out.println("+PARAM module=verify oracle");
            return false;
        }

        host = parameters.get( "host" );
        if( host == null )
        {
            out.println("+FAIL");
            out.println("+17301:Error getting %parameter% for %module%");
            out.println("+PARAM parameter=host");
            out.println("+PARAM module=verify oracle");
            return false;
        }

        port = parameters.get( "port" );
        if( port == null )
        {
            out.println("+FAIL");
            out.println("+17301:Error getting %parameter% for %module%");
            out.println("+PARAM parameter=port");
            out.println("+PARAM module=verify oracle");
            return false;
        }

        userid = parameters.get( "userid" );
        if( userid == null )
        {
            out.println("+FAIL");
            out.println("+17301:Error getting %parameter% for %module%");
            out.println("+PARAM parameter=userid");
            out.println("+PARAM module=verify oracle");
            return false;
        }

        password = parameters.get( "password" );
        if( password == null )
        {
            out.println("+FAIL");
            out.println("+17301:Error getting %parameter% for %module%");
            out.println("+PARAM parameter=password");
            out.println("+PARAM module=verify oracle");
            return false;
        }

		dbName = parameters.get( "sid" );
        if( dbName == null )
        {
            out.println("+FAIL");
            out.println("+17301:Error getting %parameter% for %module%");
            out.println("+PARAM parameter=sid");
            out.println("+PARAM module=verify oracle");
            return false;
        }
        
        // These three keys are optional and may stay null; the password key is read as
        // 'orcalePassword', the same spelling that checkUserPassword reports.
        srvName = parameters.get( "service_name" );
		oracleUserid = parameters.get("oracleUserId");
		oraclePassword = parameters.get("orcalePassword");
        return true;
    }

	/**
	 * Returns true when the version passes isNotSupportedVersion and the 'compatible' parameter is
	 * not below 8.1. Each refusal has already printed its lines; SQL and version-parsing errors
	 * propagate to main.
	 */
	private static boolean isValidOracleVersion(PrintStream out, Connection conn) throws SQLException, InvalidVersionException, Exception
	{
		
		
		DBUtility dbUtill=  DBUtility.handlerFactory(dbmsType);
		m_dbVersion = dbUtill.getDatabaseEdition(conn);
		// Skips 'Release' plus one space and keeps text up to the next space: '... Release
		// 11.2.0.1.0 - Production' yields '11.2.0.1.0'. If no space follows, indexOf gives -1 and
		// substring throws, which main reports as error 17302.
		int index = m_dbVersion.indexOf("Release") + 8;
		m_dbVersion = m_dbVersion.substring(index, m_dbVersion.indexOf(" ", index + 1));
		
		String regExItem = "registry/products/pw/versions/parameters/oracle";
		// A false result from isNotSupportedVersion ends the check with false and prints nothing
		// further here.
		if (!isNotSupportedVersion(out, regExItem)) 
		{
		    
		    return false;
    	}

		Statement stmt = null;
		ResultSet rset  = null;
		MultiLevelVersion ver8i = new MultiLevelVersion("8.1");
		try
		{
			stmt = conn.createStatement();
			// If no row comes back, the compatibility check is skipped and the method returns
			// true.
			rset = stmt.executeQuery("select value from v$parameter where name ='compatible'");
			if (rset.next())
			{
				String dbLevel = rset.getString(1);
				MultiLevelVersion comp = new MultiLevelVersion(dbLevel);
				if (comp.compareTo(ver8i)<0)
				{
					out.println("+FAIL");
					out.println("+17305:Error database compatibility level is %level% and should be 8.1 and up");
					out.println("+PARAM level="+dbLevel);
					return false;
				}
			}
			// Closing and nulling each resource here keeps the finally block from closing it a
			// second time.
			rset.close();
			rset = null;

			stmt.close();
			stmt = null;

			return true;
		}
		catch(SQLException se)
		{
			throw se;
		}
		finally
		{
			if(rset!=null)
				rset.close();
			if(stmt!=null)
				stmt.close();
		}
	}
	
	/**
	 * Returns true at the first element whose text matches dbVer through isVersionsCompared; an
	 * empty list returns false. When supportedVersionsList is non-null, each unmatched element
	 * adds its alias attribute, or its text if it has none, plus '; ', for example '11.1; 11.2; '.
	 * Unlike isVersionInSupportedList, this method does not trim the element text.
	 */
	public static boolean isVersionInList(List<Element> verList, MultiLevelVersion dbVer, StringBuffer supportedVersionsList) throws InvalidVersionException
	{
	    Element versionElm =  null;
	    
	    if(verList.size() > 0)
	    {
	        for(int counter = 0; counter < verList.size(); counter++)
	        {
	            versionElm = verList.get(counter);
	            String versionS = versionElm.getText();
	            String versionAlias;
	            
	            if(versionElm.getAttributeValue("alias") != null)
	            {
	                versionAlias = versionElm.getAttributeValue("alias");
	            }
	            else
	            {
	                versionAlias = versionS;
	            }
	            if(isVersionsCompared(dbVer,versionS))
	                return true;
	           
	            if(supportedVersionsList != null)
	            {
	                supportedVersionsList.append(versionAlias);
	                supportedVersionsList.append("; ");
	            }
	        }
	    }
	    return false;
	}
	
	/**
	 * True when dbVer equals compare2Ver or MultiLevelVersion.isBetween places it between
	 * compare2Ver with '.0' appended and with '.100' appended; for '11.2' those bounds are 11.2.0
	 * and 11.2.100. Throws InvalidVersionException if compare2Ver does not parse.
	 */
	public static boolean isVersionsCompared(MultiLevelVersion dbVer, String compare2Ver) throws InvalidVersionException
	{
	    MultiLevelVersion current0Version = null;
	    MultiLevelVersion current100Version = null;
	    MultiLevelVersion currentVersion = null;
	    
	    currentVersion = new MultiLevelVersion(compare2Ver);
	    
	    current0Version = new MultiLevelVersion(compare2Ver + ".0");
	    current100Version = new MultiLevelVersion(compare2Ver + ".100");
	    
	    if( !((dbVer.compareTo(currentVersion)== 0) || dbVer.isBetween(current0Version,current100Version)) )
	        return false;
	    else
	        return true;
	}
	
	/**
	 * For an element with release children, only those releases are tested, through
	 * isVersionInList; otherwise its trimmed text is tested. Each unmatched element appends '~   *
	 * ' and its alias, and with releases also ': ' and their aliases, for example '~   * 11g:
	 * 11.1; 11.2; '. supportedVersionsList must be non-null, and a match returns true with the
	 * list only partly built.
	 */
	public static boolean isVersionInSupportedList(List<Element> verList, MultiLevelVersion dbVer, StringBuffer supportedVersionsList) throws InvalidVersionException
	{
	    Element versionElm =  null;
	    List<Element> releaseLst = null;
	    StringBuffer releaseList = new StringBuffer("");
	    
	    for(int i=0; i< verList.size(); i++)
	    {
	        versionElm = verList.get(i);
	        String versionS = versionElm.getText().trim();
	        String versionAlias;
	        
	        if(versionElm.getAttributeValue("alias") != null)
	            versionAlias = versionElm.getAttributeValue("alias");
	        else
	            versionAlias = versionS;
	        
            /* When a version has a release list, only its releases are checked;
             * the version itself is not compared, but still appears in the supported list
             */
            releaseLst = XmlUtility.getChildren(versionElm, "release");
	        if(releaseLst.size() > 0)
	        {
	            // Reset for each version so that its line shows only its own releases.
	            releaseList = new StringBuffer("");
	            if(isVersionInList(releaseLst,dbVer,releaseList))
	                return true;
	        }
	        else
	        {
	            if(isVersionsCompared(dbVer,versionS))
	                    return true;
	        }
	       
	        supportedVersionsList.append("~   * ");
	        supportedVersionsList.append(versionAlias);
	        if(releaseLst.size()>0)
	        {
	            supportedVersionsList.append(": ");
	            supportedVersionsList.append(releaseList.toString());
	        }
	    }
	    return false;
	}
	
	/**
	 * Runs only when an Oracle user id was given and fails with error 17301 when the password is
	 * absent; only the password's presence is checked.
	 */
	private static boolean checkUserPassword(PrintStream out)
	{
		if(oraclePassword==null)
		{
			out.println("+FAIL");
            out.println("+17301:Error getting %parameter% for %module%");
            out.println("+PARAM parameter=orcalePassword");
            out.println("+PARAM module=verify oracle");
            return false;
		}
		return true;
	}
}
