/*
 * Process-wide singleton that starts the auto-discovery engine and serves detector and credential
 * requests. startAD must run first, on the main thread. It sets up the Topology and thread-pool
 * singletons and raises a static started flag guarded by one monitor, and each request method
 * checks that flag before working. Detector results come from the topology cache when present;
 * otherwise they run on the pool and are stored back, and their failures become XML error strings.
 */
package com.sydalia.autodiscovery.engine;

import com.sydalia.autodiscovery.client.ADException;
import com.sydalia.autodiscovery.client.ADManagerService;
import com.sydalia.autodiscovery.client.ADSessionProperties;
import com.sydalia.autodiscovery.client.LegacyDetectorParams;
import com.sydalia.autodiscovery.detectors.I3Error;
import com.sydalia.autodiscovery.detectors.I3XMLDetectorResponse;
import com.sydalia.autodiscovery.engine.tasks.LegacyDetectorTask;
import com.sydalia.autodiscovery.engine.tasks.VerifyCredentialsTask;
import com.sydalia.autodiscovery.session.I3DetectorCommand;
import com.sydalia.autodiscovery.shared.util.ADLogger;
import com.sydalia.autodiscovery.topology.Topology;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.shared.util.exception.ExceptionHandler;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.logger.Level;
import com.sydalia.shared.util.xml.XmlPrinter;

