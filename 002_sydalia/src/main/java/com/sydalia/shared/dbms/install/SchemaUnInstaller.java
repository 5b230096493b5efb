/*
 * Removes a product's database schema. removeSchema runs the steps in a fixed order, and any step
 * that returns false stops the chain. First it gathers connection settings, either by prompting on
 * the console (manual mode) or from an input stream or the registry parameters without prompts. It
 * then opens a probe connection to learn the partitioning and DBMS version, and builds the path of
 * the product's DDML control file. readDdmlFiles loads the table sets, uninstall classes and
 * service commands named by that file into fields. removeEntireSchema drops them with progress
 * reports, and removeControlFiles renames the control file.
 */
package com.sydalia.shared.dbms.install;

import com.sydalia.shared.connectionpool.ConnectionPoolsDefinition;
import com.sydalia.shared.connectionpool.ConnectionTimestamp;
import com.sydalia.shared.dbms.dbUtility.DBUtility;
import com.sydalia.shared.dbms.utils.DBTypes;
import com.sydalia.shared.dbms.utils.InstallParamsManager;
import com.sydalia.shared.dbms.utils.InvalidDbmsTypeException;
import com.sydalia.shared.dbms.utils.JdbcUrlBuilder;
import com.sydalia.shared.ddml.DdmlFileReader;
import com.sydalia.shared.ddml.exceptions.SqlDetailException;
import com.sydalia.shared.ddml.tables.Tables;
import com.sydalia.shared.util.encryption.I3Encrypt;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.install.ParametersReader;
import com.sydalia.shared.util.install.PasswordReader;
import com.sydalia.shared.util.logger.Level;
import com.sydalia.shared.util.logger.LogService;
import com.sydalia.shared.util.logger.Logger;
import com.sydalia.shared.util.registry.QuickRegistry;
import com.sydalia.shared.util.setup.ScriptOutputHandler;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.string.StringUtil;
import com.sydalia.shared.util.ui.UiMessage;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

public class SchemaUnInstaller {
	/**
	 * Parameter source for non-manual mode; when null, setInputParameters reads the registry
	 * instead. Console prompts always read System.in, not this stream.
	 */
	private InputStream m_in;
	private PrintStream m_out;
	private String m_host = null;
	private String m_sid = null;
	private String m_srvName = null;
	private String m_port = null;
	private String m_instanceName = null;
	/**
	 * Both setters copy the DBA credentials from the regular user's values. They are used for DDML
	 * entries marked user="DBA" and for the Oracle probe connection.
	 */
	private String m_dbaUserid = null;
	private String m_dbaPassword = null;
	private String m_userid = null;
	private String m_dbmsType = null;
	private String m_password = null;
	private String m_osFlavor = null;
	private String m_requestedProduct = null;

	/**
	 * Stays true until a probe connection reports otherwise. It is handed to every DdmlFileReader.
	 */
	private boolean m_usePartitions = true;
	/**
	 * Filled only by setInputParameters, so it stays null in manual mode when passed to
	 * DdmlFileReader.
	 */
	protected String m_dbmsVersion = null;
	private String m_installationType = null;

	/**
	 * Full path of the control file, built by either setter as folder + product + "_" + dbms +
	 * "_ddmls.xml". removeControlFiles later renames this file.
	 */
	private String m_ddmlName = null;
	/**
	 * Product code, lowercase in manual mode and uppercase in stream mode. Its users compare it
	 * ignoring case or pass it on to uninstall classes.
	 */
	private String m_shortDdmlName = null;
	private Map<String, String> m_parameters = null;

	/**
	 * Set once any DBA-marked entry has been processed. It only changes the wording of a later
	 * connection-failure message.
	 */
	private boolean m_dbaConnected = false;//when different user is defined since the uninstalling process started

	private Driver m_driver = null;
	private String m_url = null;
	
	private boolean m_manualMode = false;

	private Logger m_logger;

	/**
	 * Four parallel lists: getObjects appends to all of them together, so index i in each
	 * describes the same DDML entry.
	 */
	private ArrayList<Tables> m_tables;
	private ArrayList<String> m_uninstall_descriptions;
	private ArrayList<String> m_users;
	private ArrayList<String> m_products;
	/**
	 * The uninstall-class and uninstall-service elements of the control file. They are null until
	 * readDdmlFiles succeeds, and removeEntireSchema reads their sizes, so it must run after it.
	 */
	private List<Element> m_uninstallClasses;
	private List<Element> m_serviceClasses;

	/**
	 * Static default version handed to the drop DDL. removeEntireSchema overwrites it from the
	 * registry when available, and because it is static the last value read is shared by all
	 * instances.
	 */
	private static String m_dbVersion="9.0";
	private static final String UNINSTALL_DESC_ATTR = "uninstall-description";
	/**
	 * Step name attached to every progress report sent by this class.
	 */
	private static final String STEP_UNINSTALL = "DROP";
	private static final String EVENT_UNINSTALL = "UNINSTALL";
	/** Name of the uninstall class tag */
	private static final String UNINSTALL_CALSS_TAG = "uninstall-class";
	/** Name of the uninstall service tag */
	private static final String UNINSTALL_SERVICE_TAG = "uninstall-service";
	/** Default Sax driver class */
	private static final String DEFAULT_SAX_DRIVER_CLASS = "org.apache.xerces.parsers.SAXParser";
	
	/**
	 * Created anew on each readDdmlFiles call with the Xerces SAX parser.
	 */
	private SAXBuilder m_builder;

	/**
	 * All progress and error reports go through this handler; setup mode is switched on in the
	 * constructor.
	 */
	protected ScriptOutputHandler m_outputHandler = new ScriptOutputHandler(Boolean.valueOf(true));
	
