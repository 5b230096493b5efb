/*
 * Shared string and char constants for the installer, plus a lookup table from error-code strings
 * to messages. The table is built once in a static initializer when the class is first used.
 * Constants fall into groups: file and XML node names, operating-system and architecture names,
 * protocol keywords, application-server codes and versions, parameter keys and relative directory
 * paths. The private constructor keeps callers to static access only.
 */
package com.sydalia.javaperf.i3installer;

import java.io.File;
import java.util.HashMap;

/**
 * Holds only static members; the ERROR_ texts and the errorMessages table repeat the same
 * messages, so a changed message has to be edited in both places to stay in step.
 */
public class InstallerConstants {
	/**
	 * Name of the file for persisted installer status, not a full path; it is resolved against
	 * whatever directory the caller supplies or the working directory.
	 */
	public static final String INSTALLER_PERSISTENCE_FILE = "Installer_status.dat";
	public static final String ARCHIVE_AGENT_CONFIG_FILE = "ArchiveAgent.xml";
	/**
	 * Element names used when reading or writing the archive-agent configuration named just above.
	 */
	public static final String ARCHIVE_AGENT_PORT_NODE = "listen-port";
	public static final String ARCHIVE_AGENT_COLLECTOR_NODE = "collector";
	public static final String ARCHIVE_AGENT_COLLECTORS_NODE = "collectors";
	public static final String ARCHIVE_AGENT_HOSTNAME_NODE = "host-name";

	/**
	 * Loopback address as a literal IP string, unlike HOST below, which is a host name.
	 */
	public static final String LOCAL_HOST = "127.0.0.1";

	// Types of operating systems
	public static final String WINDOWS = "Windows";
	/**
	 * Operating-system and processor-architecture names; the last three describe architectures
	 * rather than systems.
	 */
	public static final String SOLARIS = "Solaris";
	public static final String SUNOS = "SunOS";
	public static final String AIX = "AIX";
	public static final String HPUX = "HP-UX";
	public static final String LINUX = "Linux";
	public static final String ITANIUM = "IA64";
	public static final String PPC64 = "ppc64";
	public static final String AMD64 = "amd64";

	/**
	 * Release strings for one operating system; each is a full value, so an exact compare works.
	 */
	public static final String SOLARIS27VERSION = "5.7";
	public static final String SOLARIS28VERSION = "5.8";
	public static final String SOLARIS29VERSION = "5.9";
	public static final String SOLARIS210VERSION = "5.10";
	/**
	 * Only a major number with a trailing dot, so it fits a release such as 5.3 only when tested
	 * as a prefix, not with equals.
	 */
	public static final String AIX5VERSION = "5.";

	public static final String SPACE = " ";
	public static final String PLUS = "+";
	public static final String COLON = ":";
	public static final String EQUALS = "=";
	/**
	 * A single char rather than a String like the punctuation constants above, so it works with
	 * char-based calls such as indexOf or split on one character.
	 */
	public static final char SEPERATOR = '^';

	// Socket Protocol keywords
	public static final String START = "START";
	public static final String END = "END";
	public static final String FAIL = "FAIL";
	public static final String PARAM = "PARAM";

	// codes for supported app servers
	public static final String WEBLOGIC = "WEBLOGIC";
	public static final String WEBSPHERE = "WEBSPHERE";
	public static final String JRUN = "JRUN";
	public static final String ORACLE9IAS = "ORACLE9IAS";
	public static final String TOMCAT = "TOMCAT";
	public static final String JES = "JES";
	public static final String IPLANET = "IPLANET";
	public static final String JBOSS = "JBOSS";
	public static final String OTHER_APP_SERVER = "OTHER";

	// Weblogic values
	public static final String WEBLOGIC7 = "7.0";
	public static final String WEBLOGIC81 = "8.1";
	public static final String HOST = "localhost";
	public static final String WEBLOGIC7_USER = "weblogic";
	public static final String WEBLOGIC81_USER = "weblogic";
	public static final String WEBSPHERE5_USER = "undefined";
	public static final String WEBLOGIC7_PWD = "weblogic";
	public static final String WEBLOGIC81_PWD = "weblogic";
	public static final String WEBSPHERE5_PWD = "undefined";
	public static final String WEBLOGIC7_PORT = "7001";
	public static final String WEBLOGIC81_PORT = "7001";
	public static final String WEBSPHERE5_PORT = "2809";

	// Websphere values
	public static final String WEBSPHERE5 = "5.0";

	// jrun values
	public static final String JRUN3 = "3.x";
	public static final String JRUN4 = "4.x";

