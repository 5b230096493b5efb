/*
 * Evaluates a rule's condition to true or false. useCachedResults lets it answer from recent
 * verifier checks, and the rule status passed in receives what it finds.
 */
package com.sydalia.shared.util.controller.verify.conditions;

import com.sydalia.api.sharedutil.configuration.Configurable;
import com.sydalia.shared.util.controller.report.RuleStatus;
import com.sydalia.shared.util.controller.verify.TaskParameters;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * A condition of a rule, built from verifiers.
 */
public interface Condition extends Configurable {
	public boolean evaluate(boolean useCachedResults, RuleStatus status, TaskParameters taskParameters) throws PssInternalException;
}
