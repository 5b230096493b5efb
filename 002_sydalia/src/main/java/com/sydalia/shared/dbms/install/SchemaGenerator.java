/*
 * Generates the SQL that builds a database schema and writes it to standard output rather than
 * running it. createSchema runs the steps in a fixed order and stops at the first one that returns
 * false: read the input parameters, check the database version, print the DBA instructions file
 * when DBA commands were requested, read the DDML files, then emit DDL for each table group. The
 * steps share state through inherited fields such as dbmsType, dbVersion, the
 * tables/users/products lists and the connection settings. Failures are reported as "+"-prefixed
 * lines: FAIL, a numbered message template with %name% placeholders, then PARAM name=value lines
 * that fill those placeholders.
 */
package com.sydalia.shared.dbms.install;

import com.sydalia.shared.connectionpool.ConnectionTimestamp;
import com.sydalia.shared.dbms.utils.DBTypes;
import com.sydalia.shared.dbms.utils.InvalidDbmsTypeException;
import com.sydalia.shared.dbms.utils.JdbcUrlBuilder;
import com.sydalia.shared.ddml.tables.Tables;
import com.sydalia.shared.util.logger.Level;
import com.sydalia.shared.util.string.StringUtil;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Schema creation module
 * 
 */
public class SchemaGenerator extends BaseSchemaInstaller
{
    /**
     * When true, only the DBA-mode script is produced: no "conn" lines are printed, and each DDL
     * line and header carries the "+" prefix.
     */
    private boolean m_dbaCommands = false;
    /**
     * Marks lines meant for the calling process rather than plain SQL, for example "+FAIL" or
     * "+PARAM file=...".
     */
    private static final String GENERATED_STDOUT_PREFIX = "+";

    protected static final String ORACLE_INSTRUCTIONS_FILENAME = "oracle_readme.txt";
    protected static final String MSSQL_INSTRUCTIONS_FILENAME = "mssql_readme.txt";
    protected static final String PASSWORD_PREFIX = "^***password***^";

    /**
     * Constructor
     * 
     * @param iIn
     *            for user input.
     * @param iOut
     *            for screen output
     * @param dbaCommands
     *            indicates if the user requested DBA only commands to be
     *            written out rather the standard static SQL DML.
     */
    public SchemaGenerator(InputStream iIn, PrintStream iOut, boolean dbaCommands)
    {
        // The base class keeps the input and output streams; out is the status stream used below.
        super(iIn, iOut);
        m_dbaCommands = dbaCommands;
    }

