/*
 * Controls a listener agent on a Unix server: it vets start and stop requests with the user,
 * starts the listener by running a shell script over a Unix connection, stops it by sending
 * shutdown messages, and reports status by pinging it. The static methods take an
 * InterfaceAgentListener so that AgentI3FocalPoint can reuse the same checks and request flow.
 * Each request goes through isAllowed first, where start requests collect a user and password, and
 * then through prepareAndSendRequest, which runs the start or stop and answers with a status
 * stream.
 */
package com.sydalia.infra.agents.core.agent;

import com.sydalia.infra.agents.AgentsLogger;
import com.sydalia.infra.agents.core.operation.AgentOperation;
import com.sydalia.infra.agents.core.operation.AgentOperationIvp;
import com.sydalia.infra.agents.core.operation.AgentOperationLog;
import com.sydalia.infra.agents.core.operation.AgentOperationStart;
import com.sydalia.infra.agents.core.operation.AgentOperationStatus;
import com.sydalia.infra.agents.core.operation.AgentOperationStop;
import com.sydalia.infra.agents.core.response.AgentResponse;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.transport.ServerConnectionUnix;
import com.sydalia.shared.util.agents.AgentStatus;
import com.sydalia.shared.util.communication.ClientData;
import com.sydalia.shared.util.communication.ClientRequestor;
import com.sydalia.shared.util.communication.CommunicationConnectException;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.requests.progress.user.UserResponse;
import com.sydalia.shared.util.requests.progress.user.notify.NotifyRequest;
import com.sydalia.shared.util.requests.progress.user.notify.NotifyRequestMessageNotification;
import com.sydalia.shared.util.requests.progress.user.notify.NotifyRequestPredefinedDialog;
import com.sydalia.shared.util.streams.EnhancedInputStream;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.time.EnhancedTime;
import com.sydalia.shared.util.ui.ButtonType;
import com.sydalia.shared.util.ui.UiButtons;
import com.sydalia.shared.util.ui.UiMessage;

import java.io.InputStream;
import java.util.LinkedList;

public class AgentBa extends AgentPerServer implements InterfaceAgentListener {
	/**
	 * Name of the predefined dialog that getUserAndPasswordDialog asks the GUI to show for the
	 * user and password.
	 */
	public static final String PREDEFINED_DIALOG_BA_USER_PASSWORD = "ba-user-password";

	private static final String INSTALLATION_CODE_BA = "INBA";

	/**
	 * True only when the row's installation code equals INSTALLATION_CODE_BA, the same value
	 * getProductFolder returns.
	 */
	public static boolean isBasicListener(Parameters row)
			throws PssInternalException {
		if(getInstallationCode(row).getCode().equals(INSTALLATION_CODE_BA)) {
			return true;
		}
		
		return false;
	}
	
	@Override
	public String getProductFolder() {
		return INSTALLATION_CODE_BA;
	}

	/**
	 * The base checks run first, so a refusal there skips the start and stop dialogs below.
	 */
	@Override
	public boolean isAllowed(AgentOperation request, GuiApi guiApi, 
			boolean forceCheckOfNonBlockingActionItems, LinkedList<Integer> ignoredBlockingActionItems)
			throws PssInternalException {
		if(!super.isAllowed(request,guiApi, forceCheckOfNonBlockingActionItems, ignoredBlockingActionItems))
			return false;

		return isAllowed(this, request, guiApi);
	}

	/**
	 * Shared with AgentI3FocalPoint: starts and stops need the checks below, and every other
	 * operation is allowed.
	 */
	public static boolean isAllowed(InterfaceAgentListener agent, AgentOperation request, GuiApi guiApi)
			throws PssInternalException {
		if (request instanceof AgentOperationStart)
			return isAllowedStart(agent, request, guiApi);
		else if (request instanceof AgentOperationStop)
			return isAllowedStop(agent, guiApi);
		else
			return true;
	}

