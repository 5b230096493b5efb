/*
 * Turns a target host and port into a new framework. It resolves or creates the server record,
 * installs or reuses the i3fp listener there and copies the LDAP login settings to it. It then
 * attaches the host as a proxy, copies distribution, version and update records, and runs the
 * framework setup process. performRequest sets the order, and loadInput must run first because
 * nearly every helper reads m_i3fpServer and m_i3fpPort. Action items from the attach and the
 * setup process collect in m_items and are returned to the GUI.
 */
package com.sydalia.infra.main.requests.installer;

import com.sydalia.infra.actionitem.core.ActionItems;
import com.sydalia.infra.communication.services.ListenerIdCheck;
import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbInstallations;
import com.sydalia.infra.db.DbInstances;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.db.DbUpdate;
import com.sydalia.infra.db.DbUpdates;
import com.sydalia.infra.files.core.TransferredFiles;
import com.sydalia.infra.files.core.distribution.DistributionSource;
import com.sydalia.infra.files.core.transferred.TransferredFile;
import com.sydalia.infra.main.MainLogger;
import com.sydalia.infra.main.core.attach.Attach;
import com.sydalia.infra.main.core.registry.MainRegistrySettings;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.parameters.ParametersXml;
import com.sydalia.infra.renamemove.core.files.RemoteFolder;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.EntryActionItems;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.entities.EntityInstallation;
import com.sydalia.infra.setup.core.entities.EntityServer;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessDummy;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.mode.FactorySetupMode;
import com.sydalia.infra.update.core.UpdatesCache;
import com.sydalia.infra.update.core.version.UpdateVersion;
import com.sydalia.shared.util.communication.ClientData;
import com.sydalia.shared.util.communication.ClientRequestor;
import com.sydalia.shared.util.communication.CommunicationException;
import com.sydalia.shared.util.communication.CommunicationVerifier;
import com.sydalia.shared.util.encryption.I3Encrypt;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.files.FileExtractEventType;
import com.sydalia.shared.util.files.FilesHandler;
import com.sydalia.shared.util.registry.QuickRegistry;
import com.sydalia.shared.util.registry.RegistryRequestBuilder;
import com.sydalia.shared.util.requests.Requestor;
import com.sydalia.shared.util.requests.progress.GuiApiProgress;
import com.sydalia.shared.util.requests.progress.GuiApiProgressSubComponent;
import com.sydalia.shared.util.time.EnhancedTime;
import com.sydalia.shared.util.xml.XmlUtility;

import java.util.Random;

import org.jdom.Document;
import org.jdom.Element;

/**
 * An "install-new-framework" request. This request gets the i3fp target server
 * details from the framework parameters, installs i3fp on it, attaches it and
 * then runs the framework setup process.
 * 
 */
public class RequestInstallNewFramework extends GuiApiProgress
{
	public static final String REQUEST_TYPE = "install-new-framework";
	
	/**
	 * File names starting with this prefix are the only transferred files that transferI3fpFiles
	 * marks for extraction.
	 */
	public static final String I3_PACKAGE_PREFIX = "psin_i3fp";
	
	/**
	 * Progress weights for each phase: each one is either given to a GuiApiProgressSubComponent or
	 * passed to updateProgress, all reported against PROGRESS_ALL.
	 */
	private static final int PROGRESS_SERVER = 10;
	private static final int PROGRESS_FILES = 60;
	private static final int PROGRESS_I3FP = 10;
	private static final int PROGRESS_FW = 100;
	private static final int PROGRESS_ATTACH = 50;
		
	private static final int PROGRESS_ALL = 231;
		
	/**
	 * Set only after installServerSetup has run in this request; it makes installI3fp push the
	 * files even when the listener already reports i3fp.
	 */
	private boolean m_serverInstalled;
	/**
	 * Physical host name and listener port read from the input; they are the key for every
	 * getServer lookup and every remote call.
	 */
	private String m_i3fpServer;
	private int m_i3fpPort;
	/**
	 * Collects action items from the attach and the setup process; created fresh for each request.
	 */
	private ActionItems m_items;

