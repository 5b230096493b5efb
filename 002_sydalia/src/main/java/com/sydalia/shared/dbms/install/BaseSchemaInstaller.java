/*
 * Collects and checks the settings for installing a database schema, then reads the installation
 * control file and the DDML files it lists into memory for a database-specific subclass to install
 * through createSchema. setInputParameters must run first. It fills the shared parameters map,
 * checks the required keys for the dbms type ("oracle", "udb" or "mssql"), opens a short-lived
 * JDBC connection to learn the partitioning flag and DBMS version, builds ddmlName, and writes
 * registry entries. readDdmlFiles then uses ddmlName, parameters, dbmsType, usePartitions and
 * m_ddmlFolder. It parses the control file and runs each listed DDML file through DdmlFileReader,
 * filling four parallel lists that hold one entry per accepted file. Errors are reported as
 * UiMessages through the output handler, and each step returns false rather than throwing.
 */
package com.sydalia.shared.dbms.install;

import com.sydalia.shared.connectionpool.ConnectionPoolsDefinition;
import com.sydalia.shared.dbms.dbUtility.DBUtility;
import com.sydalia.shared.dbms.utils.DBTypes;
import com.sydalia.shared.dbms.utils.InstallParamsManager;
import com.sydalia.shared.dbms.utils.JdbcUrlBuilder;
import com.sydalia.shared.ddml.DdmlFileReader;
import com.sydalia.shared.ddml.DdmlFilesReader;
import com.sydalia.shared.ddml.tables.Tables;
import com.sydalia.shared.pw.InstanceServersController;
import com.sydalia.shared.util.communication.SiteConfigParms;
import com.sydalia.shared.util.encryption.I3Encrypt;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.install.ParametersReader;
import com.sydalia.shared.util.install.PasswordReader;
import com.sydalia.shared.util.logger.LogService;
import com.sydalia.shared.util.logger.Logger;
import com.sydalia.shared.util.registry.QuickRegistry;
import com.sydalia.shared.util.setup.ScriptOutputHandler;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.string.StringUtil;
import com.sydalia.shared.util.ui.UiMessage;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/** 
 * Abstract base for schema installers.
 * This class should not be used directly. But rather extended by 
 * DB specific implementations.
 */
public abstract class BaseSchemaInstaller
{

    /**
     * Source of the installation parameters. When it is non-null, parameters are parsed from it
     * and the product name may come from its "product" key. When it is null, parameters come from
     * InstallParamsManager and the stored password is decrypted.
     */
    protected InputStream in = null;
    /**
     * Passed to ParametersReader while reading the input stream, and set as the output of
     * m_outputHandler, so progress and error messages go to the same stream.
     */
    protected PrintStream out = null;

    /**
     * Database host, taken from the "host" key, or from "db_server" when "host" is absent; one of
     * the two is required.
     */
    protected String host = null;
    
    //in case of on-pernise active passive server
    protected String logical_host = null;
    
    /**
     * Required for every dbms type. For oracle and udb it becomes the database name in the
     * connection URL.
     */
    protected String sid = null;

    /**
     * Optional "service_name" value, passed unchanged to JdbcUrlBuilder; null when absent.
     */
    protected String m_srvName = null;
    
    protected String databaseName = null;
    
    //port
    protected String m_port = null;
    
    /**
     * Required for udb and mssql. getConnectionFromDriver leaves it out of the URL for oracle.
     */
    protected String m_instanceName = null;
    
    // oracle only parameter
    protected String dbaUserid = null;

    // oracle only parameter
    protected String dbaPassword = null;
    
    // only used for mssql
    protected String filegroupName = null;
    protected String collation = null;
    protected String dataPath = null;
    protected String dataSize = null;
    protected String dataGrowth = null;
    protected String logPath = null;
    protected String logSize = null;
    protected String logGrowth = null;
    
    /**
     * Value of the "dbms" key. Some branches compare it ignoring case and others compare it
     * exactly, so the lower-case spellings "oracle", "udb" and "mssql" are the ones that reach
     * every matching branch.
     */
    protected String dbmsType = null;
    /**
     * Schema owner user id from the "userid" key; always required.
     */
    protected String m_userid = null;
    /**
     * Schema owner password. It is read from the parameters, typed at a prompt when a product is
     * given and the key is absent, or decrypted when parameters came from InstallParamsManager.
     */
    protected String m_password = null;
    /**
     * Required "os_flavor" value. With "Windows" and mssql it turns on reading of the Windows
     * authentication flag.
     */
    protected String osFlavor = null;
    /**
     * Read only for product UDTUN on udb or ORTUN on oracle. "relocate" or "rename" stops
     * setInputParameters after reporting done.
     */
    protected String serverOperation = null;
    /**
     * Read for the same two products as serverOperation. "move", "rename" or "rename_move" also
     * stops the installation early.
     */
    protected String instanceAdminMode = null;
    /**
     * Starts true and is replaced by DBUtility.isUsedPartition once the temporary connection
     * succeeds. It is written to the registry and passed to every DdmlFileReader.
     */
    protected boolean usePartitions = true;

    /**
     * DBMS version reported by ConnectionPoolsDefinition for the temporary connection; each
     * DdmlFileReader receives it.
     */
    protected String m_dbmsVersion = null;

    /**
     * Optional "installation_type" value; it may be null and is passed unchanged to
     * DdmlFileReader.
     */
    protected String installationType = null;

    /**
     * Key/value store shared by all steps. setInputParameters fills it, adds derived keys such as
     * pwd, file_separator, pwVersion, use_big_file and the Oracle datafile names, and hands it to
     * each DdmlFileReader.
     */
    protected Map<String,String> parameters = null;

    protected boolean dbaConnected = false;
    protected Driver m_driver = null;
    
    protected String m_url = null;
    protected boolean acceptExistingObjects = true;
    /**
     * Full path of the installation control file: folder + lower-case product + "_" + dbms + "_" +
     * "ddmls.xml". Example: product "IN" with dbms "oracle" gives
     * "products/dbms/files/tables_definition/in_oracle_ddmls.xml".
     */
    protected String ddmlName = null;
    /**
     * Upper-case product name. Branches compare it against "IN", NO_PRODUCT, "UDTUN", "ORTUN",
     * "PW" and "DBTUN".
     */
    protected String shortDdmlName = null;
    /**
     * All "install-class" children of the control file root, set by readDdmlFiles; null until
     * then.
     */
    protected List<Element> installClasses = null;
    /**
     * All "install-service" children of the control file root, set by readDdmlFiles.
     */
    protected List<Element> serviceClasses = null;
    /**
     * All "sql-script" children of the control file root, set by readDdmlFiles.
     */
    protected List<Element> sqlScriptFiles = null;
    
    /**
     * Required only in upgrade mode, and otherwise left as read (possibly null).
     */
    protected String upgradeOldDDMLPath = null;
    /**
     * Required only in upgrade mode. It is used as a plain string prefix for both ddmlName and
     * m_ddmlFolder, with no separator added, so it has to end with one.
     */
    protected String upgradeNewDDMLPath = null;
    
	/**
	 * Receives progress errors from reportError, and done() on the early-exit paths for UDTUN and
	 * ORTUN.
	 */
	protected ScriptOutputHandler m_outputHandler;
	
	public static String dbVersion = "8"; 

    /**
     * Shared by all instances and created once in the static initializer below.
     */
    protected static final Logger m_logger;
    
