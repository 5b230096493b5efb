/*
 * Plans instrumentation of delegating calls: in a class matched by a skeleton marker rule, each
 * call to a method with the caller's own name and signature is planned, optionally only when the
 * callee class matches an implementation marker rule. reset empties both rule filters, and a
 * configuration change only reloads logger settings, so the marker setters must be called after
 * any configuration change. updateClassPlan runs one scanning pass per matching skeleton rule and
 * records results in the context's class, method and invoke plans. Within a method, every planned
 * call is attached to one FixedCallerMethodInstrumentationPlan. dumpOn prints the settings and
 * both filters' rules.
 */
package com.sydalia.javaperf.instrument.planner;

import com.sydalia.javaperf.instrument.InstrumentConfiguration;
import com.sydalia.javaperf.instrument.InstrumenterContext;
import com.sydalia.javaperf.runtime.CallType;
import com.sydalia.javaperf.runtime.ClassInstanceHandle;
import com.sydalia.javaperf.runtime.ClientType;
import com.sydalia.javaperf.runtime.InstrumentedClassInstanceHandle;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.javaperf.util.Configuration;

import java.io.PrintWriter;
import java.util.Iterator;

/**
 * A planner for calls to EJB implementation.
 */
public class CallsToEJBImplementationPlanner extends CallerPlanner {

  private static final long serialVersionUID                            = 1;

  /**
   * The skeleton filter selects which classes are scanned; the implementation filter, when not
   * empty, restricts which callee classes qualify.
   */
  private final ClassRuleFilter skeletonClassRuleFilter                 = new ClassRuleFilter();
  private final ClassRuleFilter implementationClassRuleFilter           = new ClassRuleFilter();
  /**
   * When true, calls of the SPECIAL call type, such as super.m() from m(), are not planned.
   */
  private boolean ignoreSuperCalls                                      = true;

  //  Create a trace object for logging.
  private static final Trace trace                                      = Trace.getInstance(com.sydalia.javaperf.instrument.planner.CallsToEJBImplementationPlanner.class);

  public void setConfiguration(Configuration configuration) {
    configurationChanged(configuration);
  }

  /**
   * reset clears the marker rules and ignoreSuperCalls, so setters called before this point are
   * lost.
   */
  public void configurationChanged(Configuration configuration) {
    reset();
    InstrumentConfiguration instrumentConfiguration = null;
    if(configuration instanceof InstrumentConfiguration) {
      instrumentConfiguration = (InstrumentConfiguration) configuration;
    }
    configurationChanged(instrumentConfiguration);
  }

  /**
   * Only logger settings come from the configuration; enabled was already set to true by reset.
   */
  public void configurationChanged(InstrumentConfiguration configuration) {
    loadLoggerConfiguration(configuration);
  }

  /*
   * Default Values for Configuration.
   */

  protected void reset() {
    super.reset();
    ignoreSuperCalls = true;
    invocationType = null;
    skeletonClassRuleFilter.removeAllClassRules();
    implementationClassRuleFilter.removeAllClassRules();
    // The planner stays enabled with no skeleton rules; updateClassPlan then matches nothing and
    // returns false.
    enabled = true;
  }

  protected void loadDefaultLoggerConfiguration(InstrumentConfiguration configuration) {
    super.loadDefaultLoggerConfiguration(configuration);
    logBeginMethodName = "loggerBeginCustom";
    logEndMethodName   = "loggerEndCustom";
  }

  /**
   * Each call adds another rule rather than replacing one; the interface and class setters of a
   * filter build the same kind of ClassRule from the trimmed name.
   */
  public void setSkeletonMarkerInterface(String interfaceName) {
    if(interfaceName == null) {
      return;
    }
    interfaceName = interfaceName.trim();
    ClassRule classRule = new ClassRule(interfaceName, ClientType.CONFIGURATION);
    skeletonClassRuleFilter.addClassRule(classRule);
  }

  public void setSkeletonMarkerClass(String className) {
    if(className == null) {
      return;
    }
    className = className.trim();
    ClassRule classRule = new ClassRule(className, ClientType.CONFIGURATION);
    skeletonClassRuleFilter.addClassRule(classRule);
  }

  public void setImplementationMarkerInterface(String interfaceName) {
    if(interfaceName == null) {
      return;
    }
    interfaceName = interfaceName.trim();
    ClassRule classRule = new ClassRule(interfaceName, ClientType.CONFIGURATION);
    implementationClassRuleFilter.addClassRule(classRule);
  }