    /**
     * Create the schema for the recommended tables and integrity rules etc.
     * 
     * @return <code>true</code> if all actions were successful;
     *         <code>false</code> otherwise.
     */
    private boolean createEntireSchema()
    {
        // conn is never opened here; the generator only prints SQL and does not run it.
        Connection conn = null;
        PrintStream generatedPrintStream = null;
        int weightFactor = 0;
        int incrementFactor = 0;

        try
        {
            // The driver load and URL build repeat isValidVersion's work, so this method still has
            // m_driver and m_url if it is ever run on its own.
            m_driver = (Driver) Class.forName(JdbcUrlBuilder.getDriverClassName(dbmsType)).newInstance();
            DriverManager.registerDriver(m_driver);
        }
        catch (Exception e)
        {
        	out.println( GENERATED_STDOUT_PREFIX  + "0 100 DRIVERLOAD FAIL " );
        	System.out.println( GENERATED_STDOUT_PREFIX + "FAIL" );  
        	// The %driver% and %message% placeholders are filled by the PARAM lines that follow,
        	// which the reader matches by name.
        	System.out.println( GENERATED_STDOUT_PREFIX + "8528:Unable to load JDBC driver %driver% beacuse %message%" );
        	try {
        		// The driver name lookup is wrapped again because it may be the call that failed,
        		// in which case "Unknown" is reported instead.
        		System.out.println( 
        				GENERATED_STDOUT_PREFIX + "PARAM driver=" +
        				JdbcUrlBuilder.getDriverClassName(dbmsType) );
        	} catch( Throwable th ) {
        		System.out.println( GENERATED_STDOUT_PREFIX + "PARAM driver=Unknown" );
        	}
        	System.out.println( GENERATED_STDOUT_PREFIX + "PARAM message=" + 
        			StringUtil.findAndReplace(e.getMessage(), "\n", " ") );
            return false;
        }

        String useAuth = "false";
        if (useWinAuthentication)
        {
            useAuth = "true";
        }

        try
        {
            int portInt=0;
            // A null port is passed as 0; when set, m_port must parse as an int.
            if (m_port!=null) 
            {
                portInt = Integer.parseInt(m_port);
            }
            
            m_url = JdbcUrlBuilder.getJdbcUrl(DBTypes.getDBType(dbmsType),
                                              host,
                                              portInt,
                                              sid,
                                              null,
                                              null,
                                              m_instanceName,
                                              m_userid,
                                              m_password,
                                              m_srvName,
                                              useAuth);
        }
        catch (InvalidDbmsTypeException e)
        {
        	out.println( GENERATED_STDOUT_PREFIX  + "0 100 CONNECT FAIL " );
        	System.out.println( GENERATED_STDOUT_PREFIX + "FAIL" );  
        	System.out.println( GENERATED_STDOUT_PREFIX + "8529:Unable to connect to url %url%. reason %message%" );
        	System.out.println( GENERATED_STDOUT_PREFIX + "PARAM driver=" + m_url );
        	System.out.println( GENERATED_STDOUT_PREFIX + "PARAM message=" + 
        			StringUtil.findAndReplace(e.getMessage(), "\n", " ") );
            return false;
        }

        // All generated SQL goes to System.out, while progress lines such as "0 100 ... FAIL" go
        // to out.
        generatedPrintStream = System.out;


        weightFactor = 0;
        // The progress share is split evenly across the table groups, e.g. 7 groups give 98 / 7 =
        // 14 per group; an empty tables list makes this division throw ArithmeticException.
        incrementFactor = (98-weightFactor) / tables.size();

        // lastUser and lastProduct start empty, so the first entry always counts as a change of
        // user and of product.
        String lastUser="";
        String lastProduct="";
        for (int i=0; i < tables.size(); i++)
        {
            String dbmsSpecificDDL = "";

            Tables tabs = tables.get(i);
            // users and products are indexed in step with tables, so the lists must be the same
            // length and in the same order.
            String currentUser = users.get(i);

            // A "conn" line is printed only when the owning user changes, so consecutive groups
            // for the same user share one connection line.
            if (!lastUser.equals(currentUser))
            {
                // The user "DBA" (any case) switches to the DBA credentials; every other value
                // connects as the schema owner m_userid.
                if (currentUser.equalsIgnoreCase("DBA"))
                {
                    if (!m_dbaCommands)
                        generatedPrintStream.println("conn " + dbaUserid + "/" + dbaPassword);
                }
                else
                {
                    if (!m_dbaCommands)
                        generatedPrintStream.println("conn " + m_userid + "/" + m_password);
                }

                lastUser = currentUser;
            }
            
            ConnectionTimestamp conT = new ConnectionTimestamp(conn, "pw", 4, 30, "schema creator", 0, false);
            conT.setActivatePres(true);

            // In DBA mode the DDL gets the "+" prefix, and the ninth argument is false for
            // DBA-owned groups and true for the others; normal mode uses no prefix and false.
            if (m_dbaCommands)
            {
                if (currentUser.equalsIgnoreCase("DBA"))
                {
                    dbmsSpecificDDL = tabs.getDBMSSpecificDDL(dbmsType, dbVersion, usePartitions, "\n",
                                                              "\t", GENERATED_STDOUT_PREFIX, true, false, installationType);
                }
                else
                {
                    dbmsSpecificDDL = tabs.getDBMSSpecificDDL(dbmsType, dbVersion, usePartitions, "\n",
                                                              "\t", GENERATED_STDOUT_PREFIX, true, true, installationType);
                }
            }
            else
            {
                dbmsSpecificDDL = tabs.getDBMSSpecificDDL(dbmsType, dbVersion, usePartitions, "\n",
                                                          "\t", "", true, false, installationType);
            }

            if (m_dbaCommands)
            {
                // In DBA mode, groups whose DDL is blank or only whitespace print nothing at all,
                // not even the product header.
                if (!dbmsSpecificDDL.trim().equals(""))
                {
                    // A three-line "-- Creating <product> Entities" banner is printed only when
                    // the product differs from the previous non-empty group's product.
                    if (!lastProduct.equals(products.get(i)))
                    {
                        lastProduct = products.get(i);
                        generatedPrintStream.println(GENERATED_STDOUT_PREFIX+"--");
                        generatedPrintStream.println(GENERATED_STDOUT_PREFIX+"-- Creating " + lastProduct +
                            " Entities");
                        generatedPrintStream.println(GENERATED_STDOUT_PREFIX+"--");
                    }

                    String password = null;
                    int location = -1;
                    int newLocation = 0;

                    // Each "IDENTIFIED BY" has the text after it replaced, where location + 14 is
                    // the first character after "IDENTIFIED BY " (13 letters plus one space).
                    while ((location = dbmsSpecificDDL.indexOf("IDENTIFIED BY", newLocation)) != -1)
                    {
                        // Mask the password; for the 'foresight' user it is read
                        // from the DDL itself, otherwise the schema password is assumed
                        if (dbmsSpecificDDL.substring(location-10, location-1).equalsIgnoreCase("foresight"))
                        {
                            // The nine characters ending one before the keyword are compared with
                            // "foresight"; if they match, the password is read up to the next
                            // space. For example "foresight IDENTIFIED BY abc DEFAULT" becomes
                            // "foresight IDENTIFIED BY ***PW PASSWORD*** DEFAULT".
                            int nspace = dbmsSpecificDDL.indexOf(" ", location + 14);
                            password = dbmsSpecificDDL.substring(location + 14, nspace);
                        }
                        else
                        {
                            // For any other user the text is assumed to be m_password, and that
                            // many characters are replaced.
                            password = m_password;
                        }

                        dbmsSpecificDDL =
                            dbmsSpecificDDL.substring(0, location + 14) +
                            "***PW PASSWORD***" +
                            dbmsSpecificDDL.substring(location + 14 + password.length());

                        // The next search starts at this offset, measured on the string after the
                        // replacement.
                        newLocation = location + 14 + password.length();
                    }

		            generatedPrintStream.print(dbmsSpecificDDL);
                }
            }
            else
            {
                generatedPrintStream.print(dbmsSpecificDDL);
            }

            weightFactor += incrementFactor;

            // dbaConnected stays true once any DBA-owned group has been emitted.
            if (currentUser.equalsIgnoreCase("DBA"))
            {
                dbaConnected = true;
            }
        }

        // generatedPrintStream is System.out, so closing it closes standard output; this is the
        // last step createSchema runs.
        generatedPrintStream.close();
        return true;
    }

