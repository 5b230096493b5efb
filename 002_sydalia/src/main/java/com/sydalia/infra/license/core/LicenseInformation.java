/*
 * Holds one license's server, product, installation and feature codes, its from and expiration
 * dates and its two encrypted strings. These come either from a database row map or from a request
 * XML element. Both constructors read the codes first, which also builds the key from the server
 * name and codes, then the dates and encrypted values; absent columns become empty strings.
 * setLicenseInformation can later replace only the dates and encrypted values. isValid decrypts
 * both encrypted strings and counts their semicolon-separated fields, and verifyLicense turns a
 * failed check into an InfraException.
 */
package com.sydalia.infra.license.core;

import com.sydalia.infra.setup.core.product.RegisteredProducts;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.shared.util.encryption.I3Encrypt;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.HashMap;
import java.util.StringTokenizer;

import org.jdom.Element;

public class LicenseInformation {

	// Constants
//   definitions of DB columns for license data
	public static final String DB_SERVER_NAME    = "SERVER_NAME";
	/**
	 * Keys for rows read as maps. AgentLicense also writes several of these names as XML tags.
	 */
	public static final String DB_PRODUCT_CODE     = "PRODUCT_CODE";
	public final static String DB_INSTALLATION_CODE = "INSTALLATION_CODE";
	public final static String DB_ENCRYPTED_AGENT_DETAILS = "ENCRYPTED_AGENT_DETAILS";
	public final static String DB_LICENSE_FEATURE_CODE = "FEATURE_CODE";

	public final static String DB_EXPIRATION_DATE = "EXPIRATION_DATE";
	public final static String DB_FROM_DATE = "FROM_DATE";

	public final static String DB_ENCRYPTED_LICENSE_FEATURE = "ENCRYPTED_LICENSE_FEATURE";

//   definitions of XML tags for license data
	public static final String XML_FEATURE_CODE = "feature-code";
	/**
	 * Child element names read by the Element constructor; XML_DUMMY_AGENT_ID and XML_SERVER_NAME
	 * are not read in this class.
	 */
	public static final String XML_FROM_DATE = "from-date";
	public static final String XML_EXPIRATION_DATE = "expiration-date";
	public static final String XML_ENCRYPTED_FEATURE_DETAILS = "feature-license";
	public static final String XML_DUMMY_AGENT_ID = "id";
	public static final String XML_SERVER_NAME = "server";
	public static final String XML_PRODUCT_CODE = "product";
	public static final String XML_INSTALLATION_CODE = "installation";
	public static final String XML_ENCRYPTED_AGENT_DETAILS = "license";


	// general
	public static final String LICENSE_DELIMITER = ";";

//   Variables
	private Server m_serverDetails;
	private LicenseFeature m_feature;
	private ProductCode m_productCode;
	private InstallationCode m_installationCode;
	private String m_expirationDate;
	private String m_fromDate;
	private String m_encryptedLicenseFeature;
	private String m_encryptedAgentDetails;

	/**
	 * Set only in setAgentInformation and left alone by setLicenseInformation, so it depends only
	 * on the server name and the three codes.
	 */
	private String m_licenseKey;

//  Constructor

	public LicenseInformation(Server serverDetails, HashMap<String, String> licenseRow)
		throws PssInternalException {

		// The server must be stored before setAgentInformation, which reads its name to build the
		// key.
		m_serverDetails = serverDetails;
		setAgentInformation(getColumnValue(licenseRow,DB_LICENSE_FEATURE_CODE),
			getColumnValue(licenseRow,DB_PRODUCT_CODE),
			getColumnValue(licenseRow,DB_INSTALLATION_CODE));

		m_fromDate = getColumnValue(licenseRow,DB_FROM_DATE);
		m_expirationDate = getColumnValue(licenseRow,DB_EXPIRATION_DATE);
		m_encryptedLicenseFeature = getColumnValue(licenseRow,DB_ENCRYPTED_LICENSE_FEATURE);
		m_encryptedAgentDetails = getColumnValue(licenseRow,DB_ENCRYPTED_AGENT_DETAILS);

	}

	public LicenseInformation(Server serverDetails, Element licenseRow) throws PssInternalException {

		m_serverDetails = serverDetails;
		setAgentInformation(getColumnValue(licenseRow,XML_FEATURE_CODE),
			getColumnValue(licenseRow,XML_PRODUCT_CODE),
			getColumnValue(licenseRow,XML_INSTALLATION_CODE));

		m_fromDate = getColumnValue(licenseRow,XML_FROM_DATE);
		m_expirationDate = getColumnValue(licenseRow,XML_EXPIRATION_DATE);
		m_encryptedLicenseFeature = getColumnValue(licenseRow,XML_ENCRYPTED_FEATURE_DETAILS);
		m_encryptedAgentDetails = getColumnValue(licenseRow,XML_ENCRYPTED_AGENT_DETAILS);


	}

