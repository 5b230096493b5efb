package com.sydalia.javaperf.instrument.planner;

import com.sydalia.javaperf.instrument.InstrumentConfiguration;
import com.sydalia.javaperf.instrument.conf.CustomConfig;
import com.sydalia.javaperf.instrument.conf.InstrumenterConfig;
import com.sydalia.javaperf.instrument.conf.JavaClasses;
import com.sydalia.javaperf.runtime.LoggerType;

/**
 * Planner for the custom section of the instrumenter configuration; every method it plans is
 * logged as a custom logger type.
 */
final class CustomPlanner extends RuleBasedCalleePlanner {

  /** Serial version UID. */

  private static final long serialVersionUID = 1L;

  /**
   * Loads the default logger configuration with the instrument configuration.
   * 
   * @param instrumentConfiguration
   *    The instrument configuration.
   */

  protected void loadDefaultLoggerConfiguration(final InstrumentConfiguration instrumentConfiguration) {
    // The base defaults are loaded first so that only the begin and end method names are replaced
    // here.
    super.loadDefaultLoggerConfiguration(instrumentConfiguration);
    logBeginMethodName = "loggerBeginCustom";
    logEndMethodName = "loggerEndCustom";
  }

  /**
   * Loads the custom logger configuration with the instrument configuration.
   * 
   * @param instrumentConfiguration
   *    The instrument configuration.
   */

  protected void loadCustomLoggerConfiguration(final InstrumentConfiguration instrumentConfiguration) {
    // A missing configuration at any level leaves the default logger settings unchanged.
    if (instrumentConfiguration == null)
      return;

    final InstrumenterConfig instrumenterConfig = instrumentConfiguration.getInstrumenterConfig();
    if (instrumenterConfig == null)
      return;

    final CustomConfig customConfig = instrumenterConfig.getCustomConfig();
    if (customConfig == null)
      return;

    loadLoggerConfiguration(customConfig.getLoggerConfig());
  }

  /**
   * Returns the {@link JavaClasses} of the instrument configuration.
   * 
   * @param instrumentConfiguration
   *    The instrument configuration.
   * @return
   *    The {@link JavaClasses} of the instrument configuration.
   */

  protected JavaClasses getJavaClasses(final InstrumentConfiguration instrumentConfiguration) {
    // Returns null when the configuration, the instrumenter config or the custom section is
    // missing.
    if (instrumentConfiguration == null)
      return null;

    final InstrumenterConfig instrumenterConfig = instrumentConfiguration.getInstrumenterConfig();
    if (instrumenterConfig == null)
      return null;

    final CustomConfig customConfig = instrumenterConfig.getCustomConfig();
    if (customConfig == null)
      return null;

    return customConfig.getJavaClasses();
  }

  /**
   * Returns the logger type for the specified method plan.
   * 
   * @param methodPlan
   *    The method plan.
   * @return
   *    The logger type for the specified method plan.
   */

  public LoggerType getLoggerType(final MethodPlan methodPlan) {
    return LoggerType.CUSTOM;
  }

}
