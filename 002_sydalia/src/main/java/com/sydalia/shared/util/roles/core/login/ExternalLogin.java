package com.sydalia.shared.util.roles.core.login;

import com.sydalia.shared.util.encryption.I3Encrypt;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.roles.requestors.RolesRequestor;
import com.sydalia.shared.util.xml.XmlUtility;

import java.util.HashMap;
import java.util.Iterator;

import org.jdom.Element;

/**
 * ExternalLogin issues a login request with entitlements and manages the user's i3 software instances. 
 * An instance holds connection parameters to a specific technology that the user is logged in to.
 * 
 * @see com.sydalia.shared.util.roles.core.login.LoginInstance
 */
public class ExternalLogin extends RolesRequestor {

	/**
	 * Authentication failed. The user was not identified and the external login has failed.
	 */
	public static final String AUTHENTICATION_FAILED = "authentication-failed";
	
	/**
	 * Zero until performLogin succeeds; set only from the response's user-id.
	 */
	private int m_userId;
	private String m_userName;
	/**
	 * Always in the encryptI3Internal form by the time it is sent, unless the caller passed a
	 * value already marked as encrypted.
	 */
	private String m_passwordEncrypted;
	private boolean m_authenticateOnly;
	private boolean m_checkI3TechnologyAdmin;
	private HashMap<String, LoginInstance> m_instances;
	private boolean m_clientAuthenticate;
	
	//calling this c'tor is internal !!!
	private ExternalLogin(int userId, String userName, String password, HashMap<String, LoginInstance> instances){
		
		m_userId = userId;
		m_userName = userName;
		m_passwordEncrypted = password;
		m_instances = instances;
	}
	
	/**
	 * Constructs and performs a login.
	 *  
	 * @param userName Plain text user name.
	 * @param password Password.
	 * @param passwordIsEncrypted should the password be treated as an encrypted value or not.
	 * @throws PssInternalException
	 */
	public ExternalLogin(String userName, String password, boolean passwordIsEncrypted) throws PssInternalException {
		
		this(userName, password, passwordIsEncrypted, null, null, 0);
	}
	
	/**
	 * Constructs and performs a login.
	 *  
	 * @param userName Plain text user name.
	 * @param password Password.
	 * @param passwordIsEncrypted should the password be treated as an encrypted value or not.
	 * @param alternativeEncryptionFolder Alternative encryption folder.
	 * @param serverFullName Entitlement server full name.
	 * @param port Entitlement server port.
	 * @throws PssInternalException
	 */
	public ExternalLogin(String userName, String password, boolean passwordIsEncrypted, String alternativeEncryptionFolder, String serverFullName, int port) throws PssInternalException {
		
		this(userName, password, passwordIsEncrypted, alternativeEncryptionFolder, serverFullName, port, false);
	}
	
	/**
	 * ExternalLogin issues a login request with entitlements and manages the user's i3 software instances.
	 * 
	 * @param userName Plain text user name.
	 * @param password Password.
	 * @param passwordIsEncrypted should the password be treated as an encrypted value or not.
	 * @param alternativeEncryptionFolder Alternative encryption folder.
	 * @param serverFullName Entitlement server full name.
	 * @param port Entitlement server port.
	 * @param authenticateOnly whether the login request asks for authentication only.
	 * @throws PssInternalException
	 */
	public ExternalLogin(String userName, String password, boolean passwordIsEncrypted, String alternativeEncryptionFolder, String serverFullName, int port, boolean authenticateOnly) throws PssInternalException {
		
		this(userName, password, passwordIsEncrypted, alternativeEncryptionFolder, serverFullName, port, authenticateOnly, false);
	}
	
	/**
	 * ExternalLogin issues a login request with entitlements and manages the user's i3 software instances.
	 * 
	 * @param userName Plain text user name.
	 * @param password Password.
	 * @param passwordIsEncrypted should the password be treated as an encrypted value or not.
	 * @param alternativeEncryptionFolder Alternative encryption folder.
	 * @param serverFullName Entitlement server full name.
	 * @param port Entitlement server port.
	 * @param authenticateOnly whether the login request asks for authentication only.
	 * @param checkI3TechnologyAdmin user&apos;s attribute check
	 * 
	 * @throws PssInternalException
	 * 
	 */
	public ExternalLogin(String userName, String password, boolean passwordIsEncrypted, String alternativeEncryptionFolder, String serverFullName, int port, boolean authenticateOnly, boolean checkI3TechnologyAdmin) throws PssInternalException {
		
		this(userName, password, passwordIsEncrypted, alternativeEncryptionFolder, serverFullName, port, authenticateOnly, checkI3TechnologyAdmin, false);
	}
	
