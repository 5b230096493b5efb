package com.sydalia.javaperf.instrument.planner;

import com.sydalia.javaperf.instrument.InstrumentConfiguration;
import com.sydalia.javaperf.instrument.InstrumenterContext;
import com.sydalia.javaperf.runtime.ClassInstanceHandle;
import com.sydalia.javaperf.runtime.ClientType;
import com.sydalia.javaperf.runtime.InstrumentedClassInstanceHandle;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.javaperf.util.Configuration;

import java.io.PrintWriter;
import java.util.Iterator;

/**
 *  CallsToImplementationPlanner plans instrumentation <code>CALLS-TO</code>
 *  <em>implementation classes</em>.  A <code>CALLS-TO</code> instrument only
 *  performs instrumentation <em>inside</em> the specific skeleton classes.
 *
 */
public class CallsToImplementationPlanner extends CallerPlanner {
    private static final long serialVersionUID = 1;

    private final ClassRuleFilter skeletonClassRuleFilter = new ClassRuleFilter();
    private final ClassRuleFilter implementationClassRuleFilter = new ClassRuleFilter();

    /**
     * The class object is fetched lazily through classForName and cached in a static field, so the
     * lookup by name runs at most once per field while it stays set.
     */
    private static final Trace trace = Trace.getInstance(CallsToImplementationPlanner.cachedCallsToImplementationPlannerClass == null ? (cachedCallsToImplementationPlannerClass = classForName("com.sydalia.javaperf.instrument.planner.CallsToImplementationPlanner")) : CallsToImplementationPlanner.cachedCallsToImplementationPlannerClass);

    /**
     *  Configuration method to reflect a change in the configuration.
     *
     */
    public void setConfiguration(Configuration configuration) {
        // Delegates to the generic overload, which clears all rules before reloading.
        configurationChanged(configuration);
    }

    /**
     *  Configution method to reflect a change in the configuration.
     *
     */
    public void configurationChanged(Configuration configuration) {
        // All skeleton and implementation rules are dropped here, so the marker setters must be
        // called again after every configuration change.
        reset();

        InstrumentConfiguration instrumentConfiguration = null;
        if (configuration instanceof InstrumentConfiguration) {
            instrumentConfiguration = (InstrumentConfiguration)configuration;
        }
        // A configuration of any other type arrives here as null; whether the logger defaults
        // still load then depends on loadLoggerConfiguration.
        configurationChanged(instrumentConfiguration);
    }

    /**
     *  Configuration method to reflect a change in the configuration.
     *
     */
    public void configurationChanged(InstrumentConfiguration configuration) {
        loadLoggerConfiguration(configuration);
    }

    protected void reset() {
        super.reset();

        // Both filters start empty, and updateClassPlan then plans nothing until a skeleton rule
        // is added.
        skeletonClassRuleFilter.removeAllClassRules();
        implementationClassRuleFilter.removeAllClassRules();

        // By default, the planner is initially enabled.
        enabled = true;
    }

    protected void loadDefaultLoggerConfiguration(InstrumentConfiguration configuration) {
        super.loadDefaultLoggerConfiguration(configuration);

        // These defaults override the inherited logger method names; the setters below can replace
        // them afterwards.
        logBeginMethodName = "loggerBeginCustom";
        logEndMethodName = "loggerEndCustom";
    }

    /**
     *  Sets the skeleton marker interface class name.
     *
     *  @param  interfaceName the skeleton marker interface class name; a <code>null</code> value is ignored
     *
     */
    public void setSkeletonMarkerInterface(String interfaceName) {
        // A null name leaves the filter unchanged rather than adding an empty rule.
        if (interfaceName == null) {
            return;
        }

        // Trim the interface name.
        interfaceName = interfaceName.trim();

        // Create the skeleton marker interface class rule.
        ClassRule classRule = new ClassRule(interfaceName, ClientType.CONFIGURATION);

        // Add the skeleton marker interface class rule.
        skeletonClassRuleFilter.addClassRule(classRule);
    }

