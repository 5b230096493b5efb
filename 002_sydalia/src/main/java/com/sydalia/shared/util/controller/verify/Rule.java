package com.sydalia.shared.util.controller.verify;

import com.sydalia.api.sharedutil.configuration.Configurable;
import com.sydalia.shared.util.controller.report.RuleStatus;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * A rule: a condition, and the operations run when it fails.
 */
public interface Rule extends Configurable {
	/**
	 * With useCachedResults, verifiers may answer from a recent check instead of checking again.
	 */
	public RuleStatus doRule(boolean useCachedResults, TaskParameters taskParameters) throws PssInternalException;
}
