package com.sydalia.shared.util.controller.report.message;

import com.sydalia.api.sharedutil.configuration.Configurable;
import java.util.List;

/**
 * The text of a rule's report and the names of the rule status values it shows.
 */
public interface Message extends Configurable {
	/**
	 * The names of the rule status entries whose values fill the text.
	 */
	public List<String> getParametersNames();

	public String getText();
}