	/**
	 * On a Windows server the start is always refused: outside GUI mode it throws, and in GUI mode
	 * it shows an OK notice and returns false. Otherwise it stores the entered credentials on the
	 * request for startListener to use later.
	 */
	private static boolean isAllowedStart(InterfaceAgentListener agent, AgentOperation request,  GuiApi guiApi)
			throws PssInternalException {
		if(agent.isWindowsMachine()) {
			UiMessage uiMessage = new UiMessage(
					11560, "not on Windows");
			uiMessage.setParameter("server", agent.getServer().getName());
			uiMessage.setParameter("proxy", agent.getProxyAlias());
			uiMessage.setParameter("installation-code", agent.getInstallationCode().getCode());
			
			if(!GuiApi.isGuiMode(guiApi))
				throw new InfraException(uiMessage);
			
			UiButtons buttons = new UiButtons();
			buttons.add(ButtonType.OK);
			
			NotifyRequest userRequest = new NotifyRequestMessageNotification(buttons, uiMessage);
			guiApi.signalUserAction(userRequest, null).getButton();
			
			return false;
		}
		
		// Outside GUI mode this returns null, so the start is refused without a dialog.
		Parameters parameters = getUserAndPasswordDialog(guiApi, 11563, agent.getServer().getName(), agent.getProxyAlias());
		if(parameters == null) {
			return false;
		}
		
		String user = parameters.getParameterNotMandatory("user").getValue();
		String password = parameters.getParameterNotMandatory("password").getValue();
		
		// The cast holds because isAllowed calls this only for AgentOperationStart.
		AgentOperationStart requestStart = (AgentOperationStart)request;
		requestStart.setUser(user);
		requestStart.setPassword(password);
		
		return true;
	}
	
	/**
	 * Returns null when there is no GUI or when the user presses any button other than OK;
	 * otherwise it returns the dialog's parameters, which isAllowedStart reads as "user" and
	 * "password".
	 */
	public static Parameters getUserAndPasswordDialog(GuiApi guiApi, int messageId, String serverName, String proxyName)
			throws PssInternalException {
		if(!GuiApi.isGuiMode(guiApi))
			return null;
		
		UiMessage uiMessage = new UiMessage(messageId);
		uiMessage.setParameter("server", serverName);
		uiMessage.setParameter("proxy", proxyName);
		
		UiButtons buttons = new UiButtons();
		buttons.add(ButtonType.OK);
		buttons.add(ButtonType.CANCEL);

		NotifyRequest userRequest = new NotifyRequestPredefinedDialog(buttons, 
				uiMessage, PREDEFINED_DIALOG_BA_USER_PASSWORD, null);
		UserResponse userResponse = guiApi.signalUserAction(userRequest, null); 
		if(!userResponse.getButton().equals(ButtonType.OK))
			return null;
	
		return userResponse.getParameters();
	}
	
	/**
	 * Outside GUI mode a stop is allowed without asking; in GUI mode it goes ahead only if the
	 * user answers YES.
	 */
	private static boolean isAllowedStop(InterfaceAgentListener agent, GuiApi guiApi)
			throws PssInternalException {
		if(!GuiApi.isGuiMode(guiApi))
			return true;
	
		UiMessage uiMessage = new UiMessage(
				11561);
		uiMessage.setParameter("server", agent.getServer().getName());	
		uiMessage.setParameter("installation-code", agent.getInstallationCode().getCode());

		UiButtons buttons = new UiButtons();
		buttons.add(ButtonType.YES);
		buttons.add(ButtonType.NO);

		NotifyRequest userRequest = new NotifyRequestMessageNotification(buttons, uiMessage);
		
		ButtonType userResponse = guiApi.signalUserAction(userRequest, null).getButton();
	
		if(!userResponse.equals(ButtonType.YES))
			return false;
		
		return true;
	}

	/**
	 * Lets the static code reach the inherited request path. If prepareAndSendRequest were called
	 * instead, it would route back into the static method and never reach the agent.
	 */
	public InputStream prepareAndSendRequestSuper(AgentOperation request) throws PssInternalException {
		return super.prepareAndSendRequest(request);
	}
	
	public InputStream prepareAndSendRequest(AgentOperation request) throws PssInternalException {
		return prepareAndSendRequest(this,request);
	}
	