	public void performRequest(final Element input, final Element response) 
		throws Throwable
	{
		updateProgress(this, 0, PROGRESS_ALL, "initialize all"); 
		
		m_items = new ActionItems();
		
		// Mandatory operator id, passed on to both the server setup and the framework setup.
		int operatorId = XmlUtility.getChildTextMandatoryAsInt(input, "login-user-id");
				
		Parameters parameters = ParametersXml.produce(input);
		loadInput(parameters);
				
		DbProxy proxy = null;
		// Must be decided before installServer, which may create the record. For example, an
		// existing record with a focal installation is kept, while a record created here is
		// removed in the finally block below.
		boolean serverMustBeRemoved = isServerRemoveRequired();
		m_serverInstalled = false;
		DbServer server = installServer(parameters, operatorId);
		
		// The finally block removes the server entity even if the i3fp install, the LDAP copy or
		// the attach throws.
		try
		{			
			// i3fp + attach
			installI3fp(server);
			
			// poll copy ldap settings
			
			long startTime = System.currentTimeMillis();
			// Compared with differences of System.currentTimeMillis, so the setting is read as
			// milliseconds.
			long timeout = MainRegistrySettings
				.getInstance().getSettingLong("i3fp-startup-timeout");
			
			// Only CommunicationException is retried, once a second, until the timeout; other
			// exceptions leave at once. attach runs only after the LDAP copy has succeeded, and
			// the loop leaves only through break or a throw.
			while (true)
			{
				try
				{
					copyLdapSettings();
				}
				catch (CommunicationException e)
				{
					long trialTime = System.currentTimeMillis() - startTime;
					if (trialTime < timeout)
					{
						MainLogger.getLogger()
							.fine("ignoring error and waiting", e);
						EnhancedTime.sleep(1000L);
						continue; 
					}
					
					// Rethrows the last communication error unchanged once the timeout has passed.
					throw e;
				}
				
				proxy = attach();
				break;
			}
		}
		finally
		{
			if (serverMustBeRemoved)
				new EntityServer(server).remove(true, true);
		}
		
		DistributionSource.getInstance().copyForNewFw(proxy);
		
		// Runs before the cache is cleared, so it reads the main version from the current
		// UpdatesCache.
		updateVersion();
		
		copyUpdates(proxy);
		
		// Cleared after the version and update records change, so later readers reload them.
		UpdatesCache.clearCache();
		
		// The framework setup process reads the proxy created by the attach from this parameter.
		parameters.setParameter("detected-proxy-id", proxy.getId()); // for fw process
		installFw(parameters, operatorId);
			
		m_items.saveToSession(this);
		EntryActionItems.addActionItemsForGuiInResponse(m_items, response);
		
		updateProgressCompleted(this);
	}
	
	/**
	 * Returns false only when a server record already exists and has a focal installation; a
	 * missing record or one without focal gives true.
	 */
	private boolean isServerRemoveRequired() throws PssInternalException
	{
		// only if not already installed server for focal
	    
	    DbServer server = getServer(false);
	    if (server == null)
	        return true;
	    
	    if (RegisteredProductInfrastructure.TYPE_FOCAL.isInstalled(server, false))
	        return false;
	    
	    return true;
	}
	
	/**
	 * Copies every update record of the main server to the focal server of the new proxy, each
	 * marked completed, so the new framework counts as already updated.
	 */
	private void copyUpdates(final DbProxy proxy) throws PssInternalException
	{
		// from main to proxy
        
        DbServer server = RegisteredProductInfrastructure.TYPE_FOCAL
            .getInstalledDbServer(proxy);
        DbServer mainServer = RegisteredProductInfrastructure.TYPE_MAIN
            .getInstalledDbServer();
        
        DbUpdates updates = DbUpdates.loadByServerSortedByTimeStartingFromNewest(
            mainServer);
        for (DbUpdate update : updates)
        {
        	DbUpdate copyUpdate = new DbUpdate(
        		server, update.getUpdateId(), true);
        	copyUpdate.setCompleted(true);
        	copyUpdate.addOrUpdate();
        }
	}
		