	/**
	 * @param iIn java.io.InputStream
	 * @param iOut java.io.PrintStream
	 * @param iManualMode boolean
	 * @param requestedProduct String
	 */
	public SchemaUnInstaller(InputStream iIn, PrintStream iOut, boolean iManualMode, String requestedProduct) {
		// Manual mode decides in removeSchema which parameter setter runs.
		m_manualMode = iManualMode;
		m_in = iIn;
		m_out = iOut;
		m_tables = new ArrayList<Tables>();
		m_uninstall_descriptions = new ArrayList<String>();
		m_users = new ArrayList<String>();
		// May be null; manual mode then asks for the product with getProduct, and stream mode may
		// replace it with the stream's "product" value.
		m_requestedProduct = requestedProduct;
		m_products = new ArrayList<String>();

		// The four lists start empty and are filled only by getObjects.
		m_logger = LogService.loadLogger("com.sydalia.shared.dbms.install", null, "IN", "INBA", null, null, false, null);
		m_outputHandler.setSetupMode(true);
	}
	/**
	 * Only reports; every caller then returns false itself to stop the chain.
	 */
	private void reportError(UiMessage message)
	{
		m_outputHandler.reportProgressError(message);
	}

	/**
	 * Fills the connection fields from the registry parameters, echoing found values to stdout and
	 * prompting for missing ones. It returns false if the registry cannot be read or gives no
	 * parameters, or if the probe connection fails.
	 */
	private boolean setManualInputParameters()
	{
		m_logger.fine("inside setManualInputParameters");
		//reading the properties from the "focal point" registry first
		try
		{
			InstallParamsManager ipm = new InstallParamsManager(true);
			m_parameters = ipm.getParams();
			// With no product given, the user picks one of the installed products by index.
			if (m_requestedProduct == null)
			{
				m_requestedProduct = getProduct();
				m_logger.fine("setManualInputParameters - product: " + m_requestedProduct);
			}
			else
			{
				m_logger.fine("setManualInputParameters - product: " + m_requestedProduct);
			}
		}
		catch (PssInternalException re)
		{
			UiMessage message =  new UiMessage(8532, "Unable to create new installation file %file%");
			message.setParameterSafe("file", "products/i3fp/registry/products/pw/focalpoint.xml");
			reportError(message);
			return false;
		}
		if (m_parameters == null)
		{
			m_logger.fine("setManualInputParameters - null parameters");
			return false;
		}
		
		// These entries go into the same map that is later handed to every DdmlFileReader.
		m_parameters.put("pwd",System.getProperty("user.dir"));
		m_parameters.put("file_separator",System.getProperty("file.separator"));
		
		// A typed answer is uppercased; a registry value is kept as stored. Later checks compare
		// ignoring case, but the value also goes into the control-file name as is.
		if ((m_dbmsType = m_parameters.get("dbms")) == null)
		{
			String prompt = getPrompt("Dbms Type(MSSQL\\ORALCE): ");
			m_dbmsType = EnhancedString.upper(prompt);
		}
		else
		{
			System.out.println("Dbms Type: " + m_dbmsType);
		}
		
		m_logger.fine("setManualInputParameters - dbmsType: " + m_dbmsType);
		
		// There is no prompt here, so the installation type may stay null and is passed on that
		// way.
		if ((m_installationType = m_parameters.get("installation_type")) != null)
		{
			System.out.println("Installation Type: " + m_installationType);
		}
		m_logger.fine("setManualInputParameters - installationType: " + m_installationType);
		
		if ((m_host = m_parameters.get("db_server")) == null)
		{
			m_host = getPrompt("Host: ");
		}
		else
		{
			System.out.println("Host: " + m_host);
		}
		m_logger.fine("setManualInputParameters - host: " +m_host);
		
		if ((m_sid = m_parameters.get("sid")) == null)
		{
			m_sid = getPrompt("Database Name: ");
		}
		else
		{
			System.out.println("Database Name: " + m_sid);
		}

		m_srvName = m_parameters.get("service_name");

		// For SQLServer we need the instance name instead of the port number
		if (m_dbmsType.equalsIgnoreCase("MSSQL"))
		{
			if ((m_instanceName = m_parameters.get("instanceName")) == null)
			{
				m_instanceName = getPrompt("Instance Name: ");
			}
			else
			{
				System.out.println("Instance Name: " + m_instanceName);
			}
		}
		else
		{
			if ((m_port = m_parameters.get("port")) == null)
			{
				m_port = getPrompt("Port: ");
			}
			else
			{
				System.out.println("Port: " + m_port);
			}
		}

		if ((m_userid = m_parameters.get("userid")) == null)
		{
			m_userid = getPrompt("User: ");
		}
		else
		{
			System.out.println("User: " + m_userid);
		}

		if ((m_password = m_parameters.get("password")) == null)
		{
			// The password is read twice and must match both times.
			m_password = PasswordReader.readAndVerifyPassword("Please enter password: ", "Please retype Password: ", "Passwords do not match!");
		}
		else
		{
			System.out.println("Password: *********");
			
        	// The stored password is first tried as encrypted text; if decryption throws, the
        	// stored value is used unchanged.
        	try {
				I3Encrypt i3ShellDecrypter = new I3Encrypt();
				m_password = i3ShellDecrypter.decrypt(m_password);
			} catch (Exception e) {
				//in case the password was not encrypted
			}
		}

		m_dbaUserid = m_userid;
		m_dbaPassword = m_password;

		// A registry value is kept exactly as stored, and removeServices acts only when it equals
		// "Windows" ignoring case.
		if ((m_osFlavor = m_parameters.get("os_flavor")) == null)
		{
			m_osFlavor = getPrompt("Operating System (W-Windows/O-Other): ");

			// Only the first character is checked: W means Windows. Any O answer is stored as
			// typed, so it is not equal to Windows and services are skipped. An empty answer is
			// asked again.
			while(!m_osFlavor.regionMatches(true, 0, "W", 0, 1) && !m_osFlavor.regionMatches(true, 0, "O", 0, 1))
			{
				String prompt = getPrompt("Invalid Operating System.\nOperating System (W-Windows/O-Other): ");
				m_osFlavor = prompt;
			}

			// A typed answer starting with W is normalized to "Windows" so that removeServices
			// recognizes it.
			if (m_osFlavor.substring(0,1).equalsIgnoreCase("W"))
			{
				m_osFlavor = "Windows";
			}
		}
		else
		{
			System.out.println("OS Flavor: " + m_osFlavor);
		}

		// The probe connection is used only to ask whether partitioning is in use. It is closed in
		// finally, and any exception makes the setup return false; connection failures are already
		// reported by getConnectionFromDriver.
		Connection tempConn = null;
		
		try
		{
			tempConn = getConnectionFromDriver();
			DBUtility dbUtill = DBUtility.handlerFactory(m_dbmsType);
			m_usePartitions = dbUtill.isUsedPartition(tempConn);
		}
		catch(Exception e)
		{
			return false;
		}
		finally
		{
			if(tempConn != null)
			{
				try
				{
					tempConn.close();
					tempConn=null;
				}
				catch(Exception e)
				{
				}
			}
		}
        
		if (m_usePartitions)
		{
			System.out.println("The installation was made with the partitioning option");
		}
		else
		{
			System.out.println("The installation was made without the partitioning option");
		}
        
		// Upper then lower gives a lowercase product in the file name. For example, product "PW"
		// with dbms "ORACLE" yields folder + "pw_ORACLE_ddmls.xml".
		m_ddmlName = EnhancedString.upper(m_requestedProduct);
		m_shortDdmlName = EnhancedString.lower(m_ddmlName);

		m_ddmlName = BaseSchemaInstaller.m_ddmlFolder + m_shortDdmlName + "_" + m_dbmsType + "_" + "ddmls.xml";
		System.out.println("Ddml Name: " + m_ddmlName);
		return true;
	}

