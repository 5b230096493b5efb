package com.sydalia.shared.util.sentry;

import com.sydalia.shared.util.communication.CommunicationRootFolder;
import com.sydalia.shared.util.logger.Level;
import com.sydalia.shared.util.logger.LogService;
import com.sydalia.shared.util.logger.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * An instance of this class writes an 'indication file' for the Sentry agent
 * in order to inform it about a new Precise Java process, in order to activate
 * 'Stuck Process' mechanism.
 */

public class SentryIndication {
	private File m_indicationFile;
	private String m_productFolder;
	private String m_processName = null;
	private boolean m_stopOnFault = true;
	private boolean m_sendSentryIndication = false;
	private int m_restartTime = 0;
	/**
	 * One logger shared by every instance.
	 */
	private static Logger logger = LogService.loadLogger(
			"com.sydalia.shared.util.sentry", null,
			"IN",
			"INBA", null, null,
			false);

	/**
	 * The constructor
	 * ===============
	 * @param productFolder
	 *            The name of the folder for the process that will be created
	 * @param productCode
	 *            2-alphabetical product code
	 * @param installationCode
	 *            Installation code - 4-alphabetical
	 * @param instanceName
	 *            Process' instance name
	 */

	public SentryIndication(String productFolder, String productCode,
			String installationCode, String instanceName) {
		init(productFolder, productCode, installationCode, instanceName);
	}

	/**
	 * The constructor
	 * ===============
	 * Parameters are the same as for the previous constructor with the
	 * exception that the last parameter is missing. It means - the process to
	 * be trusted is the only process for the same installation code of the same
	 * product.
	 */

	public SentryIndication(String productFolder, String productCode,
			String installationCode) {
		init(productFolder, productCode, installationCode, null);
	}

	/**
	 * Shared initialization for both public constructors.
	 */

	private void init(String productFolder, String productCode,
			String installationCode, String instanceName) {
		m_productFolder = productFolder;
		// The file name identifies the process by product and installation code, so without an
		// instance name two processes of the same installation write to the same file.
		String file_name = "./infra/sentry/agents/" + productCode + "_"
				+ installationCode;
		if (instanceName != null) {
			file_name = file_name + "_" + instanceName;
		}
		file_name = file_name + ".xml";
		m_indicationFile = new File(CommunicationRootFolder
				.getFullPath(file_name));
	}

	/**
	 * Create
	 * ======
	 * Creates the indication file according to parameters set.
	 */

	public void create() {
		// Values are concatenated without encoding, so the folder and process name must not
		// contain XML special characters.
		String data = "<indication-file>";

		// Start by creation time in seconds
		data += "<create-time>" + System.currentTimeMillis() / 1000
				+ "</create-time>";

		// The Product folder
		data += "<product-folder>" + m_productFolder + "</product-folder>";

		// Now perhaps the 'Stuck Recovery' mechanism will be used.
		boolean stuck_recovery = false;
		// Stuck recovery is enabled exactly when a process name was set through useStuckRecovery.
		if (m_processName != null) {
			stuck_recovery = true;
			data += "<process-name>" + m_processName + "</process-name>";
		}
		data += "<stuck-recovery>" + new Boolean(stuck_recovery)
				+ "</stuck-recovery>";

		// Stop recovery on specific run-time error
		data += "<stop-on-fault>" + new Boolean(m_stopOnFault)
				+ "</stop-on-fault>";

		// Set recovery restart time
		data += "<restart-time>" + m_restartTime + "</restart-time>";

		// Send standard Sentry indication
		data += "<send-sentry-indication>"
				+ new Boolean(m_sendSentryIndication)
				+ "</send-sentry-indication>";

		// Terminate
		data += "</indication-file>";

		// Write indication file
		try {
			// Overwrites any existing indication file for the same name.
			FileOutputStream out = new FileOutputStream(m_indicationFile);
			out.write(data.getBytes("UTF-8"));
			// Not reached if write throws, so the stream is left open on that path.
			out.close();
		} catch (IOException exp) {
			// Failures are only logged at CONFIG level; the caller is not told that the file was
			// not created.
			logger.log(Level.CONFIG, "-1",
					"error creating indication file("
							+ m_indicationFile.getPath() + ")", null, exp);
		}
	}

	/**
	 * Remove
	 * ======
	 */

	public void remove() {
		// The result is ignored, so a missing file or a failed delete goes unnoticed.
		m_indicationFile.delete();
	}

	/**
	 * Use stuck recovery
	 * ==================
	 * @param processName
	 *            The name of the process for recovery in the Infra/Sentry
	 *            services management platform. Use null if no recovery
	 */

	public void useStuckRecovery(String processName) {
		m_processName = processName;
	}

	/**
	 * Send sentry indication
	 * ======================
	 * @param send
	 *            true to make the indication visible in Sentry
	 */

	public void sendSentryIndication(boolean send) {
		m_sendSentryIndication = send;
	}

	/**
	 * Stop on fault
	 * =============
	 * Set this if recovery should be stopped in case of specific run-time error.
	 */

	public void stopOnFault(boolean stop) {
		m_stopOnFault = stop;
	}

	/**
	 * Set restart time
	 * ================
	 * Sets after how many milliseconds of inactivity restart should be
	 * performed; stored in seconds.
	 */

	public void setRestartTime(long time) {
		// Integer division truncates, so for example 1999 ms is stored as 1 second and anything
		// under 1000 ms as 0.
		m_restartTime = (int) (time / 1000);
	}
}