	/**
	 * Reads the local registry subtree under the ldap key and sends it as a branch under the login
	 * key to the target listener. It fails with CommunicationException while the listener is not
	 * reachable, and performRequest retries that case.
	 */
	private void copyLdapSettings() throws PssInternalException
	{
		RegistryRequestBuilder builder = new RegistryRequestBuilder();
		
		// now copy ldap settings to the new framework
		
		String fullKey1 = "/registry/products/infrastructure/login/";
		String fullKey2 = fullKey1 + "ldap/";
		
		builder.addSetBranch(1, fullKey1, QuickRegistry.getTree(fullKey2));
		builder.sendRequestToServer(m_i3fpServer, m_i3fpPort);
	}

	/**
	 * The port key is built from the host name: for host "hostA" it is
	 * "server-machine-port-hostA". Both values are mandatory.
	 */
	private void loadInput(final Parameters parameters) throws PssInternalException
	{
		m_i3fpServer = parameters.getParameterValue(
			"i3fp-server-machine-name", true);
		String portKey = "server-machine-port-" + m_i3fpServer;
		m_i3fpPort = parameters.getParameterValueAsInteger(portKey, true);
	}
		
	/**
	 * Attaches the target with fixed admin credentials, encrypted with I3Encrypt, and adds the
	 * attach's action items to m_items.
	 */
	private DbProxy attach() throws PssInternalException
	{	
		GuiApiProgressSubComponent subProgress =
			new GuiApiProgressSubComponent(this, PROGRESS_ATTACH, "attach");
		
		String userName = "admin";
		String encryptedPassword = new I3Encrypt().encrypt("admin");
		
		Attach attach = new Attach(subProgress, m_i3fpServer, m_i3fpPort, 
			null, null, userName, encryptedPassword, false, false, null);
		m_items.add(attach.invoke(false));
		
		// remove the BA installation that the attach added
		
		DbProxy proxy = attach.getAddedProxy();
		// The attach adds a BA installation for the target host on the new proxy; it is removed
		// here, before the proxy is returned.
		new EntityInstallation(proxy, m_i3fpServer, 
			RegisteredProductInfrastructure.TYPE_BA).remove(true);
		
		return attach.getAddedProxy();
	}
		
	/**
	 * Sets the version of every installation on the target server to the main server's version;
	 * the server record must exist by now.
	 */
	private void updateVersion() throws PssInternalException
	{
		UpdateVersion mainVersion = UpdatesCache
		    .getServersVersions(false).getMainServerVersion();
		
		for (DbInstallation installation : getServer(true).getInstallations(false))
		{
			installation.setVersion(mainVersion.toString());
			installation.update();
		}
	}
	
	/**
	 * Runs the setup process with the request's own parameters, including detected-proxy-id set by
	 * performRequest, and keeps its action items.
	 */
	private void installFw(final Parameters parameters, final int operatorId)
		throws PssInternalException
	{
		GuiApiProgressSubComponent subProgress =
			new GuiApiProgressSubComponent(this, PROGRESS_FW, "fw process");
		
		parameters.setParameter("packages-clean", false);
		SetupProcess fwProcess = SetupProcess.produceAndRun(parameters, subProgress,
				 operatorId, false);
		
		m_items.add(fwProcess.getActionItems());
	}
	
	/**
	 * With mustExist false, the callers treat a null result as "no record for this host and port".
	 */
	private DbServer getServer(boolean mustExist) throws PssInternalException
	{
		return DbServer.loadByFullNameAndPort(
		    m_i3fpServer, m_i3fpPort, false, mustExist);
	}
	
