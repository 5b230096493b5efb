package com.sydalia.javaperf.survey;

import com.sydalia.javaperf.plugin.AbstractPlugIn;
import com.sydalia.javaperf.plugin.PlugInManager;
import com.sydalia.javaperf.survey.plugin.ConditionalLoggingInstrumenter;

/**
 * Entry point of the survey plug-in, registered with PlugInManager under the
 * "com.sydalia.javaperf.survey" key.
 */
public abstract class SurveyPlugIn extends AbstractPlugIn {

	public static SurveyPlugIn getInstance() {
		// The cast fails with ClassCastException if the plug-in registered under that key is not a
		// SurveyPlugIn.
		return (SurveyPlugIn) PlugInManager.getInstance().getPlugIn(
				"com.sydalia.javaperf.survey");
	}

	/**
	 * Package-private, so only classes in this package can subclass directly.
	 */
	SurveyPlugIn() {
	}

	/**
	 * Creates a {@link ConditionalLoggingInstrumenter} for the default configuration
	 * file.
	 */
	public abstract ConditionalLoggingInstrumenter
	createConditionalLoggingInstrumenter();

	/**
	 * Creates a {@link ConditionalLoggingInstrumenter} for a specified configuration
	 * file.
	 */
	public abstract ConditionalLoggingInstrumenter
	createConditionalLoggingInstrumenter(String configFile);

}