  public void setImplementationMarkerClass(String className) {
    if(className == null) {
      return;
    }
    className = className.trim();
    ClassRule classRule = new ClassRule(className, ClientType.CONFIGURATION);
    implementationClassRuleFilter.addClassRule(classRule);
  }

  public void setIgnoreSuperCalls(boolean ignoreSuperCalls) {
    this.ignoreSuperCalls = ignoreSuperCalls;
  }

  /**
   * Non-null values are trimmed and null is stored as is, replacing what the last logger
   * configuration load set.
   */
  public void setLoggerClass(String loggerClassName) {
    if(loggerClassName != null) {
      loggerClassName = loggerClassName.trim();
    }
    this.loggerClassName = loggerClassName;
  }

  public void setLogBeginMethodName(String logBeginMethodName) {
    if(logBeginMethodName != null) {
      logBeginMethodName = logBeginMethodName.trim();
    }
    this.logBeginMethodName = logBeginMethodName;
  }

  public void setLogEndMethodName(String logEndMethodName) {
    if(logEndMethodName != null) {
      logEndMethodName = logEndMethodName.trim();
    }
    this.logEndMethodName = logEndMethodName;
  }

  /**
   * A null invocation type is shown as "<default>" by dumpOn.
   */
  public void setInvocationType(String invocationType) {
    if(invocationType != null) {
      invocationType = invocationType.trim();
    }
    this.invocationType = invocationType;
  }

  public boolean updateClassPlan(InstrumenterContext context, ClassInstanceHandle classInstanceHandle) {
    // A null context is logged as an error and reported as no change.
    if(context == null) {
      trace.log(TraceLevel.ERROR, this, "null", "context");
      return false;
    }
    String className = context.getClassName();
    Iterator iterator = skeletonClassRuleFilter.getClassRules().iterator();
    boolean changed = false;
    while(iterator.hasNext()) {
      ClassRule classRule = (ClassRule) iterator.next();
      // Every matching skeleton rule triggers a full pass; localChanged is computed before the OR,
      // so later passes still run once an earlier one has changed the plan.
      if(classRule.matches(className, context, classInstanceHandle)) {
        boolean localChanged = updateClassPlan(context, className, classRule);
        changed = changed || localChanged;
      }
    }
    return changed;
  }

