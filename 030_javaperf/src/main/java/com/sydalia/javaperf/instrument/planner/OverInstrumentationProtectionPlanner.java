/*
 * Extends the survey planner so that counters, timers, correlation and conditional logging are
 * switched on for every method and invoke plan, while caller-side and
 * conditional-logging-extension instrumentation are switched off. It acts only on classes that
 * already have a ClassPlan but no SurveyClassInstrumentationPlan, and hands those to the inherited
 * survey update. Resets and configuration changes run the superclass logic first and then force
 * the planner enabled. It also acts as the factory for the engine that turns these plans into
 * instrumentation.
 */
package com.sydalia.javaperf.instrument.planner;

import com.sydalia.javaperf.instrument.InstrumentConfiguration;
import com.sydalia.javaperf.instrument.InstrumenterContext;
import com.sydalia.javaperf.instrument.NGInstrumentationEngine;
import com.sydalia.javaperf.instrument.NGInstrumentationEngineFactory;
import com.sydalia.javaperf.instrument.NGOverInstrumentationProtectionInstrumentationEngine;
import com.sydalia.javaperf.runtime.ClassInstanceHandle;
import com.sydalia.javaperf.util.Configurable;
import com.sydalia.javaperf.util.ConfigurationListener;

import java.io.Serializable;

public class OverInstrumentationProtectionPlanner extends SurveyPlanner
                implements Configurable, ConfigurationListener,Planner, Serializable, NGInstrumentationEngineFactory {
  private final static long serialVersionUID = 1L;

  //
  // Methods Additions to SurveyPlanner to implement Overinstrumentation
  // Protection
  //
  /** Checks if the specified planner matches this one; any non-null planner matches */
  public boolean matches(OverInstrumentationProtectionPlanner that) {
    if (that == this) {
      return true;
    }
    if (that == null) {
      return false;
    }
    return true;
  }

  public void reset() {
    super.reset();
    // Set after super.reset() so that whatever enabled state the superclass restores is replaced
    // by true.
    enabled = true;
  }
  public void configurationChanged(InstrumentConfiguration configuration) {
    super.configurationChanged(configuration);
    // Runs after the superclass has applied the new configuration, so the configuration cannot
    // leave this planner disabled.
    this.enabled = true;
  }

  public boolean isConditionalLoggingEnabled() {
    return true;
  }
  /**
   * Each of these switches ignores the given plan and returns true, so every matched method and
   * invoke gets counters, timers and correlation.
   */
  public boolean isInvocationCounterEnabled(MethodPlan methodPlan) {
    return true;
  }
  public boolean isExecutionTimerEnabled(MethodPlan methodPlan) {
    return true;
  }
  public boolean isDataCollectionCounterEnabled(MethodPlan methodPlan) {
    return true;
  }
  public boolean isDataCollectionTimerEnabled(MethodPlan methodPlan) {
    return true;
  }
  public boolean isCorrelationEnabled(MethodPlan methodPlan) {
    return true;
  }
  public boolean isInvocationCounterEnabled(InvokePlan invokePlan) {
    return true;
  }
  public boolean isExecutionTimerEnabled(InvokePlan invokePlan) {
    return true;
  }
  //
  // Methods Inherited from SurveyPlanner
  //
  public boolean updateClassPlan(InstrumenterContext context, ClassInstanceHandle classInstanceHandle) {
    // nothing to update without an existing class plan
    ClassPlan plan = context.getClassPlan(false);
    if (plan == null) {
      return false;
    }
    SurveyClassInstrumentationPlan surveyPlan = (SurveyClassInstrumentationPlan)
            plan.getClassInstrumentationPlan(SurveyClassInstrumentationPlan.class);
    // Skip classes that already have a survey instrumentation plan
    if (surveyPlan != null) {
        return false;
    }
    // Reached only for a class that has a plan but no survey plan; the superclass decides whether
    // anything is updated and returns that result.
    return super.updateClassPlan(context, classInstanceHandle);
  }
  // Rule-based matching is not used by this planner
  public boolean matches(InstrumenterContext context) {
    return false;
  }

  protected boolean isClassExtensionInstrumentationEnabled(
                                                                        InstrumenterContext context,
                                                                        ClassInstanceHandle classInstanceHandle) {
     return true;
  }

  protected boolean isConditionalLoggingExtensionEnabled() {
        return false;
  }
  
  protected boolean isCallerSideEnabled() {
        return false;
  }


    /**
     * A new engine is built on each call and bound to the given context.
     */
    public NGInstrumentationEngine createInstrumentationEngine(final InstrumenterContext instrumenterContext) {
    	return new NGOverInstrumentationProtectionInstrumentationEngine(instrumenterContext);
    }
}
