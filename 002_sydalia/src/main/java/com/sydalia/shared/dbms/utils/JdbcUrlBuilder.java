/*
 * Builds JDBC connection URL strings and driver class names for the supported DBMS types, choosing
 * the database by comparing a type's string form with fixed names. The older getJdbcUrl builds
 * URLs only for Oracle and HSQL. The ten-argument getJdbcUrl forwards to the full one with no
 * OS-auth override; the full one also covers SQL Server, PostgreSQL and DB2, and for SQL Server it
 * may add integrated Windows authentication. getSqlJdbcUrl and getSqlSTSJdbcUrl build port-less
 * SQL Server URLs, for the Microsoft driver and the jTDS driver respectively. Unknown types throw
 * InvalidDbmsTypeException, except in the two SQL-only builders, which return an empty string.
 */
package com.sydalia.shared.dbms.utils;

import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.registry.QuickRegistry;

import org.jdom.Element;

public class JdbcUrlBuilder {
    private static final String ORACLE_URL =
        "jdbc:oracle:thin:@";
 private static final String MS_SQL_URL =
        "jdbc:sqlserver://";
    private static final String HSQL_URL =
        "jdbc:hsqldb:";
    private static final String DB2_URL =
        "jdbc:db2://";
    private static final String MSSQL_STS_URL = "jdbc:jtds:sqlserver://";
    private static final String POSTGRE_URL=
    	"jdbc:postgresql://";
    
    /**
     * Driver property appended to every SQL Server URL here; it tells the driver to send string
     * parameters as non-Unicode.
     */
    private static final String SendStringParametersAsASCII = "sendStringParametersAsUnicode=false";

    /**
     * Builds URLs only for oracle and hsql. For udb, mysql and mssql it returns "", and any other
     * type throws.
     */
    public static String getJdbcUrl(DBTypes type,
                                    String host,
                                    int port,
                                    String dbmsName,
                                    String hsqlPropertiesLocation,
                                    String poolName,
                                    String instanceName,
                                    String srvName) throws InvalidDbmsTypeException {
        String url = "";
        // Type matching depends on DBTypes.toString() giving these exact lowercase names.
        String typeStr = type.toString();

        // A service name takes priority over the SID. For host db1, port 1521 and srvName ORCL the
        // URL is "jdbc:oracle:thin:@db1:1521/ORCL"; without srvName and with dbmsName PW it is
        // "jdbc:oracle:thin:@db1:1521:PW".
        if (typeStr.equals("oracle")) {
        	if (srvName != null) {
        		url = (new StringBuffer()).append(ORACLE_URL).
                append(host).append(":").append(port).append("/").append(srvName).toString();
        	}
        	else {
	            url = (new StringBuffer()).append(ORACLE_URL).
	                    append(host).append(":").append(port).append(":").append(dbmsName).
	                    toString();
        	}
        }
        else if (typeStr.equals("hsql")) {
            // The properties location and database name are joined with no separator, so the
            // location must already end with one; ";shutdown=true" is always appended.
            url = (new StringBuffer()).append(HSQL_URL).append(hsqlPropertiesLocation).
                    append(dbmsName).append(";shutdown=true").toString();
        }
        else if (typeStr.equals("udb") || 
        		typeStr.equals("mysql") || 
        		typeStr.equals("mssql")) {
            // known types without a URL here; an empty URL is returned
        }
        else {
            throw new InvalidDbmsTypeException(
                              (new StringBuffer()).append("Error: Unknown DBMS type \"").
                              append(typeStr).append("\".").toString());
        }

        return url;
    }
    