    /**
     * Keys looked up in the parameters map, or put into it. The FILE_GROUP paths are registry
     * locations that receive the mssql filegroup name. The tab_ and ind_ keys hold Oracle
     * tablespace names and storage sizes.
     */
    public static final String HOST = "host",
                                LOGICAL_HOST = "logical-host",
                                PW_SERVER = "pw_server",
                                DB_SERVER = "db_server",
                                SID = "sid",
                                PORT = "port",
                                INSTANCE_NAME = "instanceName",
                                SERVICE_NAME = "service_name",
                                DBA_USERID = "dbauserid",
                                DBA_PASSWORD = "dbapassword",
                                USERID = "userid",
                                PASSWORD = "password",
                                USE_PARTITIONS = "use_partitioned",
                                OS_FLAVOR = "os_flavor",
                                PWD = "pwd",
                                DBMS = "dbms",
                                ISBIGFILE = "use_big_file",
                                INSTALLATION_TYPE = "installation_type",
                                VERSION = "version",
                                FILE_SEPARATOR = "file_separator",
                                SERVER_OPERATION = "server-operation",
                                INSTANCE_ADMIN_MODE = "instance-admin-mode",
                                FILE_GROUP_NAME_REGISTRY_PATH = "registry/products/pw/ddml/filegroups/",
                                STATS_TABLE_FILE_GROUP_NAME_REGISTRY_PATH = "registry/products/pw/ddml/filegroups/stats-fg-name",
                                NORMALIZED_TABLE_FILE_GROUP_NAME_REGISTRY_PATH = "registry/products/pw/ddml/filegroups/normalized-fg-name",
                                STS_FILE_GROUPS_REGISTRY_PATH = "registry/products/pw/ddml/filegroups/sts-fg-name",
                                AVAIL_FILE_GROUPS_REGISTRY_PATH = "registry/products/pw/ddml/filegroups/availability-fg-name",
                                BASELINE_FILE_GROUPS_REGISTRY_PATH = "registry/products/pw/ddml/filegroups/baseline-fg-name",
                                ENVIRONMENT_FILE_GROUPS_REGISTRY_PATH = "registry/products/pw/ddml/filegroups/environment-fg-name",
                                EVENTS_FILE_GROUPS_REGISTRY_PATH = "registry/products/pw/ddml/filegroups/events-fg-name",
                                INTERNAL_FILE_GROUPS_REGISTRY_PATH = "registry/products/pw/ddml/filegroups/internal-fg-name",
                                INDEX_FILE_GROUPS_REGISTRY_PATH = "registry/products/pw/ddml/filegroups/index-fg-name",
                                // Oracle related parameters
                                TABLES_LARGE_TABLESPACE_NAME = "tab_large_tbs_name",
                                TABLES_MEDIUM_TABLESPACE_NAME = "tab_medium_tbs_name",
                                TABLES_SMALL_TABLESPACE_NAME = "tab_small_tbs_name",
                                TABLES_STS_TABLESPACE_NAME = "tab_sts_tbs_name",
                                TABLES_INFRA_TABLESPACE_NAME = "tab_infra_tbs_name",
                                INDEXES_LARGE_TABLESPACE_NAME = "ind_large_tbs_name",
                                INDEXES_MEDIUM_TABLESPACE_NAME = "ind_medium_tbs_name",
                                INDEXES_SMALL_TABLESPACE_NAME = "ind_small_tbs_name",
                                TABLES_LARGE_DATAFILE_NAME = "tab_large_dbf_name",
                                TABLES_MEDIUM_DATAFILE_NAME = "tab_medium_dbf_name",
                                TABLES_SMALL_DATAFILE_NAME = "tab_small_dbf_name",
                                TABLES_STS_DATAFILE_NAME = "tab_sts_dbf_name",
                                TABLES_INFRA_DATAFILE_NAME = "tab_infra_dbf_name",
                                INDEXES_LARGE_DATAFILE_NAME = "ind_large_dbf_name",
                                INDEXES_MEDIUM_DATAFILE_NAME = "ind_medium_dbf_name",
                                INDEXES_SMALL_DATAFILE_NAME = "ind_small_dbf_name",
                                TABLES_LARGE_INITIAL_SIZE = "tab_large_initial_size",
                                TABLES_MEDIUM_INITIAL_SIZE = "tab_medium_initial_size",
                                TABLES_SMALL_INITIAL_SIZE = "tab_small_initial_size",
                                TABLES_STS_INITIAL_SIZE = "tab_sts_initial_size",
                                TABLES_INFRA_INITIAL_SIZE = "tab_infra_initial_size",
                                INDEXES_LARGE_INITIAL_SIZE = "ind_large_initial_size",
                                INDEXES_MEDIUM_INITIAL_SIZE = "ind_medium_initial_size",
                                INDEXES_SMALL_INITIAL_SIZE = "ind_small_initial_size",
                                TABLES_LARGE_EXTENT_SIZE = "tab_large_extent_size",
                                TABLES_MEDIUM_EXTENT_SIZE = "tab_medium_extent_size",
                                TABLES_SMALL_EXTENT_SIZE = "tab_small_extent_size",
                                TABLES_STS_EXTENT_SIZE = "tab_sts_extent_size",
                                TABLES_INFRA_EXTENT_SIZE = "tab_infra_extent_size",
                                INDEXES_LARGE_EXTENT_SIZE = "ind_large_extent_size",
                                INDEXES_MEDIUM_EXTENT_SIZE = "ind_medium_extent_size",
                                INDEXES_SMALL_EXTENT_SIZE = "ind_small_extent_size",
                                TABLES_LARGE_UNIFORM_SIZE = "tab_large_uniform_size",
                                TABLES_MEDIUM_UNIFORM_SIZE = "tab_medium_uniform_size",
                                TABLES_SMALL_UNIFORM_SIZE = "tab_small_uniform_size",
                                TABLES_STS_UNIFORM_SIZE = "tab_sts_uniform_size",
                                TABLES_INFRA_UNIFORM_SIZE = "tab_infra_uniform_size",
                                INDEXES_LARGE_UNIFORM_SIZE = "ind_large_uniform_size",
                                INDEXES_MEDIUM_UNIFORM_SIZE = "ind_medium_uniform_size",
                                INDEXES_SMALL_UNIFORM_SIZE = "ind_small_uniform_size";
    
    /*
     * Indicates whether to use bigfile for tablespaces
     */
    public static final String USEBIGFILE = "use_bigfile_for_tablespaces";
    /**
     * Key whose value, when parameters come from the input stream, replaces the product argument
     * for naming the control file.
     */
    public static final String DDML_NAME = "product";
    /**
     * Key under which setInputParameters stores PW_VERSION in every parameters map.
     */
    protected static final String PW_VERSION_NAME  = "pwVersion";
    public static final String PW_VERSION  = "PW-I3V80-20070101";
    /**
     * Last part of the control file name, joined after the dbms type with "_".
     */
    public static final String DDML_SUFFIX = "ddmls.xml";
    /**
     * Suffix of a control file set aside by uninstall. readDdmlFiles restores it only when the
     * main file is missing, and deletes it when the main file exists.
     */
    public static final String DDML_UNINSTALL_SUFFIX = ".uninstall";
    /**
     * Suffix of a control file left by a failed run. readDdmlFiles renames it back to ddmlName
     * before any other recovery step.
     */
    public static final String DDML_FAILED_SUFFIX = ".failed";
    public static final String ETC_FOLDER = "products/dbms/files/etc/";
    public static final String VERSIONS_FILENAME = "versions.properties";
    /* 
     * The following definitions build the root 
     * of the installation control file
     */
    protected static final String MAIN_TAG = "ddml-files";

    /**
     * Attribute holding the DDML file name, which is resolved against m_ddmlFolder.
     */
    protected static final String FILENAME_ATTR = "name";
    /**
     * Optional attribute; an absent value is stored as an empty string in descriptions.
     */
    protected static final String DESC_ATTR = "description";
    protected static final String COMMAND_ATTR = "command";
    /**
     * Attribute choosing the executing user. Only "DBA" (any case) maps to DBA_USER; every other
     * value, absent included, maps to REGULAR_USER.
     */
    protected static final String USER_ATTR = "user";
    /**
     * Optional attribute. When it is present and differs from "INSTALL" ignoring case, the file is
     * skipped.
     */
    protected static final String EVENT_ATTR = "event";
    protected static final String NAME_ATTR = "name";
    /**
     * Optional attribute; an absent value is stored as "?" in products.
     */
    protected static final String PRODUCT_ATTR = "product-name";
    protected static final String DBA_USER = "DBA";
    protected static final String REGULAR_USER = "regular";
    protected static final String  EVENT_INSTALL = "INSTALL";
    protected static final String  STEP_INSTALL = "CREATE";
    /**
     * setInputParameters treats its event argument as upgrade mode only when it equals this
     * exactly.
     */
    protected static final String  STEP_UPGRADE = "UPGRADE";
                           

    /* 
     * Element tags of the installation control file
     */
    public static final String PW_DDML_FILE_TAG = "pw-ddml-file";
    /**
     * Children with this tag or PW_DDML_FILE_TAG are the DDML files read by getObjects, taken in
     * document order.
     */
    public static final String PS_DDML_FILE_TAG = "ps-ddml-file";

