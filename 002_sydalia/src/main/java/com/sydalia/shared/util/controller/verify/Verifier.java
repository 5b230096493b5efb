package com.sydalia.shared.util.controller.verify;

import com.sydalia.api.sharedutil.configuration.Configurable;
import com.sydalia.shared.util.controller.report.RuleStatus;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * Checks one thing, such as a connection or free disk space, and records what it found in the rule status.
 */
public interface Verifier extends Configurable {
	/**
	 * Checks now, whatever an earlier check found.
	 */
	public boolean forceGetStatus(RuleStatus status, TaskParameters taskParameters) throws PssInternalException;

	/**
	 * Checks, or answers from a recent check while the verifier's cache holds it.
	 */
	public boolean getStatus(RuleStatus status, TaskParameters taskParameters) throws PssInternalException;
}
