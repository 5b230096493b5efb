/*
 * Command-line driver run on a template-listener machine to finish its installation and register
 * it centrally. It prepares setup.xml and resolves the server alias, full name and port from
 * overrides or local defaults. It then starts the listener, applies the password encryption,
 * verifies the encrypted link, authenticates, and sends one dormant-install request carrying those
 * values. The three fields are filled by the resolve steps before the request is built, so that
 * order must hold. Success or failure is recorded as indicator files under infra/dormant.
 */
package com.sydalia.infra.cli.drivers.install.dormant;

import com.sydalia.infra.cli.CliLogger;
import com.sydalia.infra.cli.core.CliParameters;
import com.sydalia.infra.cli.drivers.ScriptDriver;
import com.sydalia.infra.cli.drivers.install.DriverServer;
import com.sydalia.infra.communication.services.CacheUpdate;
import com.sydalia.infra.db.manage.PmdbManager;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.components.installers.server.SetupFile;
import com.sydalia.infra.setup.core.dormant.DormantOverride;
import com.sydalia.infra.setup.core.dormant.DormantSettings;
import com.sydalia.shared.util.communication.CommunicationVerifier;
import com.sydalia.shared.util.communication.SiteConfigParms;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.files.LocalFilesUtility;
import com.sydalia.shared.util.requests.Requestor;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.jdom.Element;

public class DriverDormantInstall extends ScriptDriver
{

	private String m_serverAlias;
	private String m_serverFullName;
	private int m_port;

	/**
	 * The usual up-front authentication and permission checks are turned off. doWorkWrapped calls
	 * authenticateAndCheckPermissions itself, once the listener and communication are up.
	 */
	@Override
	protected boolean isAuthenticationRequired()
	        throws PssInternalException
	{
		return false;
	}

	@Override
	protected boolean isPermissionsCheckRequired()
	        throws PssInternalException
	{
		return false;
	}

	@Override
	public void doWork()
	        throws PssInternalException
	{
		try
		{
			// A stale fail marker from an earlier run is removed first, so a successful rerun does
			// not leave fail.ind behind.
			new File("./infra/dormant/fail.ind").delete();
			doWorkWrapped();
			new EnhancedFile("./infra/dormant/complete.ind").createWithTimestampData();
		}
		catch (Throwable e)
		{
			// Every Throwable, errors included, first writes the fail marker and then becomes an
			// InfraException, so callers see a single exception type.
			new EnhancedFile("./infra/dormant/fail.ind").createWithTimestampData();
			InfraException infraException = new InfraException(e, "installation failed");
			throw infraException;
		}
	}

	private void doWorkWrapped()
	        throws PssInternalException
	{
		PmdbManager.setReadyForce();
		handleRerun();
		DormantOverride override = new DormantOverride();
		getServerAlias(override);
		getServerFullName(override);
		// handlePort must run after handleRerun, since it reads or rewrites the setup.xml that
		// handleRerun places in the working folder.
		handlePort(override);
		DormantSettings settings = new DormantSettings();
		// The proxy address and alias are pushed into the site config before the listener starts
		// and again after the communication cache refresh. This needs m_serverAlias to be set
		// already.
		updateProxyAddress(settings);
		DriverServer.installListenerAndWait();
		handleCrypt();
		new CacheUpdate().refreshCommunication();
		updateProxyAddress(settings);
		checkEncryption();
		// Authentication happens only here, after the encrypted link has been verified.
		authenticateAndCheckPermissions();
		sendDormantInstall(override, settings);
	}

	private void checkEncryption()
	        throws PssInternalException
	{
		SiteConfigParms parms = new SiteConfigParms();
		CommunicationVerifier verifier = new CommunicationVerifier();
		// The first check, with its last flag false, propagates any failure unchanged. Only the
		// second check, with its last flag true, is wrapped with the explanatory message and error
		// number -99.
		verifier.verifyListener(parms.getI3FPServerAddress(), parms.getI3FPServerPort(), true, false);
		try
		{
			verifier.verifyListener(parms.getI3FPServerAddress(), parms.getI3FPServerPort(), true, true);
		}
		catch (Exception e)
		{
			String message = "Unable to send request to Precise FocalPoint. " +
			        "This might be cause since the node was attached to a different node, or since the communication encryption was changed. " +
			        "Recreate the template listener and try again";
			InfraException error = new InfraException(e, message);
			error.setErrorNumber(-99);
			error.setParameter("error", message);
			throw error;
		}
	}