	/**
	 * Gathers the same settings without prompting. Parameters come from m_in when present,
	 * otherwise from the registry. Each required key that is missing is reported with message
	 * 11100 and returns false; note the host key is "host" here, not "db_server".
	 */
	protected boolean setInputParameters()
	{
		m_logger.fine("starting setInputParameters for SchemaUnInstaller");
		String inputStreamProduct = null;
		if (m_in != null)
		{
			m_logger.fine("input stream is not null");
			m_parameters = ParametersReader.getParameterAsMap(m_in, m_out);

			// A product given in the stream overrides the one passed to the constructor.
			inputStreamProduct = m_parameters.get("product");
		}
		else
		{
			m_logger.fine("input stream is null");
			//retreving the values form the FP REGISTY
			try
			{
				InstallParamsManager ipm = new InstallParamsManager(true);
				m_parameters = ipm.getParams();
			}
			catch (PssInternalException re)
			{
				m_logger.fine( "unable to create the parameters object");
				UiMessage message =  new UiMessage(8532, "Unable to create new installation file %file%");
				message.setParameterSafe("file", "products/i3fp/registry/products/pw/focalpoint.xml");
				reportError(message);
				
				return false;
			}
		}
		
		if (m_parameters == null)
		{
			m_logger.fine("the parameters are null - exit");
        	return false;
		}
		
		// These entries are added to the map that later reaches each DdmlFileReader.
		m_parameters.put("pwd",System.getProperty("user.dir"));
		m_parameters.put("file_separator",System.getProperty("file.separator"));
		m_parameters.put("pwVersion","PW-I3V80-20070101");
		
		if ((m_dbmsType = m_parameters.get("dbms")) == null)
		{
			UiMessage message = new UiMessage(11100);
			message.setParameterSafe("details", "Error getting dbms for installing schema");
			reportError(message);
			
			return false;
		}
        
		m_logger.fine("DBMS: "+m_dbmsType);
        
		if ((m_host = m_parameters.get("host")) == null)
		{
			UiMessage message = new UiMessage(11100);
			message.setParameterSafe("details", "Error getting host for installing schema");
			reportError(message);
			
			return false;
		}
        
		m_logger.fine("HOST: "+m_host);

		if ((m_sid = m_parameters.get("sid")) == null)
		{
			UiMessage message = new UiMessage(11100);
			message.setParameterSafe("details", "Error getting sid for installing schema");
			reportError(message);

			return false;
		}
        
		m_logger.fine("SID: "+m_sid);
        
		m_srvName = m_parameters.get("service_name");
		
		//For DB2 we need the instance name as well
		if (m_dbmsType.equalsIgnoreCase("udb"))
		{
			if ((m_instanceName = m_parameters.get("instanceName")) == null)
	        {
				UiMessage message = new UiMessage(11100);
				message.setParameterSafe("details", "Error getting instanceName for uninstalling schema");
	        	reportError(message);
	        	return false;
	        }
	                
	        m_logger.fine("INSTANCE_NAME: "+m_instanceName);
		}        
		// For SQLServer we need the instance name instead of the port number
		if (m_dbmsType.equalsIgnoreCase("MSSQL"))
		{
			if ((m_instanceName = m_parameters.get("instanceName")) == null)
	        {
				UiMessage message = new UiMessage(11100);
				message.setParameterSafe("details", "Error getting instanceName for installing schema");
	        	reportError(message);
	        	return false;
	        }
	                
	        m_logger.fine("INSTANCE_NAME: "+m_instanceName);
		}
		else
		{
			if ((m_port = m_parameters.get("port")) == null)
			{
				UiMessage message = new UiMessage(11100);
				message.setParameterSafe("details", "Error getting port for installing schema");
				reportError(message);
                
				return false;
			}
            
			m_logger.fine("PORT: "+m_port);
		}

		if ((m_userid = m_parameters.get("userid")) == null)
		{
			UiMessage message = new UiMessage(11100);
			message.setParameterSafe("details", "Error getting userid for installing schema");
			reportError(message);
			
			return false;
		}
        
		m_logger.fine("USERID: "+m_userid);

		if ((m_password = m_parameters.get("password")) == null)
		{
			UiMessage message = new UiMessage(11100);
			message.setParameterSafe("details", "Error getting password for installing schema");
			reportError(message);
			
			return false;
		}

		m_dbaUserid = m_userid;
		m_dbaPassword = m_password;

		if ((m_osFlavor = m_parameters.get("os_flavor")) == null)
		{
			UiMessage message = new UiMessage(11100);
			message.setParameterSafe("details", "Error getting os_flavor for installing schema");
			reportError(message);
			
			return false;
		}

		m_logger.fine("inputStreamProduct: " + inputStreamProduct);
		m_logger.fine("m_requestedProduct: " + m_requestedProduct);
		
		// m_shortDdmlName is uppercase on this path, and m_requestedProduct follows the stream's
		// product so that removeControlFiles acts on the same product.
		if (inputStreamProduct != null)
		{
			m_shortDdmlName = EnhancedString.upper(inputStreamProduct);
			m_requestedProduct = inputStreamProduct;
		}
		else
		{
			m_shortDdmlName = EnhancedString.upper(m_requestedProduct);
		}
		
		m_logger.fine("m_shortDdmlName: " + m_shortDdmlName);

		Connection tempConn = null;
		
		try
		{
			tempConn = getConnectionFromDriver();
			DBUtility dbUtill = DBUtility.handlerFactory(m_dbmsType);
			m_usePartitions = dbUtill.isUsedPartition(tempConn);
			// The DBMS version is read only on this path, from the probe connection.
			m_dbmsVersion = ConnectionPoolsDefinition.getInstance().getDbmsVersion(tempConn, m_dbmsType);
		}
		catch(Exception e)
		{
			return false;
		}
		finally
		{
			if(tempConn != null)
			{
				try
				{
					tempConn.close();
					tempConn=null;
				}
				catch(Exception e)
				{
				}
			}
		}

		m_logger.fine("USE_PARTITIONS: "+m_usePartitions);
		m_logger.fine("DBMS_VERSION: "+m_dbmsVersion);
		
		// For example, product "PW" and dbms "MSSQL" give folder + "pw_MSSQL_ddmls.xml".
		String shortDdmlLower=EnhancedString.lower(m_shortDdmlName);
		m_ddmlName = BaseSchemaInstaller.m_ddmlFolder + shortDdmlLower + "_" + m_dbmsType + "_" + "ddmls.xml";

		m_logger.fine("m_ddmlName: "+m_ddmlName);
		
		HashSet<String> exclude = new HashSet<String>();
		exclude.add("dbapassword");
		exclude.add("password");

        return true;
	}

