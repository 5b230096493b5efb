package com.sydalia.javaperf.instrument.planner;

import com.sydalia.javaperf.instrument.InstrumenterContext;
import com.sydalia.javaperf.runtime.ClassInstanceHandle;
import com.sydalia.javaperf.runtime.InstrumentedClassInstanceHandle;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

import java.io.PrintWriter;
import java.util.Iterator;
import java.util.List;

/**
 * A abstract class containing common functionality for
 * planning based on rules in a caller configuration file.
 */

abstract class RuleBasedCallerPlanner extends CallerPlanner {

  /**
   * The planner is serializable through its superclass, and this fixes the stream version so
   * changes to members do not break reading saved planners.
   */
  private static final long serialVersionUID = 1L;

  /**
   * Rules for filtering classes.
   */

  private final ClassRuleFilter classRules = new ClassRuleFilter();

  /**
   * Constructor
   */

  protected RuleBasedCallerPlanner() {
  }

  /**
   * Reset the internal state of this object.
   */

  protected void reset() {
    // Superclass state is cleared first, then the rule list, so a reset planner holds no rules
    // from a previous configuration load.
    super.reset();
    removeAllClassRules();
  }

  /**
   * Get list of class rules.
   */

  protected List getClassRules() {
    return classRules.getClassRules();
  }

  /**
   * Add class rule.
   */

  protected void addClassRule(ClassRule classRule) {
    classRules.addClassRule(classRule);
  }

  /**
   * Get ClassRule matching <tt>className</tt>.
   */

  protected ClassRule getClassRule(String className,
                                   InstrumenterContext instrumenterContext,
                                   ClassInstanceHandle classInstanceHandle) {
    return classRules.getClassRule(className, instrumenterContext, classInstanceHandle);
  }

  /**
   * Remove all class rules.
   */

  protected void removeAllClassRules() {
    classRules.removeAllClassRules();
  }

  /**
   * Get MethodRule matching <tt>classRule</tt> and <tt>method</tt>.
   */

  protected MethodRule getMethodRule(ClassRule classRule,
                                     String methodName,
                                     String signature,
                                     InstrumenterContext instrumenterContext) {
    // A null class rule yields no method rule, so callers can pass the result of a failed class
    // lookup straight through.
    return (classRule == null) ?
      null :
      classRule.getMethodRule(methodName, signature, instrumenterContext);
  }

  /**
   * Update the class plan for <tt>className</tt> based
   * on class rules in the caller configuration file.
   *
   * @return returns true if class plan was updated, or
   *  false otherwise.
   */

  public boolean updateClassPlan(InstrumenterContext context,
                                 ClassInstanceHandle classInstanceHandle) {

    // Without a context there is no class name, ignore filter or plan to update, so the call is
    // logged and reports no change.
    if (context == null) {
      trace.log(TraceLevel.ERROR, this, "null", "context");
      return false;
    }

    String className = context.getClassName();

    // Determine if class is using one of
    // rules in class rule list.

    Iterator classRuleIterator = getClassRules().iterator();

    // Several class rules may match one class; each is applied in list order and the result is
    // true if any of them planned the class.
    boolean updated = false;

    IgnoreFilter ignoreFilter = context.getIgnoreFilter();

    while (classRuleIterator.hasNext()) {

      ClassRule classRule = (ClassRule)classRuleIterator.next();

      // Check if class matches filter of class rule.

      if (!classRule.matches(className, context, classInstanceHandle)) {
        continue;
      }

      // Class is using rule set, get plan for
      // class and update it.

      boolean result = updateClassPlan(context, ignoreFilter, className, classRule);

      // The rule is applied before the flag is combined, so a class that already returned true
      // still gets every later matching rule.
      updated = updated || result;
    }

    return updated;
  }

  /**
   * Update the class plan for <tt>className</tt>
   * based on <tt>classRule</tt> in caller configuration.
   *
   * @return returns true if class plan was found, or
   *  false otherwise.
   */