  private boolean updateClassPlan(InstrumenterContext context, String className, ClassRule classRule) {
    InstrumentedClassInstanceHandle instrumentedClassInstanceHandle = context.getInstrumentedClassInstanceHandle(true);
    if(instrumentedClassInstanceHandle == null) {
      trace.log(TraceLevel.WARNING, this, "class_not_found", new Object[] {className, className});
      return false;
    }
    ClassPlan classPlan = null;
    boolean changed = false;
    int methodCount = instrumentedClassInstanceHandle.getMethodCount();
    for(int methodIndex = 0; methodIndex < methodCount; ++methodIndex) {
      MethodPlan methodPlan = null;
      FixedCallerMethodInstrumentationPlan methodInstrumentationPlan = null;
      String methodName = instrumentedClassInstanceHandle.getMethodName(methodIndex);
      String signature = instrumentedClassInstanceHandle.getSignature(methodIndex);
      int calleeCount = instrumentedClassInstanceHandle.getCalleeCount(methodIndex);
      for(int calleeIndex = 0; calleeIndex < calleeCount; ++calleeIndex) {
        // Constructors and static initializers are never planned, whatever their callees.
        if(equals(methodName, "<init>") || equals(methodName,"<clinit>")) {
          continue;
        }
        // Only calls delegating to a method with the same name and signature are planned.
        if(!equals(methodName, instrumentedClassInstanceHandle.getMethodName(methodIndex, calleeIndex))) {
          continue;
        }
        if(!equals(signature, instrumentedClassInstanceHandle.getSignature(methodIndex, calleeIndex))) {
          continue;
        }
        // For example, with ignoreSuperCalls true, Bean.m()V calling super.m()V is skipped even
        // though name and signature match.
        if(ignoreSuperCalls && CallType.SPECIAL.equals(instrumentedClassInstanceHandle.getCallType(methodIndex, calleeIndex))) {
          continue;
        }
        String calleeClassName = instrumentedClassInstanceHandle.getClassName(methodIndex, calleeIndex);
        // An empty implementation filter lets any callee class through. A callee class that cannot
        // be found abandons the whole class and returns false, even if plans were already added
        // for earlier methods.
        if(implementationClassRuleFilter.getClassRules().size() != 0) {
          ClassInstanceHandle calleeClassInstanceHandle = context.getClassInstanceHandle(calleeClassName, true);
          if(calleeClassInstanceHandle == null) {
            trace.log(TraceLevel.WARNING, this, "class_not_found", new Object[] {calleeClassName, calleeClassName});
            return false;
          }
          if(!implementationClassRuleFilter.matches(calleeClassName, context, calleeClassInstanceHandle)) {
            continue;
          }
        }
        // Class and method plans are fetched only on the first qualifying call, so methods with
        // none get no plan; a null plan logs a warning and break ends only this method's callee
        // loop, letting the next method try again.
        if(classPlan == null) {
          classPlan = context.getClassPlan(true);
          if(classPlan == null) {
            trace.log(TraceLevel.WARNING, this, "null", new Object[] {"classPlan", className});
            break;
          }
        }
        if(methodPlan == null) {
          methodPlan = classPlan.getMethodPlan(methodIndex, true);
          if(methodPlan == null) {
            trace.log(TraceLevel.WARNING, this, "null", new Object[] {"methodPlan", className, methodName, signature});
            break;
          }
        }
        // The invoke plan is keyed by callee class, name and signature, and each qualifying call
        // adds a new FixedCallerInvokeInstrumentationPlan to it.
        InvokePlan invokePlan = methodPlan.getInvokePlan(calleeClassName, methodName, signature, true);
        if(invokePlan == null) {
          trace.log(TraceLevel.WARNING, this, "null", new Object[] {"invokePlan", className, methodName, signature, calleeClassName, methodName, signature});
          break;
        }
        FixedCallerInvokeInstrumentationPlan invokeInstrumentationPlan = new FixedCallerInvokeInstrumentationPlan(this, null, ClientType.CONFIGURATION);
        invokePlan.addInvokeInstrumentationPlan(invokeInstrumentationPlan);
        changed = true;
        // An existing FixedCallerMethodInstrumentationPlan on the method plan is reused, so all
        // planned calls of a method are gathered in one.
        if(methodInstrumentationPlan == null) {
          methodInstrumentationPlan = (FixedCallerMethodInstrumentationPlan) methodPlan.getMethodInstrumentationPlan(FixedCallerMethodInstrumentationPlan.class);
          if(methodInstrumentationPlan == null) {
            methodInstrumentationPlan = new FixedCallerMethodInstrumentationPlan(this, null, ClientType.CONFIGURATION);
            methodPlan.addMethodInstrumentationPlan(methodInstrumentationPlan);
          }
        }
        methodInstrumentationPlan.addInvokeInstrumentationPlan(invokePlan);
      }
    }
    // True when at least one invoke plan was added for this class.
    return changed;
  }

  /**
   * Null-safe equality: two nulls are equal, and a null never equals a non-null value.
   */
  private boolean equals(Object object1, Object object2) {
    return (object1 == object2) || ((object1 != null) && object1.equals(object2));
  }

  public void dumpOn(PrintWriter out, String indent) {
    // Nested lines are indented two spaces deeper than the caller's indent.
    String nindent = new StringBuffer().append("  ").append(indent).toString();
    String className = getClass().getName();
    // Prints the simple class name, for example "CallsToEJBImplementationPlanner" from its full
    // name; a name with no dot prints whole since lastIndexOf gives -1 and the substring starts at
    // 0.
    out.print(className.substring(className.lastIndexOf(".") + 1));
    out.println(" {");
    out.print(nindent); out.print("enabled = "); out.print(enabled); out.println(";");
    out.print(nindent); out.print("loggerClassName = "); out.print(loggerClassName); out.println(";");
    out.print(nindent); out.print("logBeginMethodName = "); out.print(logBeginMethodName); out.println(";");
    out.print(nindent); out.print("logEndMethodName = "); out.print(logEndMethodName); out.println(";");
    out.print(nindent); out.print("invocationType = "); out.print((invocationType != null) ? invocationType : "<default>"); out.println(";");
    dumpOn(skeletonClassRuleFilter, "skeleton ", out, nindent);
    dumpOn(implementationClassRuleFilter, "implementation ", out, nindent);
    // The closing brace is printed at the caller's indent without a newline, leaving the line end
    // to the caller.
    out.print(indent);
    out.print("}");
  }

  private void dumpOn(ClassRuleFilter classRuleFilter, String string, PrintWriter out, String indent) {
    // Each rule is printed on its own line after the filter label, "skeleton " or "implementation
    // ".
    Iterator iterator = classRuleFilter.getClassRules().iterator();
    while(iterator.hasNext()) {
      ClassRule classRule = (ClassRule) iterator.next();
      out.print(indent);
      out.print(string);
      classRule.dumpOn(true, out, indent);
      out.println(";");
    }
  }

}