	// Oracle values
	public static final String ORACLE9IASEE902X = "9.0.2.x (Enterprise Edition)";
	public static final String ORACLE9IASEE90300 = "9.0.3.0.0 (Enterprise Edition)";
	public static final String ORACLE9IASOC4J902X = "9.0.2.x (OC4J standalone)";
	public static final String ORACLE9IASOC4J90300 = "9.0.3.0.0 (OC4J standalone)";
	public static final String ORACLE9IASEE1022 = "1.0.2.2 (Release 1)";
	public static final String ORACLE9IASEE90400 = "9.0.4.0.0 (Enterprise Edition)";

	//iPlanet values
	public static final String JES1 = "1";
	public static final String JES2 = "2";
	public static final String JBOSS32 = "3.2";
	public static final String IPLANET6 = "6";
	
	// Other servers list
	public static final String OTHER_APP_SERVER_VERSION = "Other";

	// Constants to map exceptional situations to user
	// value of the exception severity field.
	public static final String VERYLOW = "VERYLOW";
	public static final String LOW = "LOW";
	public static final String MEDIUM = "MEDIUM";
	public static final String HIGH = "HIGH";

	// Installer specific parameters
	public static final String INSTALL_DIR_PARAM = "INSTALL_HOME";
	public static final String APPSERVER_VENDOR_PARAM = "APP_SERVER_VENDOR";
	public static final String APPSERVER_VERSION_PARAM = "APP_SERVER_VERSION";
	public static final String JVMID_PARAM = "JVM_ID";
	public static final String JAVA_HOME_FOLDER = "JAVA_HOME";
	public static final String CONFIG_FOLDER = "CONFIG_FOLDER";
	public static final String AUTO_CONFIG = "AUTO_CONFIG";
	public static final String RT_JAR_REPLACEMENT = "RT_JAR_REPLACEMENT";
	public static final String INSTRUMENTATION_LEVEL_PARAM = "INSTRUMENTATION_LEVEL";
	public static final String WLS_ADMIN_HOST = "WLS_ADMIN_HOST";
	public static final String WLS_USERNAME = "WLS_USERNAME";
	public static final String WLS_PASSWORD = "WLS_PASSWORD";
	public static final String WLS_PORT = "WLS_PORT";
	public static final String WAS_ADMIN_HOST = "WAS_ADMIN_HOST";
	public static final String WAS_ADMIN_PORT = "WAS_ADMIN_PORT";
	public static final String WAS_USERNAME = "WAS_USERNAME";
	public static final String WAS_PASSWORD = "WAS_PASSWORD";
	public static final String COLLECTOR_HOST = "COLLECTOR_HOST";
	public static final String INSTALLATION_CODE_PARAM = "TYPE";
	public static final String JECOL = "JECOL";

	// relative locations for installable directories
	public static final String CONFIGDIR = "config" + File.separator;
	public static final String BINDIR = "bin" + File.separator;
	public static final String LOGSDIR = "logs" + File.separator;
	public static final String MYSQLSCRIPTDIR = "db" + File.separator + "mysql"
			+ File.separator;
	public static final String MYSQLDIR = "mysql" + File.separator;
	public static final String ORACLEDIR = "db" + File.separator + "oracle"
			+ File.separator;
	public static final String LIBDIR = "lib" + File.separator;
	public static final String SAMPLESDIR = "samples" + File.separator;
	public static final String JAKARTADIR = "jakarta-tomcat" + File.separator;
	public static final String PJADIR = "pja" + File.separator;
	public static final String BASE_METRICS_DIR = "etc" + File.separator
			+ "metrics" + File.separator;
	/**
	 * No trailing separator here, so callers must add one before appending a file name.
	 */
	public static final String CACHEDATADIR = "cache" + File.separator
			+ "ehcache_data";

	// list of error codes and their messages associated with
	// install for Java Perf
	public static HashMap errorMessages = null;