	private DbServer installServer(final Parameters parameters, final int operatorId)
		throws Throwable
	{
	    // 1. if server object already exists and has a listener, use it.
	    // 2. otherwise use its name, or a new unique alias.
	    // 3. if an i3fp listener is already running, add the server object
	    //    without setup; otherwise install the server by setup.
		
	    DbServer server = getServer(false);
	    String name;
	    
	    if (server != null)
	    {
	        verifyServerOkForFwInstallation(server);
	        
	        if (RegisteredProductInfrastructure.containsListener(server, false))
	            return server;
	        
	        name = server.getName();
	    }
	    else
	    {
		    while (true)
		    {
		        // Draws random aliases such as "fwserver-12345" until no server with that name
		        // exists.
		        name = "fwserver-" + Math.abs(new Random().nextInt());
		        
		        if (DbServer.loadByNameGlobal(name, true, false) == null)
		            break;
		    }
	    }
	    
		// A running i3fp listener needs only the database records, so no setup is run.
		if (isAlreadyI3fp())
		{
			return addServerWithoutSetup(name);
		}
			
		// Runs before the server setup; deleteI3fpXml itself decides whether anything is deleted.
		deleteI3fpXml();
		installServerSetup(parameters, operatorId, name);
		
		DbServer fwServer = getServer(true); // will be created now
		
		return fwServer;
	}
	
	/**
	 * Creates the server entity under the main proxy, with the alias as its name and the host as
	 * its physical name. The OS is read over the listener port, and a BA installation record is
	 * added.
	 */
	private DbServer addServerWithoutSetup(final String name)
		throws PssInternalException
	{
		EntityServer entityServer = new EntityServer(
			RegisteredProductInfrastructure.TYPE_MAIN.getProxy(), 
			name,
			m_i3fpServer);
		
	    DbServer server = entityServer.addByGetOs(m_i3fpPort, true);
	    
	    new EntityInstallation(server, RegisteredProductInfrastructure.TYPE_BA).add();
	    
	    return server;
	}
	
	/**
	 * Any failure to verify the listener counts as "not i3fp"; otherwise ListenerIdCheck decides.
	 */
	private boolean isAlreadyI3fp() throws PssInternalException
	{
		try
		{
			new CommunicationVerifier().verifyListener(m_i3fpServer, m_i3fpPort, 
				true, true);
		}
		catch (Exception e)
		{
			MainLogger.getLogger().fine("assuming not i3fp", e);
			return false;
		}
		
		ListenerIdCheck idCheck = new ListenerIdCheck(m_i3fpServer, m_i3fpPort);
		return idCheck.isI3fp();
	}
	
	/**
	 * Builds new server-setup parameters keyed by the alias and copies the per-machine flags,
	 * which the framework parameters key by physical host. For example,
	 * "server-machine-flavor-hostA" becomes "server-machine-flavor-fwserver-42".
	 */
	private void installServerSetup(final Parameters fwParameters, 
			final int operatorId, final String handleName)
		throws PssInternalException
	{
		Parameters parameters = new Parameters();
		parameters.setParameter("setup-process", "server");
		
		// setup for server mode
				
		parameters.setParameter("handle-server-machine-name", handleName);
		parameters.setParameter("server-machine-physical-name-" + handleName, m_i3fpServer);
		parameters.setParameter("server-machine-port-" + handleName,  m_i3fpPort);
		parameters.setParameter("setup-mode", FactorySetupMode.INSTALL);
		parameters.setParameter("server-machine-remote-crypt-update-" + handleName, true);
		
		// copy specific server flags, such as flavor, ssl port
		
		String flavor = fwParameters.getParameterValue("server-machine-flavor-" + m_i3fpServer, true);
		parameters.setParameter("server-machine-flavor-" + handleName, flavor);
		
		boolean listenOnAnyInterface = fwParameters.getParameterValueAsBooleanWithDefault(
			"server-machine-bind-listener-address-" + m_i3fpServer, false);
		parameters.setParameter("server-machine-bind-listener-address-" + handleName, listenOnAnyInterface);
		
		boolean consumer = fwParameters.getParameterValueAsBooleanWithDefault(
			"server-machine-consumer-mode-" + m_i3fpServer, false);
		parameters.setParameter("server-machine-consumer-mode-" + handleName, consumer);
		// A consume target is copied only in consumer mode and only when one was given.
		if (consumer)
		{
			String consumeTarget = fwParameters.getParameterValue(
				"server-machine-consume-target-" + m_i3fpServer, false);
			if (consumeTarget != null)
				parameters.setParameter("server-machine-consume-target-" + handleName, consumeTarget);
		}
		
		boolean useSsl = fwParameters.getParameterValueAsBooleanWithDefault(
			"server-machine-ssl-" + m_i3fpServer, false);
		parameters.setParameter("server-machine-ssl-" + handleName, useSsl);
		
		int sslPort = fwParameters.getParameterValueAsIntegerWithDefault(
			"server-machine-ssl-port-" + m_i3fpServer, 443);
		parameters.setParameter("server-machine-ssl-port-" + handleName, sslPort);
		
		DbProxy proxy = RegisteredProductInfrastructure.TYPE_MAIN.getProxy();
		parameters.setParameter("detected-proxy-id", proxy.getId());
		
		parameters.setParameter("packages-clean", false);
		
		GuiApiProgressSubComponent subProgress =
			new GuiApiProgressSubComponent(this, PROGRESS_SERVER, "server process");
		
		SetupProcess.produceAndRun(parameters, subProgress, operatorId, false);
		
		// Set only after the setup process returns without throwing.
		m_serverInstalled = true;
	}
	
