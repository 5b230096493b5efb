/*
 * Per-method instrumentation plan for the survey inspector that stores no flags of its own. The
 * invocation counter, execution timer, data collection counter and timer, correlation and
 * synchronization flags are each answered by the shared SurveyPlanner for the given method plan.
 * The dump writes those answers plus the client type as a quoted "SURVEY" block.
 */
package com.sydalia.javaperf.instrument.planner;

import com.sydalia.javaperf.runtime.ClientType;

import java.io.PrintWriter;

/**
 * MethodInstrumentationPlan for survey inspector.
 */

public final class SurveyMethodInstrumentationPlan extends MethodInstrumentationPlan {

  private static final long serialVersionUID = 1L;

  /**
   * Survey planner.
   */

  private final SurveyPlanner surveyPlanner;

  /**
   * Constructor.
   */

  public SurveyMethodInstrumentationPlan(SurveyPlanner surveyPlanner,
                                         ClientType clientType) {
    super(clientType);
    // Every query reaches this planner without a null check, so it must be non-null.
    this.surveyPlanner = surveyPlanner;
  }

  /**
   * Is invocation counter enabled?
   */

  public boolean isInvocationCounterEnabled(MethodPlan methodPlan) {
    return surveyPlanner.isInvocationCounterEnabled(methodPlan);
  }

  /**
   * Is execution timer enabled?
   */

  public boolean isExecutionTimerEnabled(MethodPlan methodPlan) {
    return surveyPlanner.isExecutionTimerEnabled(methodPlan);
  }

  /**
   * Is data collection counter enabled?
   */

  public boolean isDataCollectionCounterEnabled(MethodPlan methodPlan) {
    return surveyPlanner.isDataCollectionCounterEnabled(methodPlan);
  }

  /**
   * Is data collection timer enabled?
   */

  public boolean isDataCollectionTimerEnabled(MethodPlan methodPlan) {
    return surveyPlanner.isDataCollectionTimerEnabled(methodPlan);
  }

  /**
   * Is CORRELATION enabled?
   */

  public boolean isCorrelationEnabled(MethodPlan methodPlan) {
    // Nothing is cached here, so each call, including those made by dumpOn, gets the planner's
    // answer at that moment.
    return surveyPlanner.isCorrelationEnabled(methodPlan);
  }

  /**
   * Is synchronized enabled?
   */

  public boolean isSynchronizedEnabled(MethodPlan methodPlan) {
    return surveyPlanner.isSynchronizedEnabled(methodPlan);
  }

  /**
   * Dump this object on <tt>out</tt>.
   */

  public void dumpOn(MethodPlan methodPlan, PrintWriter out, String indent) {

    // Entries are indented two spaces past the caller's indent, while the opening line gets no
    // indent of its own.
    String nindent = "  "+indent;

    out.println("\"SURVEY\" {");

    out.print(nindent);
    out.print("invocationCounterEnabled = ");
    out.print(isInvocationCounterEnabled(methodPlan));
    out.println(";");

    out.print(nindent);
    out.print("executionTimerEnabled = ");
    out.print(isExecutionTimerEnabled(methodPlan));
    out.println(";");

    out.print(nindent);
    out.print("dataCollectionCounterEnabled = ");
    out.print(isDataCollectionCounterEnabled(methodPlan));
    out.println(";");

    out.print(nindent);
    out.print("dataCollectionTimerEnabled = ");
    out.print(isDataCollectionTimerEnabled(methodPlan));
    out.println(";");

    out.print(nindent);
    out.print("correlationEnabled = ");
    out.print(isCorrelationEnabled(methodPlan));
    out.println(";");

    out.print(nindent);
    out.print("synchronizedEnabled = ");
    out.print(isSynchronizedEnabled(methodPlan));
    out.println(";");

    ClientType clientType = getClientType();
    out.print(nindent);
    out.print("clientType = ");
    // A null client type prints as "<default>".
    out.print((clientType != null) ? (String.valueOf(clientType)) : "<default>");
    out.println(";");

    out.print(indent);
    out.print("}");
  }

}
