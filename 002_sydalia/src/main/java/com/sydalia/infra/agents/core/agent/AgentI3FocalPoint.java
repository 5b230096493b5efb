/*
 * Agent for an i3 focal point that reuses AgentBa's static checks and request flow while adding
 * two rules. A focal point on a main installation cannot be started or stopped. After a start, its
 * status reads as STARTING until a timeout from the registry runs out. initializeAgent decides
 * whether the agent is main, and prepareAndSendRequest records start times in a static map that
 * isBypassAsStarting reads.
 */
package com.sydalia.infra.agents.core.agent;

import com.sydalia.infra.agents.core.AgentsLoadData;
import com.sydalia.infra.agents.core.operation.AgentOperation;
import com.sydalia.infra.agents.core.operation.AgentOperationStart;
import com.sydalia.infra.agents.core.operation.AgentOperationStop;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.registry.QuickRegistry;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.requests.progress.user.notify.NotifyRequest;
import com.sydalia.shared.util.requests.progress.user.notify.NotifyRequestMessageNotification;
import com.sydalia.shared.util.ui.ButtonType;
import com.sydalia.shared.util.ui.UiButtons;
import com.sydalia.shared.util.ui.UiMessage;
import com.sydalia.shared.util.ui.UiMessageConstants;

import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedList;

public class AgentI3FocalPoint extends AgentPerServer implements InterfaceAgentListener {

	/**
	 * Shared by all instances and keyed by getKey(false). Each start request overwrites the
	 * previous time for that key.
	 */
	private static HashMap<String,Long> m_startTimes = new HashMap<String,Long>();
	/**
	 * Stays false unless initializeAgent runs on the main thread and finds the main product type
	 * installed on the server.
	 */
	private boolean m_isMain;

	@Override
	public void initializeAgent(Parameters row, AgentsLoadData data)
			throws PssInternalException {
		super.initializeAgent(row, data);
	
		m_isMain = false;
		
		// Outside the main thread m_isMain stays false and the installation name is left
		// unchanged.
		if(!MainThread.isMainThread())
			return;
				
		if(RegisteredProductInfrastructure.TYPE_MAIN.isInstalled(getServer(), false)) 
			m_isMain = true;
		else {
			// A focal point that is not main gets the localized "PROXY" constant as its
			// installation name.
			m_installationName = new UiMessageConstants(data.getLanguage()).getConstant("PROXY");
		}
	}

	@Override
	public boolean isAllowControl() throws PssInternalException {
		if(m_isMain)
			return false;
		
		return true;
	}

	public static boolean isI3FocalPoint(Parameters row)
			throws PssInternalException {
		if(InstallationCode.FOCAL.equals(getInstallationCode(row)) 
				&& RegisteredProductInfrastructure.PRODUCT_CODE.equals(getProductCode(row)))
			return true;
		
		return false;
	}
	
	@Override
	public boolean isAllowed(AgentOperation request, GuiApi guiApi, 
			boolean forceCheckOfNonBlockingActionItems, LinkedList<Integer> ignoredBlockingActionItems)
			throws PssInternalException {
		// For a main focal point this check runs before the base checks, so starts and stops are
		// refused without any further dialogs.
		if(blockMainControl(request, guiApi))
			return false;
		
		if(!super.isAllowed(request, guiApi, forceCheckOfNonBlockingActionItems, ignoredBlockingActionItems))
			return false;

		return AgentBa.isAllowed(this, request, guiApi);
	}
	
	/**
	 * Blocks starts and stops only. Outside GUI mode it throws error 11562, and in GUI mode it
	 * shows an OK notice and returns true.
	 */
	private boolean blockMainControl(AgentOperation request, GuiApi guiApi) throws PssInternalException {
		if(!m_isMain)
			return false;
		
		boolean block = false;
		if(request instanceof AgentOperationStart)
			block = true;
		
		if(request instanceof AgentOperationStop)
			block = true;

		if(!block)
			return false;
		
		UiMessage uiMessage = new UiMessage(11562, "cannot control the main");
		
		if(!GuiApi.isGuiMode(guiApi))
			throw new InfraException(uiMessage);

		UiButtons buttons = new UiButtons();
		buttons.add(ButtonType.OK);

		NotifyRequest userRequest = new NotifyRequestMessageNotification(buttons, uiMessage);
		guiApi.signalUserAction(userRequest, null).getButton();

		return true;
	}


	@Override
	public InputStream prepareAndSendRequest(AgentOperation request) throws PssInternalException {
		if((request instanceof AgentOperationStart || 
			request instanceof AgentOperationStop) &&
			request instanceof AgentOperationStart) {
			// The time is recorded before the start is sent, so the STARTING window also covers
			// the start script's own run.
			m_startTimes.put(getKey(false), System.currentTimeMillis());
		}
		 
		return AgentBa.prepareAndSendRequest(this, request);
	}

	@Override
	public InputStream prepareAndSendRequestSuper(AgentOperation request)
			throws PssInternalException {
		return super.prepareAndSendRequest(request);
	}
	
	/**
	 * True while the time since the last recorded start is within the registry timeout. For
	 * example, with a 60000 ms timeout and a start 30000 ms ago, it returns true; it returns false
	 * after 70000 ms, or if no start was recorded.
	 */
	public static boolean isBypassAsStarting(InterfaceAgentListener agent) throws PssInternalException {
		Long startTime = m_startTimes.get(agent.getKey(false));
		if(startTime == null)
			return false;
		
		long timeout = QuickRegistry.getValueLong("/registry/products/infrastructure/agents/settings/i3fp-start-timeout-milliseconds");
		
		if ((System.currentTimeMillis() - startTime) > timeout)
			return false;
		
		return true;
	}
	
}