    /**
     *  Sets the skeleton marker class name.
     *
     *  @param  className the skeleton marker class name; a <code>null</code> value is ignored
     *
     */
    public void setSkeletonMarkerClass(String className) {
        // A null name leaves the filter unchanged.
        if (className == null) {
            return;
        }

        // Trim the class name.
        className = className.trim();

        // Create the skeleton marker class rule.
        ClassRule classRule = new ClassRule(className, ClientType.CONFIGURATION);

        // Add the skeleton marker class rule.
        skeletonClassRuleFilter.addClassRule(classRule);
    }

    /**
     *  Sets the implementation marker interface class name.
     *
     *  @param  interfaceName the implementation marker interface class name; a <code>null</code> value is ignored
     *
     */
    public void setImplementationMarkerInterface(String interfaceName) {
        // A null name leaves the filter unchanged.
        if (interfaceName == null) {
            return;
        }

        // Trim the interface name.
        interfaceName = interfaceName.trim();

        // Create the implementation marker interface class rule.
        ClassRule classRule = new ClassRule(interfaceName, ClientType.CONFIGURATION);

        // Add the implementation marker interface class rule.
        implementationClassRuleFilter.addClassRule(classRule);
    }

    /**
     *  Sets the implementation marker class name.
     *
     *  @param  className the implementation marker class name; a <code>null</code> value is ignored
     *
     */
    public void setImplementationMarkerClass(String className) {
        // A null name leaves the filter unchanged.
        if (className == null) {
            return;
        }

        // Trim the class name.
        className = className.trim();

        // Create the implementation marker class rule.
        ClassRule classRule = new ClassRule(className, ClientType.CONFIGURATION);

        // Add the implementation marker class rule.
        implementationClassRuleFilter.addClassRule(classRule);
    }

    /**
     *  Sets the logger class name (e.g., <code>MyLogger</code>); a
     *  <code>null</code> value clears it.
     *
     */
    public void setLoggerClass(String loggerClassName) {
        // Trim loggerClassName, if specified.
        if (loggerClassName != null) {
            loggerClassName = loggerClassName.trim();
        }

        // Save the logger class name.
        this.loggerClassName = loggerClassName;
    }

    /**
     *  Sets the logger capture begin method name (e.g.,
     *  <code>loggerBeginCustom</code>); a <code>null</code> value clears it.
     *
     */
    public void setLogBeginMethodName(String logBeginMethodName) {
        // Trim logBeginMethodName, if specified.
        if (logBeginMethodName != null) {
            logBeginMethodName = logBeginMethodName.trim();
        }

        // Save the log begin method name.
        this.logBeginMethodName = logBeginMethodName;
    }

    /**
     *  Sets the logger capture end method name (e.g.,
     *  <code>loggerEndCustom</code>); a <code>null</code> value clears it.
     *
     */
    public void setLogEndMethodName(String logEndMethodName) {
        // Trim logEndMethodName, if specified.
        if (logEndMethodName != null) {
            logEndMethodName = logEndMethodName.trim();
        }

        // Save the log end method name.
        this.logEndMethodName = logEndMethodName;
    }

    /**
     *  Sets the <code>Invocation</code> type.
     *
     */
    public void setInvocationType(String invocationType) {
        // Trim invocationType, if specified.
        if (invocationType != null) {
            invocationType = invocationType.trim();
        }

        // Save the invocationType.
        this.invocationType = invocationType;
    }