	/**
	 * Builds a prompt listing a label for each installed product, chosen by name prefix in the
	 * map's key order, and reads a zero-based index until it is within 0..size-1. For example, if
	 * the keys iterate as pw then fs, the prompt is "product ( -PMDB -Foresight  ): ", an answer
	 * of 1 returns "fs", and "2", "-1" or "x" is asked again.
	 */
	public String getProduct() throws PssInternalException {
		int productNumber = 0;
		String prompt = new String("product ( ");
		InstallParamsManager ipm = new InstallParamsManager(true);
		HashMap<String, String> installedProducts = ipm.getInstalled();
		for (String name: installedProducts.keySet()) {
			// Checks run in order, so "isor" and similar names never match "is_" and fall through
			// to their own branches.
			if (name.startsWith("pw")) {
				prompt = prompt + "-PMDB ";
			} else if (name.startsWith("pu") || name.startsWith("pf")) {
				prompt = prompt + "-Inform/Alerts ";
			} else if (name.startsWith("fs")) {
				prompt = prompt + "-Foresight ";
			} else if (name.startsWith("or")) {
				prompt = prompt + "-Indepth/Oracle " ;
			} else if (name.startsWith("sq")) {
				prompt = prompt + "-Indepth/SQL Server ";
			} else if (name.startsWith("sp")) {
				prompt = prompt + "-Indepth/SAP ";
			} else if (name.startsWith("ww")) {
				prompt = prompt + "-Indepth/Web ";
			} else if (name.startsWith("je")) {
				prompt = prompt + "-Indepth/J2EE ";
			} else if (name.startsWith("is_")) {
				prompt = prompt + "-Insight ";
			} else if (name.startsWith("isor")) {
				prompt = prompt + "-Insight/Oracle " ;
			} else if (name.startsWith("issq")) {
				prompt = prompt + "-Insight/SQL server ";
			} else if (name.startsWith("issp")) {
				prompt = prompt + "-Insight/SAP ";
			} else if (name.startsWith("isww") ) {
				prompt = prompt + "-Insight/Web ";
			} else {
				// Unrecognized products are shown by their first two characters.
				prompt = prompt + "-" + name.substring(0,2)+ " ";
			}
		}
		prompt = prompt + " ): " ;
		boolean ok = false;
		while (!ok) {
			String productNo = getPrompt(prompt);
			try {
				productNumber = Integer.parseInt(productNo);
				if (productNumber < 0 || productNumber >= installedProducts.size()) {
					ok = false;
				} else {
					ok = true;
				}
			} catch (Exception e) {
				ok = false;
			}
		}
		// The local map is not modified, so this list has the same key order as the prompt loop
		// and the index picks the product the user saw.
		return new ArrayList<String>(installedProducts.keySet()).get(productNumber);
	}

