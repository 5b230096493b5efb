/*
 * Runs support collection over a set of servers and packs the result into one zip. The constructor
 * fixes the mode, type and output paths, checks the type's registry folder, adds focal and main
 * servers to the list, and makes one ServerHandler per server. doWork first runs stage one on all
 * servers in a task pool. It then runs cross-server handling on the calling thread and stage two
 * in a new pool, repeating rounds while servers fail and the user asks to retry. Finally it zips
 * the servers folder and deletes that folder's parent.
 */
package com.sydalia.infra.supportfiles.core;

import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbInstallations;
import com.sydalia.infra.db.DbProxies;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.db.DbServers;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.supportfiles.SupportLogger;
import com.sydalia.shared.util.communication.CommunicationConnectException;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.registry.QuickRegistry;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.requests.progress.GuiApiProgress;
import com.sydalia.shared.util.requests.progress.user.notify.NotifyRequest;
import com.sydalia.shared.util.requests.progress.user.notify.NotifyRequestMessageNotification;
import com.sydalia.shared.util.taskpools.TaskPool;
import com.sydalia.shared.util.taskpools.TaskPoolSettings;
import com.sydalia.shared.util.time.EnhancedTime;
import com.sydalia.shared.util.ui.ButtonType;
import com.sydalia.shared.util.ui.UiButtons;
import com.sydalia.shared.util.ui.UiMessage;

import java.util.TreeSet;

/**
 * manages the file collecting process over all servers, and makes the final zip.
 */
public class SupportManager {

	public static final String SUPPORT_ZIP_FILE_NAME_ELEMENT = "zip-file-name";

	private int m_totalServersAmount;
	private int m_completedServersAmount;
	private GuiApi m_guiApi;
	private Mode m_mode;
	private SupportType m_type;
	private String m_outputFilePath;
	private String m_outputFolder;
	private TreeSet<ServerHandler> m_serversHandlers = new TreeSet<ServerHandler>();

	/**
	 * addFocalsServers widens the passed collection before the loop, so the added focal and main
	 * servers get handlers too.
	 */
	public SupportManager(GuiApi guiApi, String mode, String type, DbServers servers, String outputFileName) throws PssInternalException {

		m_guiApi = guiApi;
		m_mode = Mode.produce(mode);
		m_type = SupportType.getSupportType(type);
		getSupportFolder(outputFileName);
		checkSupportType();
		addFocalsServers(servers);
		for (DbServer dbServer : servers) {
			ServerHandler handler = new ServerHandler(dbServer, m_outputFolder, m_mode, this, m_type);
			m_serversHandlers.add(handler);
		}
	}

	/**
	 * The registry path is built from the type's prefix, e.g.
	 * "/registry/products/infrastructure/support/products" for the regular type. Connection errors
	 * pass through unchanged; any other failure becomes error 12112, with the path as a parameter.
	 */
	private void checkSupportType() throws PssInternalException {
		String customPath = "/registry/products/infrastructure/support/" + m_type.getCustomFolderPrefix();
		try {
			QuickRegistry.getTree(customPath);
		} catch (PssInternalException e) {
			if (CommunicationConnectException.isConnectError(e)) {
				throw e;
			}
			InfraException supportException =
				 new InfraException(e, "custom path (" + customPath + ") does not exist.");

			supportException.setErrorNumber(12112);
			supportException.setParameter("custom-path", customPath);

			throw supportException;
		}
	}

	/**
	 * The zip and the work folder share a base "./support/support_<mode>_<time>", and server files
	 * go under its "servers" subfolder. A given outputFileName replaces only the zip path, and
	 * that file is created empty here, before any collection starts.
	 */
	private void getSupportFolder(String outputFileName) throws PssInternalException {
		String baseFolder =
			 "./support/support_" + m_mode.toString() + "_" +
				 new EnhancedTime().getTimeForFileName();
		m_outputFolder = baseFolder + "/servers";
		if (outputFileName == null) {
			m_outputFilePath = baseFolder + ".zip";
		} else {
			m_outputFilePath = outputFileName;
		}
		new EnhancedFile(m_outputFilePath).createWithData("");
	}

	public String doWork() throws PssInternalException {

		makeSupport();

		GuiApiProgress.updateProgressMessage(m_guiApi, new UiMessage(12104));
		GuiApiProgress.updateProgressCompleted(m_guiApi);

		return m_outputFilePath;
	}

	private void setStartupProgress() throws PssInternalException {

		// Total is three units per server plus one, e.g. 13 for 4 servers, and it is set again at
		// the start of every round.
		GuiApiProgress.updateProgress(m_guiApi, 0, m_serversHandlers.size() * ServerHandler.STAGES_AMOUNT + 1,
		                              "init support");
		GuiApiProgress.updateProgressMessage(m_guiApi, new UiMessage(12103));
	}

	/**
	 * Synchronized, like updateProgress, because handlers report from several pool threads at
	 * once.
	 */
	public synchronized void updateServerCompletion() throws PssInternalException {
		m_completedServersAmount++;

		UiMessage message = new UiMessage(12111,
		                                  "Finish creating support %current%/%out-of% servers.");
		message.setParameter("current", m_completedServersAmount);
		message.setParameter("out-of", m_totalServersAmount);
		GuiApiProgress.updateProgressMessage(m_guiApi, message);
	}