  private boolean updateClassPlan(InstrumenterContext context,
                                  IgnoreFilter ignoreFilter,
                                  String className,
                                  ClassRule classRule) {

    // Get class information of the class named by the rule.

    String matchingClassName = classRule.getMatchingClassName(className);

    // The rule may name a different class, such as a superclass or interface, whose declared
    // methods limit which target methods are planned.
    ClassInstanceHandle handle =
      context.getClassInstanceHandle(matchingClassName, true);

    // If that named class cannot be loaded the rule cannot be applied, and this class is not
    // counted as planned by it.
    if (handle == null) {
      trace.log(TraceLevel.WARNING, this, "class_not_found", new Object[] { matchingClassName, className });
      return false;
    }


    // Get class information of the class being instrumented.

    ClassInstanceHandle targetHandle =
      context.getClassInstanceHandle(className, true);

    // Don't instrument interfaces.

    if (targetHandle.isInterface()) {
      // Interfaces have no method bodies in which call sites could be instrumented.
      return false;
    }

    // Iterate thru all methods of the class.

    InstrumentedClassInstanceHandle instrumentedClassInstanceHandle = null;

    // Method indexes run from 0 to methodCount minus 1 and are shared with the callee table and
    // the class plan.
    int methodCount = targetHandle.getMethodCount();

    for (int method=0; method<methodCount; method++) {
      String methodName = targetHandle.getMethodName(method);
      String signature = targetHandle.getSignature(method);

      // Ignore methods that are on the ignore list

      if (ignoreFilter != null &&
          ignoreFilter.matches(className,
                               methodName, signature,
                               null)) {
        // The method-level ignore check runs before rule matching, so an ignore entry always wins
        // over a matching rule.
        continue;
      }

      // Check if method matches any filter in method rule set.

      MethodRule methodRule = getMethodRule(classRule, methodName, signature, context);

      // Method does not match any filter in method rule set.

      if (methodRule == null) {
        continue;
      }

      // Check if method is declared in the class named by the rule.

      int handleMethod = handle.getMethod(methodName, signature);

      // A negative index means the named class has no method with this name and signature.
      if (handleMethod < 0) {
        continue;
      }

      // Cant create method plan for native or abstract methods.

      if (targetHandle.isNative(method) || targetHandle.isAbstract(method)) {
        // Native and abstract methods have no bytecode, so there are no call sites to plan.
        continue;
      }

      // Get instrumented class instance handle with callee information

      if (instrumentedClassInstanceHandle == null) {

        // The callee table is fetched once, lazily, only when the first method passes all filters,
        // so classes with no matching methods skip it.
        instrumentedClassInstanceHandle =
          context.getInstrumentedClassInstanceHandle(true);

        if (instrumentedClassInstanceHandle == null) {
          trace.log(TraceLevel.WARNING, this, "class_not_found",
                    new Object[] { className, className });
          return false;
        }
      }

      // Get or create class plan for class.

      ClassPlan classPlan = context.getClassPlan(true);

      if (classPlan == null) {
        trace.log(TraceLevel.WARNING, this, "class_not_found",
                  new Object[] { className, className });
        return false;
      }

      // Iterate thru all calls of the method in instrumented class instance handle.

      MethodPlan methodPlan = null;

      FixedCallerMethodInstrumentationPlan fixedCallerMethodInstrumentationPlan = null;

      // Each call site inside the method is a callee; a method with no calls yields no plans.
      int calleeCount = instrumentedClassInstanceHandle.getCalleeCount(method);

      for (int callee=0; callee<calleeCount; callee++) {
        String classNameOfTarget = instrumentedClassInstanceHandle.getClassName(method, callee);
        String methodNameOfTarget = instrumentedClassInstanceHandle.getMethodName(method, callee);
        String signatureOfTarget = instrumentedClassInstanceHandle.getSignature(method, callee);

        // Ignore calls that are on the ignore list

        if (ignoreFilter != null &&
            ignoreFilter.matches(className,
                                 methodName, signature,
                                 classNameOfTarget,
                                 methodNameOfTarget,
                                 signatureOfTarget,
                                 null)) {
          continue;
        }

        // Get or create method plan for the method being instrumented.

        if (methodPlan == null) {

          // The method plan is created only when a call passes the ignore check, so methods whose
          // calls are all ignored get no plan.
          methodPlan = classPlan.getMethodPlan(method, true);
          if (methodPlan == null) {
            continue;
          }
        }

        // Does the method being invoked, match a method-invocation rule in the
        // rule set.

        InvokeRule invokeRule = methodRule.getInvokeRule(classNameOfTarget,
                                                         methodNameOfTarget,
                                                         signatureOfTarget,
                                                         context);
        if (invokeRule == null) {
          continue;
        }

        // Get invoke plan for the invoked method.

        InvokePlan invokePlan = methodPlan.getInvokePlan(classNameOfTarget,
                                                         methodNameOfTarget,
                                                         signatureOfTarget,
                                                         true);
        if (invokePlan == null) {
          continue;
        }

        // Each matching call site gets its own invoke instrumentation plan carrying the client
        // type of its invoke rule.
        invokePlan.addInvokeInstrumentationPlan(
          new FixedCallerInvokeInstrumentationPlan(this,
                                                   invokeRule,
                                                   invokeRule.getClientType()));

        // Get method instrumentation plan of method.

        if (fixedCallerMethodInstrumentationPlan == null) {
          // One fixed-caller method plan is shared by all matched calls of the method; an existing
          // one is reused, so repeated rules do not add duplicates.
          fixedCallerMethodInstrumentationPlan = (FixedCallerMethodInstrumentationPlan)
            methodPlan.getMethodInstrumentationPlan(fixedCallerMethodInstrumentationPlanClass == null ? (fixedCallerMethodInstrumentationPlanClass = loadClass("com.sydalia.javaperf.instrument.planner.FixedCallerMethodInstrumentationPlan")) : fixedCallerMethodInstrumentationPlanClass);
          if (fixedCallerMethodInstrumentationPlan == null) {
            fixedCallerMethodInstrumentationPlan =
              new FixedCallerMethodInstrumentationPlan(this,
                                                       methodRule,
                                                       methodRule.getClientType());
            methodPlan.addMethodInstrumentationPlan(fixedCallerMethodInstrumentationPlan);
          }
        }

        // Add the invoke plan to the method instrumentation plan.

        fixedCallerMethodInstrumentationPlan.addInvokeInstrumentationPlan(invokePlan);
      }
    }

    // True once the target class passed the checks above, even if no method or call was actually
    // planned.
    return true;
  }

