/*
 * Checks that a path on a server has at least a configured number of kilobytes free. init reads
 * the threshold, the path and the server name, which defaults to the local bind address. doTest
 * records these settings in the RuleStatus. It then asks a FilesHandler, connected to that server
 * on the infrastructure product's listener port, for the free kilobytes and compares them with the
 * threshold.
 */
package com.sydalia.shared.util.controller.verify.verifyimpl;

import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.shared.util.communication.ListenerPortsData;
import com.sydalia.shared.util.communication.SiteConfigParms;
import com.sydalia.shared.util.controller.report.RuleStatus;
import com.sydalia.shared.util.controller.verify.AbstractVerifier;
import com.sydalia.shared.util.controller.verify.TaskParameters;
import com.sydalia.shared.util.files.FilesHandler;

/**
 * Free disk space verifier.
 *
 *
 */
public class FreeDiskSpaceVerifier extends AbstractVerifier {

	protected long m_minimumThreshold;
	protected String m_serverName;
	protected String m_path;

	/** {@inheritDoc} */
	@Override
	public void init(Conf configuration) throws Exception {
		super.init(configuration);
		m_minimumThreshold = configuration.getLong("minimum-threshold");
		m_serverName = configuration.getString("server-name", SiteConfigParms.getLocalBindAddress());
		m_path = configuration.getString("path");
	}

	/** {@inheritDoc} */
	@Override
	protected boolean doTest(RuleStatus status, TaskParameters taskParameters) throws Exception {
		status.put("SERVER_NAME", m_serverName);
		status.put("PATH", m_path);
		status.put("MINIMUM_THRESHOLD", Long.valueOf(m_minimumThreshold));

		try {
			FilesHandler filesHandler = new FilesHandler(m_serverName, new ListenerPortsData().getProductPort(RegisteredProductInfrastructure.PRODUCT_CODE.getCode()));
			long freeSpace = filesHandler.freeSpaceKilobytes(m_path);
			status.put("FREE_DISK_SPACE", Long.valueOf(freeSpace));
			// Equality passes: with a threshold of 1000 and exactly 1000 KB free the rule passes,
			// while 999 KB fails.
			boolean result = freeSpace >= m_minimumThreshold;
			// The message is stored whenever the free space was read, pass or fail, so its
			// presence alone does not mean the rule failed.
			status.put("FREE_DISK_SPACE_ERROR", "There is not enough disk space. " + "Current free disk space is " + freeSpace + " Kilobytes , " + "while the minimum disk space required is " + m_minimumThreshold + " Kilobytes.");
			return result;
		} catch (Exception x) {
			// A failure to reach the server or to read the path is recorded under the same key as
			// the exception itself and rethrown, so the caller still sees it.
			status.put("FREE_DISK_SPACE_ERROR", x);
			throw x;
		}
	}
}
