/*
 * Applies instrumentation; SurveyPlugin uses both variants.
 */
package com.sydalia.javaperf.survey.plugin;

public interface ConditionalLoggingInstrumenter {

    public abstract void applyLatent();

    public abstract void applyLatent(boolean removeUnappliedInstrumentation);
}