    /**
     *  Update the <code>classPlan</code> with the instrumentation plan.
     *
     *  @return true, if <code>classPlan</code> was updated with new instrumentation plans
     *
     */
    public boolean updateClassPlan(InstrumenterContext context, ClassInstanceHandle classInstanceHandle) {
        // Is the context visible?
        if (context == null) {
            trace.log(TraceLevel.ERROR, this, "null", "context");
            return false;
        }

        // Get the class name.
        String className = context.getClassName();

        // Is the class name matched by one of the skeleton filter class rules?
        boolean planned = false;
        // Every matching skeleton rule plans the class again, so two matching rules run the
        // per-method pass twice for the same class.
        Iterator iterator = skeletonClassRuleFilter.getClassRules().iterator();
        while (iterator.hasNext()) {
            ClassRule classRule = (ClassRule)iterator.next();
            if (classRule.matches(className, context, classInstanceHandle)) {
                boolean updatedClassPlan = updateClassPlan(context, className, classRule);
                // The helper is called before the OR, so no matching rule is skipped once planned
                // is true.
                planned = planned || updatedClassPlan;
            }
        }

        // Return planned.
        return planned;
    }

    /**
     * Walks every call site in every method of the skeleton class and attaches a CALLS-TO plan to
     * each call whose callee class matches an implementation rule.
     */
    private boolean updateClassPlan(InstrumenterContext context, String className, ClassRule classRule) {
        // Get the instrumented class instance handle.
        InstrumentedClassInstanceHandle instrumentedClassInstanceHandle = context.getInstrumentedClassInstanceHandle(true);
        if (instrumentedClassInstanceHandle == null) {
            // The class name is passed twice, once for each argument the message takes.
            trace.log(TraceLevel.WARNING, this, "class_not_found", new Object [] { className, className });
            return false;
        }

        ClassPlan classPlan = null;
        boolean updated = false;

        int methodCount = instrumentedClassInstanceHandle.getMethodCount();
        for (int i = 0; i < methodCount; i++) {
            MethodPlan methodPlan = null;
            FixedCallerMethodInstrumentationPlan fixedMethodInstrumentationPlan = null;

            String methodName = instrumentedClassInstanceHandle.getMethodName(i);
            String signature = instrumentedClassInstanceHandle.getSignature(i);

            int calleeCount = instrumentedClassInstanceHandle.getCalleeCount(i);
            for (int j = 0; j < calleeCount; j++) {
                // Skip constructors and static initializers.
                if ((equals(methodName, "<init>")) || (equals(methodName, "<clinit>"))) {
                    continue;
                }

                // Get the callee class name.
                String calleeClassName = instrumentedClassInstanceHandle.getClassName(i, j);

                // Does the implementation planner need to observe this class?
                ClassInstanceHandle calleeClassInstanceHandle = context.getClassInstanceHandle(calleeClassName, true);
                if (calleeClassInstanceHandle == null) {
                    trace.log(TraceLevel.WARNING, this, "class_not_found", new Object [] { calleeClassName, calleeClassName });
                    // One unresolvable callee class ends planning for the whole class, including
                    // methods not yet visited.
                    return false;
                }

                // Callees outside the implementation filter get no plan and do not create class or
                // method plans.
                if (!implementationClassRuleFilter.matches(calleeClassName, context, calleeClassInstanceHandle)) {
                    continue;
                }

                // Get the calleeMethodName and calleeSignature.
                String calleeMethodName = instrumentedClassInstanceHandle.getMethodName(i, j);
                String calleeSignature = instrumentedClassInstanceHandle.getSignature(i, j);

                // Get the class plan, if not already known.
                if (classPlan == null) {
                    // Get the class plan.  The class plan is expected to be non-null.
                    classPlan = context.getClassPlan(true);
                    if (classPlan == null) {
                        trace.log(TraceLevel.WARNING, this, "null", new Object [] { "classPlan", className });
                        // This break leaves only the callee loop; the next method tries to get the
                        // class plan again.
                        break;
                    }
                }

                // Get the method plan.  The method plan is expected to be non-null.
                if (methodPlan == null) {
                    methodPlan = classPlan.getMethodPlan(i, true);
                    if (methodPlan == null) {
                        trace.log(TraceLevel.WARNING, this, "null", new Object [] { "methodPlan", className, methodName, signature });
                        break;
                    }
                }

                // Get the invoke plan.  The invoke plan is expected to be non-null.
                InvokePlan invokePlan = methodPlan.getInvokePlan(calleeClassName, calleeMethodName, calleeSignature, true);
                if (invokePlan == null) {
                    trace.log(TraceLevel.WARNING, this, "null", new Object [] { "invokePlan", className, methodName, signature, calleeClassName, calleeMethodName, calleeSignature });
                    break;
                }

                // Create CALLS-TO instrumentation plan -- this is a new plan.
                FixedCallerInvokeInstrumentationPlan invokeInstrumentationPlan = new FixedCallerInvokeInstrumentationPlan(this, null, ClientType.CONFIGURATION);

                // Add the instrumentation plan.
                invokePlan.addInvokeInstrumentationPlan(invokeInstrumentationPlan);
                updated = true;

                // Does a FixedMethodPlan already exist?
                if (fixedMethodInstrumentationPlan == null) {
                    // Try to get the existing fixed method plan.
                    fixedMethodInstrumentationPlan = (FixedCallerMethodInstrumentationPlan)methodPlan.getMethodInstrumentationPlan(cachedFixedCallerMethodInstrumentationPlanClass == null ? (cachedFixedCallerMethodInstrumentationPlanClass = classForName("com.sydalia.javaperf.instrument.planner.FixedCallerMethodInstrumentationPlan")) : cachedFixedCallerMethodInstrumentationPlanClass);

                    // Does the fixed method plan exist?
                    if (fixedMethodInstrumentationPlan == null) {
                        // Create the fixed method plan -- this is a new plan!
                        fixedMethodInstrumentationPlan = new FixedCallerMethodInstrumentationPlan(this, null, ClientType.CONFIGURATION);

                        // Add the fixed method plan.
                        methodPlan.addMethodInstrumentationPlan(fixedMethodInstrumentationPlan);
                    }
                }

                // Register the invoke plan with the fixed method plan.
                fixedMethodInstrumentationPlan.addInvokeInstrumentationPlan(invokePlan);
            }
        }
        return updated;
    }