	/**
	 * Parses the control file and loads its DDML entries, uninstall classes and service elements
	 * into fields.
	 */
	private boolean readDdmlFiles() {
		m_builder = new SAXBuilder(DEFAULT_SAX_DRIVER_CLASS);

		Document doc = null;
		try {
			File ddmlFile = null;
			ddmlFile = new File(m_ddmlName);
			// A missing control file is reported as a completed removal and returns false, so
			// removeSchema stops before touching the database.
			if (!ddmlFile.exists() ) {
				m_outputHandler.reportProgress(100, 100, STEP_UNINSTALL, "END", "Schema removal completed successfully.");
				return false;
			}
			doc = m_builder.build(ddmlFile);
		} catch (PssInternalException exp) {
			return false;
		} catch (JDOMException e) {
			// An unparsable control file is treated the same way as a missing one: the removal is
			// reported complete and nothing is dropped.
			try {
				m_outputHandler.reportProgress(100, 100, STEP_UNINSTALL, "END", "Schema removal completed successfully.");
			} catch (PssInternalException exp) {
				//Nothing
			}
			return false;
		} catch (IOException e) {
			UiMessage message = new UiMessage(8533, "Unable to read installation control file: %file%. The following error occurred: %message%.");
			message.setParameterSafe("file", m_ddmlName);
			message.setParameterSafe("message", StringUtil.findAndReplace(e.getMessage(), "\n", " "));
			reportError(message);
			return false;
		} 
            
		Element root = doc.getRootElement();
		// Only a root named "ddml-files" is accepted.
		if (!root.getName().equals("ddml-files")) {
			UiMessage message = new UiMessage(8534, "Invalid root element found in installation control file: %file%.");
			message.setParameterSafe("file", m_ddmlName);
			reportError(message);
			return false;
		}

		// pw-ddml-file entries are loaded before ps-ddml-file entries, so their tables come first
		// in m_tables and are dropped first.
		List<Element> filesList  = XmlUtility.getChildren(root, "pw-ddml-file");
		if (!getObjects(filesList)) {
			return false;
		}
		filesList.clear();
		filesList = XmlUtility.getChildren(root, "ps-ddml-file");
		if (!getObjects(filesList)) {
			return false;
		}
		// These are read only after both getObjects calls succeed.
		m_uninstallClasses = XmlUtility.getChildren(root, UNINSTALL_CALSS_TAG);
		m_serviceClasses = XmlUtility.getChildren(root, UNINSTALL_SERVICE_TAG);
		return true;
	}


