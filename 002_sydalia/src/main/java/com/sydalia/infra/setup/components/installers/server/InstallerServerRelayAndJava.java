/*
 * Brings a server's listener into the relay or Java mode that its parameters ask for, installing
 * or removing each as needed. getTimeEstimationEdit compares the requested useRelay and useJre
 * values with the server record's flags, settles on at most one relay action and one Java action
 * in four shared fields, and returns the time to report. doInstall and doEdit then act only on
 * those fields, so an estimate must run first or nothing happens. Apart from the early returns in
 * installJava, each action syncs the database to the proxy, sends an i3fp request through it and
 * writes the new flags back to the server record.
 */
package com.sydalia.infra.setup.components.installers.server;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.files.core.JreFiles;
import com.sydalia.infra.setup.SetupLogger;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.installers.InstallerComponent;
import com.sydalia.infra.setup.core.installers.InstallerPriority;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.registry.SetupRegistrySettings;
import com.sydalia.infra.setup.core.server.I3FocalPointFile;
import com.sydalia.infra.setup.core.server.ServerParameters;
import com.sydalia.infra.setup.core.types.mode.SetupModeUninstall;
import com.sydalia.shared.util.communication.DirectRoutingIndication;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.Requestor;
import com.sydalia.shared.util.requests.progress.GuiApiProgress;
import com.sydalia.shared.util.sync.SyncProxy;
import com.sydalia.shared.util.time.EnhancedTime;
import com.sydalia.shared.util.ui.UiMessage;

import org.jdom.Element;

/**
 * Switches the server to relay/java mode
 *
 *
 */
public class InstallerServerRelayAndJava extends InstallerComponent {
	/**
	 * Progress units reported for each completed action, and the whole estimate when any action is
	 * pending.
	 */
	private static final int TIME = 20;
	/**
	 * Action flags: only getTimeEstimationEdit sets them and handleInstallationScript reads them;
	 * they stay false until an estimate has run.
	 */
	private boolean m_installRelay;
	private boolean m_uninstallRelay;
	private boolean m_installJava;
	private boolean m_uninstallJava;
	private ServerParameters m_parameters;
	private SetupProcess m_process;
	private DbServer m_dbServer;

	public InstallerServerRelayAndJava(SetupProcess process, ComponentInstallation componentInstallation) throws PssInternalException {
		super(process, componentInstallation);
		m_dbServer = componentInstallation.getServer();
		String serverName = m_dbServer.getName();
		
		// In uninstall mode the parameters are rebuilt from a process parameter named after the
		// server, which is set just before use; otherwise they come from the process's server
		// list, looked up by the server name.
		if (process.getMode() instanceof SetupModeUninstall) {
			process.getParameters().setParameter(serverName + "-server-machine-name", serverName);
			m_parameters = new ServerParameters(process, serverName + "-server-machine-name", false);
		} else {
			m_parameters = process.getServers().getServerByName(serverName, true).getParameters();			
		}
		m_process = process;
	}

	protected InstallerPriority getPriority() {
		return InstallerPriority.INSTALL_HIGH;
	}

