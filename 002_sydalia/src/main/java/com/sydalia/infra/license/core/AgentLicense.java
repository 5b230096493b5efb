/*
 * Builds one agent's license view from a required-license row. The row's server columns become a
 * Server and the row becomes a LicenseInformation. The applied licenses are then searched for the
 * first one whose encrypted strings LC.checkValid accepts for this agent and server. The matched
 * dates and encrypted values feed a LicenseStatus, and the product, installation and feature names
 * are translated into the user's language. After construction the object only answers queries.
 * Status questions go to LicenseStatus and codes to LicenseInformation. It can write itself as an
 * XML text row to a stream or return a JDOM row element.
 */
package com.sydalia.infra.license.core;

import com.sydalia.infra.db.DbEnvironment;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstances;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.license.LC;
import com.sydalia.shared.util.license.LCServerData;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.ui.UiMessageConstants;
import com.sydalia.shared.util.xml.XmlStreamWriter;

import java.io.PrintStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

import org.jdom.Element;

public class AgentLicense {
//	constants
	private final static String INSTALLATION_NAME = "INSTALLATION_NAME";
	private final static String FEATURE_NAME  = "FEATURE_NAME";
	private final static String LICENSE_STATUS  = "LICENSE_STATUS";

	/**
	 * Column names read from the required-license row only to build the Server.
	 */
	private final static String SERVER_OS  = "SERVER_OS";
	private final static String SERVER_FLAVOR  = "SERVER_FLAVOR";
	private final static String SERVER_MODEL = "SERVER_MODEL";
	private final static String SERVER_CPUS  = "SERVER_CPUS";

	/**
	 * PROXY_NAME is both read from the required row and written as a tag in listLicense, while
	 * PRODUCT_NAME is only used as an output tag.
	 */
	public final static String PRODUCT_NAME  = "PRODUCT_NAME";
	public final static String SERVER_PROXY_NAME  = "PROXY_NAME";
	public final static String SERVER_PROXY_ID  = "PROXY_ID";

	/**
	 * Prefix joined to the feature code to form the message key for the feature's display name in
	 * setTranslations.
	 */
	public final static String RES_FEATURE_CODE = "IN_LICENSE_FEATURE_CODE_";

//	variables
	private LicenseInformation m_licenseInformation;
    /**
     * Created only after seekAndSetLicense has run, so it sees the matched expiration date, or the
     * empty one set when nothing matched.
     */
    private LicenseStatus  m_licenseStatus;
	private String  m_productName;
	private String m_installationName;
	private String m_licenseFeatureName;
//	constructor
	public AgentLicense(HashMap<String, String> requiredLicenseRow,
						 LinkedList<HashMap<String, String>> appliedLicenses,
						 UiLanguage userLanguage)
		throws PssInternalException {

//		 build the Server object
		String serverName     = requiredLicenseRow.get(LicenseInformation.DB_SERVER_NAME);
		// Missing columns come back as null from the map. Only the proxy id is parsed, so a
		// missing or non-numeric PROXY_ID makes Integer.parseInt throw NumberFormatException
		// before any object is built.
		String serverOs       = requiredLicenseRow.get(SERVER_OS);
		String serverFlavor   = requiredLicenseRow.get(SERVER_FLAVOR);
		String serverCpus     = requiredLicenseRow.get(SERVER_CPUS);
		String serverModel    = requiredLicenseRow.get(SERVER_MODEL);
        String serverProxyName    = requiredLicenseRow.get(SERVER_PROXY_NAME);
        int serverProxyId    = Integer.parseInt(requiredLicenseRow.get(SERVER_PROXY_ID));

		Server serverDetails = new Server(serverName,
				                          serverFlavor,
				                          serverOs,
				                          serverCpus,
				                          serverModel,
				                          serverProxyName,
				                          serverProxyId);
//	create the license information object
		m_licenseInformation = new LicenseInformation(serverDetails, requiredLicenseRow);

//		populate the license data (license name, ...) by matching against the license table list
		seekAndSetLicense(appliedLicenses);

//	 create the LicenseStatus object with the agent's expirationDate
		m_licenseStatus = new LicenseStatus(m_licenseInformation.getExpirationDate(),userLanguage);

//	 set the translated values
		setTranslations(userLanguage);

	}

    public String getProxyAlias()
    {
        return m_licenseInformation.getServerProxyName();
    }