	/**
	 * For each entry that passes the event filter, reads the named DDML file into a Tables object
	 * and records its description, user class and product name. It stops at the first entry whose
	 * file fails to read or yields invalid tables.
	 */
	private boolean getObjects(List<Element> filesList) {
		
		Iterator<Element> i = filesList.iterator();
		while (i.hasNext())
		{
			Element  element = i.next();
			boolean skip = false;

			//if an event attribute is defined, then skip
			//all but the "UNINSTALL"
			String event = element.getAttributeValue("event");
			// Entries without an event attribute are always kept; entries with one are kept only
			// for UNINSTALL, compared ignoring case.
			if(event != null && !event.equalsIgnoreCase("UNINSTALL"))
				skip = true;

			//only if it is OK to not skip reading and then adding to the objects to be installed
			if(!skip) {
				DdmlFileReader reader =  null;
				ByteArrayOutputStream ddmlLog  = null;
				try {
					reader = new DdmlFileReader("org.apache.xerces.parsers.SAXParser",m_parameters,m_dbmsType,m_usePartitions, m_installationType,m_dbmsVersion);
					// The reader's output is captured in memory and becomes the error text if the
					// tables turn out invalid.
					ddmlLog = new ByteArrayOutputStream();
					PrintStream ddmlPrint = new PrintStream(ddmlLog);
					// The name attribute is resolved against the shared DDML folder.
					reader.read(BaseSchemaInstaller.m_ddmlFolder + element.getAttributeValue("name"), null, ddmlPrint);
				} catch (Exception e) {
					UiMessage message = new UiMessage(11100);
					message.setParameterSafe("details", "Error: Encountered the following exception while reading the DDML file \"" + element.getAttributeValue("name") +"\":"+e.getMessage());
					reportError(message);
					return false;
				} 

				if (!reader.getTables().isValid()) {
					UiMessage message = new UiMessage(11100);
					message.setParameterSafe("details", "Error: Encountered the following error while reading the DDML file \"" + element.getAttributeValue("name") + "\": " + ddmlLog.toString());
					reportError(message);
					return false;
				}

				// A missing description becomes "", so progress then shows just " ...".
				String uninstall_description = element.getAttributeValue(UNINSTALL_DESC_ATTR);
				if (uninstall_description == null) {
					uninstall_description = "";
				}

				String user = element.getAttributeValue("user");
				// Only "DBA" in any case selects DBA credentials; any other value, or none,
				// becomes "regular". removeEntireSchema relies on these two exact values.
				if (user != null && user.equalsIgnoreCase("DBA")) {
					user = "DBA";
				}
				else {
					user = "regular";
				}

				// A missing product-name is recorded as "?".
				String productName =  element.getAttributeValue("product-name");
				if (productName == null) {
					productName = "?";
				}

				//put the objects in the ArrayList
				m_tables.add(reader.getTables());
				m_uninstall_descriptions.add(uninstall_description);
				m_users.add(user);
				m_products.add(productName);
			}
		}	
		return true;
	}

	
	/**
	 * Connects to the database and removes everything readDdmlFiles loaded. Order: uninstall
	 * classes, then each table set under its user, then services, then the pw control table.
	 * Progress is reported along the way, ending at 100%.
	 */
	private boolean removeEntireSchema() 
	{
		//load the driver class		
		String useWinAuth = null;
		try
		{
			m_driver = (Driver)Class.forName(JdbcUrlBuilder.getDriverClassName(m_dbmsType)).newInstance();
			DriverManager.registerDriver(m_driver);
		}
		catch (Exception e)
		{
			UiMessage message=new UiMessage(8528, "Unable to load JDBC driver %driver% beacuse %message%");
			// setParameter may itself throw, so the driver name falls back to "Unknown".
			try {
				message.setParameter("driver",JdbcUrlBuilder.getDriverClassName(m_dbmsType));
			} catch (Throwable innerT) {
				message.setParameterSafe("driver","Unknown");
			}
			if (e.getMessage() != null)
			{
				message.setParameterSafe("message",StringUtil.findAndReplace(e.getMessage(),"\n"," "));
			}
			else
			{
				message.setParameterSafe("message",e.getMessage());
			}
			reportError(message);
			return false;
		}

		try
		{
			// Reads Windows authentication and the DB version from the registry. If the registry
			// is unavailable, useWinAuth stays null and m_dbVersion keeps its current value.
			Element pwFpElement = QuickRegistry.getTree("registry/products/pw/focalpoint/", "products/dbms/files/tmp/pw_params.backup");
       		Element databaseElement = pwFpElement.getChild("database");
       		useWinAuth = databaseElement.getChildText("use_win_authentication");
       		
       		m_dbVersion = databaseElement.getChildText("version");
		}
		catch (PssInternalException pse)
		{
			//the params may not exist, so this is not an exception
		}
		
		try
		{
			int portInt = 0;
			// A null port (the MSSQL case) is passed as 0.
			if (m_port != null) portInt = Integer.parseInt(m_port);
			
			m_url = JdbcUrlBuilder.getJdbcUrl(DBTypes.getDBType(m_dbmsType), m_host, portInt, m_sid, null, null, m_instanceName, m_userid,
			        m_password, m_srvName, useWinAuth);
		}
		catch (InvalidDbmsTypeException e)
		{
			UiMessage message=new UiMessage(8529, "Unable to connect to url %url%. reason %message%");
			message.setParameterSafe("url",m_url);
			message.setParameterSafe("message",StringUtil.findAndReplace(e.getMessage(),"\n"," "));
			reportError(message);
			return false;
		}

		ConnectionTimestamp conn=null;
		int currentWeight = 0;
		int weightIncrement;
		// Splits 98% of the progress bar evenly over all classes, table sets and services, using
		// integer division. For example, 2 table sets, 1 class and 1 service give 98/4 = 24. With
		// no items the increment is 0, which also avoids dividing by zero.
		if( (this.m_tables.size() + this.m_uninstallClasses.size() + this.m_serviceClasses.size()) == 0)
			weightIncrement=0;
		else
			weightIncrement=Math.round((98 - currentWeight) / (this.m_tables.size() + this.m_uninstallClasses.size() + this.m_serviceClasses.size()));

		try
		{
			Connection conn1 = null;
			// With Windows authentication only the URL is used; otherwise the regular user's
			// credentials are added.
			if(useWinAuth != null && useWinAuth.equals("true")) {
				conn1 = DriverManager.getConnection(m_url);
			} else {
				conn1 = DriverManager.getConnection(m_url,m_userid,m_password);
			}
			conn = new ConnectionTimestamp(conn1, "pw", 4, 15, "Uninstall", 0, false);
		}
		catch (Exception e)
		{
			UiMessage message=new UiMessage(8537, "Unable to connect to URL: %url% with user: %user%. The following error occurred: %message%.");
			message.setParameterSafe("url",m_url);
			message.setParameterSafe("user",m_userid);
			if (e.getMessage() != null)
			{
				message.setParameterSafe("message",StringUtil.findAndReplace(e.getMessage(),"\n"," "));
			}
			else
			{
				message.setParameterSafe("message",e.getMessage());
			}
			reportError(message);
			return false;
		}

		//First run all of the uninstall classes
		if(!runUninstallClasses(conn, weightIncrement, m_shortDdmlName))
			return false;

		currentWeight = currentWeight + weightIncrement * m_uninstallClasses.size();

		// Stored users are always "DBA" or "regular", never "", so the first table set always
		// closes the initial connection and opens one for its own user.
		String lastUser = ""; //The current connection user
		for (int i = 0; i < m_tables.size(); i++)
		{		
			Tables tabs = m_tables.get(i);
			try
			{
				m_outputHandler.reportProgress(currentWeight, 100, STEP_UNINSTALL, "START", m_uninstall_descriptions.get(i) + " ...");
			}
			catch (PssInternalException exp)
			{
				//Nothing
			}

			m_logger.info("2050037", "%s", new Object[] {m_uninstall_descriptions.get(i)});

			//Lets see if we need to create (or reset) our new connection based on the user
			String currentUser = m_users.get(i);

			// A new connection is opened only when the user class changes, so consecutive entries
			// for the same user share one connection.
			if (!lastUser.equals(currentUser))
			{
				try
				{
					conn.close();

					Connection conn1 = null;
					if(currentUser.equalsIgnoreCase("DBA")) {
						if(useWinAuth != null && useWinAuth.equals("true")) {
							conn1 = DriverManager.getConnection(m_url);
						} else {
							conn1 = DriverManager.getConnection(m_url,m_dbaUserid,m_dbaPassword);				
						}
					} else {
						if(useWinAuth != null && useWinAuth.equals("true")) {
							conn1 = DriverManager.getConnection(m_url);
						} else {
							conn1 = DriverManager.getConnection(m_url,m_userid,m_password);
						}
					}
					conn = new ConnectionTimestamp(conn1, "pw", 4, 15, "Uninstall", 0, false);
					lastUser = currentUser;
				}
				catch (SQLException e)
				{
					// After a DBA entry has run, the message adds a hint about an existing user
					// with a different password.
					if(m_dbaConnected)
					{
						UiMessage message=new UiMessage(11100);
						message.setParameterSafe("details","The following error received from the DBMS while trying to connect to the database with user " + currentUser + ": " + e.getMessage() + " Perhaps the user already existed with a different password.");
						reportError(message);
					}
					else
					{
						UiMessage message=new UiMessage(11100);
						message.setParameterSafe("details","Encountered the following error while trying to connect to the database with user " + currentUser + ": " + e.getMessage());
						reportError(message);
					}
					return false;
				}
			}

			try
			{
				//We already have timestamp connection so take it as is.
				ConnectionTimestamp conT = new ConnectionTimestamp(conn, "pw", 4, 30, "schema uninstaller", 0, false);
				conT.setActivatePres(true);
				// Drop errors are reported, but the loop goes on to the next table set; only
				// connection failures abort.
				tabs.executeDBMSSpecificDropDDL(m_dbmsType, m_dbVersion, conT, true, m_logger, m_installationType);
			}
			catch (SqlDetailException sde)
			{
				UiMessage message=new UiMessage(11100);
				message.setParameterSafe("details","Encountered the following error while removing database entities: " + sde.getSQLException().getMessage() + " with error code: " + sde.getSQLException().getErrorCode() + " on command: " + sde.getStatement());
				reportError(message);
			}
			catch (SQLException e)
			{
				UiMessage message=new UiMessage(11100);
				message.setParameterSafe("details","Encountered the following error while removing database entities: " + e.getMessage());
				reportError(message);
			}

			currentWeight = currentWeight + weightIncrement;
			if(currentUser.equalsIgnoreCase("DBA"))
				m_dbaConnected = true;
		}

		// Services are handled after all table sets, starting from the weight reached so far.
		if (!removeServices(currentWeight,weightIncrement))
		{
			return false;
		}

		//start to remove the table PW_PWGI_GENERAL_INFORMATION
		//In case there is 'pw' to uninstall remove the mark table.
		Statement stmt = null;

		try
		{
			// Only for the pw product, a fresh regular-user connection drops the control table.
			// MSSQL drops it only if it exists; other types issue a plain DROP. Any error is
			// swallowed after closing what was opened.
			if (m_shortDdmlName.equalsIgnoreCase("pw"))
			{
				m_outputHandler.reportProgress(98, 100, STEP_UNINSTALL, "START", "removing installation's control table...");
				conn = null; //Just to make sure that we are working in a controlable way.

				Connection conn1 = null;
				if(useWinAuth != null && useWinAuth.equals("true")) {
					conn1 = DriverManager.getConnection(m_url);
				} else {
					conn1 = DriverManager.getConnection(m_url,m_userid,m_password);
				}
				conn = new ConnectionTimestamp(conn1, "pw", 4, 15, "Uninstall", 0, false);

				stmt = conn.createStatement();

				//...and now drop the control table.			
				if (m_dbmsType.equalsIgnoreCase("MSSQL"))
				{
					stmt.execute("IF OBJECT_ID('PW_PWGI_GENERAL_INFORMATION') IS NOT NULL DROP TABLE PW_PWGI_GENERAL_INFORMATION");
				}
				else
				{
					stmt.execute("DROP TABLE PW_PWGI_GENERAL_INFORMATION");
				}

				stmt.close();
				conn.close();
			}
		}
		catch (Exception ex)
		{
			try
			{
				if (conn != null) conn.close();
				if (stmt != null) stmt.close();
			}
			catch (Exception exp)
			{
				//If we get exception here it means that the connection/statement is not opened
			}
		}
		//end to remove the table PW_PWGI_GENERAL_INFORMATION


		try
		{
			// Reports 100% whether or not the control-table drop succeeded.
			m_outputHandler.reportProgress(100, 100, STEP_UNINSTALL, "END", "Schema removal completed successfully.");
		}
		catch (PssInternalException exp)
		{
			//Nothing
		}
        
		return true;
	}