	/**
	 * this method should return time for all operations(includes install or uninstall of relay or
	 * Java)
	 */
	protected int getTimeEstimationEdit() throws PssInternalException {
		// Reset first, so a repeated estimate never keeps a flag from an earlier call.
		m_installRelay = false;
		m_uninstallRelay = false;
		m_installJava = false;
		m_uninstallJava = false;
		
		// A null value means no wish was given, and the relay state is left alone; otherwise an
		// action is set only when the wish differs from the flag in the server record.
		Boolean b = m_parameters.getUseRelay(false);
		if (b != null) {
			if (b) {
				if (!isRelayInstalled()) {
					m_installRelay = true;
				}
			} else {
				if (isRelayInstalled()) {
					m_uninstallRelay  = true;
				}
			}
		}
		
		b = m_parameters.getUseJre(false);
		if (b != null) {
			if (b) {
				if (!isJavaInstalled()) {
					m_installJava = true;					
				}
			} else {
				if (isJavaInstalled()) {
					m_uninstallJava = true;					
				}				
			}
		}
		
		// Removing the relay with no Java removal pending switches to Java when the standard JRE
		// agent is supported. Example: useRelay false, relay installed and useJre null give
		// m_uninstallRelay true, then m_installJava true if supported, after which the branch
		// below clears m_uninstallRelay and updateDbToJava(true) clears the relay flag instead.
		if  (m_uninstallRelay  && !m_uninstallJava ) {
			m_installJava = JreFiles.isStandardJreAgentSupported(m_dbServer, false);
		}
		
		// A relay install overrides any Java action, and updateToRelay(true) itself sets the JRE
		// flag; a Java install replaces a relay uninstall, and updateDbToJava(true) clears the
		// relay flag.
		if (m_installRelay ) {
			m_installJava   = false; 
			m_uninstallJava = false;
		} else if (m_installJava  ){
			m_uninstallRelay   = false;			
		} 
			
		// The estimate is TIME whether one or two actions are pending, and 0 when none are.
		if (!m_installJava   && !m_installRelay   && !m_uninstallJava   && !m_uninstallRelay ) {
			return 0;
		}
		
		return TIME;
	}

	protected int getTimeEstimationInstall() throws PssInternalException {
		return getTimeEstimationEdit();
	}

	protected int getTimeEstimationUninstall() throws PssInternalException {
		// Uninstall does no relay or Java work, so its estimate is 0 and doUninstall is empty.
		return 0;
	}

	protected void doInstall() throws PssInternalException {
		handleInstallationScript();
	}

	protected void doUninstall() throws PssInternalException {
	}

	protected void doEdit() throws PssInternalException {
		handleInstallationScript();
	}

	private void handleInstallationScript() throws PssInternalException {
		// The relay action runs before the Java action, and each completed action reports TIME
		// units of progress.
		if (m_installRelay ) {
			installRelay();
			getSetupProcess().progressReportCompleted(TIME, "relay install");
		} else if (m_uninstallRelay ) {
			uninstallRelay();
			getSetupProcess().progressReportCompleted(TIME, "relay uninstall");
		}
		
		if (m_installJava ) {
			installJava();
			getSetupProcess().progressReportCompleted(TIME, "java install");
		} else if (m_uninstallJava ) {
			uninstallJava();
			getSetupProcess().progressReportCompleted(TIME, "java uninstall");
		}
	}

	/**
	 * Current state as stored in the server record.
	 */
	private boolean isRelayInstalled() throws PssInternalException {
		return m_dbServer.getRelay();
	}
	
	private boolean isJavaInstalled() throws PssInternalException {
		return m_dbServer.getJre();
	}
	
	private void installRelay() throws PssInternalException {
		SetupLogger.trace("installing relay on " + m_parameters.getName());
		launchSync(m_process.getProxy().getId());
		sendUpdateRelayRequest(true);
		updateToRelay(true);
	}
	
	private void uninstallRelay() throws PssInternalException {
		SetupLogger.trace("uninstalling relay on " + m_parameters.getName());
		launchSync(m_process.getProxy().getId());
		sendUpdateRelayRequest(false);
		// The i3fp file is rewritten after the relay request and before the record is updated.
		updateI3fpXml();
		updateToRelay(false);
	}

	private void installJava() throws PssInternalException {
		SetupLogger.trace("installing java listener on " + m_parameters.getName());
		UiMessage  uiMessage =  new  UiMessage(17554);
		uiMessage.setParameter("server", m_parameters.getName());			
   		GuiApiProgress.updateProgressMessage(getSetupProcess().getGuiApi(), uiMessage);

		// Unmonitored servers and servers without standard JRE agent support get no Java listener;
		// the method returns before any sync, request or record change, so the JRE flag stays as
		// it was.
		if (!m_dbServer.getMonitored()) {
			SetupLogger.trace("server is umonitored (" + m_parameters.getName() + "), will not install listener");			
			return;
		}
		
		if (!JreFiles.isStandardJreAgentSupported(m_dbServer, false)) {  
			SetupLogger.trace("java is not supported for server (" + m_parameters.getName() + "), installing C listener");			
			return;					
		}
		
		launchSync(m_process.getProxy().getId());
		// Unlike the relay install, the Java install writes the i3fp file before its request is
		// sent.
		updateI3fpXml();
		sendUpdateJavaRequest(true);
		updateDbToJava(true);
	}
	
