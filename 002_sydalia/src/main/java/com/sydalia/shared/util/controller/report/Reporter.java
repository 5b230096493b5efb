package com.sydalia.shared.util.controller.report;

import com.sydalia.api.sharedutil.configuration.Configurable;
import java.util.List;

/**
 * Reports the results of a rule set run.
 */
public interface Reporter extends Configurable {
	public void report(RuleSetStatus ruleSetStatus, List<RuleStatus> rulesResults);
}