    public int getProxyId()
    {
        return m_licenseInformation.getServerProxyId();
    }


    public String getServerName()
    {
        return m_licenseInformation.getServerName();
    }

    public String getServerCpus()
    {
        // The CPU count stays the string read from the SERVER_CPUS column.
        return m_licenseInformation.getServerDetails().getCpus();
    }
	/**
	 * Walks the applied licenses in list order and copies dates and encrypted values from the
	 * first one that matches; later matches are ignored. With an empty list or no match, all four
	 * values become empty strings.
	 */
	private void seekAndSetLicense(LinkedList<HashMap<String, String>> appliedLicenses)
		throws PssInternalException {

		Iterator<HashMap<String, String>> iterator = appliedLicenses.iterator();
		HashMap<String, String> hs = null;
		while(iterator.hasNext()){
			hs = iterator.next();
			if (licenseMatches(hs)){
				m_licenseInformation.setLicenseInformation(hs.get(LicenseInformation.DB_FROM_DATE),
														   hs.get(LicenseInformation.DB_EXPIRATION_DATE),
														   hs.get(LicenseInformation.DB_ENCRYPTED_LICENSE_FEATURE),
														   hs.get(LicenseInformation.DB_ENCRYPTED_AGENT_DETAILS));
				return;
			}

		}
//	 if reached here- no valid license found
		m_licenseInformation.setLicenseInformation("","","","");
		return;
	}

	private boolean licenseMatches(HashMap<String, String> license)
		throws PssInternalException {

		// The server details are converted again for each candidate license. They are passed to
		// LC.checkValid with the candidate's two encrypted strings and this license's product,
		// installation and feature codes.
		LCServerData serverData = m_licenseInformation.getServerDetails().toLCServerData();
		return LC.checkValid(license.get(LicenseInformation.DB_ENCRYPTED_AGENT_DETAILS),
							 license.get(LicenseInformation.DB_ENCRYPTED_LICENSE_FEATURE),
							 m_licenseInformation.getProductCode().getCode(),
							 m_licenseInformation.getInstallationCode().getCode(),
							 m_licenseInformation.getFeatureCode().getCode(),
							 serverData);
	}

	private void setTranslations(UiLanguage userLanguage)
		throws PssInternalException {

		m_productName = m_licenseInformation.getProductCode().getResourceText(userLanguage);
		m_installationName = m_licenseInformation.getInstallationCode().getResourceText(userLanguage);
		// The feature name comes from the message constants under a key made of
		// IN_LICENSE_FEATURE_CODE_ followed by the string form of the feature code object.
		m_licenseFeatureName = translate(RES_FEATURE_CODE + m_licenseInformation.getFeatureCode(),userLanguage);

	}
	private String translate(String code, UiLanguage userLanguage)
		throws PssInternalException {
		// A null or empty key returns an empty string without building a UiMessageConstants.
		if ((code == null) || (code.equals("")))
			return "";
		UiMessageConstants messageConstants = new UiMessageConstants(userLanguage);
		return messageConstants.getConstant(code);

	}
	//	 ** public interface **
	public String getKey(){
		// Prefixes the proxy id to the information key, so the same server, product, installation
		// and feature seen through two proxies gives two keys. With proxy id 3 and information key
		// K, the result is 3_K.
		return m_licenseInformation.getServerProxyId() + "_" + m_licenseInformation.getKey();
	}

	public boolean isValid() {
		return m_licenseStatus.valid();
	}

	public boolean isAboutToExpire() {
		return m_licenseStatus.aboutToExpire();
	}

	public boolean isMatch(ProductCode productCode) {
		return m_licenseInformation.getProductCode().equals(productCode);
	}

	public boolean isMatch(InstallationCode installationCode) {
		// Calls equals on the argument, so a null argument throws NullPointerException.
		return installationCode.equals(m_licenseInformation.getInstallationCode() );
	}

	public ProductCode getProductCode() {
		return m_licenseInformation.getProductCode();
	}

	public InstallationCode getInstallationCode() {
		return m_licenseInformation.getInstallationCode();
	}

	public LicenseFeature getFeatureCode() {
		return m_licenseInformation.getFeatureCode();
	}

	public String getExpirationDate() {
		return m_licenseInformation.getExpirationDate();
	}

	// returns valid , expired, about to expire, not licensed
	public String getStatusDescription() {

		// The text comes from LicenseStatus, which was built with the user's language.
		return m_licenseStatus.getLicenseStatusDescription();

	}

