package com.sydalia.javaperf.instrument.planner;

import com.sydalia.javaperf.runtime.ClientType;
import com.sydalia.javaperf.util.UnsafeList;

import java.io.PrintWriter;
import java.util.List;

/**
 * <code>FixedCallerMethodInstrumentationPlan</code> represents a plan
 * for caller side instrumentation.
 */

public final class FixedCallerMethodInstrumentationPlan extends MethodInstrumentationPlan {

  /** Serial version UID. */

  private static final long serialVersionUID = 1L;

  /**
   * Constructs a fixed caller method instrumentation plan.
   * 
   * @param callerPlanner
   *    The caller planner.
   * @param methodRule
   *    The method rule mapping this plan to the caller planner.
   * @param clientType The client type.
   */

  FixedCallerMethodInstrumentationPlan(final CallerPlanner callerPlanner, final MethodRule methodRule, final ClientType clientType) {
    // Invoke plans are gathered into an UnsafeList whose elements array and size are used
    // directly.
    super(clientType);
    this.callerPlanner = callerPlanner;
    this.methodRule = methodRule;
  }

  /** Resets the state of the plan. */

  public void reset() {
    // Reset only sets the size to zero, so old elements stay in the array until they are
    // overwritten.
    invokePlans.size = 0;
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
   * Returns the method rule mapping the method plan to the caller planner.
   * 
   * @return
   *    The methodRule.
   */

  public MethodRule getMethodRule() {
    return methodRule;
  }

  /**
   * Returns the logger class name for the specified method plan.
   * 
   * @param methodPlan
   *    The method plan.
   * @return
   *    The logger class name for the specified method plan.
   */

  public String getLoggerClassName(final MethodPlan methodPlan) {
    return callerPlanner.getLoggerClassName(methodPlan);
  }

  /**
   * Returns the begin log method name for the specified method plan.
   * 
   * @param methodPlan
   *    The method plan.
   * @return
   *    The begin log method name for the specified method plan.
   */

  public String getLogBeginMethodName(final MethodPlan methodPlan) {
    return callerPlanner.getLogBeginMethodName(methodPlan);
  }

  /**
   * Returns the end log method name for the specified method plan.
   * 
   * @param methodPlan
   *    The method plan.
   * @return
   *    The end log method name for the specified method plan.
   */

  public String getLogEndMethodName(final MethodPlan methodPlan) {
    return callerPlanner.getLogEndMethodName(methodPlan);
  }

  /**
   * Returns the invocation type for the specified method plan.
   * 
   * @param methodPlan
   *    The method plan.
   * @return
   *    The invocation type for the specified method plan.
   */

  public String getInvocationType(final MethodPlan methodPlan) {
    return callerPlanner.getInvocationType(methodPlan);
  }

  /**
   * Returns the {@link List} of {@link InvokePlan}s.
   * 
   * @return
   *    The {@link List} of {@link InvokePlan}s.
   */

  public List getInvokePlans() {
    return invokePlans;
  }

  /**
   * Returns the targets of the method plan minus the ignored entries in the specified ignore filter.
   * 
   * @param methodPlan
   *    The method plan.
   * @param ignoreFilter
   *    The ignore filter.
   * @return
   *    The targets of the method plan minus the ignored entries in the specified ignore filter.
   */

  public String[] getTargets(final MethodPlan methodPlan, IgnoreFilter ignoreFilter) {
    // Only the first size slots are valid, because the backing array may be longer than that.
    final int size = invokePlans.size;
    if (size == 0)
      return new String[0];
    // The array is sized for the worst case and trimmed once the disabled, ignored and removed
    // entries are known.
    final String[] targets = new String[size];
    final Object[] elements = invokePlans.elements;
    int ncount = 0;
    for (int i = 0; i < size; ++i) {
      final InvokePlan invokePlan = (InvokePlan)elements[i];
      // removed plans leave a null slot
      if (invokePlan == null)
        continue;
      // This assumes every invoke plan that is not null carries a
      // FixedCallerInvokeInstrumentationPlan or none at all.
      final FixedCallerInvokeInstrumentationPlan invokeInstrumentationPlan =
        (FixedCallerInvokeInstrumentationPlan)invokePlan.getInvokeInstrumentationPlan(FixedCallerInvokeInstrumentationPlan.class);
      if (invokeInstrumentationPlan == null || !invokeInstrumentationPlan.isEnabled())
        continue;
      // A match on caller and callee together drops that target.
      if (ignoreFilter != null &&
        ignoreFilter.matches(
          methodPlan.getClassPlan().getClassName(), methodPlan.getMethodName(), methodPlan.getSignature(),
          invokePlan.getClassName(), invokePlan.getMethodName(), invokePlan.getSignature(),
          null)) {
        continue;
      }
      // add target
      targets[ncount++] = new StringBuffer()
        .append(invokePlan.getClassName()).append(".")
        .append(invokePlan.getMethodName()).append(invokePlan.getSignature())
        .toString();
    }
    final String[] ntargets = new String[ncount];
    System.arraycopy(targets, 0, ntargets, 0, ncount);
    return ntargets;
  }

  /**
   * Adds an {@link InvokePlan}.
   * 
   * @param invokePlan
   *    The invoke plan.
   * @return
   *    {@code true} if the invoke plan was added,
   *    {@code false} otherwise.
   */

  public boolean addInvokeInstrumentationPlan(final InvokePlan invokePlan) {
    // Duplicates are not added, and adding grows the array before writing at index size.
    int index = invokePlans.indexOf(invokePlan);
    if (index >= 0)
      return false;
    index = invokePlans.size;
    invokePlans.ensureCapacity(index + 1);
    invokePlans.elements[index] = invokePlan;
    invokePlans.size = index + 1;
    return true;
  }

  /**
   * Removes the specified {@link InvokePlan}.
   * 
   * @param invokePlan
   *    The {@link InvokePlan} to remove.
   */

  public void removeInvokeInstrumentationPlan(final InvokePlan invokePlan) {
    int index = invokePlans.indexOf(invokePlan);
    // Removal leaves a null in the slot instead of shifting the entries, so indexes and size stay
    // the same; getTargets skips these slots.
    if (index >= 0)
      invokePlans.elements[index] = null;
  }

  /**
   * Dumps the plan on the specified {@link PrintWriter} for the specified indent string.
   * 
   * @param methodPlan
   *    The method plan.
   * @param out
   *    The {@link PrintWriter}.
   * @param indent
   *    The indent string.
   */

  public void dumpOn(final MethodPlan methodPlan, final PrintWriter out, final String indent) {
    // The dump has the same layout as the invoke plan's dump, but without the enabled line.
    final String nindent = new StringBuffer().append("  ").append(indent).toString();
    out.println("\"FIXED-CALLER-SIDE\" {");
    // method rule dump
    if (methodRule != null) {
      out.print(nindent);
      out.print("matches ");
      methodRule.dumpOn(false, out, nindent);
      if (callerPlanner != null) {
        out.print(" from ");
        final String className = callerPlanner.getClass().getName();
        out.print(className.substring(className.lastIndexOf(".") + 1));
      }
      out.println(";");
    }
    out.print(nindent);
    out.print("loggerClassName = ");
    out.print(getLoggerClassName(methodPlan));
    out.println(";");
    out.print(nindent);
    out.print("logBeginMethodName = ");
    out.print(getLogBeginMethodName(methodPlan));
    out.println(";");
    out.print(nindent);
    out.print("logEndMethodName = ");
    out.print(getLogEndMethodName(methodPlan));
    out.println(";");
    out.print(nindent);
    out.print("invocationType = ");
    final String invocationType = getInvocationType(methodPlan);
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

  /** The {@link MethodRule} mapping this plan to the caller planner. */
  private final MethodRule methodRule;

  /** The {@link UnsafeList} of {@link InvokePlan}s. */
  private final UnsafeList invokePlans = new UnsafeList();
}
