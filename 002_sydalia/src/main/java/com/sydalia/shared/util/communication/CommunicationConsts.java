/*
 * Holds shared constants for the communication layer: product codes, mostly read from each
 * product's registered enum, special alias names, and configuration file names and paths. The two
 * full configuration paths are computed by reset, which the static initializer runs once when the
 * class loads.
 */
package com.sydalia.shared.util.communication;

import com.sydalia.alerts.setup.components.RegisteredProductAlertsPoint;
import com.sydalia.db2.setup.components.RegisteredProductDb2;
import com.sydalia.foresight.setup.components.RegisteredProductForesight;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.j2ee.setup.components.RegisteredProductJ2ee;
import com.sydalia.oracle.setup.components.RegisteredProductOracle;
import com.sydalia.pw.setup.components.RegisteredProductPw;
import com.sydalia.sqlserver.setup.components.RegisteredProductSqlServer;
import com.sydalia.web.setup.components.RegisteredProductWeb;

import java.io.File;

public class CommunicationConsts {

	// product identifiers
	// values taken from registered product enum
	public static final String PRODUCTCODE_INDEPTH_J2EE 		= RegisteredProductJ2ee.PRODUCT_CODE.getCode();
	public static final String PRODUCTCODE_INDEPTH_DB2 			= RegisteredProductDb2.PRODUCT_CODE.getCode();
	public static final String PRODUCTCODE_INDEPTH_ORACLE 		= RegisteredProductOracle.PRODUCT_CODE.getCode();
	public static final String PRODUCTCODE_INDEPTH_MSSQL 		= RegisteredProductSqlServer.PRODUCT_CODE.getCode();
	public static final String PRODUCTCODE_INDEPTH_TRANSACTIONS = RegisteredProductWeb.PRODUCT_CODE.getCode();
	public static final String PRODUCTCODE_INFRA 				= RegisteredProductInfrastructure.PRODUCT_CODE.getCode();
	public static final String PRODUCTCODE_INSIGHT				= RegisteredProductInsight.PRODUCT_CODE.getCode();
	public static final String PRODUCTCODE_FORSIGHT				= RegisteredProductForesight.PRODUCT_CODE.getCode();
	public static final String PRODUCTCODE_PULSE				= RegisteredProductAlertsPoint.PRODUCT_CODE.getCode();
	/**
	 * The only product code given as a literal rather than taken from a product enum.
	 */
	public static final String PRODUCTCODE_SAVANT				= "PD";
	public static final String PRODUCTCODE_PW 					= RegisteredProductPw.PRODUCT_CODE.getCode();

	// below are special values for default names
	public static final String ALIAS_INSTALLATION	 			= "/install_id/";
	public static final String ALIAS_SERVER_AND_CODE			= "/server_n_code/";
	public static final String ALIAS_SERVER_ID		 			= "/server_id/";
	public static final String ALIAS_PRODUCT_AND_CODE			= "/product_n_code/";
	public static final String ALIAS_MAIN			 			= "/main";
	public static final String ALIAS_PROXY						= "/proxy/";
	public static final String ALIAS_APPLICATION_NAME			= "/application_name/";
	public static final String ALIAS_SERVER_AND_PORT			= "/server_n_port/";
	
	// main installation folder location is specified by env var
	// this environment variable tells the path to install folder
	public static final String ROOT_FOLDER_PROPERTY = "I3_ROOT_FOLDER";
	// encoding for communication between i3
	public static final String ENCODING = "UTF-8";				

	// configuration folder paths
	public final static String PATH_RELATIVE_CONFIG 	= "infra" + File.separator + "listener" + File.separator + "etc";
	// configuration for site
	public final static String FILENAME_SITE_CONFIG		= "i3fp.xml";
	// configuration for server
	public final static String FILENAME_LOCAL_CONFIG	= "listener_ports.xml";
	// configuration full paths
	public static String PATH_CONFIG;
	/**
	 * Not final, because reset assigns both paths again each time it runs.
	 */
	public static String PATH_ENTRIES;
	

	static {
		reset();
	}
	
	/**
	 * Rebuilds both full paths through CommunicationRootFolder.getFullPath, using whatever it
	 * returns at the time of the call; on Unix, PATH_ENTRIES is resolved from
	 * infra/listener/etc/entries.
	 */
	public static void reset() {
		PATH_CONFIG = CommunicationRootFolder.getFullPath(PATH_RELATIVE_CONFIG);
		PATH_ENTRIES = CommunicationRootFolder.getFullPath(PATH_RELATIVE_CONFIG + File.separator + "entries");
	}
}
