/*
 * Gathers the connection details an upgrade needs to reach the main server: Tomcat host and port,
 * listener port, admin login name and password, and the proxy's Tomcat URL. Everything is resolved
 * once in the constructor through init, and the getters only return the stored values. The Tomcat
 * port comes from infra/setup.xml, fetched from the main host and port. The host and listener port
 * come straight from the main registry details.
 */
package com.sydalia.shared.util.upgrade;

import com.sydalia.infra.db.DbUser;
import com.sydalia.infra.main.core.registry.MainRegistryDetails;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.files.FilesHandler;
import com.sydalia.shared.util.roles.core.Users;
import com.sydalia.shared.util.xml.XmlBuilder;

import org.jdom.Element;

public class UpgradeProxyParameters
{

	//=========================================================================
	// MEMBERS
	//=========================================================================
	private String m_mainTomcatHost;
	private int m_mainTomcatPort;
	private int m_mainListenerPort;
		
	private String m_loginUser;
	private String m_loginEncryptedPassword;
	private String m_tomcatUrl;
	
	//=========================================================================
	// PUBLIC
	//=========================================================================
	public UpgradeProxyParameters() throws PssInternalException
	{
				
		init();
	}
	
	//=========================================================================
	// PRIVATE
	//=========================================================================
	private void init() throws PssInternalException
	{
		Element setup = getSetupFileFromServer();
		// If setup.xml is absent, the empty <setup> element has no tomcat-port child, so
		// getChildText yields null and Integer.parseInt throws NumberFormatException.
		m_mainTomcatPort = Integer.parseInt(setup.getChildText("tomcat-port"));
		m_mainTomcatHost = MainRegistryDetails.getInstance().getMainHost();
		
		m_mainListenerPort = MainRegistryDetails.getInstance().getMainPort();
		
		// The admin's key from Users is used to load the matching DbUser record, which supplies
		// both login fields.
		int adminUserId = Users.loadUserByName("admin", true).getKey();
		DbUser dbUser = DbUser.loadById(adminUserId, true);
		m_loginUser = dbUser.getName();
		// The password is kept exactly as DbUser.getPassword returns it and is exposed unchanged
		// through getLoginEncryptedPassword.
		m_loginEncryptedPassword = dbUser.getPassword(); 
		
		m_tomcatUrl = RegisteredProductInfrastructure.TYPE_FOCAL.getProxyAnywhereInDb().getUrl();
	}

	private Element getSetupFileFromServer() throws PssInternalException
	{
		String mainHost = MainRegistryDetails.getInstance().getMainHost();
		int mainPort = MainRegistryDetails.getInstance().getMainPort();
		
		FilesHandler handler = new FilesHandler(mainHost, mainPort);
		// Default used when the file is missing, so this method returns a non-null element in both
		// cases.
		Element setup = new Element("setup");
		if (handler.fileExists("infra/setup.xml"))
		{			
			setup = new XmlBuilder(handler.getFileInputStream("infra/setup.xml")).getRoot();
		}
		
		return setup;		
	}

	//=========================================================================
	// GETTERS
	//=========================================================================
	public String getTomcatHost()
	{
		return m_mainTomcatHost;
	}
	
	public int getTomcatPort()
	{
		return m_mainTomcatPort;
	}
	
	public int getListenerPort()
	{
		return m_mainListenerPort;
	}
	
	
	public String getLoginUser()
	{
		return m_loginUser;
	}
	
	public String getLoginEncryptedPassword()
	{
		return m_loginEncryptedPassword;
	}
	
	public String getTomcatUrl()
	{
		return m_tomcatUrl;
	}
	
}
