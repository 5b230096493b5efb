/*
 * Per-invocation instrumentation plan for the survey inspector that holds no settings of its own.
 * Every query forwards to the shared SurveyPlanner together with the invoke plan being asked
 * about, so counters, timers, synchronization, logger class and method names and invocation type
 * are decided by that planner for each call site. The dump gathers those answers through the same
 * queries and writes them, with the client type, as a quoted "SURVEY" block.
 */
package com.sydalia.javaperf.instrument.planner;

import com.sydalia.javaperf.runtime.ClientType;

import java.io.PrintWriter;

/**
 * InvokeInstrumentationPlan for survey inspector.
 */

public final class SurveyInvokeInstrumentationPlan extends InvokeInstrumentationPlan {

  private static final long serialVersionUID = 1L;

  /**
   * Survey planner.
   */

  private final SurveyPlanner surveyPlanner;

  /**
   * Constructor.
   */

  SurveyInvokeInstrumentationPlan(SurveyPlanner surveyPlanner,
                                  ClientType clientType) {
    super(clientType);
    // Queries call this planner without a null check, so it must be non-null before any of them
    // runs.
    this.surveyPlanner = surveyPlanner;
  }

  /**
   * Is invocation counter enabled?
   */

  public boolean isInvocationCounterEnabled(InvokePlan invokePlan) {
    // Passing the invoke plan lets the planner give a different answer for each call site.
    return surveyPlanner.isInvocationCounterEnabled(invokePlan);
  }

  /**
   * Is execution timer enabled?
   */

  public boolean isExecutionTimerEnabled(InvokePlan invokePlan) {
    return surveyPlanner.isExecutionTimerEnabled(invokePlan);
  }

  /**
   * Get name of logger class.
   */

  public String getLoggerClassName(InvokePlan invokePlan) {
    return surveyPlanner.getLoggerClassName(invokePlan);
  }

  /**
   * Get name of beginning logger method.
   */

  public String getLogBeginMethodName(InvokePlan invokePlan) {
    return surveyPlanner.getLogBeginMethodName(invokePlan);
  }

  /**
   * Get name of ending logger method.
   */

  public String getLogEndMethodName(InvokePlan invokePlan) {
    return surveyPlanner.getLogEndMethodName(invokePlan);
  }

  /**
   * Get invocation type.
   */

  public String getInvocationType(InvokePlan invokePlan) {
    return surveyPlanner.getInvocationType(invokePlan);
  }

  /**
   * Is synchronized enabled?
   */

  public boolean isSynchronizedEnabled(InvokePlan invokePlan) {
    return surveyPlanner.isSynchronizedEnabled(invokePlan);
  }

  /**
   * Dump this object on <tt>out</tt>.
   */

  public void dumpOn(InvokePlan invokePlan, PrintWriter out, String indent) {

    // Nested entries are indented two spaces deeper than the closing brace, which is written at
    // the caller's indent.
    String nindent = "  "+indent;

    out.println("\"SURVEY\" {");

    out.print(nindent);
    out.print("invocationCounterEnabled = ");
    out.print(isInvocationCounterEnabled(invokePlan));
    out.println(";");

    out.print(nindent);
    out.print("executionTimerEnabled = ");
    out.print(isExecutionTimerEnabled(invokePlan));
    out.println(";");

    out.print(nindent);
    out.print("synchronizedEnabled = ");
    out.print(isSynchronizedEnabled(invokePlan));
    out.println(";");

    out.print(nindent);
    out.print("loggerClassName = ");
    out.print(getLoggerClassName(invokePlan));
    out.println(";");

    out.print(nindent);
    out.print("logBeginMethodName = ");
    out.print(getLogBeginMethodName(invokePlan));
    out.println(";");

    out.print(nindent);
    out.print("logEndMethodName = ");
    out.print(getLogEndMethodName(invokePlan));
    out.println(";");

    out.print(nindent);
    out.print("invocationType = ");
    // A null invocation type is printed as "<default>" instead of "null".
    String invocationType = getInvocationType(invokePlan);
    out.print((invocationType != null) ? invocationType : "<default>");
    out.println(";");

    ClientType clientType = getClientType();
    out.print(nindent);
    out.print("clientType = ");
    out.print((clientType != null) ? (String.valueOf(clientType)) : "<default>");
    out.println(";");

    out.print(indent);
    out.print("}");
  }

}