import java.util.Date;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class ADManager implements ADManagerService {
	/**
	 * Created lazily by the synchronized getInstance; the private constructor leaves that as the
	 * only way to obtain one.
	 */
	private static ADManager m_adManager = null;
	/**
	 * Read and written only under isADStartedMonitor, and never set back to false in this class.
	 */
	private static boolean m_isADStarted = false;
	private static Object isADStartedMonitor = new Object();
	private boolean m_startupTasksFinished = false;
	private Date m_startTime;
	private AtomicBoolean m_cancelDiscoverTasks = new AtomicBoolean(false);

	private ADManager() {

	}

	/**
	 * Returns silently when called off the main thread or when already started. The getInstance
	 * calls on Topology and the pool run before the flag is raised, so any request that passes the
	 * started check comes after them.
	 */
	public void startAD() throws ADException {
		if (!MainThread.isMainThread()) {
			return;
		}

		synchronized (isADStartedMonitor) {
			if (m_isADStarted) {
				return;
			}

			Topology.getInstance();
			ADThreadPoolExecutor.getInstance();
			m_isADStarted = true;
			m_startTime = new Date();
		}
	}

	/**
	 * The startup message is logged only on the first call after start; later calls just recheck
	 * the started flag.
	 */
	public synchronized void waitForADStartup() throws ADException {
		verifyADStarted("create session");
		if (!m_startupTasksFinished) {
			m_startupTasksFinished = true;
			ADLogger.focalLogger.log(Level.CONFIG, "1005103", new Object[0]);
		}
	}

	public synchronized static ADManager getInstance() {
		if (m_adManager == null) {
			m_adManager = new ADManager();
		}
		return m_adManager;
	}

	public String getLegacyDetectorResult(ADSessionProperties sessionProperties, LegacyDetectorParams legacyParams) throws PssInternalException {
		verifyADStarted("get legacy detector result (" + legacyParams + ")");

		Topology topology = Topology.getInstance();

		ADExecutorResult result = topology.getLegacyDetectorResults(sessionProperties, legacyParams);
		String resultStr = null;
		if (result == null) {
			try {
				// On a cache miss the detector runs with the session's request timeout, and the
				// result is stored in the topology before its string is returned.
				result = ADThreadPoolExecutor.getInstance().getLegacyDetectorResult(legacyParams, sessionProperties.getRequestTimeout());

				topology.updateDetectorResult(result, legacyParams);
				resultStr = result.getResultStr();
			} catch (PssInternalException e) {
				if (ADLogger.focalLogger != null) {
					ADLogger.focalLogger.warning("1006006", "error in detector", null, e);
				}

				// ADException status 6 becomes the connection error and status 4 the timeout
				// error. Any other failure falls back to a generic XML error built from the
				// exception.
				if (e instanceof ADException) {
					ADException adException = (ADException) e;
					if (adException.getExceptionStatus() == 6) {
						resultStr = createI3ConnectionDetectorError(sessionProperties, legacyParams);
					}

					else if (adException.getExceptionStatus() == 4) {
						resultStr = createI3TimeoutDetectorError(sessionProperties, legacyParams);
					}
				}

				if (resultStr == null) {
					resultStr = new XmlPrinter(ExceptionHandler.logAndReturnXmlError(e, ADLogger.focalLogger)).toString();
				}
			}
		} else {
			// cached result from the topology
			resultStr = result.getResultStr();
		}

		ADLogger.focalLogger.log(Level.FINER, ADLogger.NO_RESOURCE,
				"Detector execution result of: " + legacyParams + " and session properties: " + sessionProperties + "  is: " + resultStr, null);
		return resultStr;
	}

	public String verify(ADSessionProperties sessionProperties, LegacyDetectorParams legacyParams) throws ADException {
		verifyADStarted("run verifier (" + legacyParams + ")");

		// Unlike getLegacyDetectorResult, this bypasses the topology cache, stores nothing and
		// lets exceptions reach the caller.
		I3DetectorCommand i3DetectorCommand = new I3DetectorCommand(legacyParams);
		LegacyDetectorTask detectorTask = new LegacyDetectorTask(legacyParams.getHostId(), legacyParams.getHostName(), i3DetectorCommand, sessionProperties.getRequestTimeout());
		ADExecutorResult result = null;
		result = ADThreadPoolExecutor.getInstance().invoke(detectorTask, sessionProperties.getRequestTimeout());
		ADLogger.focalLogger.log(Level.FINER, ADLogger.NO_RESOURCE,
				"verifier execution result of: " + legacyParams + " is: " + result.getResultStr(), null);
		return result.getResultStr();
	}

	public void verifyServerCredentials(String hostName, String osType, String username, String password) throws ADException {
		verifyADStarted("verify server credentials to host: " + hostName + " with username: " + username);

		ServerSettings settings = new ServerSettings(hostName, osType, username, password);
		VerifyCredentialsTask task = new VerifyCredentialsTask(settings);
		try {
			task.invoke();
		} catch (Exception e) {
			// Any failure is rethrown with status 6, and the settings are saved only after the
			// task succeeds.
			throw new ADException("Verify server credentials has failed", 6, e);
		}
		ServersSettings.getInstance().setServerSettings(settings);
	}

	public boolean isADStarted() {
		synchronized (isADStartedMonitor) {
			return m_isADStarted;
		}
	}

	/**
	 * Read without the monitor; null until startAD has run.
	 */
	public Date getStartTime() {
		return m_startTime;
	}

	private void verifyADStarted(String operation) throws ADException {
		synchronized (isADStartedMonitor) {
			if (!m_isADStarted) {
				throw new ADException("1005155", new Object[] { operation }, 13);
			}
		}
	}

	public boolean getCancelTasksRequested() {
		return m_cancelDiscoverTasks.get();
	}

	/**
	 * Within this class the flag is only ever set to true, through cancelDiscoverTasks, and
	 * callers poll it with getCancelTasksRequested.
	 */
	private void setCancelDiscoverTasks(boolean isCancel) {
		m_cancelDiscoverTasks.set(isCancel);
	}

	public void cancelDiscoverTasks() {
		setCancelDiscoverTasks(true);
	}

	/**
	 * Returns XML for one error, code 30000, whose %msgCode% and %serverName% placeholders match
	 * the param map's keys. Hashtable rejects null values, so a null message code or host name
	 * throws NullPointerException.
	 */
	public static String createI3ConnectionDetectorError(ADSessionProperties sessionProperties, LegacyDetectorParams legacyParams) {
		I3XMLDetectorResponse errorResponse = new I3XMLDetectorResponse();
		Map<String, String> errorParams = new Hashtable<String, String>();
		errorParams.put("msgCode", legacyParams.getMsgCode());
		errorParams.put("serverName", legacyParams.getHostName());

		I3Error i3Error = new I3Error("30000", "Unable to run %msgCode% on server %serverName%. Verify that i3 listener is running properly", errorParams);
		errorResponse.addI3Error(i3Error);

		return errorResponse.getResultStr();
	}

	public static String createI3TimeoutDetectorError(ADSessionProperties sessionProperties, LegacyDetectorParams legacyParams) {
		I3XMLDetectorResponse errorResponse = new I3XMLDetectorResponse();
		Map<String, String> errorParams = new Hashtable<String, String>();
		errorParams.put("msgCode", legacyParams.getMsgCode());
		// The timeout is stored as a decimal string, so 30000 becomes "30000" for the %timeout%
		// placeholder.
		errorParams.put("timeout", Long.toString(sessionProperties.getRequestTimeout()));

		I3Error i3Error = new I3Error("30001", "Unable to run %msgCode% in %timeout% miliseconds", errorParams);
		errorResponse.addI3Error(i3Error);

		return errorResponse.getResultStr();
	}
}
