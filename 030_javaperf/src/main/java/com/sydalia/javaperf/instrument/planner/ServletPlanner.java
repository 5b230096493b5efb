/*
 * Configures a callee planner for servlet request logging. Defaults come from the superclass,
 * after which the begin and end logger method names are replaced. Custom logger settings and the
 * rule classes are both read from the servlet section of the instrumenter configuration, and every
 * method plan reports the servlet logger type.
 */
package com.sydalia.javaperf.instrument.planner;

import com.sydalia.javaperf.instrument.InstrumentConfiguration;
import com.sydalia.javaperf.instrument.conf.InstrumenterConfig;
import com.sydalia.javaperf.instrument.conf.JavaClasses;
import com.sydalia.javaperf.instrument.conf.ServletConfig;
import com.sydalia.javaperf.runtime.LoggerType;

/**
 * Servlet planner.
 */

public final class ServletPlanner extends RuleBasedCalleePlanner {

  private static final long serialVersionUID = 1L;

  /**
   * Constructor.
   */

  ServletPlanner() {
  }

  /**
   * Load default logger configuration.
   */

  protected void loadDefaultLoggerConfiguration(InstrumentConfiguration instrumentConfig) {
    super.loadDefaultLoggerConfiguration(instrumentConfig);
    // Set after the superclass call so these names win over any it assigned.
    logBeginMethodName = "loggerBeginHttpRequest";
    logEndMethodName = "loggerEndHttpRequest";
  }

  /**
   * Load custom logger configuration.
   */

  protected void loadCustomLoggerConfiguration(InstrumentConfiguration instrumentConfig) {

    // Any missing level of the configuration chain ends the call early, leaving the default logger
    // settings in place.
    if (instrumentConfig == null) {
      return;
    }

    InstrumenterConfig instrumenterConfig =
      instrumentConfig.getInstrumenterConfig();

    if (instrumenterConfig == null) {
      return;
    }

    ServletConfig servletConfig = instrumenterConfig.getServletConfig();

    if (servletConfig == null) {
      return;
    }

    loadLoggerConfiguration(servletConfig.getLoggerConfig());
  }

  /**
   * Get javaClasses of custom instrumentation configuration.
   */

  protected JavaClasses getJavaClasses(InstrumentConfiguration instrumentConfig) {

    // The caller gets null whether the configuration, its instrumenter section or its servlet
    // section is absent.
    if (instrumentConfig == null) {
      return null;
    }

    InstrumenterConfig instrumenterConfig =
      instrumentConfig.getInstrumenterConfig();

    if (instrumenterConfig == null) {
      return null;
    }

    ServletConfig servletConfig = instrumenterConfig.getServletConfig();

    if (servletConfig == null) {
      return null;
    }

    return servletConfig.getJavaClasses();
  }

  /**
   * Get LoggerType.
   */

  public LoggerType getLoggerType(MethodPlan methodPlan) {
    // The method plan is not consulted, so the result is the same for every method.
    return LoggerType.SERVLET;
  }

}