  /**
   * Dump this object on <tt>out</tt>.
   */

  public void dumpOn(PrintWriter out, String indent) {

    String nindent = "  "+indent;

    String className = getClass().getName();

    // Only the simple class name is printed; for a name without a dot lastIndexOf gives -1, so the
    // whole name is used.
    out.print(className.substring(className.lastIndexOf(".")+1));

    out.println(" {");

    out.print(nindent);
    out.print("enabled = ");
    out.print(enabled);
    out.println(";");

    out.print(nindent);
    out.print("loggerClass = ");
    out.print(loggerClassName);
    out.println(";");

    out.print(nindent);
    out.print("logBeginMethodName = ");
    out.print(logBeginMethodName);
    out.println(";");

    out.print(nindent);
    out.print("logEndMethodName = ");
    out.print(logEndMethodName);
    out.println(";");

    out.print(nindent);
    out.print("invocationType = ");
    out.print((invocationType != null) ? invocationType : "<default>");
    out.println(";");

    Iterator classRuleIterator = getClassRules().iterator();

    while (classRuleIterator.hasNext()) {
      out.print(nindent);
      ((ClassRule)classRuleIterator.next()).dumpOn(true, out, nindent);
      out.println(";");
    }
    out.print(indent);
    out.print("}");
  }

  /**
   * Trace object.
   */

  private static final Trace trace = Trace.getInstance(RuleBasedCallerPlanner.ruleBasedCallerPlannerClass == null ? (RuleBasedCallerPlanner.ruleBasedCallerPlannerClass = loadClass("com.sydalia.javaperf.instrument.planner.RuleBasedCallerPlanner")) : RuleBasedCallerPlanner.ruleBasedCallerPlannerClass);

  /**
   * Fields used for reflection.
   */
  static Class fixedCallerMethodInstrumentationPlanClass;
  static Class ruleBasedCallerPlannerClass;

  /**
   * Load specified class.
   */

  static Class loadClass (String paramString) {
    try {
      try {
        return Class.forName(paramString);
      }
      catch (ClassNotFoundException x) {
        throw new NoClassDefFoundError().initCause(x);
      }
    }
    catch (Throwable exc) {
      throw rethrow(exc);
    }
  }

  /**
   * The unchecked cast lets any Throwable be thrown without declaring it; the return type only
   * lets callers write throw.
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable exc) throws T{
    throw (T)exc;
  }

}
