/*
 * Installs, updates or removes one server and its listener as a component of a setup process. The
 * constructor resolves the Server and merges the setup parameters into its ServerParameters.
 * getTimeEstimationInstall must run before doInstall, because it sets the m_requireInstall and
 * m_requireUpdate flags that doInstall reads. On install, the code copies and runs a
 * self-extracting package over a ServerConnection, waits for the listener, pushes encryption,
 * configuration and password files, then adds or updates the database record and informs through
 * ServerInformer. rollbackWorker undoes the record kept in m_addedServer, and doUninstall removes
 * the server entity only when isUninstallRequired allows it.
 */
package com.sydalia.infra.setup.components.installers.server;

import com.sydalia.infra.actionitem.core.ActionItem;
import com.sydalia.infra.actionitem.core.ActionItemOrigin;
import com.sydalia.infra.communication.services.CacheUpdate;
import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.files.core.TransferredFiles;
import com.sydalia.infra.files.core.distribution.DistributionSource;
import com.sydalia.infra.files.core.transferred.TransferredFile;
import com.sydalia.infra.files.core.transferred.TransferredFileSelfExtract;
import com.sydalia.infra.security.core.ServerCryptExtract;
import com.sydalia.infra.security.core.ServerCryptFileEncryption;
import com.sydalia.infra.security.core.ServerSecurity;
import com.sydalia.infra.setup.SetupLogger;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.components.processes.SetupProcessFramework;
import com.sydalia.infra.setup.components.processes.SetupProcessServer;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.entities.EntityRemoteServer;
import com.sydalia.infra.setup.core.entities.EntityServer;
import com.sydalia.infra.setup.core.installers.InstallerComponent;
import com.sydalia.infra.setup.core.installers.InstallerPriority;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.registry.SetupRegistrySettings;
import com.sydalia.infra.setup.core.server.GetOs;
import com.sydalia.infra.setup.core.server.I3FocalPointFile;
import com.sydalia.infra.setup.core.server.Server;
import com.sydalia.infra.setup.core.server.ServerCheck;
import com.sydalia.infra.setup.core.server.ServerLocator;
import com.sydalia.infra.setup.core.server.ServerParameters;
import com.sydalia.infra.setup.core.server.actions.CheckServerUp;
import com.sydalia.infra.setup.core.types.mode.SetupModeUninstall;
import com.sydalia.infra.setup.core.types.os.flavors.FactoryOsFlavor;
import com.sydalia.infra.setup.core.types.os.flavors.OsFlavor;
import com.sydalia.infra.setup.core.types.os.flavors.OsFlavorWindows;
import com.sydalia.infra.transport.ServerConnection;
import com.sydalia.shared.util.communication.CommunicationVerifier;
import com.sydalia.shared.util.encryption.I3Encrypt;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.files.ConfigFilesUpdater;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.requests.Requestor;
import com.sydalia.shared.util.requests.progress.GuiApiProgress;
import com.sydalia.shared.util.ui.UiMessage;

import java.io.File;

import org.jdom.Element;

/**
 * UNIX/Windows Server Installation/Uninstallation
 */

public class InstallerServer extends InstallerComponent {

	/**
	 * Registry setting name: when it is true, copyAndExtractInstallationFiles also transfers the
	 * local infra/rsa/public_key.rsa into the new installation's infra/rsa folder.
	 */
	public static final String SETTING_COPY_RSA = "copy-rsa-public-key-to-new-ba";
	/**
	 * Registry setting name whose long value is the timeout passed to the transfer of the
	 * self-extracting package.
	 */
	public static final String SETTING_TRANSFER_BA_TIMEOUT = "transfer-ba-timeout";

