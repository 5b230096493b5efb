package com.sydalia.javaperf.instrument.planner;

import com.sydalia.javaperf.instrument.InstrumentConfiguration;
import com.sydalia.javaperf.instrument.conf.EjbConfig;
import com.sydalia.javaperf.instrument.conf.InstrumenterConfig;
import com.sydalia.javaperf.instrument.conf.JavaClasses;
import com.sydalia.javaperf.log.Logger;
import com.sydalia.javaperf.runtime.LoggerType;
import com.sydalia.javaperf.tac.TACLogger;
import com.sydalia.javaperf.tac.TACManagerFactory;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

/**
 * Planner for the EJB section of the configuration; stub classes get client-side logger names and
 * all other classes get server-side names.
 */
final class EJBPlanner extends RuleBasedCalleePlanner {

  /** Serial version UID. */

  private static final long serialVersionUID = 1L;

  /** Constructs a EJB planner. */

  EJBPlanner() {
    // Unlike other planners, this one starts out enabled.
    enabled = true;

    //
    // install the TAC JDBC logger wrapper
    //

    try {
        // called only for its side effects; failures are ignored
        TACManagerFactory.getTACManager();
    } catch (Exception e) {
    }
    // The wrapper is installed even if getting the TAC manager failed above.
    Logger.setLoggerWrapper(4, new TACLogger.JDBCLoggerWrapper());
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

    final EjbConfig ejbConfig = instrumenterConfig.getEjbConfig();
    if (ejbConfig == null)
      return;

    loadLoggerConfiguration(ejbConfig.getLoggerConfig());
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
    // Returns null when the configuration, the instrumenter config or the EJB section is missing.
    if (instrumentConfiguration == null)
      return null;

    final InstrumenterConfig instrumenterConfig = instrumentConfiguration.getInstrumenterConfig();
    if (instrumenterConfig == null)
      return null;

    final EjbConfig ejbConfig = instrumenterConfig.getEjbConfig();
    if (ejbConfig == null)
      return null;

    return ejbConfig.getJavaClasses();
  }

  /**
   * Returns the logger type for the specified method plan.
   * 
   * @param methodPlan
   *    The method plan.
   * @return
   *    The logger type for the specified method plan.
   */

  public LoggerType getLoggerType(MethodPlan methodPlan) {
    return LoggerType.EJB;
  }

  /**
   * Returns the log begin method name for the specified method plan.
   * 
   * @param methodPlan
   *    The method plan.
   * @return
   *    The log begin method name for the specified method plan.
   */

  public String getLogBeginMethodName(MethodPlan methodPlan) {
    // Null is returned when there is no method plan, class plan or class name; only the last two
    // are traced as errors.
    if (methodPlan == null)
      return null;

    final ClassPlan classPlan = methodPlan.getClassPlan();
    if (classPlan == null) {
      trace.log(TraceLevel.ERROR, this, "null", "classPlan");
      return null;
    }

    String className = classPlan.getClassName();
    if (className == null) {
      trace.log(TraceLevel.ERROR, this, "null", "className");
      return null;
    }

    String result = super.getLogBeginMethodName(methodPlan);
    // "Stub" must occur after the first character, for example "FooStub" gives the base name plus
    // "Client", while "StubFoo" gives the base name plus "Server".
    return className.indexOf("Stub") > 0 ? result + "Client" : result + "Server";
  }

  /**
   * Returns the log end method name for the specified method plan.
   * 
   * @param methodPlan
   *    The method plan.
   * @return
   *    The log end method name for the specified method plan.
   */

  public String getLogEndMethodName(MethodPlan methodPlan) {
    if (methodPlan == null)
      return null;

    final ClassPlan classPlan = methodPlan.getClassPlan();
    if (classPlan == null) {
      trace.log(TraceLevel.ERROR, this, "null", "classPlan");
      return null;
    }

    String className = classPlan.getClassName();
    if (className == null) {
      trace.log(TraceLevel.ERROR, this, "null", "className");
      return null;
    }

    String result = super.getLogEndMethodName(methodPlan);
    // This uses the same Stub rule as the begin name, so a begin name and its end name always
    // share the same suffix.
    return className.indexOf("Stub") > 0 ? result + "Client" : result + "Server";
  }

  //
  // property members
  //

  /**
   * Sets the logger class name.
   * 
   * @param loggerClassName
   *    The logger class name.
   */

  public void setLoggerClassName(final String loggerClassName) {
    // A null name falls back to the TAC logger class, and any other name is trimmed.
    this.loggerClassName = 
      loggerClassName != null ?
        loggerClassName.trim() : "com.sydalia.javaperf.tac.TACLogger";
  }

  /** The {@link Trace}. */
  private static final Trace trace = Trace.getInstance(EJBPlanner.class);
}