	/**
	 * Method for running the "uninstall-class" elements.
	 * @return boolean
	 * @param conn Connection
	 * @param weightIncrement int
	 * @param product String
	 */
	private boolean runUninstallClasses(Connection conn, int weightIncrement, String product)
	{
		Element uninstallTag = null;
		for(int counter = 0; counter < m_uninstallClasses.size(); counter++)
		{
			int currentWeight = weightIncrement * counter;
			uninstallTag = m_uninstallClasses.get(counter);
			String description = uninstallTag.getAttributeValue("description");
			String className = uninstallTag.getAttributeValue("name");
			try
			{
				if(description != null) {
					m_outputHandler.reportProgress(currentWeight, 100, STEP_UNINSTALL, "START", description + "...");
				} else {
					m_outputHandler.reportProgress(currentWeight, 100, STEP_UNINSTALL, "START", "Executing class " + className + " ...");
				}
			}
			catch (PssInternalException exp)
			{
				//Nothing
			}

			try
			{
				Class<?> object = Class.forName(className);
				SchemaUnInstall scu = (SchemaUnInstall) object.newInstance();

				scu.uninstall(conn, product);
			}
			catch (Exception e)
			{
				//In case an exception occured stop the whole process
				UiMessage message = new UiMessage(11100);
				message.setParameterSafe("details", "Error: Encountered the following exception while removing defaults for class  " + className + ":" + e.getMessage());
				reportError(message);

				return false;
			}
		}
		return true;
	}
	
	/**
	 * Method to remove the services
	 * @return boolean
	 * @param currentWeight int
	 * @param weightIncrement int
	 */
	private boolean removeServices(int currentWeight, int weightIncrement)
	{
		if(m_osFlavor.equalsIgnoreCase("Windows"))
		{
			for (int counter = 0; counter < m_serviceClasses.size(); counter++)
			{
				currentWeight = currentWeight + weightIncrement * counter;
				Element uninstallTag = m_serviceClasses.get(counter);
				String description = uninstallTag.getAttributeValue("description");
				String command = uninstallTag.getAttributeValue("command");
				try
				{
					if(description != null) {
						m_outputHandler.reportProgress(currentWeight, 100, STEP_UNINSTALL, "START", description + "...");
					} else {
						m_outputHandler.reportProgress(currentWeight, 100, STEP_UNINSTALL, "START", "Executing command " + command + " ...");
					}
				}
				catch (PssInternalException exp)
				{
					//Nothing
				}
				// invoke windows NT service unregister shell
				InputStream inputStream = null;
				OutputStream outputStream = null;
				InputStream errorStream = null;
				try
				{
					// The command string is run through Runtime.exec. Its streams are closed right
					// after the process starts, and the exit status is not read.
					Process p = Runtime.getRuntime().exec(command);

					inputStream = p.getInputStream();
					outputStream = p.getOutputStream();
					errorStream = p.getErrorStream();

					if (inputStream != null)
					{
						inputStream.close();
					}
					if (outputStream != null)
					{
						outputStream.close();
					}
					if (errorStream != null)
					{
						errorStream.close();
					}
				}
				catch (IOException io)
				{
					// When exec or a close fails, whatever streams were obtained are closed, the
					// command is reported, and the removal stops.
					try
					{
						if (inputStream != null)
						{
							inputStream.close();
						}
						if (outputStream != null)
						{
							outputStream.close();
						}
						if (errorStream != null)
						{
							errorStream.close();
						}
					}
					catch (IOException ioExp)
					{
						//Nothing
					}

					UiMessage message = new UiMessage(11100);
					message.setParameterSafe("details", "Error: Encountered the following exception while removing service  " + command + ":" + io.getMessage());
					reportError(message);

					return false;
				}
			}
		}  
		return true;
	}

