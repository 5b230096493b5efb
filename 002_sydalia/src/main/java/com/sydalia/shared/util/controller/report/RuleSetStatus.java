package com.sydalia.shared.util.controller.report;

import java.util.HashMap;

/**
 * The values of a rule set run that its reporters read by name, such as the overall result and
 * the writer to report to.
 */
public class RuleSetStatus extends HashMap<String, Object> {
}
