package com.sydalia.infra.setup.components.installers.server;

import com.sydalia.infra.communication.services.ListenerIdCheck;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.main.MainHandlerSimpleNoUser;
import com.sydalia.infra.main.requests.installer.RequestVerifyMainReady;
import com.sydalia.infra.setup.SetupLogger;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.registry.SetupRegistrySettings;
import com.sydalia.shared.util.communication.CommunicationVerifier;
import com.sydalia.shared.util.communication.PortsData;
import com.sydalia.shared.util.communication.SiteConfigParms;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.Requestor;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.requests.progress.GuiApiProgress;
import com.sydalia.shared.util.time.EnhancedTime;
import com.sydalia.shared.util.ui.UiMessage;

import java.io.File;

/**
 * Couple of methods dealing with waiting for new listener to start up and verifying its version.
 * 
 * 
 */
public class ListenerStartupWait {

	public static final String LISTENER_START_TIMEOUT = "wait-for-listener-timeout";
	public static final String I3FP_START_TIMEOUT = "wait-for-i3fp-timeout";
	private String m_serverFullName;
	private int m_port;
	private boolean m_currentVersionOnly;
	private GuiApi m_guiApi;
	private boolean m_isI3fp;
	private boolean m_isInstall = false;	

	/**
	 * Metheod for all listeners - server, database, java listener, relay
	 */
	public ListenerStartupWait(DbServer server, boolean currentVersionOnly, GuiApi guiApi, boolean isI3fp) throws PssInternalException {
		m_serverFullName = server.getFullName();
		m_port = server.getPort();
		m_currentVersionOnly = currentVersionOnly;
		m_guiApi = guiApi;
		m_isI3fp = isI3fp;
	}

	public ListenerStartupWait(String serverFullName, int port, boolean currentVersionOnly, GuiApi guiApi, boolean isI3fp) throws PssInternalException {
		m_serverFullName = serverFullName;
		m_port = port;
		m_currentVersionOnly = currentVersionOnly;
		m_guiApi = guiApi;
		m_isI3fp = isI3fp;
	}

	/**
	 * Waits for the local listener, using the local bind address and the first infrastructure port.
	 */
	public ListenerStartupWait(GuiApi guiApi, boolean isI3fp) throws PssInternalException {
		this(SiteConfigParms.getLocalBindAddress(), new PortsData(RegisteredProductInfrastructure.PRODUCT_CODE.getCode()).getPorts().getFirst(), true, guiApi, isI3fp);
	}
	
	public void setInstall(boolean isInstall) {
		this.m_isInstall = isInstall;		
	}

	/**
	 * Blocks setup execution until the contact with the listener is successfully established,
	 * using the configured timeout. Throws an exception if the timeout occurs.
	 */
	public void waitForStartup() throws PssInternalException {
		waitForStartup(0, false);
	}

	/**
	 * Blocks setup execution until the contact with the listener is successfully established.
	 * Throws an exception if the timeout occurs, unless the file "i3fp_wait_startup_forever" exists.
	 * 
	 * @param timeOut
	 *            timeout in milliseconds, 0 for the configured timeout
	 * @throws PssInternalException
	 */
	public void waitForStartup(long timeOut, boolean waitForMain) throws PssInternalException {
		// A timeout of 0 means use the configured setting: the i3fp one when m_isI3fp, otherwise
		// the listener one.
		if (timeOut == 0) {
			if (m_isI3fp) {
				timeOut = SetupRegistrySettings.getInstance().getSettingLong(I3FP_START_TIMEOUT);							
			} else {
				timeOut = SetupRegistrySettings.getInstance().getSettingLong(LISTENER_START_TIMEOUT);
			}
		}
		long endTime = System.currentTimeMillis() + timeOut;
		while (true) {
			// Whole seconds left, used only for display; once the deadline passes it goes
			// negative.
			long remainSeconds = endTime - System.currentTimeMillis();
			remainSeconds = remainSeconds / 1000;
			
			UiMessage message = new UiMessage(17689, "waiting for listener");
			message.setParameter("server", m_serverFullName);
			message.setParameter("port", m_port);
			message.setParameter("remain", remainSeconds);
			GuiApiProgress.updateProgressMessage(m_guiApi, message);
			
			// Any failure, including main not yet initialized, counts as not ready and is retried
			// every 2 seconds.
			try {				
				verifyListenerUp();
				if (waitForMain) {
					// the main runs in the listener's process: it is asked, as the framework install asks its focal point
					Requestor requestor = new Requestor(MainHandlerSimpleNoUser.SERVICE_ID, m_serverFullName, m_port);
					requestor.addRequest(RequestVerifyMainReady.REQUEST_TYPE);
					requestor.sendRequests();
					(new CommunicationVerifier()).verifyAgentUp("/main");					
				}
				
				SetupLogger.trace("Listener on " + m_serverFullName + " port " + m_port + " is running OK");
				break;
			} catch (Exception ex) {
				// While a file named "i3fp_wait_startup_forever" exists in the working directory,
				// the deadline is ignored and waiting goes on without end.
				if (!new File("i3fp_wait_startup_forever").exists() &&  System.currentTimeMillis() > endTime) {
					InfraException setupException = new InfraException(ex, "timeout waiting");
					// The error number depends on whether setInstall(true) was called: 11263 for
					// install, 17679 otherwise.
					if (m_isInstall) {
						setupException.setErrorNumber(11263);						
					} else {
						setupException.setErrorNumber(17679);						
					}
					setupException.setParameter("server", m_serverFullName);
					setupException.setParameter("port", m_port);
                   	throw setupException;
				}
				EnhancedTime.sleep(2000);
			}
		}
	}

	/**
	 * throws if not OK
	 */
	private void verifyListenerUp() throws PssInternalException {
		new CommunicationVerifier().verifyListener(m_serverFullName, m_port);
		// When m_currentVersionOnly is set, a listener of another version fails the check just
		// like one that is down.
		if (m_currentVersionOnly) {
			(new ListenerIdCheck(m_serverFullName, m_port)).verifyCurrentVersion();
		}		
	}
}