	/**
	 * Progress weights. The estimate adds TIME_INSTALL (60) only when the listener must be
	 * installed, and TIME_UPDATE (2 + 20 = 22) whenever an update is needed. doInstall reports 60,
	 * 20 and 2 separately, so a full install estimates and reports 82.
	 */
	private static final int TIME_INSTALL = 60;
	private static final int TIME_UPDATE_DB = 2;
	private static final int TIME_UPDATE_CONFIG = 20;
	private static final int TIME_UPDATE = TIME_UPDATE_DB + TIME_UPDATE_CONFIG;

	/**
	 * The server's own parameters with the setup-wide ones merged in; every remote call below
	 * takes its full name and port from here.
	 */
	private ServerParameters m_parameters;
	private Server m_server;
	/**
	 * Written only by the estimation methods and read by doInstall; both default to false, so
	 * doInstall does nothing if no estimate was made.
	 */
	private boolean m_requireInstall;
	private boolean m_requireUpdate;
	/**
	 * The record saved by updateDb. It stays null until then, which makes rollbackWorker return at
	 * once.
	 */
	private DbServer m_addedServer = null;

	/**
	 * Constructor
	 */

	public InstallerServer(SetupProcess setupProcess, ComponentInstallation componentInstallation) throws PssInternalException {
		super(setupProcess, componentInstallation);

		String name = componentInstallation.getServer().getName();
		// In uninstall mode the Server is built from a parameter key set just before. For a server
		// named "alpha", the key is "alpha-server-machine-name" and its value is "alpha".
		if (setupProcess.getMode() instanceof SetupModeUninstall) {
			setupProcess.getParameters().setParameter(name + "-server-machine-name", name);
			m_server = new Server(setupProcess, name + "-server-machine-name", false);
		} else
			m_server = setupProcess.getServers().getServerByName(name, true);
		
		m_parameters = m_server.getParameters();
		// Merges the setup-wide parameters into the server's parameters, so later steps read both
		// through m_parameters.
		m_parameters.update(getSetupProcess().getParameters(), true);
	}

	/**
	 * [see inherited API}
	 * 
	 * @throws PssInternalException
	 */

	protected void doEdit() throws PssInternalException {
		// nothing to do
	}

	/**
	 * Should uninstall be performed?
	 * 
	 * @param setupProcess
	 * @param server
	 * @return - true if uninstall required
	 * @throws PssInternalException
	 */

	public static boolean isUninstallRequired(SetupProcess setupProcess, DbServer server) throws PssInternalException {
		// The checks run in order and the first match decides. The keep-server parameter (default
		// false) blocks removal, and so does any registered product installation on the server.
		// Then the auto-remove-ba registry setting or a server/framework removal process allows
		// removal. Otherwise the result is false.
		if (setupProcess.getParameters().getParameterValueAsBooleanWithDefault("keep-server", false))
			return false;
		
		if (RegisteredProductInfrastructure.containsProductInstallation(server, false))
			return false;

		if (SetupRegistrySettings.getInstance().getSettingBoolean("auto-remove-ba"))
			return true;

		if (isServerRemover(setupProcess))
			return true;
		
		return false;
	}

	/**
	 * Is server removal verb
	 * 
	 * @param setupProcess
	 * @return
	 * @throws PssInternalException 
	 */
	
	public static boolean isServerRemover(SetupProcess setupProcess) throws PssInternalException {
		// Only SetupProcessServer and SetupProcessFramework instances count as removal processes.
		if (setupProcess instanceof SetupProcessServer)
			return true;
		
		if (setupProcess instanceof SetupProcessFramework)
			return true;
		
		return false;
	}

	/**
	 * Perform uninstallation step
	 * 
	 * @throws PssInternalException
	 */

	protected void doUninstall() throws PssInternalException {
		DbServer server = getComponentInstallation().getServer();
		// The record is loaded first, because the uninstall checks and the relay flag read its
		// current state.
		server.load();

		if (isUninstallRequired(getSetupProcess(), server) == false)
			return;

		// realDelete is true only when the check with the true flag finds no product installation;
		// it decides the first argument of EntityServer.remove.
		boolean realDelete = !RegisteredProductInfrastructure.containsProductInstallation(server, true);
		// A relay server is asked to disable relaying before its entity is removed.
		if (server.getRelay())
			sendUpdateRelayDisableRequest(server);
		
		EntityServer serverEntity = new EntityServer(server);
		serverEntity.remove(realDelete, false);
		
		ServerInformer serverInformer = new ServerInformer(server);
		// Informing happens after the removal, so the sync reflects the removed state.
		serverInformer.syncAndinform("UNINSTALL");
	}