	/**
	 * Each failed check throws through errorServerNotForFwInstallation. A server with a listener
	 * passes only with exactly one infrastructure installation of type BA or focal.
	 */
	private void verifyServerOkForFwInstallation(final DbServer server)
	    throws PssInternalException
	{
	    // server candidate must have no instances and either no listener
	    // or a single infrastructure BA or focal installation
	    
	    DbInstances instances = DbInstances.loadByServer(server, true);
	    if (instances.size() > 0)
	        errorServerNotForFwInstallation();
	    
	    if (!RegisteredProductInfrastructure.containsListener(server, false))
	        return;
	    
	    DbInstallations installations = server.getInstallations(true);
	    if (installations.size() != 1)
	        errorServerNotForFwInstallation();
	    
	    DbInstallation installation = installations.getFirst();
	    if (!installation.getProduct().getProductCode()
	    	.equals(RegisteredProductInfrastructure.PRODUCT_CODE))
	    	errorServerNotForFwInstallation();
	    
        if (installation.getType().getInstallationCode()
        	.equals(RegisteredProductInfrastructure.INSTALLATION_BA))
            return;

        if (installation.getType().getInstallationCode()
        	.equals(InstallationCode.FOCAL))
            return;
	    
	    errorServerNotForFwInstallation();
	}
	
	/**
	 * Always throws, with error number 17525 and the host name as the "server" parameter.
	 */
	private void errorServerNotForFwInstallation() throws PssInternalException
	{
	    InfraException e = new InfraException(null, "server not valid");
	    e.setErrorNumber(17525);
	    e.setParameter("server", m_i3fpServer);
	    throw e;
	}
		
	private void installI3fp(final DbServer server) throws Throwable
	{
		ListenerIdCheck idCheck = new ListenerIdCheck(m_i3fpServer, m_i3fpPort);
		
		// The files and the switch are skipped only when the listener already reports i3fp and no
		// server setup ran in this request; the wait always runs.
		if (m_serverInstalled || (!idCheck.isI3fp()))
		{
			createCommunicationFirstStart(server);
			deleteI3fpXml();
			transferI3fpFiles(server);
			installI3fpSwitch();
		}
		installI3fpWait();
		
		updateProgress(this, PROGRESS_I3FP, "i3fp install");
	}
	
	/**
	 * Does nothing if the marker file already exists on the server. Otherwise it pulls the etc
	 * folder, creates the marker with timestamp data in the local copy and pushes the folder back.
	 */
	private void createCommunicationFirstStart(final DbServer server)
		throws PssInternalException
	{
		FilesHandler handler = new FilesHandler(server);
		String path = "./products/i3fp/security/etc/first_start_communication";
		if (handler.fileExists(path))
			return;
		
		RemoteFolder folder = new RemoteFolder(server, "./products/i3fp/security/etc");
		String localFolder = folder.pull();
			
		// The marker's full relative path is appended under the local folder returned by pull.
		new EnhancedFile(localFolder + "/" + path).createWithTimestampData();
		
		folder.pushToServer(server, true);
	}
			