    /**
     * Null-tolerant equality; two nulls are equal.
     */
    private boolean equals(Object a, Object b) {
        return (a == b) || (a != null && a.equals(b));
    }

    public void dumpOn(PrintWriter out, String indent) {
        // Child lines are indented two spaces deeper than indent.
        String nindent = new StringBuffer().append("  ").append(indent).toString();

        String className = getClass().getName();
        // Prints the simple class name, so a subclass shows under its own name.
        className = className.substring(className.lastIndexOf(".") + 1);

        out.print(className);
        out.println(" {");

        out.print(nindent);
        out.print("enabled = ");
        out.print(enabled);
        out.println(";");

        out.print(nindent);
        out.print("loggerClassName = ");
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
        // A null invocation type is shown as "<default>".
        out.print((invocationType != null) ? invocationType : "<default>");
        out.println(";");

        dumpOn(skeletonClassRuleFilter, "skeleton ", out, nindent);
        dumpOn(implementationClassRuleFilter, "implementation ", out, nindent);

        out.print(indent);
        out.print("}");
    }

    private void dumpOn(ClassRuleFilter classRuleFilter, String tag, PrintWriter out, String indent) {
        Iterator iterator = classRuleFilter.getClassRules().iterator();
        while (iterator.hasNext()) {
            out.print(indent);
            out.print(tag);
            ClassRule classRule = (ClassRule)iterator.next();
            classRule.dumpOn(true, out, indent);
            out.println(";");
        }
    }

    /**
     * A missing class is rethrown as NoClassDefFoundError, an Error, with the original exception
     * as its cause.
     */
    static final Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException classNotFoundException) {
            throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(classNotFoundException);
        }
    }

    static Class cachedFixedCallerMethodInstrumentationPlanClass;
    static Class cachedCallsToImplementationPlannerClass;
}