	/**
	 * [see inherited API]
	 */

	protected InstallerPriority getPriority() {
		return InstallerPriority.INSTALL_SERVER;
	}

	/**
	 * [see inherited API}
	 * 
	 * @return
	 * @throws PssInternalException
	 */

	protected int getTimeEstimationEdit() throws PssInternalException {
		return 0;
	}

	/**
	 * [see inherited API}
	 * 
	 * @return
	 * @throws PssInternalException
	 */

	protected int getTimeEstimationUninstall() throws PssInternalException {
		return 5;
	}

	/**
	 * [see inherited API}
	 * 
	 * @throws PssInternalException
	 */

	protected int getTimeEstimationInstall() throws PssInternalException {
		// Besides giving the estimate, this sets the flags doInstall depends on. A server the
		// locator already finds is only checked to be up, and both flags become false, giving 0.
		// Otherwise an update is required, costing 22 plus the listener install cost.
		int time = 0;
		if (foundInDbWithBa()) {
			verifyExistingServerUp();
			m_requireInstall = false;
			m_requireUpdate = false;
		} else {
			m_requireUpdate = true;
			time += TIME_UPDATE;
			m_parameters.getPort(true);
			time += getTimeEstimationInstallReal();
		}
		
		return time;
	}

	/**
	 * Check for real installation requirement
	 * 
	 * @return
	 * @throws PssInternalException
	 */

	private int getTimeEstimationInstallReal() throws PssInternalException {
		int time = 0;
		// A null ping result means something answers, so no install is needed and only the
		// listener check runs. A failed ping means an install is needed: the port must be free and
		// the install parameters must exist. For an unreachable host this returns 60, so the total
		// is 82.
		ServerCheck check = new ServerCheck(m_parameters.getFullName(), m_parameters.getPort(true));
		PssInternalException result = check.checkPing();
		if (result == null) {
			m_requireInstall = false;
			check.verifyListenerFree();
		} else {
			m_requireInstall = true;
			check.verifyPortFree();
			time += TIME_INSTALL;
			m_parameters.verifyExistForInstall();
		}
		
		return time;
	}

	/**
	 * Is server known by frame?
	 * 
	 * @return
	 * @throws PssInternalException
	 */

	private boolean foundInDbWithBa() throws PssInternalException {
		// Looks the server up by name, full name and port through the process's proxy; any
		// non-null DbServer counts as found.
		ServerLocator serverLocator = new ServerLocator(m_parameters.getName(), m_parameters.getFullName(), m_parameters.getPort(false), true, true, true, false, getSetupProcess().getProxy());
		DbServer server = serverLocator.locate();
		if (server != null)
			return true;
		
		return false;
	}

	/**
	 * Verify that server is up
	 * 
	 * @throws PssInternalException
	 */

	private void verifyExistingServerUp() throws PssInternalException {
		CheckServerUp checker = new CheckServerUp(getSetupProcess(), getSetupProcess().getProxy(), m_parameters.getName());
		// Invoking the check is the only work done here; nothing is returned, so problems surface
		// through the thrown exception.
		checker.invoke();
	}

	/**
	 * [see inherited API}
	 * 
	 * @throws PssInternalException
	 */

