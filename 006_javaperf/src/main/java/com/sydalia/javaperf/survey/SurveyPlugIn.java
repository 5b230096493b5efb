package com.sydalia.javaperf.survey;

import com.sydalia.javaperf.plugin.AbstractPlugIn;
import com.sydalia.javaperf.plugin.PlugInManager;
import com.sydalia.javaperf.survey.plugin.ConditionalLoggingInstrumenter;

/**
 * Base for the survey plug-in; the only instance is the one registered with PlugInManager under
 * "com.sydalia.javaperf.survey".
 */
public abstract class SurveyPlugIn extends AbstractPlugIn {

    public static SurveyPlugIn getInstance() {
        // The cast fails if the plug-in registered under this id is not a SurveyPlugIn.
        return (SurveyPlugIn) PlugInManager.getInstance().getPlugIn( "com.sydalia.javaperf.survey" );
    }

    /**
     * Package-private constructor, so only classes in this package can subclass it.
     */
    SurveyPlugIn() {
    }

    /**
     * Create a new Conditional Logging Instrumenter object.
     * 
     * @param enabledName property name to enable
     * @return
     */
    public abstract ConditionalLoggingInstrumenter createConditionalLoggingInstrumenter( 
            String enabledName);
    
    /**
     * Create a new Conditional Logging Instrumenter object using default 
     * enable property 
     *   
     * @return
     */
    public abstract ConditionalLoggingInstrumenter createConditionalLoggingInstrumenter();
}
