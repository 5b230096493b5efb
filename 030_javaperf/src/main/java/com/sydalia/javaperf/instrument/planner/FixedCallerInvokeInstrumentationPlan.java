package com.sydalia.javaperf.instrument.planner;

import com.sydalia.javaperf.runtime.CallerConditionalType;
import com.sydalia.javaperf.runtime.ClientType;

import java.io.PrintWriter;

/**
 * <code>FixedCallerInvokeInstrumentationPlan</code> represents a plan
 * for caller side instrumentation.
 */

public final class FixedCallerInvokeInstrumentationPlan extends InvokeInstrumentationPlan {

  /** Serial version UID. */

  private static final long serialVersionUID = 1L;

  /**
   * Constructs a fixed caller invoke instrumentation plan.
   * 
   * @param callerPlanner
   *    The caller planner.
   * @param invokeRule
   *    The invoke rule mapping this plan to the caller planner.
   * @param clientType The client type.
   */

  FixedCallerInvokeInstrumentationPlan(final CallerPlanner callerPlanner, final InvokeRule invokeRule, final ClientType clientType) {
    // All logger details are delegated to the caller planner, so this plan only records which
    // planner and which rule produced it.
    super(clientType);
    this.callerPlanner = callerPlanner;
    this.invokeRule = invokeRule;
  }

  /** Resets the state of the plan. */

  public void reset() {
  }

  /**
   * Returns the caller planner.
   * 
   * @return
   *    The callerPlanner.
   */

  public CallerPlanner getCallerPlanner() {
    return callerPlanner;
  }

  /**
   * Returns the invoke rule mapping the invoke plan to the caller planner.
   * 
   * @return
   *    The invokeRule.
   */

  public InvokeRule getInvokeRule() {
    return invokeRule;
  }

  /**
   * Returns the logger class name for the specified invoke plan.
   * 
   * @param invokePlan
   *    The invoke plan.
   * @return
   *    The logger class name for the specified invoke plan.
   */

  public String getLoggerClassName(final InvokePlan invokePlan) {
    // This and the other getters below assume callerPlanner is not null; the dump checks for null
    // only when it prints the planner's name.
    return callerPlanner.getLoggerClassName(invokePlan);
  }

  /**
   * Returns the begin log method name for the specified invoke plan.
   * 
   * @param invokePlan
   *    The invoke plan.
   * @return
   *    The begin log method name for the specified invoke plan.
   */

  public String getLogBeginMethodName(final InvokePlan invokePlan) {
    return callerPlanner.getLogBeginMethodName(invokePlan);
  }

  /**
   * Returns the end log method name for the specified invoke plan.
   * 
   * @param invokePlan
   *    The invoke plan.
   * @return
   *    The end log method name for the specified invoke plan.
   */

  public String getLogEndMethodName(final InvokePlan invokePlan) {
    return callerPlanner.getLogEndMethodName(invokePlan);
  }

  /**
   * Returns the invocation type for the specified invoke plan.
   * 
   * @param invokePlan
   *    The invoke plan.
   * @return
   *    The invocation type for the specified invoke plan.
   */

  public String getInvocationType(final InvokePlan invokePlan) {
    return callerPlanner.getInvocationType(invokePlan);
  }

  /**
   * Returns the default caller conditional for the specified invoke plan.
   * 
   * @param invokePlan
   *    The invoke plan.
   * @param callerConditionalType
   *    The caller conditional type.
   * @return
   *    The default caller conditional for the specified invoke plan.
   */

  public boolean getDefaultCallerConditional(final InvokePlan invokePlan, final CallerConditionalType callerConditionalType) {
    return callerPlanner.getDefaultCallerConditional(invokePlan, callerConditionalType);
  }

  /**
   * Dumps the plan on the specified {@link PrintWriter} for the specified indent string.
   * 
   * @param invokePlan
   *    The invoke plan.
   * @param out
   *    The {@link PrintWriter}.
   * @param indent
   *    The indent string.
   */

  public void dumpOn(final InvokePlan invokePlan, final PrintWriter out, final String indent) {
    final String nindent = new StringBuffer().append("  ").append(indent).toString();
    // The header is printed at the current position with no indent, because the caller prints the
    // indent first.
    out.println("\"FIXED-CALLER-SIDE\" {");
    // invoke rule dump
    if (invokeRule != null) {
      out.print(nindent);
      out.print("matches ");
      invokeRule.dumpOn(false, out, nindent);
      if (callerPlanner != null) {
        out.print(" from ");
        final String className = callerPlanner.getClass().getName();
        // Only the simple class name of the planner is printed, for example "a.b.EJBPlanner"
        // prints as "EJBPlanner".
        out.print(className.substring(className.lastIndexOf(".") + 1));
      }
      out.println(";");
    }
    out.print(nindent);
    out.print("enabled = ");
    out.print(isEnabled());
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
    final String invocationType = getInvocationType(invokePlan);
    // A null invocation type or client type is printed as "<default>".
    out.print(invocationType != null ? invocationType : "<default>");
    out.println(";");
    final ClientType clientType = getClientType();
    out.print(nindent);
    out.print("clientType = ");
    out.print(clientType != null ? String.valueOf(clientType) : "<default>");
    out.println(";");
    out.print(indent);
    out.print("}");
  }

  //
  // plan members
  //

  /** The {@link CallerPlanner}. */
  private final CallerPlanner callerPlanner;

  /** The {@link InvokeRule} mapping this plan to the caller planner. */
  private final InvokeRule invokeRule;

}