	protected void doInstall() throws PssInternalException {
		if (m_requireInstall) {
			// Progress is reported only after the listener has started, since installListener
			// waits for startup.
			installListener();
			getSetupProcess().progressReportCompleted(TIME_INSTALL, "listener installation");
		}
		
		if (m_requireUpdate) {
			// With the Windows automatic option, the listener is marked running before the
			// encryption step, which changes the branch taken in isUpdateCryptRequired.
			if (m_parameters.getWindowsAutomatic())
				m_server.setListenerRunning(true);
			
			// The order is encryption, i3fp configuration, password files, then the database
			// record. The informer receives m_server.getDbServer() after updateDb has written it.
			updateEncryptionCommunication();
			updateI3fpFile();
			updateEncryptionPasswords();
			getSetupProcess().progressReportCompleted(TIME_UPDATE_CONFIG, "listener update");
			
			// Kept so that rollbackWorker can undo exactly the record written here.
			m_addedServer = updateDb();
			ServerInformer serverInformer = new ServerInformer(m_server.getDbServer());
			serverInformer.syncAndinform("INSTALL");
			getSetupProcess().progressReportCompleted(TIME_UPDATE_DB, "server add");
		}
	}

	/**
	 * Update cached DbServer object with installation details
	 * 
	 * @param dbServer
	 * @throws PssInternalException
	 */

	private void updateCachedDbServer(DbServer dbServer) throws PssInternalException {
		// Fills the given record with the installation folder reported by the listener
		// verification and with the OS details read by GetOs, before updateDb saves it.
		CommunicationVerifier communicationVerifier = new CommunicationVerifier();
		communicationVerifier.verifyListener(m_parameters.getFullName(), m_parameters.getPort(true), true, false);
		dbServer.setInstallationFolder(communicationVerifier.getFolder());

		GetOs getOs = new GetOs(m_parameters.getFullName(), m_parameters.getPort(true));
		getOs.invoke();
		getOs.fillDbServer(dbServer);
	}

	/**
	 * Create/update record in frame
	 * 
	 * @throws PssInternalException
	 */

	private DbServer updateDb() throws PssInternalException {
		// The values come from the process's server entry, completed from the live listener and
		// marked monitored under the setup proxy.
		DbServer newServer = getSetupProcess().getServers().getServerByName(m_parameters.getName(), true).getDbServer();
		updateCachedDbServer(newServer);
		newServer.setProxy(getSetupProcess().getProxy());
		newServer.setMonitored(true);

		// If a record already exists under this proxy and name, the new values are copied onto it
		// and it is updated. The existing object is returned, so a rollback acts on the stored
		// record; otherwise the new record is added.
		DbServer existingServer = DbServer.loadByProxyAndName(getSetupProcess().getProxy(), m_parameters.getName(), true, false);
		if (existingServer == null) {
			SetupLogger.trace("adding server " + m_parameters.getName());
			newServer.add();
			return newServer;
		} else {
			existingServer.copyProperties(newServer);
			SetupLogger.trace("updating server " + m_parameters.getName());
			existingServer.update();
			return existingServer;
		}
	}

	/**
	 * Listener installation
	 * 
	 * @throws PssInternalException
	 */

	private void installListener() throws PssInternalException {
		// The generated setup file goes into the copy step. The wait then blocks until the
		// listener answers on the configured full name and port.
		SetupFile setupFile = new SetupFile(m_parameters);
		copyAndExtractInstallationFiles(setupFile);
		ListenerStartupWait wait = new ListenerStartupWait(m_parameters.getFullName(), m_parameters.getPort(true), true, getSetupProcess().getGuiApi(), false); // finish wait
		wait.setInstall(true);
		wait.waitForStartup();
	}

	/**
	 * copy product files to target
	 * 
	 * @throws PssInternalException
	 */

