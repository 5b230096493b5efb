/*
 * Checks that the listener at a given full name and port answers, showing a progress message
 * first. When the check fails and error handling is enabled, it tries recovery before rethrowing.
 * Recovery first gives the uninstall error handler a chance to retry or ignore; if that does not
 * handle the error and the server is known in the database, it tries to start the listener through
 * ServerStartBa. The constructors only turn a DbServer, alias or process into name, port, GUI API
 * and optional process, and all of them end in the four-argument one.
 */
package com.sydalia.infra.setup.core.server.actions;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.SetupLogger;
import com.sydalia.infra.setup.core.instance.InstanceUninstallErrorHandler;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.registry.SetupRegistrySettings;
import com.sydalia.shared.util.communication.CommunicationVerifier;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.requests.progress.GuiApiProgress;
import com.sydalia.shared.util.requests.progress.process.GuiInteractiveWrapperStandardLog;
import com.sydalia.shared.util.ui.ButtonType;
import com.sydalia.shared.util.ui.UiMessage;

public class CheckServerUp extends GuiInteractiveWrapperStandardLog {

	private String m_serverFullName;
	private int m_port;
	private SetupProcess m_process;
	
	public CheckServerUp(GuiApi guiApi, DbProxy dbProxy, String serverAlias) throws PssInternalException {
		this(guiApi, DbServer.loadByProxyAndName(dbProxy, serverAlias, false, true));
	}
	
	public CheckServerUp(SetupProcess process, DbProxy dbProxy, String serverAlias) throws PssInternalException {
		this(process, DbServer.loadByProxyAndName(dbProxy, serverAlias, false, true));
	}
	
	public CheckServerUp(SetupProcess process, DbServer dbServer) throws PssInternalException {
		this(process, dbServer.getFullName(), dbServer.getPort());
	}
	
	public CheckServerUp(GuiApi guiApi, DbServer dbServer) throws PssInternalException {
		this(guiApi, dbServer.getFullName(), dbServer.getPort());
	}

	public CheckServerUp(GuiApi guiApi, String serverFullName, int port) throws PssInternalException {
		// The process is null on this path, so handleError passes null to
		// InstanceUninstallErrorHandler.
		this(null, guiApi, serverFullName, port);
	}
	
	public CheckServerUp(SetupProcess process, String serverFullName, int port) throws PssInternalException {
		// The GUI API is read from the process, so the process must not be null here.
		this(process, process.getGuiApi(), serverFullName, port);
	}
	
	public CheckServerUp(SetupProcess process, GuiApi guiApi, String serverFullName, int port) throws PssInternalException {
		super(guiApi, SetupLogger.getLogger());

		setIncludeIgnore(SetupRegistrySettings.getInstance().getSettingGeneralIgnore());
		
		m_serverFullName = serverFullName;
		m_port = port;
		m_process = process;
	}

	@Override
	protected void doUnsafeProcess() throws PssInternalException {

		try {
			verifyServerUp();
		}
		catch (PssInternalException ie) {

			// Because of short-circuit evaluation, handleError is never called when
			// isHandleErrors() is false, and the original exception propagates unchanged. It is
			// also rethrown when no recovery succeeded.
			if (!isHandleErrors() || !handleError(ie)) {
				throw ie;
			}
		}
	}

	/**
	 * Returns true when the failure was dealt with, either by the uninstall handler or by a
	 * successful listener start. Returning false makes doUnsafeProcess rethrow.
	 */
	private boolean handleError(PssInternalException ie) throws PssInternalException {

		// if user is trying to uninstall a listener and it is down, allow user to retry anyways
		InstanceUninstallErrorHandler errorHandler = new InstanceUninstallErrorHandler(m_process);
		if (errorHandler.handleError(ie)) {
			// user selected to let it go, or told system to retry - continue
			if (!errorHandler.isIgnore()) {

				// not ignoring - also make sure we continue
				simulateButton(ButtonType.RETRY);
			}

			return true;
		}
		
		// if user is trying to perform an action on a listener (installation) and it is down, allow
		// user to start it
		DbServer dbServer = DbServer.loadByFullNameAndPort(m_serverFullName, m_port, false /*mandatory*/, false /*refresh*/);
		if (dbServer != null) {
			
			if (new ServerStartBa(getGuiApi()).startListener(dbServer)) {
				// managed to start the listener, continue
				return true;
			}
		}

		// not handled
		return false;
	}

	private void verifyServerUp() throws PssInternalException {

		// update display
		UiMessage uiMessage = new UiMessage(17617);
		uiMessage.setParameter("server", m_serverFullName);
		uiMessage.setParameter("port", Integer.toString(m_port));
		GuiApiProgress.updateProgressMessage(getGuiApi(), uiMessage);
		
		try {
			CommunicationVerifier verifier = new CommunicationVerifier();
			// Any exception from the verifier, checked or unchecked, is wrapped in an
			// InfraException with error number 17604 that carries the server and port as message
			// parameters.
			verifier.verifyListener(m_serverFullName, m_port, true /*startListener*/, false /*updateSite*/);
		}
		catch (Exception e) {
			InfraException ie = new InfraException(e, "server (" + m_serverFullName + ":" + m_port + ") is down");
			ie.setErrorNumber(17604);
		
			// add data to message
			ie.setParameter("server", m_serverFullName);
			ie.setParameter("port", Integer.toString(m_port));
			ie.setLogData("1002201", new Object[] {m_serverFullName});
			
			throw ie;
		}
	}

	@Override
	protected void handleSkipIgnore(PssInternalException ie) {
	}

}