    //Connection Url builder; for SQL SERVER it also allows authentication
    //by the use of Windows (a-la os authentication)
    public static String getJdbcUrl(DBTypes type,
            String host,
            int port, 
            String dbmsName, 
            String hsqlPropertiesLocation, 
            String poolName, 
            String instanceName, 
            String user, 
            String password, 
            String srvName) throws InvalidDbmsTypeException {
    	// A null osAuth makes the full method read the Windows-auth setting from the registry.
    	return getJdbcUrl(type, host, port, dbmsName, hsqlPropertiesLocation, poolName, instanceName, user, password, srvName, null);
    }
    
    
    /**
     * The same as the older builder for oracle and hsql, but it also builds URLs for mssql,
     * postgres and udb; only mysql returns "".
     */
    public static String getJdbcUrl(DBTypes type,
                                    String host,
                                    int port,
                                    String dbmsName,
                                    String hsqlPropertiesLocation,
                                    String poolName,
                                    String instanceName,
                                    String user,
                                    String password,
                                    String srvName,
                                    String osAuth) throws InvalidDbmsTypeException {
        String url = "";
        String typeStr = type.toString();

        if (typeStr.equals("oracle")) {
        	if (srvName != null) {
        		url = (new StringBuffer()).append(ORACLE_URL).
                append(host).append(":").append(port).append("/").append(srvName).toString();
        	}
        	else {
	            url = (new StringBuffer()).append(ORACLE_URL).
	                    append(host).append(":").append(port).append(":").append(dbmsName).
	                    toString();
        	}
        }
        else if (typeStr.equals("mssql")) {
        	// For SQL Server the server part is instanceName when given, else host. A port of 0
        	// leaves the port out, and a null dbmsName leaves out ";database=".
        	if (dbmsName == null) {
        		if (port == 0) {
        			url = (new StringBuffer()).append(MS_SQL_URL).
        			append(instanceName != null ? instanceName : host).append(";").append(SendStringParametersAsASCII).toString();
        		}
        		else {
        			url = (new StringBuffer()).append(MS_SQL_URL).
        			append(instanceName != null ? instanceName : host).append(":").append(port).append(";").
        			append(SendStringParametersAsASCII).toString();
        		}
        	}
        	else {
	            if (instanceName != null) {
	            	if (port == 0) {
	            		url = (new StringBuffer()).append(MS_SQL_URL).
			                    append(instanceName).append(";database=").
			                    append(dbmsName).
			                    append(";").append(SendStringParametersAsASCII).
			                    toString();
	            	}
	            	else {
		            	url = (new StringBuffer()).append(MS_SQL_URL).
			                    append(instanceName).append(":").append(port).append(";database=").
			                    append(dbmsName).
			                    append(";").append(SendStringParametersAsASCII).
			                    toString();
	            	}
	            }
	            else {
	            	if (port == 0) {
	            		url = (new StringBuffer()).append(MS_SQL_URL).
			                    append(host).append(";database=").
			                    append(dbmsName).
			                    append(";").append(SendStringParametersAsASCII).
			                    toString();
	            	}
	            	else {
		            	url = (new StringBuffer()).append(MS_SQL_URL).
			                    append(host).append(":").append(port).append(";database=").
			                    append(dbmsName).
			                    append(";").append(SendStringParametersAsASCII).
			                    toString();
	            	}
	            }
        	}
        	boolean isUseWinAuth = false;
        	// With no explicit osAuth, the registry decides. A failed registry read leaves Windows
        	// authentication off, because the exception is caught and ignored.
        	if (osAuth == null) {
	        	try {
	        		Element pwFpElement = QuickRegistry.getTree ("registry/products/pw/focalpoint/", "products/dbms/files/tmp/pw_params.backup");
					String useWinAuth = pwFpElement.getChild("database").getChildText("use_win_authentication");
					// The registry value must be exactly "true", which is case-sensitive, unlike
					// the case-insensitive check on osAuth below.
					if (useWinAuth != null && useWinAuth.equals("true")) {
						isUseWinAuth = true;
					}
				} catch (PssInternalException e) {}
        	}
        	else if (osAuth.equalsIgnoreCase("true")) {
        		isUseWinAuth = true;
        	}
        	// Integrated security is appended last, after the database and Unicode properties, so
        	// it follows every URL form built above.
        	if (isUseWinAuth) {
        		url = new StringBuffer().append(url).append(";integratedSecurity=true").toString();
        	}
        }
        else if (typeStr.equals("postgres")) {
        	if (port == 0){
        		url = (new StringBuffer()).append(POSTGRE_URL).
        			append(host).append("/").append(dbmsName).
        			toString();
        	}
        	else{
	            url = (new StringBuffer()).append(POSTGRE_URL).
	                    append(host).append(":").append(port).append("/").append(dbmsName).
	                    toString();
        	}
        }
        else if (typeStr.equals("hsql")) {
            url = (new StringBuffer()).append(HSQL_URL).append(hsqlPropertiesLocation).
                    append(dbmsName).append(";shutdown=true").toString();
        }
        else if (typeStr.equals("udb")) {
            // The DB2 URL always includes the port, even when it is 0.
            url = (new StringBuffer()).append(DB2_URL).append(host).append(":").
                    append(port).append("/").append(dbmsName).toString();
        }
        else if (typeStr.equals("mysql")) {
            // known type without a URL here; an empty URL is returned
        }
        else {
            // Any type not matched above, including one added to DBTypes later, is rejected here
            // rather than given an empty URL.
            throw new InvalidDbmsTypeException(
                              (new StringBuffer()).append("Error: Unknown DBMS type \"").
                              append(typeStr).append("\".").toString());
        }

        return url;
    }
    
