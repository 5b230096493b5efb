/*
 * Runs one Java detector against a single remote host and stores its response in the inherited
 * result and exception fields. The constructor records the target host and command, and whether
 * the creating thread was the main thread. run resolves the host's OS type from the topology and
 * asks the detectors factory for the detector that matches the command's message code and that OS
 * type. It then feeds the detector the command's input stream as a string, logs the detection
 * time, and closes the detector whatever the outcome.
 */
package com.sydalia.autodiscovery.engine.tasks;

import com.sydalia.autodiscovery.client.ADException;
import com.sydalia.autodiscovery.detectors.Detector;
import com.sydalia.autodiscovery.detectors.DetectorResponse;
import com.sydalia.autodiscovery.detectors.DetectorsFactory;
import com.sydalia.autodiscovery.session.I3DetectorCommand;
import com.sydalia.autodiscovery.shared.util.ADLogger;
import com.sydalia.autodiscovery.shared.util.StringUtils;
import com.sydalia.autodiscovery.topology.Topology;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.shared.util.logger.Level;

/**
 * AutoDiscovery task execution class.
 * this class responsible for executing a java detector for a remote server.
 */

public class ADJavaDetectorTask extends ADTask {

	private Integer m_serverId;
	private String m_targetHostName;
	private I3DetectorCommand m_command;
	private boolean m_isMain = false;

	public ADJavaDetectorTask(Integer targetHostId, String targetHostName, I3DetectorCommand command) {
		m_targetHostName = targetHostName;
		m_serverId = targetHostId;
		m_command = command;
		// The flag is captured on the constructing thread so that run, which may execute on
		// another thread, can restore the same main-thread setting at its start.
		m_isMain = MainThread.isMainThread();
	}

	/**
	 * Main run method of the class.
	 */
	public void run() {
		Detector detector = null;
		DetectorResponse result = null;

		try {

			MainThread.setMainThread(m_isMain);
			Topology topology = Topology.getInstance();

			String osType = topology.getServerOSType(m_serverId, m_targetHostName);

			// No detector can be chosen without a known OS type, so the task fails with this
			// exception, which the Exception catch below logs and records.
			if (osType == null) {
				throw new ADException("1005113", new Object[] { m_targetHostName }, 1, null);
			}

			detector = DetectorsFactory.getDetectorsFactory().getJavaDetector(m_command.getMsgCode(), osType);

			ADLogger.focalLogger.fine(new StringBuffer().append("Initialized java detector for ").append(m_command).toString());

			String input = StringUtils.readInputStreamToString(m_command.getInputStream());

			// The response carries its detection start time, which the performance log subtracts
			// from the current time to report elapsed milliseconds.
			result = detector.detect(m_serverId, m_targetHostName, input);

			ADLogger.performanceLogger.log(Level.FINER, ADLogger.NO_RESOURCE,
					new StringBuffer().append("Detection of command:").append(m_command).append(" on host:")
							.append(m_targetHostName).append(" total execution time is: ")
							.append(System.currentTimeMillis() - result.getDetectionStartTime().getTime())
							.append(" milliseconds").toString(), null);

		} catch (Exception e) {
			Object[] params = { m_command.toString(), m_targetHostName };
			ADLogger.focalLogger.log(Level.SEVERE, "1005153", params, e);

			// Only an Exception is recorded here; other Throwables are logged without setting
			// m_exception.
			m_exception = e;

		} catch (Throwable t) {
			Object[] params = { m_command.toString(), m_targetHostName };
			ADLogger.focalLogger.log(Level.SEVERE, "1005152", params, t);

		} finally {

			if (detector != null) {
				detector.close();
			}
		}

		// This line is also reached after a caught failure, and m_result is then null unless
		// detect had already returned.
		m_result = result;
	}

	@Override
	public String toString() {
		return new StringBuffer().append("ADJavaDetectorTask: running on host: ").append(m_targetHostName).append(" ")
				.append(m_command).toString();
	}

}
