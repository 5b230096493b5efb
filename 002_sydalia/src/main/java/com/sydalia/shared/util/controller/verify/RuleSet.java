package com.sydalia.shared.util.controller.verify;

import com.sydalia.api.sharedutil.configuration.Configurable;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * A set of rules that the controller runs on schedule and reports.
 */
public interface RuleSet extends Configurable {
	/**
	 * @return whether every rule passed
	 */
	public boolean doRules(boolean forceTests, TaskParameters taskParameters) throws PssInternalException;

	/**
	 * Gets the current time, so the set can tell whether it is due.
	 */
	public void run(long currentTime) throws PssInternalException;
}