    /**
     * Builds SQL Server URLs without a port, and adds integrated security only when isOsAuth is
     * true. Any type other than mssql returns "" instead of throwing.
     */
    public static String getSqlJdbcUrl(DBTypes type,
    		String host,
    		String dbmsName,
    		String instanceName,
    		String user,
    		String password, boolean isOsAuth) {

    	String url = "";
    	String typeStr = type.toString();

    	if (typeStr.equals("mssql")) {
    		if (dbmsName == null) {
    			url = (new StringBuffer()).append(MS_SQL_URL).
    			append(instanceName != null ? instanceName : host).append(";").append(SendStringParametersAsASCII).toString();
    		}
    		else {
    			if (instanceName != null) {
    				url = (new StringBuffer()).append(MS_SQL_URL).
    				append(instanceName).append(";database=").
    				append(dbmsName).
    				append(";").append(SendStringParametersAsASCII).
    				toString();
    			}
    			else {
    				url = (new StringBuffer()).append(MS_SQL_URL).
    				append(host).append(";database=").
    				append(dbmsName).
    				append(";").append(SendStringParametersAsASCII).
    				toString();
    			}
    		}
    		if (isOsAuth) {
    			url = new StringBuffer().append(url).append(";integratedSecurity=true").toString();
    		}
    	}
    	return url;
    }
    
    /*
     * URL for the jTDS SQL Server driver
     */
    public static String getSqlSTSJdbcUrl(
    		String host,
    		String dbmsName,
    		String instanceName) {
    	String url = "";
    	// A "server\instance" name is split at the first backslash. For example, "srv\INST" gives
    	// server "srv" and instance "INST"; a name without a backslash is used whole as the
    	// server.
    	String server = instanceName != null ? instanceName : host;
    	String inst = "";
    	if (instanceName != null) {
    		if (instanceName.indexOf("\\") != -1) {
    			server = instanceName.substring(0, instanceName.indexOf("\\"));
    			inst = instanceName.substring(instanceName.indexOf("\\")+1);
    		}
    	}
    	// With no database, ";instance=" is always written, and it stays empty when instanceName
    	// has no backslash or is null.
    	if (dbmsName == null) {
    		url = (new StringBuffer()).append(MSSQL_STS_URL).
    		append(server).append(";instance=").append(inst).append(";").
    		append(SendStringParametersAsASCII).toString();
    	}
    	else {
    		if (instanceName != null) {
    			if (instanceName.indexOf("\\") != -1) {
    				url = (new StringBuffer()).append(MSSQL_STS_URL).
    				append(server).append("/").
    				append(dbmsName).
    				append(";instance=").append(inst).
    				append(";").append(SendStringParametersAsASCII).
    				toString();
    			}
    			else {
    				url = (new StringBuffer()).append(MSSQL_STS_URL).
    				append(instanceName).append("/").
    				append(dbmsName).
    				append(";").append(SendStringParametersAsASCII).
    				toString();
    			}
    		}
    		else {
    			url = (new StringBuffer()).append(MSSQL_STS_URL).
    			append(host).append("/").
    			append(dbmsName).
    			append(";").append(SendStringParametersAsASCII).
    			toString();
    		}
    	}
    	return url;
    }
    
    /**
     * Takes the type as a plain string, not DBTypes. "mysql" has no driver here and throws like an
     * unknown type.
     */
    public static String getDriverClassName(String type) 
    																throws InvalidDbmsTypeException {
        if (type.equals("oracle")) {
            return "oracle.jdbc.OracleDriver";
        }
        if (type.equals("mssql")) {
            return "com.microsoft.sqlserver.jdbc.SQLServerDriver";
        }
        if (type.equals("hsql")) {
            return "org.hsqldb.jdbcDriver";
        }
        if (type.equals("udb")) {
            return "com.ibm.db2.jcc.DB2Driver";
        }
        if (type.equals("postgres")) {
        	return "org.postgresql.Driver";
        }
        else {
            throw new InvalidDbmsTypeException(
                              (new StringBuffer()).append("Error: Unknown DBMS type \"").
                              append(type).append("\".").toString());
        }
    }
}