	/**
	 * ExternalLogin issues a login request with entitlements and manages the user's i3 software instances.
	 * 
	 * @param userName Plain text user name.
	 * @param password Password.
	 * @param passwordIsEncrypted should the password be treated as an encrypted value or not.
	 * @param alternativeEncryptionFolder Alternative encryption folder.
	 * @param serverFullName Entitlement server full name.
	 * @param port Entitlement server port.
	 * @param authenticateOnly whether the login request asks for authentication only.
	 * @param checkI3TechnologyAdmin user&apos;s attribute check
	 * @param clientAuthenticate whether the client has already authenticated the user.
	 * 
	 * @throws PssInternalException
	 */
	public ExternalLogin(String userName, String password, boolean passwordIsEncrypted, String alternativeEncryptionFolder, String serverFullName, int port, boolean authenticateOnly, boolean checkI3TechnologyAdmin, boolean clientAuthenticate) throws PssInternalException {
		
		m_userName = userName;
		
		//during server login the password is encrypted as it was received from client, if this is a client login this is the plain text password
		// we get and we convert accordingly.
		if (!passwordIsEncrypted) { password = getConvertedPassword(password, passwordIsEncrypted); }
		
		m_passwordEncrypted = password;
		m_instances = new HashMap<String, LoginInstance>();
		m_authenticateOnly = authenticateOnly;
		m_checkI3TechnologyAdmin = checkI3TechnologyAdmin;
		m_clientAuthenticate = clientAuthenticate;
		// Login runs inside the constructor; a failure throws, so no object exists without an
		// authenticated user.
		performLogin(alternativeEncryptionFolder, serverFullName, port);
	}
	
	/**
	 * Removes instances that are not related to a specific technology.
	 * 
	 * @param technologyCode Technology Code.
	 * @return a reference to a new filtered <code>ExternalLogin</code> object holding instances for
	 * the requested technology only.
	 */
	public ExternalLogin filterInstancesByTechnology(String technologyCode){
		
		HashMap<String, LoginInstance> filteredInstances = new HashMap<String, LoginInstance>();
		for (LoginInstance loginInstance : m_instances.values()){
			
			// The instance objects are shared with this login, not copied.
			if (loginInstance.technology(technologyCode)){
				
				filteredInstances.put(loginInstance.getKey(), loginInstance);
			}
		}
		
		// The filtered login holds the same user and password but none of the request flags.
		return new ExternalLogin(m_userId, m_userName, m_passwordEncrypted, filteredInstances);
	}
	
	/**
	 * Does an instance with the provided instance Id exist?
	 * 
	 * @param instanceId requested instance id.
	 * @return <code>true</code> if an instance with the requested instance id exists, <code>false</code> otherwise.
	 */
	public boolean containsInstance(String instanceId){
		
		return m_instances.containsKey(instanceId);
	}
	
	/*during server login the password is encrypted as it was received from client, if this is a client login this is the plain text password
	we get and we convert accordingly.*/
	private String getConvertedPassword(String password, boolean passwordIsEncrypted) throws PssInternalException {
		
		try {
			
			if (passwordIsEncrypted) { password = new I3Encrypt().decrypt(password); }
			// Re-encrypts into the internal format that the entitlement server expects in the
			// password field.
			password = new I3Encrypt().encryptI3Internal(password);
			return password;	
		}
		catch (InfraException e) {
			
			InfraException exception = new InfraException(e, "cannot perform login, password conversion failed");
			// A fixed error number that separates a conversion failure from an authentication
			// failure.
			exception.setErrorNumber(17846);
			throw exception;
		}
	}
	
	private void performLogin(String alternativeEncryptionFolder, String serverFullName, int port) throws PssInternalException {
		
		Element response = sendRolesRequest("external-login", getData(), alternativeEncryptionFolder, serverFullName, port);
		// A missing or non-"true" user-authentication value counts as a failed login.
		boolean authentic = Boolean.parseBoolean(response.getChildText("user-authentication"));
		
		if (!authentic) { 
			
			InfraException e = new InfraException(17847, "login failed"); 
			// Callers tell a rejected credential apart from other errors by this marker.
			e.setInternalData(AUTHENTICATION_FAILED, "true");
			throw e;
		}
		
		// Read only after authentication succeeds; a missing user-id throws via the mandatory
		// helper.
		m_userId = XmlUtility.getChildTextMandatoryAsInt(response, "user-id");
		
		setInstances(response);
	}
	
	private void setInstances(Element response){
		
		// A response with no instances leaves the map empty instead of failing.
		if (response.getChild("instances") == null || response.getChild("instances").getChildren("instance") == null){ return; }
		Iterator<?> instancesIterator = response.getChild("instances").getChildren("instance").iterator();
		
		while (instancesIterator.hasNext()) {
			 
			Element instance = (Element) instancesIterator.next();
			LoginInstance loginInstance = new LoginInstance(instance);
			// Instances with the same key replace earlier ones; the last one in the response wins.
			m_instances.put(loginInstance.getKey(), loginInstance);
		}
	}
	
	private Element getData(){
		
		Element data = new Element(REQUEST_DATA);
		data.addContent(new Element("user-name").setText(m_userName));
		data.addContent(new Element("password").setText(m_passwordEncrypted));
		data.addContent(new Element("client-authenticated").setText(Boolean.toString(m_clientAuthenticate)));
		data.addContent(new Element("authenticate-only").setText(Boolean.toString(m_authenticateOnly)));
		// The tag text, including its spelling, is what the server reads, so it must stay as
		// written.
		data.addContent(new Element("check-i3-techonology-admin").setText(Boolean.toString(m_checkI3TechnologyAdmin)));
		return data;
	}
	
	/**
	 * Get user&apos;s id.
	 * 
	 * @return User id.
	 */
	public int getUserId(){
		
		return m_userId;
	}
}
