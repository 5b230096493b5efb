package com.sydalia.javaperf.survey.plugin;

import com.sydalia.javaperf.survey.AbstractSurveyPlugIn;

// This class describes the types of clients that can be instantiated
// using the NGSurvey plugin.
public class NGSurveyPlugIn extends AbstractSurveyPlugIn {
    /**
     * Nothing needs to be set up for this plugin.
     */
    protected void initialize() throws Exception {
    }

    // Creates a ConditionalLoggingInstrumenter configured with the default file
    public ConditionalLoggingInstrumenter createConditionalLoggingInstrumenter() {
      return new ConditionalLoggingInstrumenterImpl();
    }

    // Creates a ConditionalLoggingInstrumenter configured with the file specified,
    // looked up in the config directory.
    public ConditionalLoggingInstrumenter createConditionalLoggingInstrumenter(String filename) {
            return new ConditionalLoggingInstrumenterImpl(filename);
    }
}