	private void handleCrypt()
	        throws PssInternalException
	{
		// The clear password is read under the clear name derived from the encrypted
		// template-listener password parameter. It falls back to the same fixed literal that
		// DriverDormantPrepare encrypts into setup.xml.
		Parameters parameters = new CliParameters(getArguments()).toParameters();
		String encrtypedParameterName = "server-machine-security-encrypted-password-template-listener";
		String clearParameterName = Parameters.getClearParameterName(encrtypedParameterName);
		String clearPassword = parameters.getParameterValueWithDefault(clearParameterName, "ABCDabcd");
		DriverServer.extricateCrypt(clearPassword);
	}

	private void handleRerun()
	        throws PssInternalException
	{
		// in case we are running a second time.
		if (new File("setup.xml").exists())
		{
			return;
		}
		// On a first run setup.xml exists only under infra, so it is copied into the working
		// folder. A rerun finds the working copy and keeps it, so a port written by handlePort
		// survives. If neither copy exists, the install stops.
		if (!new File("infra/setup.xml").exists())
		{
			InfraException e = new InfraException(null, "setup.xml file is missing");
			throw e;
		}
		new LocalFilesUtility().copyFile("infra/setup.xml", "setup.xml");
	}

	private void updateProxyAddress(DormantSettings settings)
	{
		SiteConfigParms.manualUpdate(settings.getProxyAddress(), settings.getProxyPort(), m_serverAlias);
	}

	private void sendDormantInstall(DormantOverride override, DormantSettings settings)
	        throws PssInternalException
	{

		Requestor requestor = new Requestor("in-setup-simple");
		requestor.addRequest("dormant-install", getRequestContent(override, settings));
		// The main-thread flag is cleared only while the requests are sent and is restored in
		// finally, even if sending throws.
		MainThread.setMainThread(false);
		try
		{
			requestor.sendRequests();
		}
		finally
		{
			MainThread.setMainThread(true);
		}
		Element response = requestor.getFirstResponse();
		// The response must contain action-items-exist; when it is true, only a notice is logged.
		boolean actionItems = XmlUtility.getChildTextMandatoryAsBoolean(response, "action-items-exist");
		if (actionItems)
		{
			CliLogger.infoActionItemsWereIssued();
		}
	}

	private Element getRequestContent(DormantOverride override, DormantSettings settings)
	        throws PssInternalException
	{
		// The request body holds the override and settings file contents, then version, user id,
		// alias, full name and port. The last three come from fields filled earlier in
		// doWorkWrapped.
		Element root = new Element("root");
		root.addContent(override.getAllFile());
		root.addContent(settings.getAllFile());
		root.addContent(new Element("version").setText("9.6.3.000"));
		root.addContent(new Element("user-id").setText(Integer.toString(getUserId())));
		root.addContent(new Element("server-alias").setText(m_serverAlias));
		root.addContent(new Element("server-full-name").setText(m_serverFullName));
		root.addContent(new Element("server-port").setText(Integer.toString(m_port)));
		return root;
	}

	@SuppressWarnings("deprecation")
	private void handlePort(DormantOverride override)
	        throws PssInternalException
	{
		SetupFile setupFile = new SetupFile("setup.xml");
		// Without an override, the port is read from setup.xml. With one, the override wins and is
		// written back into setup.xml so later readers agree.
		if (override.getServerPort() == null)
		{
			m_port = setupFile.getPort();
		}
		else
		{
			m_port = override.getServerPort();
			setupFile.setPort(m_port);
			setupFile.create("setup.xml");
		}
	}

	private void getServerAlias(DormantOverride override)
	        throws PssInternalException
	{
		m_serverAlias = override.getServerAlias();
		if (m_serverAlias == null)
		{
			try
			{
				// Without an override alias, the local host name is used; a failed lookup becomes
				// an InfraException.
				m_serverAlias = InetAddress.getLocalHost().getHostName();
			}
			catch (UnknownHostException e)
			{
				throw new InfraException(e, "unable to get local host name");
			}
		}
		// Both the override value and the host name pass through EnhancedString.lower.
		m_serverAlias = EnhancedString.lower(m_serverAlias);
	}

	private void getServerFullName(DormantOverride override)
	        throws PssInternalException
	{
		m_serverFullName = override.getServerFullName();
		if (m_serverFullName == null)
		{
			// Falls back to the alias, so getServerAlias must have run first.
			m_serverFullName = m_serverAlias;
		}
		m_serverFullName = EnhancedString.lower(m_serverFullName);
	}

}