    /**
     * Tag of elements gathered into installClasses.
     */
    protected static final String INSTALL_CLASS_TAG = "install-class";
    protected static final String INSTALL_SERVICE_TAG = "install-service";
    public static final String SQL_SCRIPT_TAG = "sql-script";
                           
                           
    /**
     * Default product when none is given. It requires a password in the parameters, needs the
     * Oracle tablespace keys, resets the focalpoint registry, and is never added to the installed
     * list.
     */
    public static final String NO_PRODUCT = "NO_PROD";

    /**
     * Keys of the upgrade source and target DDML folders, checked only in upgrade mode.
     */
    public static final String OLD_DDML_PATH = "old-ddmls-folder";
    public static final String NEW_DDML_PATH = "new-ddmls-folder";
    /**
     * Key of the mssql-on-Windows authentication flag; only "true" (any case) turns it on.
     */
    public static final String WIN_AUTH = "use_win_authentication";

    // MSSQL only parameter - get this value from the parameters file
    public static final String FILEGROUP_NAME = "stats-fg-name";

    // MSSQL only parameter - get this value from the parameters file
    public static final String COLLATION = "collation";

    // MSSQL only parameter - get this value from the parameters file
    public static final String DATA_PATH = "data-path";

    // MSSQL only parameter - get this value from the parameters file
    public static final String DATA_SIZE = "data-size";

    // MSSQL only parameter - get this value from the parameters file
    public static final String DATA_GROWTH = "data-growth";

    // MSSQL only parameter - get this value from the parameters file
    public static final String LOG_PATH = "log-path";

    // MSSQL only parameter - get this value from the parameters file
    public static final String LOG_SIZE = "log-size";

    // MSSQL only parameter - get this value from the parameters file
    public static final String LOG_GROWTH = "log-growth";

    // Flag for use Windows Authentication specificic for MSSQL - 
    // get this value from the parameters file
    protected boolean useWinAuthentication = false; 

    /**
     * The four lists are filled in step by getObjects, so index i of each one describes the same
     * DDML file.
     */
    protected ArrayList<Tables> tables = null;
    protected ArrayList<String> descriptions = null;
    protected ArrayList<String> users = null;
    protected ArrayList<String> products = null;
    /**
     * Product name taken from the input stream's "product" key, or null when parameters came from
     * InstallParamsManager.
     */
    protected String m_inputStreamProduct;

    /**
     * Static, so it is shared by all installers. setInputParameters resets it to the default
     * folder, or to the new upgrade folder, on every call.
     */
    public static String m_ddmlFolder = "products/dbms/files/tables_definition/";

    /**
     * Loads the module logger once per class load, before any instance exists.
     */
    static 
    {
    	// Create montior facility and Logger for the specific Module
    	m_logger =   LogService.loadLogger("com.sydalia.shared.dbms.install",null,"IN","INBA",null,null,false,null,InstanceServersController.getInstance());
    	
    }
    
    /**
       * Holds the default sax document builder driver
     */ 
    protected static final String DEFAULT_SAX_DRIVER_CLASS = "org.apache.xerces.parsers.SAXParser";

    /**
     * Rebuilt on every readDdmlFiles call with the Xerces SAX parser class named above.
     */
    protected SAXBuilder builder;

    /**
     * Constructs a BaseSchemaInstaller instance and initializes it's 
     * in/out streams 
     * @param inputStream 
     * @param outputStream 
     */
    protected BaseSchemaInstaller(InputStream inputStream, PrintStream outputStream)
    {
        in = inputStream;
        out = outputStream;
        // All progress and error output goes through this handler, which writes to the same stream
        // as out.
        m_outputHandler = new ScriptOutputHandler(Boolean.valueOf(true));
        m_outputHandler.setOutput(outputStream);
		// Start empty so that getObjects can append one entry per accepted DDML file.
		tables = new ArrayList<Tables>();
		descriptions = new ArrayList<String>();
        users = new ArrayList<String>();
        products = new ArrayList<String>();
        m_outputHandler.setSetupMode(true);
    }

    /**
     * The purpose of this method is to get and parse all 
     * the relevant installation input parameters.
     * Most of these parameters are only relevant to Oracle.
     * @return 
     */
    protected boolean setInputParameters()
    {
        // With NO_PRODUCT, an absent password is reported as missing rather than prompted for.
        return setInputParameters(NO_PRODUCT); 
    }

    /**
     * Displays an installation error message.
     * @param message
     */
    protected void reportError(UiMessage message)
    {
        // Every error report in this class goes through here, so reporting can be changed in one
        // place.
        m_outputHandler.reportProgressError(message);
    }

    /**
     * Displays a missing parameter error message.
     * @param parameterName
     */
    protected void reportMissingParameter(String parameterName)
    {
        // Logs at fine level, then reports message 17301 with the parameter name and "Schema
        // Installer" as the module.
        m_logger.fine("The parameter: " + parameterName + " is missing");
        UiMessage message = new UiMessage(17301, "Error getting %parameter% for %module%");
        message.setParameterSafe("parameter", parameterName);
        message.setParameterSafe("module", "Schema Installer");
        reportError(message);
    }

    /**
     * The purpose of this method is to get and parse all 
     * the relevant installation input parameters.
     * Most of these parameters are only relevant to Oracle.
     * @param product
     * @return 
     */
    protected boolean setInputParameters(String product)
    {
        // Passes a null event, so this form never runs in upgrade mode.
        return setInputParameters(product, null);
    }

