/*
 * Collects shared string keys and paths: header and parameter names, request type names, timeouts
 * and file locations. Type names are built from a prefix and a suffix, so each kind's install,
 * uninstall and data types share one suffix. File paths are built on FOLDER_BASE, which is empty,
 * so they are all relative. getVarFolder is the single method and joins these into a per-instance
 * folder path.
 */
package com.sydalia.infra.thin;

public class ThinConsts {

	public static final String HEADERS = "headers";
	public static final String HEADER_UNIQUE_ID = "unique-id";
	public static final String HEADER_INSTANCE = "instance";
	public static final String HEADER_INSTANCE_ID = "id";
	public static final String HEADER_QUEUE_TIME = "queue-time";
	public static final String HEADER_SERVER = "server";
	public static final String HEADER_TYPE = "type";
	public static final String HEADER_TECHNOLOGY = "technology";
	public static final String HEADER_TYPE_VERSION = "type-version";
	public static final String HEADER_NODE = "node";
	public static final String HEADER_APPLICATION = "application";
	public static final String HEADER_TIER = "tier";
	public static final String HEADER_RECOVERED_ID = "recovered-id";
	public static final String HEADER_SLICE_TIME = "slice-time";
	/**
	 * Same text as PARAMETER_SLICE_SIZE below, so the header and the parameter share the name
	 * slice-size.
	 */
	public static final String HEADER_SLICE_SIZE = "slice-size";
	public static final String HEADER_DATA_TRUNC = "trunc";
	public static final String HEADER_RESTART = "restart";
	public static final String HEADER_FOLDER = "folder";
	public static final String HEADER_GET_OS_DATA = "get-os-data";
	
	public static final String TYPE_UNINSTALL_PREFIX = "uninstall";
	public static final String TYPE_INSTALL_PREFIX = "install";
	public static final String TYPE_DATA_PREFIX = "data-";
	
	/**
	 * Empty suffix, so the JE install and uninstall types are the bare prefixes install and
	 * uninstall, while the WW, DN and OS kinds append theirs, as in installww or uninstallos.
	 */
	public static final String TYPE_SUFFIX_JE = "";
	public static final String TYPE_INSTALL_JE = TYPE_INSTALL_PREFIX+TYPE_SUFFIX_JE;
	public static final String TYPE_UNINSTALL_JE = TYPE_UNINSTALL_PREFIX+TYPE_SUFFIX_JE;
	/**
	 * Data types all start with data-, giving for example data-jr and data-smartlink.
	 */
	public static final String TYPE_DATA_JR = TYPE_DATA_PREFIX+"jr";
	public static final String TYPE_DATA_SMARTLINK_J2EE = TYPE_DATA_PREFIX+"smartlink";
	
	public static final String TYPE_SUFFIX_WW = "ww";
	public static final String TYPE_INSTALL_WW = TYPE_INSTALL_PREFIX+TYPE_SUFFIX_WW;
	public static final String TYPE_UNINSTALL_WW = TYPE_UNINSTALL_PREFIX+TYPE_SUFFIX_WW;
	public static final String TYPE_DATA_SMARTLINK_WEB = TYPE_DATA_PREFIX+"smartlink-web";
	public static final String TYPE_DATA_WW = TYPE_DATA_PREFIX+TYPE_SUFFIX_WW;
	
	public static final String TYPE_SUFFIX_DN = "dn";
	public static final String TYPE_INSTALL_DN = TYPE_INSTALL_PREFIX+TYPE_SUFFIX_DN;
	public static final String TYPE_UNINSTALL_DN = TYPE_UNINSTALL_PREFIX+TYPE_SUFFIX_DN;
	public static final String TYPE_DATA_DN = TYPE_DATA_PREFIX+TYPE_SUFFIX_DN;
	public static final String TYPE_DATA_SMARTLINK_DOTNET = TYPE_DATA_PREFIX+"smartlink-dotnet";
	
	public static final String TYPE_SUFFIX_OS = "os";
	public static final String TYPE_INSTALL_OS = TYPE_INSTALL_PREFIX+TYPE_SUFFIX_OS;
	public static final String TYPE_UNINSTALL_OS = TYPE_UNINSTALL_PREFIX+TYPE_SUFFIX_OS;
	public static final String TYPE_DATA_OS = TYPE_DATA_PREFIX+TYPE_SUFFIX_OS;
	
