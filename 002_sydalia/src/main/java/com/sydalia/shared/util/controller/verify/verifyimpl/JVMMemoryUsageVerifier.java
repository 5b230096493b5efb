package com.sydalia.shared.util.controller.verify.verifyimpl;

import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.shared.util.controller.report.RuleStatus;
import com.sydalia.shared.util.controller.verify.AbstractVerifier;
import com.sydalia.shared.util.controller.verify.TaskParameters;

/**
 * JVM memory usage verifier.
 *
 *
 */
public class JVMMemoryUsageVerifier extends AbstractVerifier {
	boolean m_checkFreeMemThreshold = false;
	boolean m_checkTotalMemThreshold = false;

	protected long m_freeMemoryUsageThreshold;
	// threshold should never hit but if it does it means that the product wants to
	// use too much memory
	protected long m_totalMemoryUsageThreshold;

	/** {@inheritDoc} */
	@Override
	public void init(Conf configuration) throws Exception {
		super.init(configuration);

		m_freeMemoryUsageThreshold = configuration.getLong("free-memory-threshold", 0);
		// A threshold of 0 disables the free-memory check entirely.
		m_checkFreeMemThreshold = (m_freeMemoryUsageThreshold != 0);

		// threshold should never hit but if it does it means that the product wants to
		// use too much memory
		m_totalMemoryUsageThreshold = configuration.getLong("total-memory-threshold", Long.MAX_VALUE);
		// Leaving the default Long.MAX_VALUE disables the total-memory check; with neither
		// configured the test always passes.
		m_checkTotalMemThreshold = (m_totalMemoryUsageThreshold != Long.MAX_VALUE);
	}

	/** {@inheritDoc} */
	@Override
	protected boolean doTest(RuleStatus status, TaskParameters taskParameters) throws Exception {
		Runtime runtime = Runtime.getRuntime();
		boolean result = true;

		if (m_checkFreeMemThreshold) {
			// Bytes are converted to kilobytes, so thresholds are in kilobytes, e.g. 52428800
			// bytes free gives 51200.
			long freeMem = runtime.freeMemory() / 1024;
			status.put("JVM_FREE_MEMORY", Long.valueOf(freeMem));
			// Strictly greater: free memory equal to the threshold fails.
			result &= freeMem > m_freeMemoryUsageThreshold;
		}
		if (m_checkTotalMemThreshold) {
			long totalMem = runtime.totalMemory() / 1024;
			status.put("JVM_TOTAL_MEMORY", Long.valueOf(totalMem));
			result &= (totalMem < m_totalMemoryUsageThreshold);
		}

		return result;
	}
}
