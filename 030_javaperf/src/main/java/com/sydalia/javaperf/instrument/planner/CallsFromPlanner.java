/*
 * Builds the rules for the all-calls-from-method planner from an instrument configuration: each
 * listed class becomes a class rule holding method rules, and each method rule gets a wildcard
 * invoke rule so that the calls it makes are covered. A configuration change first resets the
 * planner, then walks configuration, instrumenter config and all-calls-from-method section,
 * stopping quietly at the first missing level. Class entries feed addClassRule, which hands their
 * capture method, constructors and methods to the three addMethodRule overloads. Parameter lists
 * are trimmed by getParameterTypes before they are used as lookup keys.
 */
package com.sydalia.javaperf.instrument.planner;

import com.sydalia.javaperf.instrument.InstrumentConfiguration;
import com.sydalia.javaperf.instrument.conf.AllCallsFromMethod;
import com.sydalia.javaperf.instrument.conf.CaptureMethod;
import com.sydalia.javaperf.instrument.conf.Constructor;
import com.sydalia.javaperf.instrument.conf.InstrumenterConfig;
import com.sydalia.javaperf.instrument.conf.JavaClass;
import com.sydalia.javaperf.instrument.conf.JavaClasses;
import com.sydalia.javaperf.instrument.conf.Method;
import com.sydalia.javaperf.instrument.conf.Methods;
import com.sydalia.javaperf.instrument.conf.Params;
import com.sydalia.javaperf.runtime.ClientType;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.util.Configuration;
import com.sydalia.javaperf.util.Utilities;

import java.util.Enumeration;

/**
 * Instrument All Calls from Specified Classes Planner.
 *
 */
final class CallsFromPlanner extends RuleBasedCallerPlanner {

  private static final long serialVersionUID    = 1;

  //  Create a trace object for logging.
  private static final Trace trace              = Trace.getInstance(com.sydalia.javaperf.instrument.planner.CallsFromPlanner.class);

  /**
   * Set the Configuration.
   */
  public void setConfiguration(Configuration configuration) {
    configurationChanged(configuration);
  }

  /**
   * Resets first so that rules from an earlier configuration never survive; a configuration of any
   * other type is passed on as null, which leaves the planner in its reset state.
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
   * Any missing level returns before enabled is set, so the planner is switched on only after
   * logger settings and class rules have both been loaded.
   */
  public void configurationChanged(InstrumentConfiguration configuration) {
    if(configuration == null) {
      return;
    }
    InstrumenterConfig instrumenterConfig = configuration.getInstrumenterConfig();
    if(instrumenterConfig == null) {
      return;
    }
    AllCallsFromMethod allCallsFromMethod = instrumenterConfig.getAllCallsFromMethod();
    if(allCallsFromMethod == null) {
      return;
    }
    loadLoggerConfiguration(configuration);
    loadClassRules(configuration, allCallsFromMethod);
    enabled = true;
  }

  /*
   * Default Values for Configuration.
   */

  protected void reset() {
    // Clears inherited state and then this planner's own class rules, so reloading a configuration
    // does not pile up rules.
    super.reset();
    removeAllClassRules();
  }

  protected void loadDefaultLoggerConfiguration(InstrumentConfiguration configuration) {
    // The superclass defaults are applied first, then the begin and end logger method names are
    // replaced with the custom pair.
    super.loadDefaultLoggerConfiguration(configuration);
    logBeginMethodName = "loggerBeginCustom";
    logEndMethodName   = "loggerEndCustom";
  }

  /*
   * Load All Rules.
   */

  protected void loadClassRules(InstrumentConfiguration configuration, AllCallsFromMethod allCallsFromMethod) {
    if(configuration == null) {
      return;
    }
    if(allCallsFromMethod == null) {
      return;
    }
    JavaClasses javaClasses = allCallsFromMethod.getJavaClasses();
    if(javaClasses == null) {
      return;
    }
    // Each listed class becomes its own class rule; a null element is skipped inside addClassRule.
    Enumeration enumeration = javaClasses.enumerateJavaClass();
    while(enumeration.hasMoreElements()) {
      JavaClass javaClass = (JavaClass) enumeration.nextElement();
      addClassRule(javaClass);
    }
  }

  private void addClassRule(JavaClass javaClass) {
    if(javaClass == null) {
      return;
    }
    // A client type name that is absent or not found falls back to CONFIGURATION.
    ClientType clientType = ClientType.findByName(javaClass.getClientType());
    if(clientType == null) {
      clientType = ClientType.CONFIGURATION;
    }
    String className = Utilities.trim(javaClass.getClassName());
    // The interface name is used only when the trimmed class name is null; if both are null the
    // entry adds no rule.
    if(className == null) {
      className = Utilities.trim(javaClass.getInterfaceName());
    }
    if(className == null) {
      return;
    }
    ClassRule classRule = new ClassRule(className, clientType);
    addMethodRules(classRule, javaClass.getMethods());
    addClassRule(classRule);
  }