	/**
	 * Runs the steps in order, each only if the one before returned true. The parameter setter
	 * fills the fields that readDdmlFiles, removeEntireSchema and removeControlFiles read.
	 */
	protected void removeSchema() 
	{
		if (m_manualMode) 
		{
			if (!setManualInputParameters()) 
				return;
		} else 
		{
			if (!setInputParameters())
				return;
		}
		if (!readDdmlFiles())
			return;
		if (!removeEntireSchema())
			return;
		if (!removeControlFiles())
			return;
    }
    
    /**
     * Prints the prompt and reads one line from System.in with a new reader each call. End of
     * input or a read error gives "", which makes validation loops such as the OS-flavor check ask
     * again.
     */
    private String getPrompt(String prompt)
    {
		System.out.print(prompt);
		InputStreamReader isr = new InputStreamReader(System.in);
		BufferedReader br = new BufferedReader(isr);
		String s="";
		try {
			s = br.readLine();
		} catch(IOException ioe) { 
				//Exception here
		}
		if(s == null)
			return "";
		return s;
    }
    
    /**
     * Renames the control file by appending ".uninstall". Only if the rename succeeds is the
     * product removed from the installed list in the registry.
     */
    private  boolean removeControlFiles()
    {
    	File ddmlNameFolder = new File(m_ddmlName);
    	File unInstallddmlName = new File(m_ddmlName + ".uninstall");
    	
    	if (ddmlNameFolder.renameTo(unInstallddmlName))
        {
    		try
    		{
    			// The pw and in products stay in the installed list.
    			if (!m_requestedProduct.equalsIgnoreCase("pw") && !m_requestedProduct.equalsIgnoreCase("in"))
    			{
    				m_logger.fine("removing product: " + EnhancedString.upper(m_requestedProduct) + " from the pw focalpoint.xml file");
    				InstallParamsManager.removeInstalled(EnhancedString.upper(m_requestedProduct));
    			}
    		}
    		catch (PssInternalException pss)
    		{
    			// A registry update failure is both logged and reported to the user.
    			m_logger.log(Level.WARNING, "6600002", null, null, pss);
    			
    			UiMessage message = new UiMessage(11100);
                message.setParameterSafe("details", "Error: Encountered the following exception while product from the focalpoint.xml file: " + pss.getMessage());
                reportError(message);
                
                return false;
    		}
        }
    	
    	return false;
    }

	/**
	 * Opens a connection to the database using the QUICK Registry settings
     * @throws Exception 
	 *
	 **/
    protected Connection getConnectionFromDriver() throws Exception {
		
		Connection tempConn = null;
		String url="";
		Driver driver = null;
		try {
			int port = 0;
			String dbName = "master";
			String instanceName = m_instanceName;
			String userid = m_userid;
			String password = m_password;
			
			// Only oracle and udb, compared ignoring case, use the port and the configured
			// database name. Other types connect to the master database with port 0. Oracle also
			// drops the instance name and uses the DBA credentials.
			if(m_dbmsType.equalsIgnoreCase("oracle")) {
				// A null or non-numeric port throws here and ends in the catch below.
				port = Integer.parseInt(m_port);
				dbName = m_sid;
				instanceName = null;
				
				//default for oracle
				userid = m_dbaUserid;
				password = m_dbaPassword;
			} else if(m_dbmsType.equalsIgnoreCase("udb")) {
				port = Integer.parseInt(m_port);
				dbName = m_sid;
			}

			// A missing registry leaves useWinAuth null, so user and password are sent.
			String useWinAuth = null;
			try
			{
				Element pwFpElement = QuickRegistry.getTree("registry/products/pw/focalpoint/", "products/dbms/files/tmp/pw_params.backup");
        		useWinAuth = pwFpElement.getChild("database").getChildText("use_win_authentication");
			}
			catch (PssInternalException pse)
			{
				//the params may not exist, so this is not an exception
			}


			url = JdbcUrlBuilder.getJdbcUrl(DBTypes.getDBType(m_dbmsType),m_host, port, dbName, null, null, instanceName, userid, password, m_srvName, useWinAuth);

			driver = (java.sql.Driver)Class.forName(JdbcUrlBuilder.getDriverClassName(m_dbmsType)).newInstance();
			DriverManager.registerDriver(driver);
			
			if(useWinAuth != null && useWinAuth.equals("true")) {
				tempConn = DriverManager.getConnection(url);
			} else {
				tempConn = DriverManager.getConnection(url, userid, password);
			}
		}
		catch(Exception e) {
			UiMessage message = new UiMessage(8250, "Unable to determine database edition: %reason%");
			message.setParameterSafe("reason", e.getMessage());
            reportError(message);
            m_logger.log(Level.SEVERE, "6600003", null, new Object[] {e.getMessage()}, e);
            throw e;
		}
		return tempConn;


    }
}