	private void copyAndExtractInstallationFiles(SetupFile setupFile) throws PssInternalException {
		// This wrapper owns the connection and frees it in finally, on success and on failure
		// alike. Any exception is wrapped in an InfraException; the error number 11326 and its
		// server and internal parameters are set only when the exception carries no number yet.
		UiMessage location = new UiMessage(17685);
		location.setParameter("server", m_server.getName());
		GuiApiProgress.updateProgressMessage(getSetupProcess().getGuiApi(), location);
		ServerConnection connection = m_server.getServerConnection();
		
		try {
			copyAndExtractInstallationFiles(setupFile, connection);
		} catch(Exception e) {
			InfraException infraException = new InfraException(e, "automatic install failed");
			if (infraException.setErrorNumberIfNotSet(11326)) {
				infraException.setParameter("server", m_server.getName());
				infraException.setParameter("internal", e.getMessage());
			}
			throw infraException;
		} finally {
			connection.free();
		}
	}

	/**
	 * copy product files to target
	 * 
	 * @throws PssInternalException
	 */

	private void copyAndExtractInstallationFiles(SetupFile setupFile, ServerConnection connection) throws PssInternalException {
		// Steps in order: create the folder, write setup.xml locally and transfer it, prepare the
		// package, transfer it, run it, optionally copy the RSA key, then delete the package. For
		// server "alpha", the local file is ./products/i3fp/tmp/alpha/setup.xml.
		String folder = m_parameters.getInstallationFolder(true);
				
		UiMessage location = new UiMessage(17686);
		location.setParameter("server", m_server.getName());
		location.setParameter("folder", folder);
		GuiApiProgress.updateProgressMessage(getSetupProcess().getGuiApi(), location);
		connection.runCommandNoOutput("mkdir -p " + folder);
				
		location = new UiMessage(17687);
		location.setParameter("server", m_server.getName());
		GuiApiProgress.updateProgressMessage(getSetupProcess().getGuiApi(), location);
		new File("./products/i3fp/tmp/" + m_server.getName()).mkdirs(); 			
		String setupFileName = "./products/i3fp/tmp/" + m_server.getName() + "/" + "setup.xml";
		new EnhancedFile(setupFileName).createWithData(setupFile.getContent());
		connection.transferFile(setupFileName, folder);

		DbServer dbServer = getSetupProcess().getServers().getServerByName(m_parameters.getName(), true).getDbServer();		
		// The extract flag is turned off for the transfer preparation; the package is run on the
		// target further down instead.
		TransferredFile product = new TransferredFileSelfExtract(dbServer, RegisteredProductInfrastructure.PRODUCT_CODE, "ba");
		product.setExtract(false);
		TransferredFiles files = new TransferredFiles();
		files.addFile(product);
		files.prepareAndTransfer(getSetupProcess(), 0, null);

		// The prepared package is fetched from the distribution source by file name and sent with
		// the registry timeout.
		File source = DistributionSource.getInstance().getFile(getSetupProcess().getProxy(), product.getFileName(), null, true);
		connection.transferFile(source.getAbsolutePath(), folder, SetupRegistrySettings.getInstance().getSettingLong(SETTING_TRANSFER_BA_TIMEOUT));
						
		location = new UiMessage(17688);
		location.setParameter("server", m_server.getName());
		GuiApiProgress.updateProgressMessage(getSetupProcess().getGuiApi(), location);
		connection.runCommandNoOutput("cd " + folder);
		// The package runs with the timeout from the listener-run-command-timeout registry
		// setting.
		connection.runCommand("./" + product.getFileName(), SetupRegistrySettings.getInstance().getSettingLong("listener-run-command-timeout"));
		
		if (SetupRegistrySettings.getInstance().getSettingBoolean(SETTING_COPY_RSA))
			connection.transferFile("infra/rsa/public_key.rsa", folder + "/infra/rsa");
		
		// Removes the package by the same relative name that was used to run it.
		connection.runCommand("rm -f ./" + product.getFileName());
	}

	/**
	 * Updates i3fp.conf file with correct parameters
	 * 
	 * @throws PssInternalException
	 */

