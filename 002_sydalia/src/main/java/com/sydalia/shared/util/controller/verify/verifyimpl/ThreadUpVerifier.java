/*
 * Checks that a thread with the configured name is alive in the thread group of the thread that
 * called init. doTest takes a snapshot of that group's active threads and returns isAlive for the
 * first thread whose name matches, or false when none matches.
 */
package com.sydalia.shared.util.controller.verify.verifyimpl;

import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.shared.util.controller.report.RuleStatus;
import com.sydalia.shared.util.controller.verify.AbstractVerifier;
import com.sydalia.shared.util.controller.verify.TaskParameters;

/**
 * Thread up verifier.
 *
 *
 */
public class ThreadUpVerifier extends AbstractVerifier {

	protected String m_threadName;
	protected ThreadGroup m_thisThreadGroup;

	/** {@inheritDoc} */
	@Override
	public void init(Conf configuration) throws Exception {
		super.init(configuration);
		m_threadName = configuration.getString("thread-name");
		// The group is fixed at init time; enumerate(Thread[]) also walks its subgroups, but
		// threads outside this group are never seen.
		m_thisThreadGroup = Thread.currentThread().getThreadGroup();
	}

	/** {@inheritDoc} */
	@Override
	protected boolean doTest(RuleStatus status, TaskParameters taskParameters) {
		status.put("THREAD_NAME", m_threadName);
		// activeCount is only an estimate, so unused slots stay null, hence the null check below.
		// Threads started after the count may not fit and are left out.
		Thread[] threads = new Thread[m_thisThreadGroup.activeCount()];
		m_thisThreadGroup.enumerate(threads);
		
		for (int i = 0; i < threads.length; i++) {
			Thread currentThread = threads[i];
			if (currentThread != null && m_threadName.equals(currentThread.getName())) {
				return currentThread.isAlive();
			}
		}

		return false;
	}
}
