package com.sydalia.javaperf.instrument.planner;

import com.sydalia.javaperf.instrument.InstrumentConfiguration;
import com.sydalia.javaperf.instrument.InstrumenterContext;
import com.sydalia.javaperf.instrument.conf.AllCallsToMethod;
import com.sydalia.javaperf.instrument.conf.CaptureMethod;
import com.sydalia.javaperf.instrument.conf.Constructor;
import com.sydalia.javaperf.instrument.conf.InstrumenterConfig;
import com.sydalia.javaperf.instrument.conf.Method;
import com.sydalia.javaperf.instrument.conf.Methods;
import com.sydalia.javaperf.instrument.conf.Params;
import com.sydalia.javaperf.runtime.ClientType;
import com.sydalia.javaperf.util.Configuration;
import com.sydalia.javaperf.util.Utilities;

import java.util.Enumeration;

/**
 *  <code>RuleBasedCallerPlanner</code> configured from the
 *  {@link com.sydalia.javaperf.instrument.conf.AllCallsToMethod} configuration
 *  object.
 *
 */
final class CallsToPlanner extends RuleBasedCallerPlanner {
    private static final long serialVersionUID = 1;

    private final ClassRule classRule;
    private final MethodRule methodRule;

    /**
     * A single wildcard class rule holds a single wildcard method rule, and every configured call
     * target becomes an invoke rule under that method rule.
     */
    CallsToPlanner() {
        // Create the match all method rule.
        this.methodRule = new MethodRule("*", null, null, false, false, ClientType.CONFIGURATION);

        // Create the match all class rule.
        classRule = new ClassRule("*", ClientType.CONFIGURATION);
        classRule.addMethodRule(methodRule);
    }

    /**
     *  Configuration method to reflect a change in the configuration.
     *
     */
    public void setConfiguration(Configuration configuration) {
        configurationChanged(configuration);
    }

    /**
     *  Configution method to reflect a change in the configuration.
     *
     */
    public void configurationChanged(Configuration configuration) {
        // Rules from the previous configuration are cleared even when the new configuration has no
        // call-to section.
        reset();

        InstrumentConfiguration instrumentConfiguration = null;
        if (configuration instanceof InstrumentConfiguration) {
            instrumentConfiguration = (InstrumentConfiguration)configuration;
        }
        configurationChanged(instrumentConfiguration);
    }

    /**
     *  Configuration method to reflect a change in the configuration.
     *
     */
    public void configurationChanged(InstrumentConfiguration configuration) {
        // Is configuration visible?
        if (configuration == null) {
            // Each early return leaves the planner reset, with no class rule and the enabled flag
            // as reset left it.
            return;
        }

        // Is instrumenterConfig visible?
        InstrumenterConfig instrumenterConfig = configuration.getInstrumenterConfig();
        if (instrumenterConfig == null) {
            return;
        }

        // Is allCallsToMethod visible?
        AllCallsToMethod allCallsToMethod = instrumenterConfig.getAllCallsToMethod();
        if (allCallsToMethod == null) {
            return;
        }

        // Load the  logger configuration.
        loadLoggerConfiguration(configuration);

        // Load the classRules.
        loadClassRules(configuration, allCallsToMethod);

        // The <call-to> planner is always enabled.
        enabled = true;
    }

    protected void reset() {
        super.reset();

        // Remove all the class rules.
        removeAllClassRules();
        // The method rule is final and shared, so its invoke rules must be cleared here or they
        // would pile up across reloads.
        methodRule.removeAllInvokeRules();
    }

    protected void loadDefaultLoggerConfiguration(InstrumentConfiguration configuration) {
        super.loadDefaultLoggerConfiguration(configuration);

        logBeginMethodName = "loggerBeginCustom";
        logEndMethodName = "loggerEndCustom";
    }