	private void updateI3fpFile() throws PssInternalException {
		SetupLogger.getLogger().fine("updating i3fp configuration file");
		I3FocalPointFile i3fpFile = new I3FocalPointFile(m_parameters, getSetupProcess().getProxy());
		i3fpFile.updateFileOnServer();
		
		// When the configuration file ends up using an IP address rather than a host name, an
		// action item records both values.
		if (i3fpFile.getIpUsed())
			addIpActionItems(i3fpFile.getI3fpHost(), i3fpFile.getI3fpIp());
	}

	/**
	 * Add Action Item to warn of IP instead host name usage
	 * 
	 * @param i3fpHost
	 * @param i3fpIp
	 * @throws PssInternalException 
	 */

	private void addIpActionItems(String i3fpHost, String i3fpIp) throws PssInternalException {
		UiMessage location = new UiMessage(17739, "Change IP to Host name");
		location.setParameter("name", m_parameters.getName());
		location.setParameter("focal-name", i3fpHost);
		location.setParameter("focal-ip", i3fpIp);
		// The action item is tied to this component installation and added to the process's list.
		ActionItem actionItem = new ActionItem(getComponentInstallation(), getSetupProcess(), location);
		getSetupProcess().getActionItems().add(actionItem);
	}

	/**
	 * Updates encryption parameters
	 * 
	 * @throws PssInternalException
	 */

	private void updateEncryptionCommunication() throws PssInternalException {
		// Nothing happens unless isUpdateCryptRequired says so.
		if (isUpdateCryptRequired() == false)
			return;
		
		// With remote crypt update, crypt parameters are produced and written into the server's
		// setup file before extraction.
		if (m_parameters.getRemoteCryptUpdate()) {
			ServerCryptFileEncryption cryptFileEncryption = new ServerCryptFileEncryption(m_parameters.getName(), null);
			Element encryptionParameterElement = cryptFileEncryption.produceCryptParametersToSetupFile();
			ServerSecurity serverSecurity = new ServerSecurity(m_server.getDbServer().getId(), m_parameters.getName(), m_parameters.getFullName(), m_parameters.getPort(true), true);
			serverSecurity.updateServerSetupFile(encryptionParameterElement, true); 							
		}

		ServerCryptExtract serverCryptExtract = new ServerCryptExtract(m_server.getDbServer().getId(), m_parameters.getName(), m_parameters.getFullName(), m_parameters.getPort(true), true);
		String clearPassword = "";
		// The install password is decrypted only when secured protocols are on; otherwise an empty
		// password is passed to the extraction.
		if (m_parameters.getSecuredProtocols()) {
			I3Encrypt encrypt = new I3Encrypt();
			clearPassword = encrypt.decrypt(m_parameters.getInstallEncryptedPassword());
		}

		serverCryptExtract.extricateCryptFromSetup(m_parameters.getInstallUser(), clearPassword, m_parameters.getInstallationFolder(true), m_parameters.getSecuredProtocols(), m_parameters.getFlavor(true));
		// The listener cache is refreshed after extraction, so it sees the new crypt settings.
		CacheUpdate.updateListener(m_parameters.getFullName(), m_parameters.getPort(true), null, false, false);
	}

	/**
	 * Should crypt update perform?
	 * 
	 * @return
	 * @throws PssInternalException
	 */

	private boolean isUpdateCryptRequired() throws PssInternalException {
		// A running listener that is not XOR-encrypted needs no update, and neither does a server
		// with a security password set. Otherwise only UNIX with the listener stopped, or Windows
		// with the listener running, returns true. For example, a running Windows listener using
		// XOR with no password yields true.
		if (m_server.isListenerRunning()) {
			if (isCryptXor() == false)
				return false;
		}
		
		if (m_parameters.getSecurityPassword() != null)
			return false;
		
		OsFlavor flavor = m_parameters.getFlavor(true);
		if (FactoryOsFlavor.UNIX.equals(flavor) && (m_server.isListenerRunning() == false))
			return true;
		
		if (FactoryOsFlavor.WINDOWS.equals(flavor) && m_server.isListenerRunning())
			return true;
		
		return false;
	}