    /**
     * create the entire appropriate schema
     */
    public void createSchema()
    {
        // Each step reports its own failure before returning false, so createSchema only needs to
        // stop.
        if ( !setInputParameters() ) return;
        // isValidVersion also sets dbVersion, which createEntireSchema later passes to
        // getDBMSSpecificDDL.
        if ( !isValidVersion() ) return;
        if ( m_dbaCommands ) {
        	// The instructions are printed only in DBA mode, before any DDML is read.
        	if ( !printDbaInstructions() ) return;
        }
        if ( !readDdmlFiles() ) return;
        if ( !createEntireSchema() ) return;
    }

    /**
     * print DBA instructions
     * @return boolean
     */
    private boolean printDbaInstructions() {
        FileInputStream fis     = null;

        try 
        {
        	// The file name is appended directly to m_ddmlFolder, so the folder must end with a
        	// separator, e.g. "ddml/" + "oracle_readme.txt".
        	if (dbmsType.equals( "oracle" ))
			{
			   fis = new FileInputStream( m_ddmlFolder + ORACLE_INSTRUCTIONS_FILENAME );
			}
        	else if (dbmsType.equals( "mssql" ))
			{
			   fis = new FileInputStream( m_ddmlFolder + MSSQL_INSTRUCTIONS_FILENAME );
			}
        }
        catch( FileNotFoundException e )
        {
			// The failure report names the same path that was tried, so the caller can show the
			// full file location.
			if (dbmsType.equals( "oracle" )) {
	        	out.println( GENERATED_STDOUT_PREFIX  + "0 100 INST FAIL " );
	        	System.out.println( GENERATED_STDOUT_PREFIX + "FAIL" );  
	        	System.out.println( GENERATED_STDOUT_PREFIX + "8530:Could not find file %file%" );
	        	System.out.println( GENERATED_STDOUT_PREFIX + "PARAM file=" + m_ddmlFolder + ORACLE_INSTRUCTIONS_FILENAME );
			}
			else if (dbmsType.equals( "mssql" )) {
	        	out.println( GENERATED_STDOUT_PREFIX  + "0 100 INST FAIL " );
	        	System.out.println( GENERATED_STDOUT_PREFIX + "FAIL" );  
	        	System.out.println( GENERATED_STDOUT_PREFIX + "8530:Could not find file %file%" );
	        	System.out.println( GENERATED_STDOUT_PREFIX + "PARAM file=" + m_ddmlFolder + MSSQL_INSTRUCTIONS_FILENAME );
			}
            return (false);
        }

        BufferedReader reader = new BufferedReader( new InputStreamReader( fis )); 

        try
        {
	        String line;
	        // Each line of the instructions file is echoed with the "+" prefix so the caller can
	        // tell it apart from generated SQL.
	        while( (line=reader.readLine() ) != null )
	        {
	        	System.out.println( GENERATED_STDOUT_PREFIX + line );
	        }
	        reader.close();
        }
        catch( IOException e )
        {
           // This handler prints an extra descriptive "0 100 INST FAIL" line to System.out before
           // the standard FAIL report.
           System.out.println( GENERATED_STDOUT_PREFIX + "0 100 INST FAIL I/O Error while reading the DBA instructions file." );
        	out.println( GENERATED_STDOUT_PREFIX  + "0 100 INST FAIL " );
        	System.out.println( GENERATED_STDOUT_PREFIX + "FAIL" );  
        	System.out.println( GENERATED_STDOUT_PREFIX + "8531:Unable to read instructions file. reason %message%" );
        	System.out.println( GENERATED_STDOUT_PREFIX + "PARAM message=" + 
        			StringUtil.findAndReplace(e.getMessage(), "\n", " ") );
           return (false);
        }
        return( true );
    }