    protected void loadClassRules(InstrumentConfiguration configuration, AllCallsToMethod allCallsToMethod) {
        // Is configuration visible?
        if (configuration == null) {
            return;
        }

        // Is allCallsToMethod visible?
        if (allCallsToMethod == null) {
            return;
        }

        // Is methods visible?
        Methods methods = allCallsToMethod.getMethods();
        if (methods == null) {
            return;
        }

        // Add method rules.
        boolean addedClassRule = false;

        // Add capture-method rule.
        addedClassRule = addInvokeRule(methods.getCaptureMethod(), methodRule) || addedClassRule;

        // Add constructor rules.
        Enumeration constructorEnumeration = methods.enumerateConstructor();
        while (constructorEnumeration.hasMoreElements()) {
            Constructor constructor = (Constructor)constructorEnumeration.nextElement();
            addedClassRule = addInvokeRule(constructor, methodRule) || addedClassRule;
        }

        // Add method rules.
        Enumeration methodEnumeration = methods.enumerateMethod();
        while (methodEnumeration.hasMoreElements()) {
            Method method = (Method)methodEnumeration.nextElement();
            addedClassRule = addInvokeRule(method, methodRule) || addedClassRule;
        }

        // Add the classRule, if we added at least one invoke rule.
        if (addedClassRule) {
            addClassRule(classRule);
        }
    }

    private boolean addInvokeRule(CaptureMethod captureMethod, MethodRule methodRule) {
        if (captureMethod == null) {
            return false;
        }
        return addInvokeRule(captureMethod.getName(), captureMethod.getParams(), methodRule);
    }

    private boolean addInvokeRule(Constructor constructor, MethodRule methodRule) {
        if (constructor == null) {
            return false;
        }
        // Constructors match calls to "<init>" with the given parameters.
        return addInvokeRule("<init>", constructor.getParams(), methodRule);
    }

    private boolean addInvokeRule(Method method, MethodRule methodRule) {
        if (method == null) {
            return false;
        }
        return addInvokeRule(method.getName(), method.getParams(), methodRule);
    }

    private boolean addInvokeRule(String methodName, Params params, MethodRule methodRule) {
        // Extract the className and methodName.
        String className = "*";
        // "com.example.Foo.bar" splits into class "com.example.Foo" and method "bar"; a name with
        // no dot keeps class "*", matching any class.
        int index = methodName.lastIndexOf(".");
        if (index >= 0) {
            className = methodName.substring(0, index).trim();
            methodName = methodName.substring(index + 1).trim();
        }

        // Create the an invoke rule to match the specific method signature.
        InvokeRule invokeRule = new InvokeRule(className, methodName, getParameterTypes(params), null, methodRule.getClientType());
        methodRule.addInvokeRule(invokeRule);

        // A method named "init" also matches the constructors of the class.
        if (methodName.equals("init")) {
            // Create an invoke rule to match the constructors.
            invokeRule = new InvokeRule(className, "<init>", getParameterTypes(params), null, methodRule.getClientType());
            methodRule.addInvokeRule(invokeRule);
        }

        return true;
    }

    private String[] getParameterTypes(Params params) {
        if (params == null) {
            // A null parameter types means match all methods having the corresponding name.
            return null;
        }

        // An empty params object means match methods having zero/no parameters.
        int paramCount = params.getParamCount();
        // Each entry is trimmed; for example params " int ", "java.lang.String" give {"int",
        // "java.lang.String"}.
        String [] types = new String [paramCount];
        for (int i = 0; i < paramCount; i++) {
            types[i] = Utilities.trim(params.getParam(i));
        }
        return types;
    }

    protected ClassRule getClassRule(String className, InstrumenterContext context) {
        // Every class and method maps to the one shared rule, and filtering is done by its invoke
        // rules.
        return classRule;
    }

    protected MethodRule getMethodRule(ClassRule classRule, String methodName, String signature, InstrumenterContext context) {
        return methodRule;
    }
}
