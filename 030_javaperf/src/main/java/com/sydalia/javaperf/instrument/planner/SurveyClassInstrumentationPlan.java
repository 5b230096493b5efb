/*
 * Marks a class for the survey inspector as a class-level instrumentation plan, storing the survey
 * planner and passing the client type to the superclass. Its dump writes a quoted "SURVEY" block
 * holding only the client type, printed as "<default>" when it is null.
 */
package com.sydalia.javaperf.instrument.planner;

import com.sydalia.javaperf.runtime.ClientType;

import java.io.PrintWriter;

/**
 * Class instrumentation plan for survey inspector.
 */

public final class SurveyClassInstrumentationPlan extends ClassInstrumentationPlan {

  private static final long serialVersionUID = 1L;

  /**
   * Survey planner.
   */

  private SurveyPlanner surveyPlanner;

  /**
   * Constructor.
   */

  SurveyClassInstrumentationPlan(SurveyPlanner surveyPlanner,
                                 ClientType clientType) {
    super(clientType);
    this.surveyPlanner = surveyPlanner;
  }

  /**
   * Dump this object on <tt>out</tt>.
   */

  public void dumpOn(ClassPlan classPlan, PrintWriter out, String indent) {

    String nindent = "  "+indent;

    out.println("\"SURVEY\" {");

    out.print(indent);

    ClientType clientType = getClientType();
    out.print(nindent);
    out.print("clientType = ");
    out.print((clientType != null) ? (String.valueOf(clientType)) : "<default>");
    out.println(";");

    out.print("}");
  }

}