	public static final String TYPE_DATA_INSTALL = TYPE_DATA_PREFIX+"install";
	public static final String TYPE_DATA_TEST_OLD = TYPE_DATA_PREFIX+"test";
	/**
	 * Extends the old name, giving data-test-new.
	 */
	public static final String TYPE_DATA_TEST_NEW = TYPE_DATA_TEST_OLD+"-new";
	
	
	/**
	 * In milliseconds: five minutes, 300000, for installs and 30 seconds, 30000, for the general
	 * case.
	 */
	public static final int TIMEOUT_INSTALL = 5*60*1000;
	public static final int TIMEOUT_GENERAL = 30*1000;	
	/**
	 * Protocol name for a secure connection, kept as a plain string.
	 */
	public static final String SSL = "TLS";
	/**
	 * Empty base, so FOLDER_VAR is var/ and FILE_SUPPORT is var/support.zip, both relative paths.
	 */
	public static final String FOLDER_BASE = "";
	public static final String FOLDER_VAR = FOLDER_BASE+"var/";
	public static final String FILE_SUPPORT = FOLDER_VAR+"support.zip";
	public static final String FILE_SUPPORT_TEMP = FOLDER_VAR+"support_temp.out";
	public static final String FILE_PROPERTIES = FOLDER_BASE + "properties.out";	
	public static final String FILE_LOG = FOLDER_BASE + "infra.log";	
	/**
	 * Unlike the var/ paths above, these names carry no folder prefix.
	 */
	public static final String FILE_TIME_OFFSET = "time_offset.txt";
	public static final String FILE_UNIQUE_ID = "unique_id.txt";
	public static final String FILE_APPLICATION_VAR = "application.txt";
	public static final String FILE_PARAMETERS_VAR = "parameters.xml";
	public static final String FILE_UNINSTALLED = "uninstalled.ind";
	
	/**
	 * Resolves to etc/; the key-store, key, permission, host, port and tier files below all sit in
	 * it.
	 */
	public static final String FOLDER_ETC = FOLDER_BASE + "etc/";
	public static final String FILE_STORE_LISTENER = FOLDER_ETC+"listener.ks";
	public static final String FILE_STORE_CLIENT = FOLDER_ETC+"client.ks";
	public static final String FILE_AES = FOLDER_ETC+"key.aes";
	public static final String FILE_PERMISSIONS = FOLDER_ETC+"permissions.txt";
	public static final String FILE_HOST = FOLDER_ETC+"ssl_host.txt";
	public static final String FILE_PORT = FOLDER_ETC+"ssl_port.txt";
	public static final String FILE_KEYSTORE_PASSWORD = FOLDER_ETC + "store.aes";
	/**
	 * Same file name as FILE_APPLICATION_VAR but placed under etc/, giving etc/application.txt.
	 */
	public static final String FILE_APPLICATION_ETC = FOLDER_ETC + "application.txt";
	public static final String FILE_TIER = FOLDER_ETC + "tier.txt";
	public static final String FILE_LINK = "Go to Precise.com.URL";
	
	public static final String PARAMETER_ERROR_CODE = "error-code";
	public static final String PARAMETER_INSTANCE_ID = "instance-id";
	public static final String PARAMETER_SERVER_ID = "server-id";
	public static final String PARAMETER_I3_TIME = "i3-time";
	public static final String PARAMETER_USE_SMARTLINK = "use-smartlink";
	public static final String PARAMETER_SLICE_SIZE = "slice-size";
	public static final String PARAMETER_ERROR_MESSAGE = "error-message";
	public static final String PARAMETER_REAL_NAME = "real-name";
	
	public static final long SLICE_SIZE = 30000;
	
	/**
	 * Joins var/, the type and the id, each followed by a slash, so id 7 with type install gives
	 * var/install/7/; StringBuffer writes a null argument as the text null.
	 */
	public static String getVarFolder(String id, String jeType) {
		return new StringBuffer().append(ThinConsts.FOLDER_VAR).append(jeType).append("/").append(id).append("/").toString();
	}
}