	/**
	 * Is running server xor encrypted
	 * 
	 * @return
	 * @throws PssInternalException
	 */

	private boolean isCryptXor() throws PssInternalException {
		String serverFullName = m_parameters.getFullName();
		int serverPort = m_parameters.getPort(true);
		// Asks the listener at the server's full name and port whether it uses XOR encryption.
		return new ServerCheck(serverFullName, serverPort).isCryptXor();
	}

	/**
	 * Updates password files on the server
	 * 
	 * @throws PssInternalException
	 */

	private void updateEncryptionPasswords() throws PssInternalException {
		// Sends the password files under the passwords entry of ./infra/passwords to the server's
		// listener.
		ConfigFilesUpdater cfu = new ConfigFilesUpdater("./infra/passwords");
		cfu.setTarget(m_parameters.getFullName(), m_parameters.getPort(true));
		cfu.handleServer("passwords");
	}
	
	/**
	 * [see inherited API}
	 * 
	 * @throws PssInternalException 
	 */

	protected void rollbackWorker() throws PssInternalException {
		// Rollback is skipped when nothing was added, when a product installation is still
		// registered, or when the focal type is installed.
		if (m_addedServer == null)
			return;
		
		if (RegisteredProductInfrastructure.containsProductInstallation(m_addedServer, true))
			return;
		
		if (RegisteredProductInfrastructure.TYPE_FOCAL.isInstalled(m_addedServer, false))
			return;

		// The leftover action item is attached to the server's installation of this type, or to
		// the main installation when there is none.
		DbInstallation baInstallation = DbInstallation.loadByServerAndComponentInstallationType(m_addedServer, RegisteredProductInfrastructure.TYPE_BA, true, false);
		if (baInstallation == null)
			baInstallation = RegisteredProductInfrastructure.TYPE_MAIN.getInstalledDbInstallation();
		
		for (DbInstallation installation : m_addedServer.getInstallations(true)) { 
			installation.delete();
		}
		
		// Folder and flavor are read before the record update, so the message can still name them.
		String folder = m_addedServer.getInstallationFolder();
		OsFlavor flavor = m_addedServer.getOsFlavor();

		EntityRemoteServer.updateDbServer(m_addedServer);
		m_addedServer.update();
		SetupLogger.trace("server " + m_addedServer.getName() + " rolledback");
		
		// Windows servers get the Windows leftovers message; every other flavor gets the UNIX one.
		UiMessage location = (flavor instanceof OsFlavorWindows) ? new UiMessage(InstallerServerActionItems.REMOVE_SERVER_LEFTOVERS_WIN, "remove server leftovers") : new UiMessage(InstallerServerActionItems.REMOVE_SERVER_LEFTOVERS_UNIX, "remove server leftovers");
		location.setParameter("server", m_addedServer.getName());
		location.setParameter("folder", folder);
		ActionItem actionItem = new ActionItem(baInstallation, null, ActionItemOrigin.UNINSTALL, null, location, null);
		actionItem.add();
		
		// The process's server list is reset, so later steps reload it instead of using cached
		// entries.
		getSetupProcess().getServers().reset();
	}

	/**
	 * Send request to BA to disable relay
	 * 
	 * @param server
	 * @throws PssInternalException
	 */

	private void sendUpdateRelayDisableRequest(DbServer server) throws PssInternalException {
		// The request body holds only a server-id child. It is sent through the setup proxy's path
		// with a timeout from the convert-listener-request-timeout registry setting.
		Element requestElement = new Element("dummy");
		requestElement.addContent(new Element("server-id").setText(Integer.toString(server.getId())));
		Requestor requestor = new Requestor("in-setup-simple", "/proxy/" + getSetupProcess().getProxy().getId());
		requestor.addRequest("i3fp-relay-disable", requestElement);
		requestor.setTimeout(SetupRegistrySettings.getInstance().getSettingInt("convert-listener-request-timeout"));
		requestor.sendRequests();
	}
}