	public static final String ERROR_4106 = "Install_Home parameter is not valid.";
	public static final String ERROR_4107 = "JVM_ID parameter is not a valid format.";
	public static final String ERROR_4108 = "App_Server_Vendor parameter is not a valid format.";
	public static final String ERROR_4109 = "Instrumentation_Level parameter is not a valid format.";
	public static final String ERROR_4110 = "App_Server_Vendor parameter is not a recognized value.";
	public static final String ERROR_4111 = "An instance with the specified JVM_ID has already been created. Use a different JVM_ID.";
	public static final String ERROR_4112 = "App_Server_Version parameter is not a recognized value for the specified AppServerVendor.";
	public static final String ERROR_4113 = "Parameter key is not recognized.";
	public static final String ERROR_4114 = "Expected parameter key not found.";
	public static final String ERROR_4115 = "IO error encountered during processing of parameters.";
	public static final String ERROR_4116 = "App_Server_Version parameter is not a valid format.";
	public static final String ERROR_4117 = "Instrumentation_Level parameter is not a recognized value.";
	public static final String ERROR_4118 = "Was_Admin_Host parameter is not a valid format.";
	public static final String ERROR_4119 = "Was_Admin_Port parameter is not a valid format.";
	public static final String ERROR_4120 = "Wls_Admin_Host is not a valid format.";
	public static final String ERROR_4121 = "Wls_Password parameter is not a valid format.";
	public static final String ERROR_4122 = "Wls_Port parameter is not a valid format.";
	public static final String ERROR_4123 = "Wls_Username parameter is not a valid format.";
	public static final String ERROR_4124 = "Cannot connect to WebLogic Instance with provided parameters.";
	public static final String ERROR_4125 = "Cannot connect to WebSphere Admin server with provided parameters.";
	public static final String ERROR_4126 = "Was_Username parameter is not a valid format.";
	public static final String ERROR_4127 = "Was_Password parameter is not a valid format.";
	public static final String ERROR_4128 = "Collector_Host parameter is not valid.";
	public static final String ERROR_4129 = "A Collector has already been installed on this machine.";
	public static final String ERROR_4130 = "Operating system is not recognized";
	public static final String ERROR_4131 = "Internal Error.  See debug log for details.";
	public static final String ERROR_4132 = "Unknown Error encountered.";

	static {
		// Static initializers run in source order, so this block must stay after the errorMessages
		// declaration; placed before it, the null initializer would run later and wipe the table.
		errorMessages = new HashMap();

		// stamp out the error codes with their error messages
		// for error reporting
		errorMessages.put("4106", "Install_Home parameter is not valid.");
		errorMessages.put("4107", "JVM_ID parameter is not a valid format.");
		errorMessages.put("4108",
				"App_Server_Vendor parameter is not a valid format.");
		errorMessages.put("4109",
				"Instrumentation_Level parameter is not a valid format.");
		errorMessages
				.put("4110",
						"App_Server_Vendor parameter is not a recognized value.");
		errorMessages
				.put("4111",
						"An instance with the specified JVM_ID has already been created. Use a different JVM_ID.");
		errorMessages
				.put("4112",
						"App_Server_Version parameter is not a recognized value for the specified AppServerVendor.");
		errorMessages.put("4113", "Parameter key is not recognized.");
		errorMessages.put("4114", "Expected parameter key not found.");
		errorMessages.put("4115",
				"IO error encountered during processing of parameters.");
		errorMessages
				.put("4116", "App_Server_Version parameter is not a valid format.");
		errorMessages
				.put("4117",
						"Instrumentation_Level parameter is not a recognized value.");
		errorMessages.put("4118", "Was_Admin_Host parameter is not a valid format.");
		errorMessages.put("4119", "Was_Admin_Port parameter is not a valid format.");
		errorMessages.put("4120", "Wls_Admin_Host is not a valid format.");
		errorMessages.put("4121", "Wls_Password parameter is not a valid format.");
		errorMessages.put("4122", "Wls_Port parameter is not a valid format.");
		errorMessages.put("4123", "Wls_Username parameter is not a valid format.");
		errorMessages
				.put("4124",
						"Cannot connect to WebLogic Instance with provided parameters.");
		errorMessages
				.put("4125",
						"Cannot connect to WebSphere Admin server with provided parameters.");
		errorMessages.put("4126", "Was_Username parameter is not a valid format.");
		errorMessages.put("4127", "Was_Password parameter is not a valid format.");
		errorMessages.put("4128", "Collector_Host parameter is not valid.");
		errorMessages
				.put("4129", "A Collector has already been installed on this machine.");
		errorMessages.put("4130", "Operating system is not recognized");
		errorMessages.put("4131", "Internal Error.  See debug log for details.");
		errorMessages.put("4132", "Unknown Error encountered.");
	}

	// used to define the initial MySQL
	// username and password
	public static final String MYSQL_USERNAME = "indepth";
	/**
	 * Initial database account names and passwords used when the database is first set up.
	 */
	public static final String MYSQL_PASSWORD = "<MYSQL_PASSWORD>";
	public static final String MYSQL_SYSTEM_USERNAME = "root";
	public static final String MYSQL_SYSTEM_PASSWORD = "<MYSQL_SYSTEM_PASSWORD>";

	// ensure that this object is not instanced.
	private InstallerConstants() {
	}
}