    /**
     * The purpose of this method is to get and parse all
     * the relevant installation input parameters.
     * Most of these parameters are only relevant to Oracle.
     * @param product
     * @param event
     * @return 
     */
    protected boolean setInputParameters(String product, String event)
    {
        // Stays null unless parameters come from the input stream, which leaves the product
        // argument in charge of naming.
        String inputStreamProduct = null;
        UiMessage message;
        // Only the exact string "UPGRADE" turns on upgrade mode. Upgrade mode relaxes the DBA and
        // size checks, reads tablespace names from the registry, and requires both DDML folders.
        boolean isUpgrade = (event != null && event
                .equals(STEP_UPGRADE)) ? true : false;
                
    
        m_logger.fine("start setInputParameters for product: " + product);
        
        // Chooses where parameters come from. This also decides whether the password is decrypted
        // later.
        if (in != null)
        {
            m_logger.fine("input stream is not null");
            // When this returns null, the null check below ends the method with false.
            parameters = ParametersReader.getParameterAsMap(in, out);
		
            // i3fp: get the i3fp hash
            try {
            	// Adds "i3fpHash" when the site configuration can supply it. Any exception leaves
            	// the key absent and the installation continues.
            	SiteConfigParms siteConf = new SiteConfigParms();
            	String i3FPHash = siteConf.getI3FPHash();
            	parameters.put("i3fpHash", i3FPHash);
            }
            catch (Exception e) {
            }
   
            // A "product" value in the stream overrides the product argument when shortDdmlName is
            // chosen below.
            inputStreamProduct = parameters.get(DDML_NAME);
            m_inputStreamProduct = inputStreamProduct;
            m_logger.fine("inputStreamProduct: " + inputStreamProduct);
        }
        else
        {
            InstallParamsManager ipm;
            try
            {
                // Failure here is reported as message 8532, logged as severe, and ends the method
                // with false.
                ipm = new InstallParamsManager(true);    
                parameters = ipm.getParams();
            }
            catch (PssInternalException e)
            {
                message = new UiMessage(8532,
                                            "Unable to get parameters");
                reportError(message);
                
                m_logger.log(
                              (com.sydalia.shared.util.logger.Level.SEVERE),
                              "6600001",
                              null,
                              null,
                              e);
                return false;
            }         
        }

        // Returns false without a user message when no map could be read.
        if (parameters == null)
        {
            
            m_logger.fine("parameters is null and exit the setInputParameters");
            return false;
        }

		// Example: the stream gives "in", so shortDdmlName is "IN" whatever the product argument
		// was; with no stream value, the argument "pw" gives "PW".
		if (inputStreamProduct != null)          
		{
			shortDdmlName = EnhancedString.upper(inputStreamProduct);			
		}
		else
		{
			shortDdmlName = EnhancedString.upper(product);
		}	
		m_logger.fine("shortDdmlName: " + shortDdmlName);
		
        // Added after reading, so these three keys always hold these values for every
        // DdmlFileReader and override any values of the same name read in.
        parameters.put(PWD, System.getProperty("user.dir"));
        parameters.put(FILE_SEPARATOR, System.getProperty("file.separator"));
        parameters.put(PW_VERSION_NAME, PW_VERSION);
        // Each required key is assigned and null-checked in one step. The first missing key is
        // reported and stops the method, so later fields keep their earlier values.
        if ((dbmsType = parameters.get(DBMS))==null)
        {
            reportMissingParameter(DBMS);
            return false;
        }
        m_logger.fine("DBMS: " + dbmsType);
        // The "db_server" lookup runs only when "host" is absent. When both are absent, the report
        // names "host".
        if (((host = parameters.get(HOST))==null) && ((host = parameters.get(DB_SERVER))==null))
        {
            reportMissingParameter(HOST);
            return false;
        }
        m_logger.fine("HOST: " + host);
        
        // Optional; no check.
        installationType = parameters.get(INSTALLATION_TYPE);
        m_logger.fine("INSTALLATION_TYPE: " + installationType);
        
        // Required for all dbms types, even mssql, where the connection uses "master" instead.
        if ((sid = parameters.get(SID)) == null)
        {
            reportMissingParameter(SID);
            return false;
        }
        m_logger.fine("SID: " + sid);

        // Optional; null is passed on to the URL builder.
        m_srvName = parameters.get(SERVICE_NAME);
        m_logger.fine("SERVICE_NAME: " + m_srvName);
        
        // Ignoring case here, so "UDB" also requires an instance name.
        if (dbmsType.equalsIgnoreCase("udb"))
        {
        	if (((m_instanceName = parameters.get(INSTANCE_NAME))==null))
        	{
                reportMissingParameter(INSTANCE_NAME);
                return false;
        	}
            m_logger.fine("INSTANCE_NAME: " + m_instanceName);
            
            // if product is udtun and the server operation parameter 
            // is relocate/rename - skip installation
            if (shortDdmlName.equals("UDTUN")) 
            {
                // Required only for product UDTUN on udb.
                if ((serverOperation = parameters.get(SERVER_OPERATION))==null)
                {
                    reportMissingParameter(SERVER_OPERATION);
                    return false;
                }
                m_logger.fine("SERVER OPERATION: " + serverOperation);
                
                if ((instanceAdminMode = parameters.get(INSTANCE_ADMIN_MODE))==null)
                {
                    reportMissingParameter(INSTANCE_ADMIN_MODE);
                    return false;
                }
                m_logger.fine("INSTANCE ADMIN MODE: " + instanceAdminMode);
                
                // Returns false so no schema work follows, but only after done() has reported
                // completion. The caller therefore cannot tell this case from a validation failure
                // by the return value alone.
                if (serverOperation.equals("relocate") || serverOperation.equals("rename")) {
                    m_logger.fine("DBMS: " + dbmsType + " PRODUCT: " + shortDdmlName + " SERVER OPERATION: " + serverOperation + " thus, aborting."); 
                    try {
                        m_outputHandler.done();
                    }
                    catch (PssInternalException e) {
                        m_logger.fine("Fail to report done status", e);
                    }
                    return false;
                }
                
                // A second early exit for UDTUN, on the instance admin mode, with the same done()
                // report and false result.
                if (instanceAdminMode.equals("move") || instanceAdminMode.equals("rename") || instanceAdminMode.equals("rename_move")) {
                    m_logger.fine("DBMS: " + dbmsType + " PRODUCT: " + shortDdmlName + " INSTANCE ADMIN MODE: " + instanceAdminMode + " thus, aborting."); 
                    try {
                        m_outputHandler.done();
                    }
                    catch (PssInternalException e) {
                        m_logger.fine("Fail to report done status", e);
                    }
                    return false;
                }
            }
        }

        // mssql needs an instance name and takes its port from the registry at connect time, so no
        // "port" key is checked in this branch.
        if (dbmsType.equalsIgnoreCase("mssql"))
        {
            if (((m_instanceName = parameters.get(INSTANCE_NAME))==null))
            {
                reportMissingParameter(INSTANCE_NAME);
                return false;
            }
            m_logger.fine("INSTANCE_NAME: " + m_instanceName);
            
            // May be null; the null value is then written to every filegroup path below.
            filegroupName = parameters.get(FILEGROUP_NAME);
            
            // Writes the single filegroup name under all nine filegroup paths, both into
            // DdmlFilesReader and into the registry. Any failure is only logged as a warning and
            // the installation goes on.
            try {
                QuickRegistry.createDir(FILE_GROUP_NAME_REGISTRY_PATH);
                
                DdmlFilesReader.setFileGroupName(STATS_TABLE_FILE_GROUP_NAME_REGISTRY_PATH, filegroupName);
                QuickRegistry.setValue(STATS_TABLE_FILE_GROUP_NAME_REGISTRY_PATH, filegroupName);
                
                DdmlFilesReader.setFileGroupName(NORMALIZED_TABLE_FILE_GROUP_NAME_REGISTRY_PATH, filegroupName);
                QuickRegistry.setValue(NORMALIZED_TABLE_FILE_GROUP_NAME_REGISTRY_PATH, filegroupName);
                
                DdmlFilesReader.setFileGroupName(STS_FILE_GROUPS_REGISTRY_PATH, filegroupName);
                QuickRegistry.setValue(STS_FILE_GROUPS_REGISTRY_PATH, filegroupName);
                
                DdmlFilesReader.setFileGroupName(AVAIL_FILE_GROUPS_REGISTRY_PATH, filegroupName);
                QuickRegistry.setValue(AVAIL_FILE_GROUPS_REGISTRY_PATH, filegroupName);
                
                DdmlFilesReader.setFileGroupName(BASELINE_FILE_GROUPS_REGISTRY_PATH, filegroupName);
                QuickRegistry.setValue(BASELINE_FILE_GROUPS_REGISTRY_PATH, filegroupName);
                
                DdmlFilesReader.setFileGroupName(ENVIRONMENT_FILE_GROUPS_REGISTRY_PATH, filegroupName);
                QuickRegistry.setValue(ENVIRONMENT_FILE_GROUPS_REGISTRY_PATH, filegroupName);
                
                DdmlFilesReader.setFileGroupName(EVENTS_FILE_GROUPS_REGISTRY_PATH, filegroupName);
                QuickRegistry.setValue(EVENTS_FILE_GROUPS_REGISTRY_PATH, filegroupName);
                
                DdmlFilesReader.setFileGroupName(INTERNAL_FILE_GROUPS_REGISTRY_PATH, filegroupName);
                QuickRegistry.setValue(INTERNAL_FILE_GROUPS_REGISTRY_PATH, filegroupName);
                
                DdmlFilesReader.setFileGroupName(INDEX_FILE_GROUPS_REGISTRY_PATH, filegroupName);
                QuickRegistry.setValue(INDEX_FILE_GROUPS_REGISTRY_PATH, filegroupName);
             
            }
            catch (Exception e) {
                m_logger.warning("6600007", "Failed to set filegroup name to registry.",null,e);
            } 

        }
        else 
        {
	        // For every dbms type other than mssql the "port" key is required; it is parsed as an
	        // integer later, at connect time.
	        if ((m_port = parameters.get(PORT))==null)
	        {
	            reportMissingParameter(PORT);
	            return false;
	        }
	        m_logger.fine("PORT: " + m_port);
        }
        
        // Always required, as the schema owner, and reused as the DBA user for mssql.
        if (((m_userid = parameters.get(USERID))) == null)
        {
            reportMissingParameter(USERID);
            return false;
        }
        m_logger.fine("USERID: " + m_userid);

        // Tracks whether the password was typed, so that a typed password is never passed to
        // decryption.
        boolean isManualPassword = false;
        if (((m_password = parameters.get(PASSWORD))) == null)
        {
            // Only an explicit product lets the user type the password; NO_PRODUCT ends with a
            // missing-parameter report.
            if (product.equals(NO_PRODUCT))
            {
                reportMissingParameter(PASSWORD);
                return false;
            }
            else
            {
                // Blocks for console input until the two entries match.
                m_password = PasswordReader.readAndVerifyPassword("Please enter " + 
                        m_userid + "'s password: ", "Please retype Password: ", 
                        "Passwords do not match!");
                isManualPassword = true;
            }
        }
        // Only passwords from InstallParamsManager are stored encrypted here. When decryption
        // throws, m_password keeps the value as read.
        if ( (in == null) && (!isManualPassword) )
        {
        	try {
            	m_password = (new I3Encrypt()).decrypt(m_password);
        	}
        	catch (Exception e) {
        		
        	}
        }
        
        // Exact match, so only lower-case "oracle" gets the bigfile, ORTUN, DBA and tablespace
        // handling.
        if (dbmsType.equals("oracle"))
        {
            // Example: "false" stores " " under use_big_file; "true", any other value, or a
            // missing key stores "BIGFILE".
            String useBigFile = parameters.get(USEBIGFILE);
            
            if (useBigFile!=null && useBigFile.equals("false"))
            {
                parameters.put(ISBIGFILE, " ");
            }else {
                parameters.put(ISBIGFILE, "BIGFILE");
            }

            // if product is ortun and the server operation parameter 
            // is relocate/rename - skip installation
            if (shortDdmlName.equals("ORTUN")) 
            {
                // For ORTUN on oracle the same two keys as UDTUN are required, plus the logical
                // host.
                if ((serverOperation = parameters.get(SERVER_OPERATION))==null)
                {
                    reportMissingParameter(SERVER_OPERATION);
                    return false;
                }
                m_logger.fine("SERVER OPERATION: " + serverOperation);
                
                if ((instanceAdminMode = parameters.get(INSTANCE_ADMIN_MODE))==null)
                {
                    reportMissingParameter(INSTANCE_ADMIN_MODE);
                    return false;
                }
                m_logger.fine("INSTANCE ADMIN MODE: " + instanceAdminMode);
                
                if ((logical_host = parameters.get(LOGICAL_HOST))==null)
                {
                    reportMissingParameter(LOGICAL_HOST);
                    return false;
                }
                m_logger.fine("ORACLE LOGICAL HOST NAME: " + logical_host);
                
                // Same early exit as for UDTUN: done() is reported and the method returns false.
                if (serverOperation.equals("relocate") || serverOperation.equals("rename")) {
                    m_logger.fine("DBMS: " + dbmsType + " PRODUCT: " + shortDdmlName + " SERVER OPERATION: " + serverOperation + " thus, aborting."); 
                    try {
                        m_outputHandler.done();
                    }
                    catch (PssInternalException e) {
                        m_logger.fine("Fail to report done status", e);
                    }
                    return false;
                }
                
                if (instanceAdminMode.equals("move") || instanceAdminMode.equals("rename") || instanceAdminMode.equals("rename_move")) {
                    m_logger.fine("DBMS: " + dbmsType + " PRODUCT: " + shortDdmlName + " INSTANCE ADMIN MODE: " + instanceAdminMode + " thus, aborting."); 
                    try {
                        m_outputHandler.done();
                    }
                    catch (PssInternalException e) {
                        m_logger.fine("Fail to report done status", e);
                    }
                    return false;
                }
            }

			// DBA credentials are read only for a fresh install. They are mandatory only for
			// product "in"; other products go on with null values.
			if (!isUpgrade)
            {
                if ((dbaUserid = parameters.get(DBA_USERID))==null)
                {
                    // the dba user is mandatory only for the "in" product
                    if (shortDdmlName.equalsIgnoreCase("in")) {
                        reportMissingParameter(DBA_USERID);
                        return false;
                    }
                    m_logger.fine("DBA_USERID: " + dbaUserid);
                }
            }

            // In upgrade mode dbaPassword is never read, and stays null unless it was set earlier.
            if (!isUpgrade)
            {
                if ((dbaPassword = parameters.get(DBA_PASSWORD))==null)
                {
                    if (shortDdmlName.equalsIgnoreCase("in")) {
                        reportMissingParameter(DBA_PASSWORD);
                        return false;
                    }
                }
            }
            
            // Only the "in" product and NO_PRODUCT need the Oracle tablespace names and, on a
            // fresh install, their storage sizes.
            if (shortDdmlName.equalsIgnoreCase("in") || shortDdmlName.equalsIgnoreCase(NO_PRODUCT))
            {
                if (isUpgrade)
                {
                    try
                    {
                        // In upgrade mode the seven tablespace names saved by the earlier install
                        // are copied from the focalpoint registry into parameters, replacing any
                        // values passed in.
                        String largeTbsName = QuickRegistry.getValue("/registry/products/pw/focalpoint/database/"+ TABLES_LARGE_TABLESPACE_NAME);        
                        parameters.put(TABLES_LARGE_TABLESPACE_NAME, largeTbsName);
                        
                        String mediumTbsName = QuickRegistry.getValue("/registry/products/pw/focalpoint/database/"+ TABLES_MEDIUM_TABLESPACE_NAME);        
                        parameters.put(TABLES_MEDIUM_TABLESPACE_NAME, mediumTbsName);
                        
                        String smallTbsName = QuickRegistry.getValue("/registry/products/pw/focalpoint/database/"+ TABLES_SMALL_TABLESPACE_NAME);        
                        parameters.put(TABLES_SMALL_TABLESPACE_NAME, smallTbsName);
                        
                        String stsTbsName = QuickRegistry.getValue("/registry/products/pw/focalpoint/database/"+ TABLES_STS_TABLESPACE_NAME);        
                        parameters.put(TABLES_STS_TABLESPACE_NAME, stsTbsName);
                        
                        String largeIndxName = QuickRegistry.getValue("/registry/products/pw/focalpoint/database/"+ INDEXES_LARGE_TABLESPACE_NAME);        
                        parameters.put(INDEXES_LARGE_TABLESPACE_NAME, largeIndxName);
                        
                        String meduimIndxName = QuickRegistry.getValue("/registry/products/pw/focalpoint/database/"+ INDEXES_MEDIUM_TABLESPACE_NAME);        
                        parameters.put(INDEXES_MEDIUM_TABLESPACE_NAME, meduimIndxName);
                        
                        String smallIndxName = QuickRegistry.getValue("/registry/products/pw/focalpoint/database/"+ INDEXES_SMALL_TABLESPACE_NAME);        
                        parameters.put(INDEXES_SMALL_TABLESPACE_NAME, smallIndxName);
                    }
                    catch(PssInternalException e)
                    {
                        // A registry read failure is only logged. The null checks below then
                        // decide whether to go on.
                        m_logger.log((com.sydalia.shared.util.logger.Level.SEVERE),"6600006",null,new Object[]{"products/i3fp/registry/products/pw/focalpoint.xml"},e);
                    }
                }
    
                // These checks return false without any user message, so a missing tablespace or
                // size key shows up only as a false result.
                if (parameters.get(TABLES_LARGE_TABLESPACE_NAME)==null)
                {
                    return false;
                }
                if (parameters.get(TABLES_MEDIUM_TABLESPACE_NAME)==null)
                {
                    return false;
                }
                if (parameters.get(TABLES_SMALL_TABLESPACE_NAME)==null)
                {
                    return false;
                }
                if (parameters.get(INDEXES_LARGE_TABLESPACE_NAME)==null)
                {
                    return false;
                }
                if (parameters.get(INDEXES_MEDIUM_TABLESPACE_NAME)==null)
                {
                    return false;
                }
                if (parameters.get(INDEXES_SMALL_TABLESPACE_NAME)==null)
                {
                    return false;
                }
                if (parameters.get(TABLES_STS_TABLESPACE_NAME)==null)
                {
                    return false;
                }
                // Initial, extent and uniform sizes are needed only for a fresh install; an
                // upgrade reuses the existing tablespaces.
                if (!isUpgrade)
                {
	                if (parameters.get(TABLES_LARGE_INITIAL_SIZE)==null)
	                {
	                    return false;
	                }
	                if (parameters.get(TABLES_MEDIUM_INITIAL_SIZE)==null)
	                {
	                    return false;
	                }
	                if (parameters.get(TABLES_SMALL_INITIAL_SIZE)==null)
	                {
	                    return false;
	                }
	                if (parameters.get(TABLES_STS_INITIAL_SIZE)==null)
	                {
	                    return false;
	                }
	                if (parameters.get(INDEXES_LARGE_INITIAL_SIZE)==null)
	                {
	                    return false;
	                }
	                if (parameters.get(INDEXES_MEDIUM_INITIAL_SIZE)==null)
	                {
	                    return false;
	                }
	                if (parameters.get(INDEXES_SMALL_INITIAL_SIZE)==null)
	                {
	                    return false;
	                }
	                if (parameters.get(TABLES_LARGE_EXTENT_SIZE)==null)
	                {
	                    return false;
	                }
	                if (parameters.get(TABLES_MEDIUM_EXTENT_SIZE)==null)
	                {
	                    return false;
	                }
	                if (parameters.get(TABLES_SMALL_EXTENT_SIZE)==null)
	                {
	                    return false;
	                }
	                if (parameters.get(TABLES_STS_EXTENT_SIZE)==null)
	                {
	                    return false;
	                }
	                if (parameters.get(INDEXES_LARGE_EXTENT_SIZE)==null)
	                {
	                    return false;
	                }
	                if (parameters.get(INDEXES_MEDIUM_EXTENT_SIZE)==null)
	                {
	                    return false;
	                }
	                if (parameters.get(INDEXES_SMALL_EXTENT_SIZE)==null)
	                {
	                    return false;
	                }
	                if (parameters.get(TABLES_LARGE_UNIFORM_SIZE)==null)
	                {
	                    return false;
	                }
	                if (parameters.get(TABLES_MEDIUM_UNIFORM_SIZE)==null)
	                {
	                    return false;
	                }
	                if (parameters.get(TABLES_SMALL_UNIFORM_SIZE)==null)
	                {
	                    return false;
	                }
	                if (parameters.get(TABLES_STS_UNIFORM_SIZE)==null)
	                {
	                    return false;
	                }
                    if (parameters.get(INDEXES_LARGE_UNIFORM_SIZE)==null)
                    {
                        return false;
                    }
                    if (parameters.get(INDEXES_MEDIUM_UNIFORM_SIZE)==null)
                    {
                        return false;
                    }
                    if (parameters.get(INDEXES_SMALL_UNIFORM_SIZE)==null)
                    {
                        return false;
                    }
                }
            }
        }
        else if (dbmsType.equals("mssql"))
        {
        	// dbauserid and dbapassword is same as userid and passwor for mssql
        	dbaUserid = m_userid;
        	// For mssql the schema owner acts as the DBA, which lets getConnectionFromDriver and
        	// subclasses treat DBA credentials alike.
        	dbaPassword = m_password;
        }
        
        // Required for every dbms type, and checked after the dbms-specific checks.
        if ((osFlavor = parameters.get(OS_FLAVOR))==null)
        {
            reportMissingParameter(OS_FLAVOR);
            return false;
        }
        m_logger.fine("OS_FLAVOR: " + osFlavor);
        
        //In case of Windows - get the use_win_authentication parameter for MSSQL
        if ((osFlavor.equalsIgnoreCase("Windows")) && (dbmsType.equalsIgnoreCase("mssql")))
	    {
	   	   	// Read and required only for mssql on Windows. Any value other than "true" (any case)
	   	   	// leaves useWinAuthentication false.
	   	   	String useWinAuthenticationStr = null;
	   	   	if ((useWinAuthenticationStr = parameters.get(WIN_AUTH))==null)
	   	   	{
	   	   		reportMissingParameter(WIN_AUTH);
	   	   		return false;
	   	   	}

	   	   	if (useWinAuthenticationStr.equalsIgnoreCase("true"))
	   	   	{
	   	   		useWinAuthentication = true;
	   	   	}
	   	   	
	   	   	// update the registry file	
	   	   	
	   	   	// first write the value in to the registry with try catch
	   	   	try {
	   	   		// Saves the flag under the focalpoint registry and copies that registry subtree to
	   	   		// a backup file. Registry failures are ignored and do not stop the installation.
	   	   		QuickRegistry.createDir("registry/products/pw/focalpoint/");
	   	   		QuickRegistry.setValue("/registry/products/pw/focalpoint/database/" + WIN_AUTH, useWinAuthentication);
	   	   		// copy it back to the backup file
	   	   		QuickRegistry.getTree("registry/products/pw/focalpoint/", "products/dbms/files/tmp/pw_params.backup");
	   	   	}
	   	   	catch (PssInternalException e) {
	   	   		// ignore
	   	   	}
	    }
	    // Logs the flag's value after the Windows/mssql step, whether or not that step ran.
	    m_logger.fine("WIN_AUTH: " + useWinAuthentication);
		
		// The assignment happens before the && test, so the field is always read. The missing-key
		// report applies only in upgrade mode.
		if ((upgradeOldDDMLPath = parameters.get(OLD_DDML_PATH))==null && isUpgrade)
		{
			reportMissingParameter(OLD_DDML_PATH);
			return false;
		}
		m_logger.fine("OLD_DDML_PATH: " + upgradeOldDDMLPath);
		
		// Same pattern as above: always read, required only for upgrade.
		if ((upgradeNewDDMLPath = parameters.get(NEW_DDML_PATH))==null && isUpgrade)
		{
			reportMissingParameter(NEW_DDML_PATH);
			return false;
		}
		m_logger.fine("NEW_DDML_PATH: " + upgradeNewDDMLPath);
        
        
        // A temporary connection used only to detect partitioning and the DBMS version; it is
        // closed in the finally block whatever the outcome.
        Connection tempConn = null;

        try
        {
            tempConn = getConnectionFromDriver();
            
            //check usePartitions
            DBUtility dbUtill = DBUtility.handlerFactory(dbmsType);
            // The partitioning flag and the version both come from the live database, so the DDML
            // files are read with settings that match the target server.
            usePartitions = dbUtill.isUsedPartition(tempConn);
            m_dbmsVersion = ConnectionPoolsDefinition.getInstance().getDbmsVersion(tempConn,dbmsType);
        }
        catch (Exception e)
        {
             // getConnectionFromDriver has already reported and logged the cause, so this returns
             // false without another message.
             return false;
        }
        finally
        {
            // Close errors are ignored; the connection is not used after this block.
            if (tempConn!=null)
            {
                try
                {
                    tempConn.close();
                    tempConn = null;
                }
                catch (Exception e){}
            }
        }

        m_logger.fine("USE_PARTITIONS: " + usePartitions);	        
        m_logger.fine("DBMS_VERSION: " + m_dbmsVersion);	        

        // load ddml file name
        String sn = EnhancedString.lower(shortDdmlName);
        // Reset on every call, because the static field may still hold an upgrade folder from a
        // previous installer.
        m_ddmlFolder = "products/dbms/files/tables_definition/";
        // Example: upgrade with new path "/tmp/new/", product "IN" and dbms "mssql" gives ddmlName
        // "/tmp/new/in_mssql_ddmls.xml" and m_ddmlFolder "/tmp/new/".
        if ( isUpgrade )
        {
            ddmlName = getUpgradeNewDDMLPath()+sn + "_" + dbmsType + "_" + DDML_SUFFIX;
            m_ddmlFolder = getUpgradeNewDDMLPath();
        }
        else
            ddmlName = m_ddmlFolder+sn +"_"+ dbmsType + "_" + DDML_SUFFIX;

        m_logger.fine("ddmlName: " + ddmlName);
        
        // write the focalpoint registry
        if (shortDdmlName.equalsIgnoreCase("in") || shortDdmlName.equalsIgnoreCase(NO_PRODUCT)) 
        {
			// On a fresh install of "in" or NO_PRODUCT the focalpoint registry is deleted and
			// rebuilt, so no values from a previous install remain.
			if (!isUpgrade)
				try
				{
					try
					{
                        // A failed delete, for example when the registry does not exist yet, is
                        // ignored before the directory is recreated.
                        m_logger.fine("deleting focalpoint.xml file");
						QuickRegistry.delete("/registry/products/pw/focalpoint/");
					}
					catch(Exception e){}
                    
                    m_logger.fine("creating focalpoint.xml file");
					QuickRegistry.createDir("/registry/products/pw/focalpoint/");
					// Records the detected partitioning flag for later readers of the focalpoint
					// registry.
					QuickRegistry.setValue("/registry/products/pw/focalpoint/database/partitioned",usePartitions);
                    //write datafile names only for oracle
                    if (dbmsType.equals("oracle")) {
                        m_logger.fine("writing oracle data files names to focalpoint.xml file");
                        // Each datafile name is its tablespace name plus ".dbf"; example:
                        // "TAB_LARGE" gives "TAB_LARGE.dbf". It goes both into parameters, for the
                        // DDML files, and into the registry.
                        parameters.put(TABLES_LARGE_DATAFILE_NAME,parameters.get(TABLES_LARGE_TABLESPACE_NAME)+".dbf");
                        QuickRegistry.setValue("/registry/products/pw/focalpoint/database/" + TABLES_LARGE_DATAFILE_NAME,parameters.get(TABLES_LARGE_TABLESPACE_NAME)+".dbf");
                        parameters.put(TABLES_MEDIUM_DATAFILE_NAME,parameters.get(TABLES_MEDIUM_TABLESPACE_NAME)+".dbf");
                        QuickRegistry.setValue("/registry/products/pw/focalpoint/database/" + TABLES_MEDIUM_DATAFILE_NAME,parameters.get(TABLES_MEDIUM_TABLESPACE_NAME)+".dbf");
                        parameters.put(TABLES_SMALL_DATAFILE_NAME,parameters.get(TABLES_SMALL_TABLESPACE_NAME)+".dbf");
                        QuickRegistry.setValue("/registry/products/pw/focalpoint/database/" + TABLES_SMALL_DATAFILE_NAME,parameters.get(TABLES_SMALL_TABLESPACE_NAME)+".dbf");
                        parameters.put(INDEXES_LARGE_DATAFILE_NAME,parameters.get(INDEXES_LARGE_TABLESPACE_NAME)+".dbf");
                        QuickRegistry.setValue("/registry/products/pw/focalpoint/database/" + INDEXES_LARGE_DATAFILE_NAME,parameters.get(INDEXES_LARGE_TABLESPACE_NAME)+".dbf");
                        parameters.put(INDEXES_MEDIUM_DATAFILE_NAME,parameters.get(INDEXES_MEDIUM_TABLESPACE_NAME)+".dbf");
                        QuickRegistry.setValue("/registry/products/pw/focalpoint/database/" + INDEXES_MEDIUM_DATAFILE_NAME,parameters.get(INDEXES_MEDIUM_TABLESPACE_NAME)+".dbf");
                        parameters.put(INDEXES_SMALL_DATAFILE_NAME,parameters.get(INDEXES_SMALL_TABLESPACE_NAME)+".dbf");
                        QuickRegistry.setValue("/registry/products/pw/focalpoint/database/" + INDEXES_SMALL_DATAFILE_NAME,parameters.get(INDEXES_SMALL_TABLESPACE_NAME)+".dbf");
                        parameters.put(TABLES_STS_DATAFILE_NAME,parameters.get(TABLES_STS_TABLESPACE_NAME)+".dbf");
                        QuickRegistry.setValue("/registry/products/pw/focalpoint/database/" + TABLES_STS_DATAFILE_NAME,parameters.get(TABLES_STS_TABLESPACE_NAME)+".dbf");
                        parameters.put(TABLES_INFRA_DATAFILE_NAME,parameters.get(TABLES_INFRA_TABLESPACE_NAME)+".dbf"); 
                        QuickRegistry.setValue("/registry/products/pw/focalpoint/database/" + TABLES_INFRA_DATAFILE_NAME,parameters.get(TABLES_INFRA_TABLESPACE_NAME)+".dbf");
                    }
				}
				catch (PssInternalException e)
				{
                    // A failed registry write on a fresh install is reported as message 8552,
                    // logged as severe, and stops the installation.
                    message = new UiMessage(
                    		8552,
                                        "Unable to write to installation file %file%");
                    message.setParameterSafe("file",
                                        "products/i3fp/registry/products/pw/focalpoint.xml");
                    reportError(message);
                    
                    m_logger.log((com.sydalia.shared.util.logger.Level.SEVERE),"6600004",null,new Object[]{"products/i3fp/registry/products/pw/focalpoint.xml"},e);
                    return false;
				}
        }

        try
        {
        	// Every product except pw, in, NO_PRODUCT, ORTUN and DBTUN is recorded under the
        	// installed list. The first three are compared ignoring case, the last two exactly.
        	if (!shortDdmlName.equalsIgnoreCase("pw") 
        	        && !shortDdmlName.equalsIgnoreCase("in")
        	        && !shortDdmlName.equalsIgnoreCase(NO_PRODUCT)
        	        && !shortDdmlName.equals("ORTUN")
        	        && !shortDdmlName.equals("DBTUN")) 
        	{
                m_logger.fine("add " + shortDdmlName + " to the installed list");
        		QuickRegistry.setValue("/registry/products/pw/focalpoint/installed/"+shortDdmlName,shortDdmlName);
        	}
        }
        catch (PssInternalException e)
        {
            message = new UiMessage(
            		8552,
                                "Unable to write to installation file %file%");
            message.setParameterSafe("file",
                                "products/i3fp/registry/products/pw/focalpoint.xml");
            reportError(message);
            
            m_logger.log((com.sydalia.shared.util.logger.Level.SEVERE),"6600004",null,new Object[]{"products/i3fp/registry/products/pw/focalpoint.xml"},e);
            return false;
        }
        
        // Reached only when every required key is present, the connection succeeded and the
        // registry writes went through.
        return true;
    }
    