	/**
	 * IVP and log requests go straight to the agent. A start or stop is carried out here, and then
	 * every other request, including status, gets the status stream from getStatus.
	 */
	public static InputStream prepareAndSendRequest(InterfaceAgentListener agent, AgentOperation request) throws PssInternalException {
		if(request instanceof AgentOperationIvp ||
				request instanceof AgentOperationLog)
			return agent.prepareAndSendRequestSuper(request);

		if(request instanceof AgentOperationStart)
			startAgent(agent, (AgentOperationStart)request);
		else if(request instanceof AgentOperationStop)
			stopAgent(agent);		

		return getStatus(agent, request);
	}
	
	/**
	 * Uses the credentials that isAllowedStart stored on the request, together with the server's
	 * folder, installation code and port.
	 */
	private static void startAgent(InterfaceAgentListener agent, AgentOperationStart request) throws PssInternalException {
		if(agent.isWindowsMachine())
			throw new InfraException(null, "Cannot control listener that is installed on Windows");
		
		DbServer server = agent.getServer();
		startListener(server.getId(), server.getFullName(), server.getInstallationFolder(), 
				request.getUser(), request.getPassword(), agent.getInstallationCode(), server.getPort());

	}
	
	/**
	 * Builds the requestor address from the server id, for example id 7 gives "/server_id/7".
	 */
	private static String getServerAlias(InterfaceAgentListener agent) {
		return new StringBuffer().append("/server_id/").append(agent.getServer().getId()).toString();
	}

	/**
	 * Sends a "PING" body to the given service code with a 30-second timeout and returns the reply
	 * as a string. The stop helpers use it only for the side effect of that service.
	 */
	private static String sendCommunicationMsgToAgent(InterfaceAgentListener agent, String serviceCode) throws PssInternalException {
	
		ClientData data = new ClientData(new EnhancedString("PING").getInputStream());
		
		ClientRequestor requestor = new ClientRequestor(serviceCode, getServerAlias(agent));
		
		requestor.setTimeout(30000);
		data = requestor.sendAndReceive(data);
		
		InputStream in = data.getReturnedInputStream();
		String result = new EnhancedInputStream(in).loadToString();
		
		return result;
	}
	
	/**
	 * Gives a non-GUI status code. A successful ping means START and a connect error means STOP.
	 * Any other failure is retried once, and a second one throws error 11526; for example fail,
	 * fail throws, while fail, connect error gives STOP.
	 */
	private static String getStatusCode(InterfaceAgentListener agent) throws PssInternalException {
		boolean gotException = false;

		for(;;) {
			try {
				sendPing(agent);
				
				return AgentStatus.START.getCode();
			} catch(Exception e) {
				if (CommunicationConnectException.isConnectError(e)) {
					return AgentStatus.STOP.getCode();
				} 
				
				if (gotException) {
					InfraException agentsException = new InfraException(e, 
							new StringBuffer().append("failed getting i3 Listener status on ").append(agent.getServer().getName()).toString());
					agentsException.setErrorNumber(11526);
					agentsException.setParameter("server", agent.getServer().getName());
					agentsException.setParameter("installation-code", agent.getInstallationCode().getCode());
					throw agentsException;
				}

				gotException = true;
			}				
		}		
	}
	
	/**
	 * When the ping succeeds, the real status comes from the agent. When it fails, a focal point
	 * still inside its start window is reported as "+SUCCESS\n+STARTING", and otherwise
	 * getStatusCode pings again to choose START or STOP.
	 */
	private static InputStream getStatus(InterfaceAgentListener agent, AgentOperation request) throws PssInternalException {
		// checks if listener is up	
		try {
			sendPing(agent);
		} catch(Exception e) {
			if(agent instanceof AgentI3FocalPoint && AgentI3FocalPoint.isBypassAsStarting(agent)) {
				String response = "+SUCCESS\n+STARTING";
				return new EnhancedString(response).getInputStream();
			}
			
			String response = new StringBuffer().append("+SUCCESS\n+").append(getStatusCode(agent)).toString();
			return new EnhancedString(response).getInputStream();
		}
		
		return agent.prepareAndSendRequestSuper(new AgentOperationStatus());
	}
	