	public synchronized void updateProgress(UiMessage uiMessage, int addToProgress) throws PssInternalException {
		GuiApiProgress.updateProgressMessage(m_guiApi, uiMessage);
		GuiApiProgress.updateProgress(m_guiApi, addToProgress, uiMessage.getText());
	}

	private void makeSupport() throws PssInternalException {
		SupportLogger.fine("make support starting");
		m_completedServersAmount = 0;
		m_totalServersAmount = m_serversHandlers.size();

		String failedServers;
		// Each round runs both stages for all servers and repeats only while some server failed
		// and the user chose retry. Outside GUI mode userRetryRequest throws, so a failure ends
		// the run before the zip is made. After any other answer, the zip holds whatever was
		// collected.
		do {
			setStartupProgress();
			handleAllServers();
		} while ((failedServers = getFailedServers()).length() != 0 && userRetryRequest(failedServers));

		SupportUtil.makeZipAndDeleteSource(m_outputFilePath, m_outputFolder);
		SupportLogger.fine("make support done");

	}

	// add all focal servers and the main infrastructure server to the incoming list of servers.
	private void addFocalsServers(DbServers servers) throws PssInternalException {
		DbProxies dbProxies = new DbProxies();
		for (DbServer dbServer : servers) {
			dbProxies.addIfNotExists(dbServer.getProxy());
		}
		for (DbProxy proxy : dbProxies) {
			// Every focal installation under each proxy contributes its server, and the main
			// infrastructure server is added last; addIfNotExists keeps each server only once.
			for (DbInstallation focal : DbInstallations.loadByProxyAndType(proxy, InstallationCode.FOCAL, false)) {
				servers.addIfNotExists(focal.getServer());
			}
		}
		servers.addIfNotExists(RegisteredProductInfrastructure.TYPE_MAIN.getInstalledDbServer());
	}

	/**
	 * Cross-server handling runs after every server has finished stage one and before any stage
	 * two starts.
	 */
	private void handleAllServers() throws PssInternalException {
		runServersThreads(true);
		handleCrossServers();
		runServersThreads(false);
		getFailedServers();
	}

	// for each server, pass it all loaded servers.
	private void handleCrossServers() throws PssInternalException {

		for (ServerHandler handler : m_serversHandlers) {
			handler.handleCrossServers(m_serversHandlers);
		}
	}

	private void runServersThreads(boolean firstStage) throws PssInternalException {

		TaskPool serversPool = createTaskPool();
		// The finally block waits for the queued tasks even if queuing fails, so a stage ends only
		// after its tasks do.
		try {
			for (ServerHandler handler : m_serversHandlers) {
				ServerHandlerThread thread = new ServerHandlerThread(handler);
				// The stage is set before the task is queued, so the thread runs with the right
				// stage.
				handler.setFirstStage(firstStage);
				serversPool.addTask(thread);
			}
		} finally {
			serversPool.waitUntilAllComplete(true);
		}
	}

	private TaskPool createTaskPool() throws PssInternalException {
		int size = QuickRegistry.getValueInt(
			 "/registry/products/infrastructure/support/settings/servers-threads-pool-size");
		TaskPoolSettings settings =
			 new TaskPoolSettings("servers-support",
			                      0,
			                      size,
			                      0);
		TaskPool pool = new TaskPool(settings);
		pool.start();
		return pool;
	}

	// returns an empty string if all servers went fine, if not - the names of the failed servers.
	private String getFailedServers() throws PssInternalException {
		// Joins failed server names with ", ", e.g. "srvA, srvB"; an empty result means no server
		// failed.
		String failed = "";
		boolean first = true;
		for (ServerHandler handler : m_serversHandlers) {
			if (handler.getError() != null) {
				if (first) {
					first = false;
				} else {
					failed += ", ";
				}
				failed += handler.getDbServer().getName();
			}
		}
		return failed;
	}

	// on gui - returns true in response to user wish to retry to collect from servers that failed
	private boolean userRetryRequest(String failedServers) throws PssInternalException {

		ButtonType resp;
		InfraException e = new InfraException(null, "servers failed");
		e.setErrorNumber(12105);
		e.setParameter("servers", failedServers);
		// Without a GUI there is no one to ask, so the failure is thrown as error 12105 with the
		// server list.
		if (!GuiApi.isGuiMode(m_guiApi)) {
			throw e;
		}

		UiButtons buttons = new UiButtons();
		buttons.add(ButtonType.RETRY);
		buttons.add(ButtonType.IGNORE);
		NotifyRequest userRequest = new NotifyRequestMessageNotification(buttons, e.getUiMessage());
		resp = m_guiApi.signalUserAction(userRequest, e).getButton();
		// Only RETRY starts another round; any other button ends the retries.
		if (resp.equals(ButtonType.RETRY)) {
			return true;
		} else {
			return false;
		}
	}
}