    /**
     * Takes the "name" attribute of the child element named objectName and stores it in parameters
     * under objectName. A missing child or an empty name is reported as message 8534 and gives
     * false.
     */
    protected boolean getRealNameData(Element tablespaceRoot, String objectName)
    {    
        Element tablespaceElement = tablespaceRoot.getChild(objectName);
        if (tablespaceElement==null || tablespaceElement.getAttributeValue("name").equals(""))
        {
            UiMessage message = new UiMessage(8534, "name not set for %object%.");
            message.setParameterSafe("object", objectName);
            reportError(message);
            return false;
        }
        parameters.put(objectName, tablespaceElement.getAttributeValue("name"));
        return true;
    }

    /**
     * The purpose of this method is to read all
     * ddml files and store them in the 'tables' field for later use.
     * @return 
     */
    protected boolean readDdmlFiles()
    {
        // Uses the Xerces SAX parser named by DEFAULT_SAX_DRIVER_CLASS to parse the control file
        // into a JDOM document.
        builder = new SAXBuilder(DEFAULT_SAX_DRIVER_CLASS);
        File file = null;
        
        Document doc;
        try
        {
            //move the failed ddml file if exist
            file = new File(ddmlName + DDML_FAILED_SUFFIX);
            if (file.exists())
                file.renameTo(new File(ddmlName));
            else
            {
                file = new File(ddmlName + DDML_UNINSTALL_SUFFIX);
                File file2 = new File(ddmlName);
                if (file2.exists())
                {
                    //the ddml file exists - delete the leftover uninstall file
                    if (file.exists())
                        file.delete();
                }
                else
                {
                    //restore the ddml file from the uninstall file
                    if (file.exists())
                        file.renameTo(new File(ddmlName));
                    
                }
            }
            file = new File(ddmlName);      
            // Any parse or I/O failure, including a still-missing file, is caught below and
            // reported as message 8533.
            doc = builder.build(file);
        }
        catch (Exception e)
        {
            UiMessage message = new UiMessage(8533,
                                "Unable to read installation control file: %file%. The following error occurred: %message%.");
            message.setParameterSafe("file", ddmlName);
            
            // Newlines in the exception text are replaced by spaces, so the reported message stays
            // on one line.
            if ( e.getMessage() != null ) 
            {
            		message.setParameterSafe("message", StringUtil.findAndReplace(e.getMessage(), "\n", " "));		
            }		
             else		
            {
            		// A null exception message is passed as is, leaving the %message% value null.
            		message.setParameterSafe("message", e.getMessage());		
            }   
            reportError(message);
            return false;
        }
        Element root = doc.getRootElement();
        // The root element must be "ddml-files"; any other root stops reading with message 8534.
        if (!root.getName().equals(MAIN_TAG))
        {
            UiMessage message = new UiMessage(8534, "Invalid root element found in installation control file: %file%.");
            message.setParameterSafe("file", ddmlName);
            reportError(message);
            return false;
        }
        
        // Keeps only ps-ddml-file and pw-ddml-file children, in document order, which sets the
        // order of the tables list.
        List<Element> elementsList = XmlUtility.getChildren(root);
        List<Element> filesList = new ArrayList<Element>();

        for (int counter=0; counter < elementsList.size(); counter++)
        {
            Element elem = elementsList.get(counter);
            if (elem.getName().equals(PS_DDML_FILE_TAG) || 
            		elem.getName().equals(PW_DDML_FILE_TAG))
            {
                filesList.add(elem);
            }
        }
            
        // When any DDML file fails, the method returns before the class, service and script lists
        // are set, so they stay null.
        if (!getObjects(filesList))
            return false;

        // Collected only after every DDML file has been read successfully.
        installClasses = XmlUtility.getChildren(root, INSTALL_CLASS_TAG);
        serviceClasses = XmlUtility.getChildren(root, INSTALL_SERVICE_TAG);
        sqlScriptFiles = XmlUtility.getChildren(root, SQL_SCRIPT_TAG);
        
        return true;
    }
    