	public void listLicense(PrintStream output){
    	StringBuffer buffer = new StringBuffer();
		// Builds one row holding server, proxy, translated names, status description, the three
		// codes and the expiration date, then prints it as a single line.
		buffer.append(XmlStreamWriter.getXmlTagStart("row",null));
		buffer.append(XmlStreamWriter.getXmlElement(LicenseInformation.DB_SERVER_NAME,getServerName(),null,false));
		buffer.append(XmlStreamWriter.getXmlElement(SERVER_PROXY_NAME,getProxyAlias(),null,false));
		buffer.append(XmlStreamWriter.getXmlElement(PRODUCT_NAME,m_productName,null,false));
		buffer.append(XmlStreamWriter.getXmlElement(INSTALLATION_NAME,m_installationName,null,false));
		buffer.append(XmlStreamWriter.getXmlElement(FEATURE_NAME,m_licenseFeatureName,null,false));
		buffer.append(XmlStreamWriter.getXmlElement(LICENSE_STATUS , getStatusDescription() , null, false));
		buffer.append(XmlStreamWriter.getXmlElement(LicenseInformation.DB_PRODUCT_CODE, m_licenseInformation.getProductCode(), null));
		buffer.append(XmlStreamWriter.getXmlElement(LicenseInformation.DB_INSTALLATION_CODE,m_licenseInformation.getInstallationCode(), null));
		buffer.append(XmlStreamWriter.getXmlElement(LicenseInformation.DB_LICENSE_FEATURE_CODE, m_licenseInformation.getFeatureCode(), null));
		buffer.append(XmlStreamWriter.getXmlElement(LicenseInformation.DB_EXPIRATION_DATE, getExpirationDate(), null, false));
		buffer.append(XmlStreamWriter.getXmlTagEnd("row"));

		output.println(buffer.toString());
  	}


   public Element listLicenseForUiReport()
   {
		// Holds raw codes and the status indicator instead of the translated names that
		// listLicense writes.
		Element row = new Element("row");
		Element content = new Element("AGENT_TYPE");
		content.setText(m_licenseInformation.getInstallationCode().getCode());
		// Detaching an element that has no parent yet returns the same element, so each child is
		// added as built.
		row.addContent(content.detach());

		content = new Element("FEATURE");
		content.setText(m_licenseInformation.getFeatureCode().getCode());
		row.addContent(content.detach());

		content = new Element("PRODUCT");
		content.setText(m_licenseInformation.getProductCode().getCode());
		row.addContent(content.detach());

		content = new Element("ABOUT_TO_EXPIRE");
		content.setText(m_licenseStatus.getStatusIndicator());
		row.addContent(content.detach());

		return row;
	}

	 public boolean expires(int daysToExpirationThreshold)
		throws PssInternalException {

		return m_licenseStatus.expires(daysToExpirationThreshold);
	}

	public int daysToExpire()
		throws PssInternalException{

		return m_licenseStatus.daysToExpire();
	}

	public String getStatusIndicator(){

		return m_licenseStatus.getStatusIndicator();

	}

	public boolean isExpired(){
		// Compares against the indicator strings from LicenseStatus: E marks an expired license
		// here, and N_L marks a not-licensed one below.
		if (getStatusIndicator().equals("E"))
			return true;

		return false;
	}

	public boolean isNotLicensed(){
		if (getStatusIndicator().equals("N_L"))
			return true;

		return false;
	}

	/**
	 * A product with no technology code counts as related to any environment. Otherwise the agent
	 * is related only if at least one instance of the environment has an equal technology code.
	 */
	public boolean isEnvironmentRelated(DbEnvironment dbEnvironment)
    throws PssInternalException
    {
        /// Get technology code from agent license
        TechnologyCode technologyCode = getProductCode().getTechnologyCode();
       
        /// No technology code
        if (technologyCode == null)
        {
            /// Treat the agent as related
            return true;
        }

        // get all the agent installation
        DbInstances dbInstances = dbEnvironment.getInstances(true);
       
        // compare all the agent installation to search for installation of the relevant code
        for(DbInstance dbInstance : dbInstances)
        {
            // The first instance with a matching technology code ends the search.
            if (dbInstance.getTechnologyCode().equals(technologyCode))
            {
                return true;
            }
        }

        /// Agent related to different  environment
        return false;

	}

}