	/**
	 * Tries an encrypted ping first, then an unencrypted one. If neither answers, nothing is
	 * deleted. If the listener is already i3fp, the file is kept; otherwise i3fp.xml is deleted,
	 * in install-key mode when only the unencrypted ping worked.
	 */
	private void deleteI3fpXml() throws PssInternalException
	{
		boolean encrypt = true;
		if (!checkPing(encrypt))
		{
			encrypt = false;
			if (!checkPing(encrypt))
				return; // we don't delete the xml
		}
		
		ListenerIdCheck idCheck = new ListenerIdCheck(m_i3fpServer, m_i3fpPort);
		if (idCheck.isI3fp())
			return;
		
		String path = "infra/listener/etc/i3fp.xml";
		FilesHandler handler = new FilesHandler(m_i3fpServer, m_i3fpPort);
		handler.setInstallKeyMode(!encrypt);
		if (handler.fileExists(path))
			handler.deleteFile(path);
	}
	
	/**
	 * Any exception counts as a failed ping; it is logged at fine level and false is returned.
	 */
	private boolean checkPing(boolean encrypt) throws PssInternalException
	{
		CommunicationVerifier verifier = new CommunicationVerifier();
		try
		{
			verifier.verifyListener(m_i3fpServer, m_i3fpPort, true, encrypt);
			return true;
		}
		catch (Exception e)
		{
			MainLogger.getLogger().fine("ping failed with encrypt=" + encrypt, e);
			return false;
		}
	}
		
	/**
	 * Takes the focal component's file list through a dummy setup process and transfers it through
	 * the main proxy with the PROGRESS_FILES weight.
	 */
	private void transferI3fpFiles(final DbServer server) throws PssInternalException
	{
		ComponentInstallation componentInstallation = 
			new ComponentInstallation(RegisteredProductInfrastructure.TYPE_FOCAL, 
				server);
		TransferredFiles files = componentInstallation.getTransferredFiles(
			new SetupProcessDummy(null));
		
		for (TransferredFile file : files.getAll())
		{
			if (file.getFileName().startsWith(I3_PACKAGE_PREFIX))
				file.setExtract(true);
		}
		
		files.prepareAndTransfer(this, PROGRESS_FILES, 
			FileExtractEventType.INSTALL, 
			RegisteredProductInfrastructure.TYPE_MAIN.getProxy()); 
	}
	
	/**
	 * Sends the switch request with a placeholder document. Any failure is logged and ignored, and
	 * installI3fpWait then checks that the listener comes up.
	 */
	private void installI3fpSwitch() throws PssInternalException
	{
		ClientRequestor requestor = new ClientRequestor(
				"in-switch-to-i3fp", m_i3fpServer, m_i3fpPort); 
                
		ClientData data = new ClientData(new Document(new Element("dummy")));
		try
		{
			data = requestor.sendAndReceive(data);
		}
		catch (Exception e)
		{
			MainLogger.getLogger().fine("ignoring error", e);
		}
	}
	
	/**
	 * Unlike the LDAP loop, every exception is retried here, once a second, until the timeout. The
	 * last error is then wrapped in an InfraException.
	 */
	private void installI3fpWait() throws PssInternalException
	{	
		// need to wait for i3fp to finish starting
		
		long startTime = System.currentTimeMillis();
		long timeout = MainRegistrySettings
			.getInstance().getSettingLong("i3fp-startup-timeout");
		
		while (true)
		{
			try
			{
				installI3fpWaitOnce();
				return;
			}
			catch (Exception e)
			{
				long trialTime = System.currentTimeMillis() - startTime;
				if (trialTime < timeout)
				{
					MainLogger.getLogger().fine("ignoring error and waiting", e);
					EnhancedTime.sleep(1000L);
					continue;
				} 
				
				throw new InfraException(e, "i3fp not started");
			}
		}
	}
	
	/**
	 * RequestVerifyMainReady throws until main has initialized, so this call fails until the
	 * listener is ready.
	 */
	private void installI3fpWaitOnce() throws PssInternalException
	{
		Requestor requestor = new Requestor(
			"in-main-simple-handler",
			m_i3fpServer, m_i3fpPort);		
		requestor.addRequest(RequestVerifyMainReady.REQUEST_TYPE);
		requestor.sendRequests();
	}

}