	/**
	 * Returns quietly when isValid passes and otherwise throws an InfraException with code 11260.
	 */
	public void verifyLicense() throws PssInternalException {

		if (isValid()){
			return;
		}

		InfraException infraException = new InfraException(11260,
			"invalid license");
		throw infraException;
	}
	/**
	 * An agent-details string shorter than two characters fails before any decryption. This covers
	 * the empty string that AgentLicense sets when no applied license matched.
	 */
	public boolean isValid() throws PssInternalException {
		// return true if the encrypted members values are valid

        if (m_encryptedAgentDetails.length() < 2)
            return false;

		I3Encrypt encrypt = new I3Encrypt();
		String agentDetails = encrypt.decrypt(m_encryptedAgentDetails);
		StringTokenizer tokenizer = new StringTokenizer(agentDetails,LICENSE_DELIMITER);
		// StringTokenizer skips empty fields, so a;;b counts as two tokens. The decrypted agent
		// details must hold exactly 7 non-empty fields.
		if (tokenizer.countTokens() != 7){
			return false;
		}

		String licenseFeature = encrypt.decrypt(m_encryptedLicenseFeature);
		tokenizer = new StringTokenizer(licenseFeature,LICENSE_DELIMITER);
		// The decrypted feature string must hold exactly 4 non-empty fields.
		if (tokenizer.countTokens() != 4){
			return false;
		}

		return true;
	}
	// members get method (returns "" if not available)
	private String getColumnValue(Object row, String columnName)  {
// Can be HashMap from DB or Element from request
		String columnValue = null;
		// A row that is neither an Element nor a HashMap, null included, leaves the value null and
		// so yields an empty string.
		if (row instanceof Element)
			columnValue = ((Element) row).getChildText(columnName);
		else if (row instanceof HashMap)
			columnValue = (String) ((HashMap) row).get(columnName);
		if (columnValue == null)
			columnValue = "";
		return columnValue;
	}

	private void setAgentInformation(String featureCode,
									 String productName,
									 String installationCode)
		throws PssInternalException {


		RegisteredProducts products = RegisteredProducts.getInstance();

		// An asterisk leaves that code null, so its getter returns null and its part of the key
		// comes from LicenseRow.getData(null).
		if (!featureCode.equals("*"))
			m_feature = LicenseFeature.produce(featureCode);
		if (!productName.equals("*"))
			m_productCode = products.produceProduct(productName);
		if (!installationCode.equals("*"))
			m_installationCode = products.produceInstallationDynamic(installationCode);

		// For server srv1 the key starts with srv1_ and is followed by the product, installation
		// and feature parts, joined by underscores.
		m_licenseKey = m_serverDetails.getServerName() + "_" + LicenseRow.getData(m_productCode) + "_" + LicenseRow.getData(m_installationCode) + "_" + LicenseRow.getData(m_feature);

	}

	/**
	 * Replaces only the dates and encrypted values; the codes, server and key keep what the
	 * constructor set.
	 */
	public void setLicenseInformation(String fromDate,
									  String expirationDate,
									  String encryptedLicenseFeature,
									  String encryptedAgentDetails) {
		m_fromDate                  =   fromDate;
		m_expirationDate            =   expirationDate;
		m_encryptedLicenseFeature    =  encryptedLicenseFeature;
		m_encryptedAgentDetails     =   encryptedAgentDetails;

	}

	// general getters
	public ProductCode getProductCode() {
		return m_productCode;
	}

	public InstallationCode getInstallationCode() {
		return m_installationCode;
	}

	public LicenseFeature getFeatureCode() {
		return m_feature;
	}

	public String getServerName() {
		return m_serverDetails.getServerName();
	}

    public String getServerProxyName() {
        return m_serverDetails.getProxyAlias();
    }


	public Server getServerDetails() {
		return m_serverDetails;
	}

	public String getKey(){
		return m_licenseKey;
	}

	public String getExpirationDate() {
		return m_expirationDate;
	}

	public String getFromDate() {

		return m_fromDate;
	}

	public String getEncryptedLicenseFeature() {
		return m_encryptedLicenseFeature;
	}

	public String getEncryptedAgentDetails() {
		return m_encryptedAgentDetails;
	}

	public String toString() {

		// Comma-joined in field order, and any code left null by an asterisk prints as null.
		String licenseInformation = m_licenseKey + "," +
			m_serverDetails.getServerName() + "," +
			m_productCode + "," +
			m_installationCode + "," +
			m_feature  + "," +
			m_fromDate + ","  +
			m_expirationDate + "," +
			m_encryptedAgentDetails + "," +
			m_encryptedLicenseFeature;

		return licenseInformation;
	}

    public int getServerProxyId() {

    return m_serverDetails.getProxyId();
  }

}
