package com.sydalia.shared.util.controller.verify;

import com.sydalia.api.sharedutil.configuration.Configurable;
import com.sydalia.shared.util.controller.report.RuleStatus;

/**
 * What a rule does when its condition fails, such as restarting an agent.
 */
public interface Operation extends Configurable {
	/**
	 * Gets the failing rule's status, so it can act on what the verifiers recorded.
	 */
	public void operate(RuleStatus status, TaskParameters taskParameters);
}