	private void updateI3fpXml() throws PssInternalException {
		I3FocalPointFile i3fpFile = new I3FocalPointFile(m_parameters, getSetupProcess().getProxy());
		i3fpFile.updateFileOnServer();
	}
	
	
	private void uninstallJava() throws PssInternalException {
		SetupLogger.trace("uninstalling java listener on " + m_parameters.getName());
		launchSync(m_process.getProxy().getId());
		sendUpdateJavaRequest(false);
		updateDbToJava(false);
	}
	
	private void sendUpdateJavaRequest(boolean installJava) throws PssInternalException {
		// The request carries the server id and the wanted state as text, for example install-java
		// set to true, and goes to the proxy's in-setup-simple endpoint.
		Element request = new Element("dummy");
		request.addContent(new Element("server-id").setText(Integer.toString(m_dbServer.getId())));
		request.addContent(new Element("install-java").setText(Boolean.toString(installJava)));

		Requestor requestor = new Requestor("in-setup-simple", "/proxy/" + m_process.getProxy().getId());
		requestor.addRequest("i3fp-install-java", request);		
		requestor.sendRequests();
		
		// Only a Java install touches the direct-routing indication, deleting it; a Java uninstall
		// leaves it as it is.
		if (installJava) {
			updateDisableDirectIndication(m_dbServer.getFullName(), m_dbServer.getPort(), false);
		}
	}	

	private void sendUpdateRelayRequest(boolean installRelay) throws PssInternalException {
		Element request = new Element("dummy");
		request.addContent(new Element("server-id").setText(Integer.toString(m_dbServer.getId())));			
		request.addContent(new Element("install-relay").setText(Boolean.toString(installRelay)));

		Requestor requestor = new Requestor("in-setup-simple", "/proxy/" + m_process.getProxy().getId());			
		requestor.addRequest("i3fp-relay", request);
		// Unlike the Java request, this one uses a timeout from the registry settings, and after
		// it returns the code waits 5000 ms before creating (install) or deleting (uninstall) the
		// direct-routing indication.
		requestor.setTimeout(SetupRegistrySettings.getInstance().getSettingInt("convert-listener-request-timeout"));
		requestor.sendRequests();
		EnhancedTime.sleep(5000);
		updateDisableDirectIndication(m_dbServer.getFullName(), m_dbServer.getPort(), installRelay);
	}

	private void updateToRelay(boolean installRelay) throws PssInternalException {
		// Installing the relay also sets the JRE flag, while removing it leaves the JRE flag
		// untouched.
		m_dbServer.setRelay(installRelay);
		if (installRelay) {
			m_dbServer.setJre(true);
		}
		m_dbServer.update();
	}

	private void updateDbToJava(boolean installJava) throws PssInternalException {
		// Installing Java clears the relay flag; removing Java leaves the relay flag as it is.
		m_dbServer.setJre(installJava);
		if (installJava) {
			m_dbServer.setRelay(false);
		}
		
		m_dbServer.update();
	}
	
	/**
	 * Public and static, so it can be called without an installer instance; true creates the
	 * indication for the given host and port, false deletes it.
	 */
	public static void updateDisableDirectIndication(String serverFullName, int serverPort, boolean installRelay) throws PssInternalException {
		if (installRelay) {
			new DirectRoutingIndication(serverFullName, serverPort).createIndication();
		} else {
			new DirectRoutingIndication(serverFullName, serverPort).deleteIndication();
		}			
	}

	private void launchSync(int proxyId) throws PssInternalException {
		SetupLogger.trace("sync DB to proxy " + proxyId);
		SyncProxy.syncToProxyStandard(proxyId);
	}
	
}