	/**
	 * Pings without encryption. Any reply that does not start with "PONG" counts as a failure, so
	 * getStatus and getStatusCode treat it like an unreachable listener.
	 */
	private static void sendPing(InterfaceAgentListener agent) throws PssInternalException {
		String ping = "PING";

		ClientData data = new ClientData(new EnhancedString(ping).getInputStream());
		
		ClientRequestor requestor = new ClientRequestor("in-ping-pong",
				new StringBuffer().append("/server_id/").append(agent.getServer().getId()).toString());
		
		requestor.setTimeout(30000);
		requestor.setEncrypt(false);
		data = requestor.sendAndReceive(data);
		
		EnhancedInputStream ein = new EnhancedInputStream(data.getReturnedInputStream());
		String result = ein.loadToString();
		
		if (!result.startsWith("PONG"))
			throw new InfraException(null, "the port is busy");
	}
	
	private static void stopSentry(InterfaceAgentListener agent) throws PssInternalException {
		sendStopRequest(agent, "in-stop-sentry");
	}

	private static void stopGui(InterfaceAgentListener agent) throws PssInternalException {
		sendStopRequest(agent, "in-stop-gui");
	}

	/**
	 * A connect error is logged at fine level and ignored, because a process that is already down
	 * cannot accept the connection. Other errors are wrapped as a general error for a stop
	 * operation and thrown.
	 */
	private static void sendStopRequest(InterfaceAgentListener agent, String msgCode) throws PssInternalException {
		try {
			sendCommunicationMsgToAgent(agent, msgCode);
		} catch(Exception e) {
			if(!CommunicationConnectException.isConnectError(e)) {
				InfraException agentsException = new InfraException(e, "error stopping process");
				AgentResponse.wrapWithGenrealError(agentsException, agent.getResourceParameters(), 
						new AgentOperationStop());
				
				throw agentsException;
			}
			
			AgentsLogger.getLogger().fine("expected error to stop the process", e);
		}
	}


	
	/**
	 * Every error here is logged and ignored, so a failed listener shutdown does not stop
	 * stopAgent from reaching its final wait.
	 */
	private static void stopListener(InterfaceAgentListener agent) {
		try{
			sendCommunicationMsgToAgent(agent, "in-shutdown-listener");
		} catch(Exception e) {
			AgentsLogger.getLogger().fine("expected error while trying to stop the agent", e);
		}
	}
	
	
	/**
	 * Stops in a fixed order: the GUI (focal point only), then the sentry, then the listener. It
	 * then waits 2 seconds before getStatus pings.
	 */
	private static void stopAgent(InterfaceAgentListener agent) throws PssInternalException {
		if(agent instanceof AgentI3FocalPoint) 
			stopGui(agent);
		stopSentry(agent);
		stopListener(agent);
		EnhancedTime.sleep(2000);
	}	

	/**
	 * Logs in with the given user and clear password, changes into the installation folder and
	 * runs the start script there, then waits 2 seconds. The connection is freed in every case.
	 */
	public static void startListener(Integer serverId, String serverFullName,
			String installationFolder, String user, String clearPassword,
			InstallationCode installationCode, int port) throws PssInternalException {
		
		String command;
		// Only the BA installation code picks the BA script; every other code runs the i3 script.
		if(installationCode.equals(RegisteredProductInfrastructure.INSTALLATION_BA))
			command = "./psin_start_ba.sh";
		else
			command = "./psin_start_i3.sh";

		ServerConnectionUnix connection = new ServerConnectionUnix(serverId, serverFullName, user, clearPassword);
	
		try {
 			// The script path is relative, so this cd must run first on the same connection.
 			connection.runCommandNoOutput(new StringBuffer().append("cd ").append(installationFolder).toString());
			String result = connection.runCommand(command);
			AgentsLogger.getLogger().fine(new StringBuffer().append("output of telnet: ").append(result).toString());
		} catch (Exception e) {
			InfraException agentsException = new InfraException(e, "failed starting i3 listener");
			// Error 11527 and its parameters are set only when getErrorNumber reports -1; an error
			// number already carried by the wrapped exception is kept.
			if(agentsException.getErrorNumber() == -1) {
				agentsException.setErrorNumber(11527);
				agentsException.setParameter("server",serverFullName);
				agentsException.setParameter("installation-code",installationCode);
				
			}
			throw agentsException;
		} finally {
			connection.free();
		}
		
		EnhancedTime.sleep(2000);
	}


}
