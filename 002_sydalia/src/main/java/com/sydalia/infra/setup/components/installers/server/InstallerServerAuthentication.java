/*
 * Reapplies a server's service logon settings during edit. The constructor selects the server
 * parameters, and doEdit compares them with the values stored in the server's setup file. When
 * they differ, it sends a change-authentication request to the server's in-services and then
 * restarts the server. Install and uninstall do nothing, and every time estimate is 0.
 */
package com.sydalia.infra.setup.components.installers.server;

import com.sydalia.infra.communication.core.streams.crypt.install.NewServer;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.services.core.ServiceConfiguration;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.installers.InstallerComponent;
import com.sydalia.infra.setup.core.installers.InstallerPriority;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.server.ServerParameters;
import com.sydalia.infra.setup.core.server.ServiceAuthenticationMode;
import com.sydalia.infra.setup.core.types.mode.SetupModeUninstall;
import com.sydalia.infra.setup.core.types.os.flavors.FactoryOsFlavor;
import com.sydalia.shared.util.encryption.I3Encrypt;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.Requestor;

import org.jdom.Element;

/**
 * An installer installing authentication user
 */
public class InstallerServerAuthentication extends InstallerComponent
{
	/**
	 * Set in the constructor: built from a seeded parameter in uninstall mode, otherwise taken
	 * from the process's server list.
	 */
	private ServerParameters m_parameters;
	private DbServer m_dbServer;
	
	/**
	 * Constructor.
	 * @param setupProcess setup process
	 * @param componentInstallation component installation
	 */
	public InstallerServerAuthentication(SetupProcess setupProcess, ComponentInstallation componentInstallation) throws PssInternalException
	{
		super(setupProcess, componentInstallation);
		m_dbServer = componentInstallation.getServer();
		
		// create dummy serverParameters for uninstall.
		if (setupProcess.getMode() instanceof SetupModeUninstall)
		{
			// Uninstall seeds a parameter named after the server so that ServerParameters can be
			// built, e.g. server web1 gets web1-server-machine-name=web1.
			setupProcess.getParameters().setParameter(m_dbServer.getName() + "-server-machine-name", m_dbServer.getName());
			m_parameters = new ServerParameters(setupProcess, m_dbServer.getName() + "-server-machine-name", false);
		}
		else
		{
			m_parameters = setupProcess.getServers().getServerByName(m_dbServer.getName(), true).getParameters();
		}

	}

	/**
	 * Return the priority of the installer.
	 * @return the installer priority
	 */
	protected InstallerPriority getPriority()
	{
		// Same high install priority in every mode.
		return InstallerPriority.INSTALL_HIGH;
	}
	
	
	protected int getTimeEstimationEdit() throws PssInternalException
	{
		return 0;
	}
	

	protected int getTimeEstimationInstall() throws PssInternalException
	{
		return 0;
	}

	protected int getTimeEstimationUninstall() throws PssInternalException
	{
		return 0;
	}

	protected void doInstall() throws PssInternalException
	{
		// nothing to do on install
	}

	protected void doUninstall() throws PssInternalException
	{
		// we don't need to do something here
	}

	protected void doEdit() throws PssInternalException
	{

		// No request is sent and no restart happens unless isRequiredUpdate finds a difference.
		if (isRequiredUpdate()) 
		{
			sendRequestToReinstallServices();
		}
	}
	
	private void sendRequestToReinstallServices() throws PssInternalException
	{
		// Mode, user, encrypted password and domain come from the parameters and are wrapped in a
		// root element as the request body.
		Element configuration = new ServiceConfiguration(m_parameters.getServiceAuthenticationMode().toString(), 
														m_parameters.getServiceAuthenticationUser(), 
														m_parameters.getServiceAuthenticationEncryptedPassword(),
														m_parameters.getServiceAuthenticationDomain()).toXml();
		
		Element info = new Element("root");
		info.addContent(configuration);
		
		Requestor requestor = new Requestor("in-services", m_dbServer.getFullName(), m_dbServer.getPort());
		requestor.addRequest("change-authentication", info);
		requestor.sendRequests();
		// restart server
		NewServer serverOperation = new NewServer(m_dbServer.getName(), m_dbServer.getFullName(), m_dbServer.getPort(), false, null);
		serverOperation.restartServer();
	}
	
	/**
	 * Returns true only for a non-Unix server whose requested mode differs from the setup file's
	 * mode. For a mode other than LOCAL_SYSTEM it is also true when the user, the decrypted
	 * password or the domain differs. A missing requested mode, a missing setup-file mode or any
	 * missing setup-file credential gives false.
	 */
	private boolean isRequiredUpdate() throws PssInternalException
	{
		if (m_dbServer.getOsFlavor().equals(FactoryOsFlavor.UNIX))
		{
			return false;
		}
		
		if (m_parameters.getServiceAuthenticationMode() == null)
		{
			return false;
		}
		
		SetupFile setupFile = new SetupFile(m_dbServer);
		ServiceAuthenticationMode serviceAuthenticationMode = setupFile.getServiceAuthenticationMode();
		if (serviceAuthenticationMode == null)
		{
			return false;
		}

		if (! m_parameters.getServiceAuthenticationMode().equals(serviceAuthenticationMode))
		{
			return true;
		}
		
		// With matching LOCAL_SYSTEM modes, credentials are not compared.
		if (m_parameters.getServiceAuthenticationMode().equals(ServiceAuthenticationMode.LOCAL_SYSTEM))
		{
			return false;
		}
		
		String user = setupFile.getServiceAuthenticationUser();
		String encryptedPassword = setupFile.getServiceAuthenticationEncryptedPassword();
		String domain = setupFile.getServiceAuthenticationDomain();
		
		// Matching modes with an incomplete credential set in the setup file lead to no update.
		if (user == null || encryptedPassword == null || domain == null)
		{
			return false;
		}
		// Both passwords are compared after decryption, so two different encryptions of the same
		// password count as equal.
		String password = new I3Encrypt().decrypt(encryptedPassword);		
		String passwordParameter = new I3Encrypt().decrypt(m_parameters.getServiceAuthenticationEncryptedPassword());
		
		
		if (m_parameters.getServiceAuthenticationUser().equals(user) && 
				passwordParameter.equals(password) &&
				m_parameters.getServiceAuthenticationDomain().equals(domain))
		{
			return false;
		}
		else
		{
			return true;
		}

	}
}
