package com.sydalia.shared.util.logger;

/**
 * The names a logger stamps on its records and puts in its file paths: the server (application
 * id), the local server, and the product, installation, instance and technology codes.
 */
public class ProductDataHolder {

	/**
	 * All fields are final, so one holder can be shared by many records. New product data takes a
	 * new holder, as PssLogRecord.setProductDataHolder does.
	 */
	private final String m_serverName;
	private final String m_localServerName;
	private final String m_productCode;
	private final String m_installationCode;
	private final String m_instanceName;
	private final String m_technologyCode;

	/**
	 * Any argument may be null. LoggerUpdate passes the same name as server and local server.
	 */
	public ProductDataHolder(String serverName, String localServerName, String productCode,
			String installationCode, String instanceName, String technologyCode) {
		m_serverName = serverName;
		m_localServerName = localServerName;
		m_productCode = productCode;
		m_installationCode = installationCode;
		m_instanceName = instanceName;
		m_technologyCode = technologyCode;
	}

	public String getServerName() {
		return m_serverName;
	}

	public String getLocalServerName() {
		return m_localServerName;
	}

	public String getProductCode() {
		return m_productCode;
	}

	/**
	 * The holder knows the product by its code only, so that is its name too.
	 */
	public String getProductName() {
		return m_productCode;
	}

	public String getInstallationCode() {
		return m_installationCode;
	}

	public String getInstanceName() {
		return m_instanceName;
	}

	public String getTechnologyCode() {
		return m_technologyCode;
	}
}