    /**
     * Reads each DDML file element in order. For each accepted file it appends one entry to
     * tables, descriptions, users and products. It stops at the first failure, leaving entries
     * already appended for earlier files in place.
     */
    private boolean getObjects(List<Element> filesList)
    {
        for (Iterator<Element> i = filesList.iterator(); i.hasNext(); )
        {
            Element element = i.next();
            boolean skip = false;
            //limit installation only to installation command if 
            //no such attribute exists we do all commands
            String event = element.getAttributeValue(EVENT_ATTR);
            if ((event != null)
                    && (!event.equalsIgnoreCase(EVENT_INSTALL)))
                skip = true;
            
            if (skip)
                continue;
            
            DdmlFileReader reader = null;
            ByteArrayOutputStream ddmlLog = null;
            try
            {
                // Each file gets a new reader fed with the shared parameters, so values added in
                // setInputParameters are visible while the DDML is read.
                reader = new DdmlFileReader(DEFAULT_SAX_DRIVER_CLASS,
                                parameters, dbmsType, usePartitions,
                                                    installationType,m_dbmsVersion);
                ddmlLog = new ByteArrayOutputStream();
                PrintStream ddmlPrint = new PrintStream(ddmlLog);
                // The file path is m_ddmlFolder plus the name attribute. The reader's diagnostics
                // go into the in-memory ddmlLog for use if validation fails.
                reader.read(
                                m_ddmlFolder
                                                + element
                                                                .getAttributeValue(FILENAME_ATTR), null, ddmlPrint);
            }
            catch (Exception e)
            {
                // A read exception is reported as message 8535 with the file name and the
                // newline-free exception text.
                UiMessage message = new UiMessage(8535, 
                                "Unable to create database entities from DDML file: %file%. The following error occurred: %message%.");
                message.setParameterSafe("file", element.getAttributeValue(FILENAME_ATTR));
                
                if ( e.getMessage() != null ) 
                {
                		message.setParameterSafe("message", StringUtil.findAndReplace(e.getMessage(), "\n", " "));		
                }		
                 else		
                {
                		message.setParameterSafe("message", e.getMessage());		
                }  
                reportError(message);
                return false;
            }

            // A read that completes but yields invalid tables is also reported as 8535, with the
            // captured reader log as the message text.
            if (!reader.getTables().isValid())
            {
                UiMessage message = new UiMessage(8535,
                                    "Unable to create database entities from DDML file: %file%. The following error occurred: %message%.");
                message.setParameterSafe("file", element.getAttributeValue(FILENAME_ATTR));

                message.setParameterSafe("message", ddmlLog.toString());

        		reportError(message);
                return false;
            }
            String description = element.getAttributeValue(DESC_ATTR);
            if (description == null)
                description = "";
            
            // Normalizes the user attribute to exactly DBA_USER or REGULAR_USER, so subclasses
            // only ever see these two values.
            String user = (element.getAttributeValue(USER_ATTR));
            if ((user != null) && (user.equalsIgnoreCase(DBA_USER)))
                user = DBA_USER;
            else
                user = REGULAR_USER;

            String productName = element.getAttributeValue(PRODUCT_ATTR);
            if (productName == null)
                productName = "?";

            // Appended together so the four lists stay index-aligned.
            tables.add(reader.getTables());
            descriptions.add(description);
            users.add(user);
            products.add(productName);
        }
        
        return true;
    }
    
