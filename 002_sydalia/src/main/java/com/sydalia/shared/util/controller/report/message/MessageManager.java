package com.sydalia.shared.util.controller.report.message;

import com.sydalia.api.sharedutil.configuration.Configurable;
import com.sydalia.shared.util.controller.report.RuleStatus;

/**
 * Chooses the message that reports a rule status.
 */
public interface MessageManager extends Configurable {
	/**
	 * The status is the only input: its flags, its message id and its named values.
	 */
	public Message getMessage(RuleStatus ruleStatus);
}
