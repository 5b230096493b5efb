/*
 * Asks the user for permission to start a product's focal agent. Once the user confirms, it starts
 * the agent and polls until the agent answers or 30 seconds pass. startFocal resets m_startedOk,
 * runs the wrapper through invoke(), and then reads the flag. Only a successful poll in
 * waitForListener sets the flag. Outside GUI mode, or on any button other than OK, doUnsafeProcess
 * returns without starting anything, so startFocal reports false.
 */
package com.sydalia.infra.setup.core.server.actions;

import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.setup.SetupLogger;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationType;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.shared.util.agents.Agent;
import com.sydalia.shared.util.communication.CommunicationVerifier;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.requests.progress.process.GuiInteractiveWrapperStandardLog;
import com.sydalia.shared.util.requests.progress.user.UserResponse;
import com.sydalia.shared.util.requests.progress.user.notify.NotifyRequest;
import com.sydalia.shared.util.requests.progress.user.notify.NotifyRequestMessageNotification;
import com.sydalia.shared.util.time.EnhancedTime;
import com.sydalia.shared.util.ui.ButtonType;
import com.sydalia.shared.util.ui.UiButtons;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.ui.UiMessage;

public class StartFocal extends GuiInteractiveWrapperStandardLog {

	private DbProxy m_proxy;
	private ProductCode m_productCode;
	private boolean m_startedOk;

	public StartFocal(GuiApi guiApi) {
		super(guiApi, SetupLogger.getLogger());
	}

	public boolean startFocal(DbProxy dbProxy, ProductCode productCode) throws PssInternalException {
		m_proxy = dbProxy;
		m_productCode = productCode;
		// Cleared on each call so the instance can be reused and a stale true is never returned.
		m_startedOk = false;

		// try now
		invoke();
		
		// return result
		if (!m_startedOk) {
			return false;
		}
		
		return true;
	}
	
	@Override
	protected void doUnsafeProcess() throws PssInternalException {

		long startTime;
		long timeout;
		int timeoutSeconds;
		
		if (!GuiApi.isGuiMode(getGuiApi())) {
			// only supported in GUI mode
			return;
		}

		UiMessage uiMessage = new UiMessage(17594);
		uiMessage.setParameter("product", m_productCode.getCode());
		
		UiButtons buttons = new UiButtons();
		buttons.add(ButtonType.OK);
 		buttons.add(ButtonType.CANCEL);

 		NotifyRequest userRequest = new NotifyRequestMessageNotification(buttons, uiMessage);
        UserResponse userResponse = getGuiApi().signalUserAction(userRequest, null /*callback*/);

		if (!userResponse.getButton().equals(ButtonType.OK)) {
			return;
		}

		// wait for listener to start 
		startTime = System.currentTimeMillis();
		timeout = 30 * 1000;
		// Kept apart from the millisecond timeout only for the error message's time parameter, so
		// the two values must be changed together.
		timeoutSeconds = 30;

		startFocalWorker(timeout);
		waitForListener(startTime+timeout, timeoutSeconds);
	}
	
	private void startFocalWorker(long timeout) throws PssInternalException {
		
		// start agent
		Agent agent = new Agent(m_proxy, m_productCode.getCode(), InstallationCode.FOCAL.getCode());
		agent.startAndWaitForStatus(timeout);
	}


	private void waitForListener(long endTime, int timeoutSeconds) throws PssInternalException {
		
		// Polls about once per second, and any exception from the verifier counts as not yet up.
		// The check runs before the deadline test, so at least one attempt is made even when the
		// deadline has already passed.
		while (true) {
			try {
				// wait worker up
				CommunicationVerifier verifier = new CommunicationVerifier();
				verifier.verifyAgentUp("/proxy/" + m_proxy.getId() + "/product_n_code/" + m_productCode.getCode() + "/FP");
				
				// worker is up
				m_startedOk = true;
				return;
			}
			catch (Exception e) {

				if (System.currentTimeMillis() > endTime) {
					// timeout waiting for listener
					String agentDescription = ComponentInstallationType.getNiceTranslation(m_productCode, InstallationCode.FOCAL, UiLanguage.DEFAULT);
					String server = DbInstallation.loadByProductAndType(m_proxy, m_productCode, InstallationCode.FOCAL, false, true).getServer().getName();
					InfraException ie = new InfraException(e, "timeout waiting for listener");
					ie.setErrorNumber(11507);
					
					// fill in parameters in the error message
					ie.setParameter("agent", agentDescription);
					ie.setParameter("server", server);
					ie.setParameter("time", timeoutSeconds);
					
					throw ie;
				}

				// sleep for 1 second, and check again
				EnhancedTime.sleep(1000L);
			}
		}
	}

	@Override
	protected void handleSkipIgnore(PssInternalException ie) throws PssInternalException {
	}

}