  private void addMethodRules(ClassRule classRule, Methods methods) {
    if(methods == null) {
      return;
    }
    // Order is capture method, then constructors, then methods. Because existing method rules are
    // looked up and reused, an entry repeating a name and parameter list adds one more invoke rule
    // to the same method rule rather than a second method rule.
    CaptureMethod captureMethod = methods.getCaptureMethod();
    addMethodRule(classRule, captureMethod);
    Enumeration enumeration;
    enumeration = methods.enumerateConstructor();
    while(enumeration.hasMoreElements()) {
      Constructor constructor = (Constructor) enumeration.nextElement();
      addMethodRule(constructor, classRule);
    }
    enumeration = methods.enumerateMethod();
    while(enumeration.hasMoreElements()) {
      Method method = (Method) enumeration.nextElement();
      addMethodRule(method, classRule);
    }
  }

  private void addMethodRule(ClassRule classRule, CaptureMethod captureMethod) {
    if(captureMethod == null) {
      return;
    }
    ClientType clientType = ClientType.findByName(captureMethod.getClientType());
    if(clientType == null) {
      clientType = ClientType.CONFIGURATION;
    }
    String methodName = Utilities.trim(captureMethod.getName());
    String[] parameterTypes = getParameterTypes(captureMethod.getParams());
    MethodRule methodRule = classRule.getMethodRule(methodName, parameterTypes, null);
    if(methodRule == null) {
      // The new method rule takes the looked-up client type as is, without the CONFIGURATION
      // fallback used for the invoke rule below.
      methodRule = new MethodRule(methodName, parameterTypes, null, false, false, ClientType.findByName(captureMethod.getClientType()));
      classRule.addMethodRule(methodRule);
    }
    // The "*" class and method patterns make this invoke rule cover every call made from the
    // matched method.
    methodRule.addInvokeRule(new InvokeRule("*", "*", null, clientType));
    // A method named "init" is also applied to the constructors.
    if(methodName.equals("init")) {
      // For example, an entry init(String) also produces or extends a rule for <init>(String), so
      // the same calls are covered in that constructor.
      methodRule = classRule.getMethodRule("<init>", parameterTypes, null);
      if(methodRule == null) {
        methodRule = new MethodRule("<init>", parameterTypes, null, false, false, ClientType.findByName(captureMethod.getClientType()));
        classRule.addMethodRule(methodRule);
      }
      methodRule.addInvokeRule(new InvokeRule("*", "*", null, clientType));
    }
  }

  private void addMethodRule(Constructor constructor, ClassRule classRule) {
    if(constructor == null) {
      return;
    }
    ClientType clientType = ClientType.findByName(constructor.getClientType());
    if(clientType == null) {
      clientType = ClientType.CONFIGURATION;
    }
    String[] parameterTypes = getParameterTypes(constructor.getParams());
    // Constructor entries carry no name and are always keyed as "<init>" with their parameter
    // types.
    MethodRule methodRule = classRule.getMethodRule("<init>", parameterTypes, null);
    if(methodRule == null) {
      methodRule = new MethodRule("<init>", parameterTypes, null, false, false, ClientType.findByName(constructor.getClientType()));
      classRule.addMethodRule(methodRule);
    }
    methodRule.addInvokeRule(new InvokeRule("*", "*", null, clientType));
  }

  private void addMethodRule(Method method, ClassRule classRule) {
    if(method == null) {
      return;
    }
    ClientType clientType = ClientType.findByName(method.getClientType());
    if(clientType == null) {
      clientType = ClientType.CONFIGURATION;
    }
    String methodName = Utilities.trim(method.getName());
    String[] parameterTypes = getParameterTypes(method.getParams());
    MethodRule methodRule = classRule.getMethodRule(methodName, parameterTypes, null);
    if(methodRule == null) {
      methodRule = new MethodRule(methodName, parameterTypes, null, false, false, ClientType.findByName(method.getClientType()));
      classRule.addMethodRule(methodRule);
    }
    methodRule.addInvokeRule(new InvokeRule("*", "*", null, clientType));
    // A method named "init" is also applied to the constructors.
    if(methodName.equals("init")) {
      methodRule = classRule.getMethodRule("<init>", parameterTypes, null);
      if(methodRule == null) {
        methodRule = new MethodRule("<init>", parameterTypes, null, false, false, ClientType.findByName(method.getClientType()));
        classRule.addMethodRule(methodRule);
      }
      methodRule.addInvokeRule(new InvokeRule("*", "*", null, clientType));
    }
  }

  private String[] getParameterTypes(Params params) {
    // A missing params element gives a null array, while a params element holding no param gives a
    // zero-length one; each present type is trimmed, so " int " becomes "int".
    if(params == null) {
      return null;
    }
    int count = params.getParamCount();
    String[] parameterTypes = new String[count];
    for(int i = 0; i < count; ++i) {
      parameterTypes[i] = Utilities.trim(params.getParam(i));
    }
    return parameterTypes;
  }

}
