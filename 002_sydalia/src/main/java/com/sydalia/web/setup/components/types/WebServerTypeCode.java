package com.sydalia.web.setup.components.types;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.shared.util.collection.Code;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.factory.ObjectsTable;
import com.sydalia.web.setup.components.configuration.CollectorInstallConfiguration;

/**
 * Web server types, by the names that the web-server elements of the collector install
 * configuration carry and that the "web-type" parameter holds. Names match ignoring case.
 */
public class WebServerTypeCode extends Code {

	/**
	 * The second argument is the J2EE type. Where it is non-null, isOnlyStsLoad is true for that
	 * web server type.
	 */
	public static final WebServerTypeCode IIS = new WebServerTypeCode("IIS", null);
	public static final WebServerTypeCode APACHE = new WebServerTypeCode("Apache", null);
	public static final WebServerTypeCode IPLANET = new WebServerTypeCode("iPlanet", null);
	public static final WebServerTypeCode SUN_ONE = new WebServerTypeCode("Sun ONE", null);
	public static final WebServerTypeCode WEBLOGIC = new WebServerTypeCode("WebLogic", "WebLogic");
	public static final WebServerTypeCode WEBSPHERE = new WebServerTypeCode("WebSphere", "WebSphere");
	public static final WebServerTypeCode ORACLE_AS = new WebServerTypeCode("Oracle AS", "Oracle AS");
	public static final WebServerTypeCode SAP_WAS_J2EE = new WebServerTypeCode("SAP WAS J2EE", "SAP WAS J2EE");
	public static final WebServerTypeCode OTHER = new WebServerTypeCode("Other", null);

	/**
	 * Filled on the first produce call and reused afterwards.
	 */
	private static ObjectsTable<WebServerTypeCode> m_types = null;

	/** The J2EE vendor ("j2ee-type") of the application server behind this web server, or null. */
	private final String m_j2eeType;

	private WebServerTypeCode(String code, String j2eeType) {
		super(code);
		m_j2eeType = j2eeType;
	}

	protected String getResourceTextPrefix() {
		return "WEB_SERVER_TYPE_";
	}

	public static WebServerTypeCode produce(Parameters parameters) throws PssInternalException {
		return produce(parameters.getParameterValue("web-type", true));
	}

	public static WebServerTypeCode produce(String code) throws PssInternalException {
		// Every new constant must also be added here, or produce cannot return it.
		if (m_types == null) {
			ObjectsTable<WebServerTypeCode> types = new ObjectsTable<WebServerTypeCode>();
			types.addType(IIS);
			types.addType(APACHE);
			types.addType(IPLANET);
			types.addType(SUN_ONE);
			types.addType(WEBLOGIC);
			types.addType(WEBSPHERE);
			types.addType(ORACLE_AS);
			types.addType(SAP_WAS_J2EE);
			types.addType(OTHER);
			m_types = types;
		}
		return m_types.get(code);
	}

	/**
	 * Compares with a web type name as the parameters and the instances' registry hold it.
	 */
	public boolean equals(String code) {
		// Case is ignored, so "iis" and "IIS" both match. This overload leaves equals(Object)
		// unchanged.
		return getCode().equalsIgnoreCase(code);
	}

	/**
	 * True when the collector install configuration gives this type no web configuration file.
	 */
	public boolean isEmptyConfiguration() throws PssInternalException {
		// Looks this type up in the configuration by its code, so the code must name a web-server
		// element there.
		return !CollectorInstallConfiguration.getInstance().getWebServerType(getCode()).isConfigFileEnabled();
	}

	public String getJ2eeType() {
		return m_j2eeType;
	}

	/**
	 * A web server that runs inside a J2EE application server is loaded through the J2EE load
	 * alone.
	 */
	public boolean isOnlyStsLoad() {
		return m_j2eeType != null;
	}
}
