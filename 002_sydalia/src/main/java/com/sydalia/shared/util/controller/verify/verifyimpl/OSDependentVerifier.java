package com.sydalia.shared.util.controller.verify.verifyimpl;

import com.sydalia.shared.util.controller.report.RuleStatus;
import com.sydalia.shared.util.controller.verify.AbstractVerifier;
import com.sydalia.shared.util.controller.verify.TaskParameters;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.os.LocalOsDetails;

/**
 * OS Dependent Verifier.
 *
 *
 */
public abstract class OSDependentVerifier extends AbstractVerifier {

	/**
	 * Is windows .
	 *
	 * @return true if windows machine.
	 *
	 * @throws PssInternalException
	 *             on error
	 */
	protected static boolean isWindows() throws PssInternalException {
		// A new LocalOsDetails is created on each call, so nothing about the OS is cached here.
		return new LocalOsDetails().isWindowsMachine();
	}
	
	/**
	 * Is unix .
	 *
	 * @return true if unix machine.
	 *
	 * @throws PssInternalException
	 *             on error
	 */
	protected static boolean isUnix() throws PssInternalException {
		return new LocalOsDetails().isUnixMachine();
	}

	/** {@inheritDoc} */
	@Override
	protected boolean doTest(RuleStatus status, TaskParameters taskParameters) throws Exception {
		// Windows is checked first, so a machine reporting both takes the Windows path.
		if (isWindows()) {
			return doTestForWindows(status, taskParameters);
		} else if (isUnix()) {
			return doTestForUnix(status, taskParameters);
		}
		// A machine that is neither Windows nor Unix fails the check without running either
		// subclass test.
		return false;
	}

	/**
	 * Do test for windows machines.
	 *
	 * @param status
	 *            the RuleStatus object to fill missing details
	 * @param taskParameters
	 *            task parameters
	 * @return the result of the test
	 * @throws Exception
	 *             in case of error
	 */
	protected abstract boolean doTestForWindows(RuleStatus status, TaskParameters taskParameters) throws Exception;

	/**
	 * Do test for unix machines.
	 *
	 * @param status
	 *            the RuleStatus object to fill missing details
	 * @param taskParameters
	 *            task parameters
	 * @return the result of the test
	 * @throws Exception
	 *             in case of error
	 */
	protected abstract boolean doTestForUnix(RuleStatus status, TaskParameters taskParameters) throws Exception;
	
}