    /**
     * The purpose of this method is to install the schema.
     * Intended to be used by sub classes.
     * @throws PssInternalException 
     */
    abstract void createSchema() throws PssInternalException;

    /**
     * The purpose of this method is to create a db connection for schema installation
     * @return
     * @exception Exception 
     */
    protected Connection getConnectionFromDriver() throws Exception
    {
    	// Builds a JDBC URL from the fields set by setInputParameters, registers the matching
    	// driver and opens a connection. Failures are reported as message 8250, logged, and
    	// rethrown to the caller.
    	Connection tempConn = null;
        try
        {
            // mssql keeps dbName "master" and port 0 unless the registry supplies a port; oracle
            // and udb replace both.
            int port = 0;
            String dbName = "master";
            String instanceName = m_instanceName;
            String userid = m_userid;
            String password = m_password;
            
            if (dbmsType.equals("oracle"))
            {
                // Throws NumberFormatException for a non-numeric port; the catch below reports and
                // rethrows it.
                port = Integer.parseInt(m_port);
                // oracle connection is on a specific SID
                dbName = sid;
                //no instance name
                instanceName = null;
                // On oracle the DBA credentials, when both are set, replace the schema owner's for
                // the URL and the login.
                if (dbaUserid != null && dbaPassword != null)
                {
                    userid = dbaUserid;
                    password = dbaPassword;
                }
            }
            else if (dbmsType.equals("udb"))
            {
                port = Integer.parseInt(m_port);
                // UDB connection is on a specific SID
                dbName = sid;
            } 
            else if (dbmsType.equals("mssql"))
            {
                // take the port from registry
                try
                {
                    // A missing or non-numeric registry port leaves port at 0, and a registry read
                    // failure is ignored. In either case JdbcUrlBuilder gets 0.
                    String sqlPort = QuickRegistry.getValue("registry/connection-pools/jdbc/pools/pw/port");
                    if (sqlPort!=null) 
                    {
                        try
                        {
                            port = Integer.parseInt(sqlPort);
                        }
                        catch(Exception exp)
                        {
                            m_logger.fine("invalid port in registry: "+sqlPort);
                        }
                    }
                } catch (PssInternalException exp){}
            }
            
            // JdbcUrlBuilder takes the authentication flag as the string "true" or "false".
            String useWin = "false";
    	    if (useWinAuthentication)
    	    		useWin = "true";
            
            String url = JdbcUrlBuilder.getJdbcUrl(DBTypes.getDBType(dbmsType),
                    host,
                    port,
                    dbName,
                    null,
                    null,
                    instanceName,
                    userid,
                    password,
                    m_srvName,
                    useWin);
            
            m_logger.config("1000026",null,new Object[]{"Connection URL: "+url});
            
            // Loads the driver class named for this dbms type by reflection and registers it with
            // DriverManager before connecting.
            Driver driver = (Driver)Class.forName(JdbcUrlBuilder.getDriverClassName(dbmsType)).newInstance();
            DriverManager.registerDriver(driver);
            // With Windows authentication the connection is opened from the URL alone, with no
            // user id or password passed.
            if (!useWinAuthentication)
                tempConn = DriverManager.getConnection(url, userid, password);
            else
            		tempConn = DriverManager.getConnection(url);
        }
        catch (Exception e)
        {
            // The exception is reported and logged here and then rethrown, so setInputParameters
            // only has to return false.
            UiMessage message = new UiMessage(8250,"Unable to determine database edition: %reason%");
            message.setParameterSafe("reason", e.getMessage());
            reportError(message);
            m_logger.log((com.sydalia.shared.util.logger.Level.SEVERE),"6600003",null,new Object[]{e.getMessage()},e);
    		throw e;
    	}
    	return tempConn;
    }

    /**
     * @return origin of ddml files (from where the upgrade folder was comes)
     */
    protected String getUpgradeOldDDMLPath() {
    	// Null unless the "old-ddmls-folder" key was supplied.
    	return upgradeOldDDMLPath;
    }

    /**
     * @return new ddml files (where they placed in the instllation)
     */
    protected String getUpgradeNewDDMLPath() {
    	// Used as the folder prefix for ddmlName and m_ddmlFolder in upgrade mode.
    	return upgradeNewDDMLPath;
    }
}