    /**
     * Test whether version of database is proper version and set certain
     * version parameters needed.
     * 
     * @return <code>true</code> if version is ok; <code>false</code>
     *         otherwise.
     */
    private boolean isValidVersion()
    {
        Connection conn = null;

        try
        {
            m_driver = (Driver) Class.forName(JdbcUrlBuilder.getDriverClassName(dbmsType)).newInstance();
            DriverManager.registerDriver(m_driver);
        }
        catch (Exception e)
        {
            // The same failure codes as in createEntireSchema, but here every line goes to out,
            // and the progress line carries the full message text.
            out.println( GENERATED_STDOUT_PREFIX + "0 100 DRIVERLOAD FAIL Unable to load JDBC driver: %driver%. The following error occurred: %message%." );
            out.println( GENERATED_STDOUT_PREFIX + "FAIL" );  
            out.println( GENERATED_STDOUT_PREFIX + "8528:Unable to load JDBC driver: %driver%. The following error occurred: %message%." );
            try {
            	out.println( GENERATED_STDOUT_PREFIX + "PARAM driver=" + 
            			JdbcUrlBuilder.getDriverClassName(dbmsType) );
            } catch( Throwable th ) {
            	out.println( GENERATED_STDOUT_PREFIX + "PARAM driver=Unknown" );
            }
            out.println( GENERATED_STDOUT_PREFIX + "PARAM message=" + 
            		StringUtil.findAndReplace(e.getMessage(), "\n", " ") );
            return false;
        }

        String useAuth = "false";
        if (useWinAuthentication)
        {
            useAuth = "true";
        }

        try
        {
            int portInt=0;
            if (m_port!=null) 
            {
                portInt = Integer.parseInt(m_port);
            }
    
            m_url = JdbcUrlBuilder.getJdbcUrl(DBTypes.getDBType(dbmsType),
                                              host,
                                              portInt,
                                              sid,
                                              null,
                                              null,
                                              m_instanceName,
                                              m_userid,
                                              m_password,
                                              m_srvName,
                                              useAuth);
        }
        catch (InvalidDbmsTypeException e)
        {
            out.println( GENERATED_STDOUT_PREFIX + "0 100 CONNECT FAIL Unable to connect to URL: %url%. The following error occurred: %message%." );
            out.println( GENERATED_STDOUT_PREFIX + "FAIL" );  
            out.println( GENERATED_STDOUT_PREFIX + "8529:Unable to connect to URL: %url%. The following error occurred: %message%." );
            out.println( GENERATED_STDOUT_PREFIX + "PARAM driver=" + m_url );
            out.println( GENERATED_STDOUT_PREFIX + "PARAM message=" + 
            		StringUtil.findAndReplace(e.getMessage(), "\n", " ") );
            return false;
        }

        // If we're not going to run the full install script, there's no 
        // point in checking for the version.
        if (!shortDdmlName.equalsIgnoreCase("in")) 
        {
            return true;
        }

        // Make a connection to the database in order to search for the version.
        try
        {
            // With Windows authentication the credentials are left out and the URL built with
            // useAuth "true" is used alone; otherwise the DBA account connects.
            if (!useWinAuthentication)
            {
                conn = DriverManager.getConnection(m_url, dbaUserid, dbaPassword);
            }
            else
            {
                conn = DriverManager.getConnection(m_url);
            }
        }
        catch (SQLException e)
        {
        	out.println( GENERATED_STDOUT_PREFIX + "FAIL" );  
        	out.println( GENERATED_STDOUT_PREFIX + "8537:Unable to connect to the selected database with user %user%. The following error occurred: %message%." );
        	out.println( GENERATED_STDOUT_PREFIX + "PARAM url=" + m_url );
        	out.println( GENERATED_STDOUT_PREFIX + "PARAM user=" + dbaUserid );
        	out.println( GENERATED_STDOUT_PREFIX + "PARAM message=" + 
        			StringUtil.findAndReplace(e.getMessage(), "\n", " ") );
            // The SQLException goes both to the logger under code 2050152 and to the PARAM message
            // line.
            m_logger.log(Level.SEVERE, "2050152", null, null, e);
            return false;
        }

        // Determine which database we should be using, and validate the db
        // version.
        try
        {
            // Only "oracle" and "mssql" are accepted, compared case-sensitively; any other value
            // is reported as error 17311.
            if (dbmsType.equals("oracle"))
            {
                if (!isValidOracleVersion(conn))
                {
                  return false;
                }
            }
            else if (dbmsType.equals("mssql"))
            {
                if (!isValidMssqlVersion(conn))
                {
                  return false;
                }
            }
            else 
            {
            	out.println( GENERATED_STDOUT_PREFIX + "0 100 VALID FAIL Received invalid dbms type: %dbtype%." );
            	out.println( GENERATED_STDOUT_PREFIX + "FAIL" );  
            	out.println( GENERATED_STDOUT_PREFIX + "17311:Received invalid dbms type: %dbtype%." );
            	out.println( GENERATED_STDOUT_PREFIX + "PARAM dbtype=" + dbmsType );
                return false;
            }
        }
        catch (Exception e)
        {
            try
            {
                // Errors while closing are ignored, so the original validation error is the one
                // reported.
                conn.close();
            }
            catch (Exception ee)
            {
                // no problem
            }
            m_logger.log(Level.SEVERE, "2050154", null, null, e);
            out.println( GENERATED_STDOUT_PREFIX + "0 100 VALID FAIL Unable to validate database. The following error occurred: %message%." );
            out.println( GENERATED_STDOUT_PREFIX + "FAIL" );  
            out.println( GENERATED_STDOUT_PREFIX + "8543:Unable to validate database. The following error occurred: %message%." );
            out.println( GENERATED_STDOUT_PREFIX + "PARAM message=" + 
            		StringUtil.findAndReplace(e.getMessage(), "\n", " ") );
            return false;
        }

        return true;
    }

    /**
     * mssql version stuff
     * 
     * @param conn
     *            to use for connection
     * @return <code>true</code> if version is ok; <code>false</code>
     *         otherwise.
     * @throws SQLException
     *             for database issues
     */
    private boolean isValidMssqlVersion(Connection conn) throws SQLException
    {
        // Any version is accepted for SQL Server, and the full product version string is stored
        // unchanged in dbVersion.
        DatabaseMetaData dbData = conn.getMetaData();
        dbVersion = dbData.getDatabaseProductVersion();

        return true;
    }


    /**
     * oracle version stuff
     * 
     * @param conn
     *            to use for connection
     * @return <code>true</code> if version is ok; <code>false</code>
     *         otherwise.
     * @throws SQLException
     *             for database issues
     */
    private boolean isValidOracleVersion(Connection conn) throws SQLException
    {
        DatabaseMetaData dbData = conn.getMetaData();
        
        // dbVersion becomes the major version number taken from the text after "Release ".
        String ver = dbData.getDatabaseProductVersion();

        //toss the text up to and including 'Release ' from the 
        //front of the version string to get to the major version
        int index = ver.indexOf("Release") + 8;
        
        // For "Oracle Database 11g Release 11.2.0.1.0 - Production", index points just past
        // "Release ", and the text up to the next "." gives "11". If "Release" is absent, indexOf
        // returns -1, so the scan starts at offset 7.
        dbVersion = ver.substring(index, ver.indexOf(".", index));

        return true;
    }
}
