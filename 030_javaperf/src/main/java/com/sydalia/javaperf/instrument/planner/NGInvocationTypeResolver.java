/*
 * Builds, from the instrumentation configuration, a tree of class, method and invoke rules that
 * each carry an invocation-type label, and answers which label applies to a planned method or call
 * site. A configuration change clears the rules inherited from ClassRuleFilter. It then turns each
 * InvocationTypeConfig into rules from three sources: plain class listings, "all calls to method"
 * entries, and invocation relationships whose invoked-method strings are parsed. Labels are kept
 * apart from the rules, in invocationTypeByRule, keyed by small handle wrappers. The matches and
 * resolveInvocationType methods scan classRules in order and stop at the first hit, so
 * configuration order decides ties.
 */
package com.sydalia.javaperf.instrument.planner;

import com.sydalia.javaperf.instrument.InstrumentConfiguration;
import com.sydalia.javaperf.instrument.InstrumenterContext;
import com.sydalia.javaperf.instrument.conf.AllCallsToMethod;
import com.sydalia.javaperf.instrument.conf.CaptureMethod;
import com.sydalia.javaperf.instrument.conf.Constructor;
import com.sydalia.javaperf.instrument.conf.InstrumenterConfig;
import com.sydalia.javaperf.instrument.conf.InvocationRelationship;
import com.sydalia.javaperf.instrument.conf.InvocationTypeConfig;
import com.sydalia.javaperf.instrument.conf.JavaClass;
import com.sydalia.javaperf.instrument.conf.JavaClasses;
import com.sydalia.javaperf.instrument.conf.Method;
import com.sydalia.javaperf.instrument.conf.Methods;
import com.sydalia.javaperf.instrument.conf.Params;
import com.sydalia.javaperf.runtime.ClassInstanceHandle;
import com.sydalia.javaperf.runtime.ClientType;
import com.sydalia.javaperf.util.Configurable;
import com.sydalia.javaperf.util.Configuration;
import com.sydalia.javaperf.util.ConfigurationListener;
import com.sydalia.javaperf.util.StringBufferWriter;
import com.sydalia.javaperf.util.TypeUtilities;
import com.sydalia.javaperf.util.Utilities;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The rules themselves live in the classRules collection maintained by ClassRuleFilter; this class
 * adds the label map and the configuration parsing on top of it.
 */
class NGInvocationTypeResolver extends ClassRuleFilter
    implements InvocationTypeResolver, Configurable, ConfigurationListener, Serializable {

  /**
   * Delegates to configurationChanged so that the first configuration and every later one go
   * through the same clear-and-rebuild path.
   */
  public void setConfiguration(Configuration configuration) {
    configurationChanged(configuration);
  }

  public void configurationChanged(Configuration configuration) {
    // Clearing comes before the type check, so passing a Configuration that is not an
    // InstrumentConfiguration leaves the resolver with no rules at all.
    reset();
    InstrumentConfiguration instrumentConfiguration = null;
    if (configuration instanceof InstrumentConfiguration)
      instrumentConfiguration = (InstrumentConfiguration)configuration;
    configurationChanged(instrumentConfiguration);
  }

  /**
   * Returns quietly on a null configuration or null InstrumenterConfig. Called directly, this
   * overload does not reset, so rules from an earlier call stay and new ones are added after them.
   */
  public void configurationChanged(InstrumentConfiguration configuration) {
    if (configuration == null)
      return;
    InstrumenterConfig instrumenterConfig = configuration.getInstrumenterConfig();
    if (instrumenterConfig == null)
      return;
    InvocationTypeConfig[] invocationTypeConfigs = instrumenterConfig.getInvocationTypeConfig();
    // A null array is treated as zero configs.
    int invocationTypeConfigCount = invocationTypeConfigs != null ? invocationTypeConfigs.length : 0;
    for (int invocationTypeConfigIndex = 0; invocationTypeConfigIndex < invocationTypeConfigCount; invocationTypeConfigIndex++) {
      InvocationTypeConfig invocationTypeConfig = invocationTypeConfigs[invocationTypeConfigIndex];
      // One trimmed label is shared by all rules built from this config, whichever of the three
      // sources they come from.
      String invocationType = Utilities.trim(invocationTypeConfig.getInvocationType());
      addClassRules(invocationTypeConfig.getJavaClasses(), invocationType);
      addClassRules(invocationTypeConfig.getAllCallsToMethod(), invocationType);
      Enumeration invocationRelationships = invocationTypeConfig.enumerateInvocationRelationship();
      while (invocationRelationships.hasMoreElements()) {
        InvocationRelationship invocationRelationship = (InvocationRelationship)invocationRelationships.nextElement();
        addClassRule(invocationRelationship, invocationType);
      }
    }
  }

  protected void reset() {
    removeAllClassRules();
  }

  /**
   * Null entries in the enumeration are skipped rather than aborting the whole listing.
   */
  public void addClassRules(JavaClasses javaClasses, String invocationType) {
    if (javaClasses == null)
      return;
    Enumeration javaClassEnumeration = javaClasses.enumerateJavaClass();
    while (javaClassEnumeration.hasMoreElements()) {
      JavaClass javaClass = (JavaClass)javaClassEnumeration.nextElement();
      if (javaClass == null)
        continue;
      addClassRule(javaClass, invocationType);
    }
  }

  /**
   * Returns the rule that was added, or null when the JavaClass has neither a class name nor an
   * interface name after trimming.
   */
  public ClassRule addClassRule(JavaClass javaClass, String invocationType) {
    if (javaClass == null)
      return null;
    ClassRule classRule = createClassRule(javaClass, invocationType);
    if (classRule == null)
      return null;
    addClassRule(classRule);
    return classRule;
  }

  private ClassRule createClassRule(JavaClass javaClass, String invocationType) {
    if (javaClass == null)
      return null;
    boolean isInterface = false;
    // The class name wins; the interface name is used only when the class name trims to null.
    String className = Utilities.trim(javaClass.getClassName());
    if (className == null) {
      className = Utilities.trim(javaClass.getInterfaceName());
      isInterface = true;
    }
    if (className == null)
      return null;
    ClassRule classRule = new ClassRule(className, ClientType.findByName(javaClass.getClientType()));
    // The label goes either on the class rule or on each of its method rules, never both. It is
    // mapped at class level only when addMethodRules reports that no constructor or method entries
    // were present.
    if (!addMethodRules(javaClass.getMethods(), classRule, invocationType))
      invocationTypeByRule.put(new ClassRuleHandle(classRule), invocationType);
    return classRule;
  }

  private boolean addMethodRules(Methods methods, ClassRule classRule, String invocationType) {
    // Counts plain methods and constructors. A Methods element holding neither returns false here
    // and maps the class rule instead.
    if (methods == null || methods.getMethodCount() == 0 && !methods.enumerateConstructor().hasMoreElements())
      return false;
    // Constructors are attached before plain methods, and every attached method rule gets the same
    // label through its own MethodRuleHandle key.
    Enumeration methodEnumeration = methods.enumerateConstructor();
    while (methodEnumeration.hasMoreElements()) {
      Constructor constructor = (Constructor)methodEnumeration.nextElement();
      MethodRule methodRule = createMethodRule(constructor);
      if (methodRule != null) {
        classRule.addMethodRule(methodRule);
        invocationTypeByRule.put(new MethodRuleHandle(methodRule), invocationType);
      }
    }
    methodEnumeration = methods.enumerateMethod();
    while (methodEnumeration.hasMoreElements()) {
      Method method = (Method)methodEnumeration.nextElement();
      MethodRule methodRule = createMethodRule(method);
      if (methodRule != null) {
        classRule.addMethodRule(methodRule);
        invocationTypeByRule.put(new MethodRuleHandle(methodRule), invocationType);
      }
    }
    return true;
  }

  private MethodRule createMethodRule(Constructor constructor) {
    if (constructor == null)
      return null;
    // "<init>" is the JVM's internal name for a constructor, so constructor entries never carry a
    // name of their own.
    String methodName = "<init>";
    String[] parameterTypes = getParameterTypes(constructor.getParams());
    return new MethodRule(methodName,parameterTypes,null,false,false,ClientType.findByName(constructor.getClientType()));
  }

  private MethodRule createMethodRule(Method method) {
    if (method == null)
      return null;
    String methodName = Utilities.trim(method.getName());
    String[] parameterTypes = getParameterTypes(method.getParams());
    return new MethodRule(methodName,parameterTypes,null,false,false,ClientType.findByName(method.getClientType()));
  }

  /**
   * Unlike a plain class listing, a relationship needs a Methods element, and its class rule takes
   * the client type from Methods rather than from JavaClass. No label is mapped on the class or
   * method rules built here, only on the invoke rules created by loadInvokeRules. The result is
   * that these rules label call sites, not the methods themselves.
   */
  public void addClassRule(InvocationRelationship invocationRelationship, String invocationType) {
    if (invocationRelationship == null)
      return;
    JavaClass javaClass = invocationRelationship.getJavaClass();
    if (javaClass == null)
      return;
    Methods methods = javaClass.getMethods();
    if (methods == null)
      return;
    String className = Utilities.trim(javaClass.getClassName());
    if (className == null)
      className = Utilities.trim(javaClass.getInterfaceName());
    if (className == null)
      return;
    ClassRule classRule = new ClassRule(className,ClientType.findByName(methods.getClientType()));
    // The capture method, each constructor and each method all receive their own invoke rules,
    // parsed again from the same invoked-method strings of the relationship.
    addMethodRule(methods.getCaptureMethod(),invocationRelationship,classRule,invocationType);
    Enumeration constructorEnumeration = methods.enumerateConstructor();
    while (constructorEnumeration.hasMoreElements()) {
      Constructor constructor = (Constructor)constructorEnumeration.nextElement();
      addMethodRule(constructor,invocationRelationship,classRule,invocationType);
    }
    constructorEnumeration = methods.enumerateMethod();
    while (constructorEnumeration.hasMoreElements()) {
      Method method = (Method)constructorEnumeration.nextElement();
      addMethodRule(method,invocationRelationship,classRule,invocationType);
    }
    // The class rule is registered only after all of its method rules are attached.
    addClassRule(classRule);
  }

  private void addMethodRule(CaptureMethod method, InvocationRelationship invocationRelationship, ClassRule classRule, String invocationType) {
    if (method == null)
      return;
    String methodName = Utilities.trim(method.getName());
    String[] parameterTypes = getParameterTypes(method.getParams());
    MethodRule methodRule = new MethodRule(methodName,parameterTypes,null,false,false,ClientType.findByName(method.getClientType()));
    loadInvokeRules(invocationRelationship,methodRule,invocationType);
    classRule.addMethodRule(methodRule);
    // A method written as "init" also gets a twin rule named "<init>" with the same parameters and
    // invoke rules, so it matches constructors as well as a method literally called init.
    if (methodName.equals("init")) {
      methodRule = new MethodRule("<init>",parameterTypes,null,false,false,ClientType.findByName(method.getClientType()));
      loadInvokeRules(invocationRelationship,methodRule,invocationType);
      classRule.addMethodRule(methodRule);
    }
  }

  private void addMethodRule(Constructor constructor, InvocationRelationship invocationRelationship, ClassRule classRule, String invocationType) {
    if (constructor == null)
      return;
    final String methodName = "<init>";
    String[] parameterTypes = getParameterTypes(constructor.getParams());
    MethodRule methodRule = new MethodRule(methodName,parameterTypes,null,false,false,ClientType.findByName(constructor.getClientType()));
    loadInvokeRules(invocationRelationship,methodRule,invocationType);
    classRule.addMethodRule(methodRule);
  }

  private void addMethodRule(Method method, InvocationRelationship invocationRelationship, ClassRule classRule, String invocationType) {
    if (method == null)
      return;
    String methodName = Utilities.trim(method.getName());
    String[] parameterTypes = getParameterTypes(method.getParams());
    MethodRule methodRule = new MethodRule(methodName,parameterTypes,null,false,false,ClientType.findByName(method.getClientType()));
    loadInvokeRules(invocationRelationship,methodRule,invocationType);
    classRule.addMethodRule(methodRule);
    // Same "init" twin as for the capture method: the "<init>" copy shares parameter types and
    // gets its own invoke rules.
    if (methodName.equals("init")) {
      methodRule = new MethodRule("<init>",parameterTypes,null,false,false,ClientType.findByName(method.getClientType()));
      loadInvokeRules(invocationRelationship,methodRule,invocationType);
      classRule.addMethodRule(methodRule);
    }
  }

  /**
   * Builds a wildcard: class rule "*" holding method rule "*", whose invoke rules name the
   * targeted calls. Any caller method in any class that makes one of those calls is therefore
   * labelled.
   */
  public void addClassRules(AllCallsToMethod allCallsToMethod, String invocationType) {
    if (allCallsToMethod == null)
      return;
    Methods methods = allCallsToMethod.getMethods();
    if (methods == null)
      return;
    boolean addClassRule = false;
    // This MethodRule constructor takes no parameter types. Its client type comes from the
    // AllCallsToMethod element, while the class rule's comes from Methods.
    MethodRule methodRule = new MethodRule("*",null,false,false,ClientType.findByName(allCallsToMethod.getClientType()));
    // addInvokeRule sits on the left of || so it runs for every entry even after the flag turns
    // true. With the operands swapped, short-circuiting would skip all entries after the first.
    addClassRule = addInvokeRule(methods.getCaptureMethod(),methodRule,invocationType) || addClassRule;
    Enumeration constructorEnumeration = methods.enumerateConstructor();
    while (constructorEnumeration.hasMoreElements()) {
      Constructor constructor = (Constructor)constructorEnumeration.nextElement();
      addClassRule = addInvokeRule(constructor,methodRule,invocationType) || addClassRule;
    }
    Enumeration methodEnumeration = methods.enumerateMethod();
    while (methodEnumeration.hasMoreElements()) {
      Method method = (Method)methodEnumeration.nextElement();
      addClassRule = addInvokeRule(method,methodRule,invocationType) || addClassRule;
    }
    // The wildcard class rule is added only when at least one non-null entry produced invoke
    // rules. The labels live on those invoke rules; the wildcard method and class rules themselves
    // are never mapped.
    if (addClassRule) {
      ClassRule classRule = new ClassRule("*",ClientType.findByName(methods.getClientType()));
      classRule.addMethodRule(methodRule);
      addClassRule(classRule);
    }
  }

  /**
   * A null entry returns false, so it cannot on its own cause the wildcard class rule to be added.
   */
  private boolean addInvokeRule(CaptureMethod captureMethod, MethodRule methodRule, String invocationType) {
    if (captureMethod == null)
      return false;
    return addInvokeRule(captureMethod.getName(),captureMethod.getParams(),methodRule,invocationType);
  }

  private boolean addInvokeRule(Constructor constructor, MethodRule methodRule, String invocationType) {
    if (constructor == null)
      return false;
    return addInvokeRule("<init>",constructor.getParams(),methodRule,invocationType);
  }

  private boolean addInvokeRule(Method method, MethodRule methodRule, String invocationType) {
    if (method == null)
      return false;
    return addInvokeRule(method.getName(),method.getParams(),methodRule,invocationType);
  }

  /**
   * Splits a qualified name at its last dot. For example, "java.sql.Statement.executeQuery" gives
   * class "java.sql.Statement" and method "executeQuery", while "close" gives class "*" and method
   * "close". Both parts are trimmed only in the dotted case.
   */
  private boolean addInvokeRule(String methodName, Params params, MethodRule methodRule, String invocationType) {
    String className = "*";
    int indexOfDot = methodName.lastIndexOf(".");
    if (indexOfDot >= 0) {
      className = methodName.substring(0,indexOfDot).trim();
      methodName = methodName.substring(indexOfDot + 1).trim();
    }
    // The invoke rule inherits the client type of the wildcard method rule it is attached to.
    InvokeRule invokeRule = new InvokeRule(className,methodName,getParameterTypes(params),null,methodRule.getClientType());
    invocationTypeByRule.put(new InvokeRuleHandle(invokeRule),invocationType);
    methodRule.addInvokeRule(invokeRule);
    // As with method rules, an "init" target also produces an "<init>" invoke rule, mapped to the
    // same label.
    if (methodName.equals("init")) {
      invokeRule = new InvokeRule(className,"<init>",getParameterTypes(params),null,methodRule.getClientType());
      invocationTypeByRule.put(new InvokeRuleHandle(invokeRule),invocationType);
      methodRule.addInvokeRule(invokeRule);
    }
    // Always true once reached; only the null checks in the callers yield false.
    return true;
  }

  /**
   * A null Params yields null rather than an empty array, so "no params element" and "zero params"
   * reach MethodRule and InvokeRule as different values.
   */
  private String[] getParameterTypes(Params params) {
    if (params == null)
      return null;
    int length = params.getParamCount();
    String[] parameterTypes = new String[length];
    for (int i = 0; i < length; i++) {
      parameterTypes[i] = Utilities.trim(params.getParam(i));
    }
    return parameterTypes;
  }

  private void loadInvokeRules(InvocationRelationship invocationRelationship, MethodRule methodRule, String invocationType) {
    if (invocationRelationship == null || methodRule == null)
      return;
    // A relationship that names no client type, or one that ClientType.findByName returns null
    // for, falls back to ClientType.CONFIGURATION.
    ClientType clientType = ClientType.findByName(invocationRelationship.getClientType());
    if (clientType == null)
      clientType = ClientType.CONFIGURATION;
    Enumeration invokedMethods = invocationRelationship.enumerateInvokedMethod();
    while (invokedMethods.hasMoreElements()) {
      String invokedMethod = Utilities.trim((String)invokedMethods.nextElement());
      String classNameOfTarget = "*";
      String methodNameOfTarget = null;
      String[] signatureOfTarget = null;
      // For "java.io.Writer.write(int)", the paren is at index 20. The signature is built from
      // "(int)", the last dot before index 20 is at 14, so the method is "write" and the class is
      // "java.io.Writer". Without a paren, the whole string is treated as the name.
      int indexOfParen = invokedMethod.indexOf("(");
      if (indexOfParen < 0)
        indexOfParen = invokedMethod.length();
      else signatureOfTarget = TypeUtilities.toExternalSignatureFormat(invokedMethod.substring(indexOfParen));
      // The backward search starts at the paren, so dots inside a parameter list such as
      // "(java.lang.String)" are never taken as the class/method separator.
      int indexOfDot = invokedMethod.lastIndexOf(".",indexOfParen);
      if (indexOfDot < 0)
        methodNameOfTarget = invokedMethod.substring(0,indexOfParen).trim();
      else {
        methodNameOfTarget = invokedMethod.substring(indexOfDot + 1,indexOfParen).trim();
        classNameOfTarget = invokedMethod.substring(0,indexOfDot).trim();
      }
      InvokeRule invokeRule = new InvokeRule(classNameOfTarget,methodNameOfTarget,signatureOfTarget,null,clientType);
      invocationTypeByRule.put(new InvokeRuleHandle(invokeRule),invocationType);
      methodRule.addInvokeRule(invokeRule);
    }
  }

  /**
   * True only for class rules with no method rules, that is, classes listed without any method
   * entries. The context argument is not passed on; null is given for both context and instance
   * handle.
   */
  public boolean matches(String className, InstrumenterContext context) {
    Iterator classRuleIterator = classRules.iterator();
    while (classRuleIterator.hasNext()) {
      ClassRule classRule = (ClassRule)classRuleIterator.next();
      if (classRule.matches(className,null,null) &&
          classRule.getMethodRules().size() == 0)
        return true;
    }
    return false;
  }

  /**
   * Requires a matching method rule with no invoke rules, so relationship and wildcard rules,
   * which exist to label calls, do not count here.
   */
  public boolean matches(String className, String methodName, String signature, InstrumenterContext context) {
    Iterator classRuleIterator = classRules.iterator();
    while (classRuleIterator.hasNext()) {
      ClassRule classRule = (ClassRule)classRuleIterator.next();
      if (classRule.matches(className,null,null)) {
        MethodRule methodRule = classRule.getMethodRule(methodName,signature,null);
        if (methodRule != null &&
          methodRule.getInvokeRules().size() == 0)
        return true;
      }
    }
    return false;
  }

  /**
   * True as soon as any matching class and method rule holds an invoke rule for the callee. Unlike
   * the method-level match, this accepts any method rule that has invoke rules.
   */
  public boolean matches(String className, String methodName, String signature, String classNameOfCallee, String methodNameOfCallee, String signatureOfCallee, InstrumenterContext context) {
    Iterator classRuleIterator = classRules.iterator();
    while (classRuleIterator.hasNext()) {
      ClassRule classRule = (ClassRule)classRuleIterator.next();
      if (classRule.matches(className,null,null)) {
        MethodRule methodRule = classRule.getMethodRule(methodName,signature,null);
        if (methodRule == null)
          continue;
        InvokeRule invokeRule = methodRule.getInvokeRule(
            classNameOfCallee,
            methodNameOfCallee,
            signatureOfCallee,
            null);
        if (invokeRule != null)
          return true;
      }
    }
    return false;
  }

  /**
   * Returns the first label found, scanning class rules in insertion order. It returns null when
   * the plan or its class plan is null or when no rule yields a label.
   */
  public String resolveInvocationType(MethodPlan methodPlan) {
    if (methodPlan == null)
      return null;
    ClassPlan classPlan = methodPlan.getClassPlan();
    if (classPlan == null)
      return null;
    InstrumenterContext instrumenterContext = classPlan.getInstrumenterContext();
    ClassInstanceHandle classInstanceHandle = classPlan.getClassInstanceHandle();
    String invocationType = null;
    String className = classPlan.getClassName();
    String methodName = methodPlan.getMethodName();
    String signature = methodPlan.getSignature();
    Iterator classRuleIterator = classRules.iterator();
    while (invocationType == null && classRuleIterator.hasNext()) {
      ClassRule classRule = (ClassRule)classRuleIterator.next();
      if (!classRule.matches(className,instrumenterContext,classInstanceHandle))
        continue;
      // When a class rule has method rules, the method must match one of them. A miss, or a method
      // rule carrying invoke rules (which labels calls, not the method), skips this class rule
      // entirely without any class-level fallback.
      if (classRule.getMethodRules().size() > 0) {
        MethodRule methodRule = classRule.getMethodRule(methodName,signature,instrumenterContext);
        if (methodRule == null || methodRule.getInvokeRules().size() > 0)
          continue;
        invocationType = (String)invocationTypeByRule.get(new MethodRuleHandle(methodRule));
      }
      // Reached when the class rule has no method rules, or when the matching method rule has no
      // label of its own; the class rule's label is tried next.
      if (invocationType == null)
        invocationType = (String)invocationTypeByRule.get(new ClassRuleHandle(classRule));
    }
    return invocationType;
  }

  /**
   * A call site resolves only if the caller's class rule, the caller's method rule and an invoke
   * rule for the callee all match. The label is then looked up on the invoke rule, then the method
   * rule, then the class rule. If all three are unmapped, the scan continues with the next class
   * rule.
   */
  public String resolveInvocationType(InvokePlan invokePlan) {
    if (invokePlan == null)
      return null;
    MethodPlan methodPlan = invokePlan.getMethodPlan();
    if (methodPlan == null)
      return null;
    ClassPlan classPlan = methodPlan.getClassPlan();
    if (classPlan == null)
      return null;
    InstrumenterContext instrumenterContext = classPlan.getInstrumenterContext();
    ClassInstanceHandle classInstanceHandle = classPlan.getClassInstanceHandle();
    String invocationType = null;
    String className = classPlan.getClassName();
    String methodName = methodPlan.getMethodName();
    String signature = methodPlan.getSignature();
    String classNameOfCallee = invokePlan.getClassName();
    String methodNameOfCallee = invokePlan.getMethodName();
    String signatureOfCallee = invokePlan.getSignature();
    Iterator classRuleIterator = classRules.iterator();
    while (invocationType == null && classRuleIterator.hasNext()) {
      ClassRule classRule = (ClassRule)classRuleIterator.next();
      if (!classRule.matches(className,instrumenterContext,classInstanceHandle))
        continue;
      MethodRule methodRule = classRule.getMethodRule(methodName,signature,instrumenterContext);
      if (methodRule == null)
        continue;
      InvokeRule invokeRule = methodRule.getInvokeRule(
          classNameOfCallee,
          methodNameOfCallee,
          signatureOfCallee,
          instrumenterContext);
      if (invokeRule == null)
        continue;
      invocationType = (String)invocationTypeByRule.get(new InvokeRuleHandle(invokeRule));
      if (invocationType == null) {
        invocationType = (String)invocationTypeByRule.get(new MethodRuleHandle(methodRule));
        if (invocationType == null)
          invocationType = (String)invocationTypeByRule.get(new ClassRuleHandle(classRule));
      }
    }
    return invocationType;
  }

  /**
   * Renders the whole rule tree through dumpOn with no starting indent.
   */
  public String toString() {
    StringBufferWriter out = new StringBufferWriter();
    dumpOn(out,"");
    return out.toString();
  }

  /**
   * Appends the dump to the caller's buffer at the given indent instead of starting a new one.
   */
  public String toString(StringBuffer sb, String indent) {
    StringBufferWriter out = new StringBufferWriter(sb);
    dumpOn(out,indent);
    return out.toString();
  }

  public void dumpOn(PrintWriter out) {
    dumpOn(out,"");
  }

  /**
   * Each nesting level puts two spaces in front of the inherited indent. Starting from "", class
   * rules print at two spaces, their method rules at four and invoke rules at six, while the
   * closing brace returns to the caller's indent.
   */
  public void dumpOn(PrintWriter out, String indent) {
    String nindent = new StringBuffer().append("  ").append(indent).toString();
    out.print(getClass().getName());
    out.print("@");
    out.print(System.identityHashCode(this));
    out.print(" {\n");
    Iterator classRuleIterator = classRules.iterator();
    while (classRuleIterator.hasNext()) {
      out.print(nindent);
      dumpOn((ClassRule)classRuleIterator.next(), out, nindent);
      out.print(";\n");
    }
    out.print(indent);
    out.print("}");
  }

  /**
   * Prints the class name pattern, an optional label line, then each method rule on its own
   * indented line.
   */
  private void dumpOn(ClassRule classRule, PrintWriter out, String indent) {
    String nindent = new StringBuffer().append("  ").append(indent).toString();
    String tindent = new StringBuffer().append("  ").append(nindent).toString();
    out.print("ClassRule \"");
    out.print(classRule.getClassNamePattern());
    out.print("\"");
    out.println(" {");
    String invocationType = (String)invocationTypeByRule.get(classRule);
    if (invocationType != null) {
      out.print(nindent);
      out.print("invocationType = \"");
      out.print(invocationType);
      out.println("\";");
    }
    Iterator methodRuleIterator = classRule.getMethodRules().iterator();
    while (methodRuleIterator.hasNext()) {
      out.print(nindent);
      dumpOn((MethodRule)methodRuleIterator.next(), out, nindent);
      out.println(";");
    }
    out.print(indent);
    out.print("}");
  }

  /**
   * Prints the name pattern, the signature when present, both applied-to flags, an optional label
   * line, then each invoke rule.
   */
  private void dumpOn(MethodRule methodRule, PrintWriter out, String indent) {
    String nindent = new StringBuffer().append("  ").append(indent).toString();
    String tindent = new StringBuffer().append("  ").append(nindent).toString();
    out.print("MethodRule \"");
    out.print(methodRule.getMethodNamePattern());
    out.print("\"");
    String signature = methodRule.getSignature();
    if (signature != null) {
      out.print(", \"");
      out.print(signature);
      out.print("\"");
    }
    out.println(" {");
    out.print(nindent);
    out.print("appliedToSubtypes = ");
    out.print(methodRule.isAppliedToSubtypes());
    out.println(";");
    out.print(nindent);
    out.print("appliedToImplementations = ");
    out.print(methodRule.isAppliedToImplementations());
    out.println(";");
    String invocationType = (String)invocationTypeByRule.get(methodRule);
    if (invocationType != null) {
      out.print(nindent);
      out.print("invocationType = \"");
      out.print(invocationType);
      out.println("\";");
    }
    Iterator invokeRuleIterator = methodRule.getInvokeRules().iterator();
    while (invokeRuleIterator.hasNext()) {
      out.print(nindent);
      dumpOn((InvokeRule)invokeRuleIterator.next(), out, nindent);
      out.print(";\n");
    }
    out.print(indent);
    out.print("}");
  }

  /**
   * Prints on one line: class pattern, method pattern, optional signature and optional label, with
   * no closing semicolon (the caller adds it).
   */
  private void dumpOn(InvokeRule invokeRule, PrintWriter out, String indent) {
    out.print("InvokeRule \"");
    out.print(invokeRule.getClassNamePattern());
    out.print("\", \"");
    out.print(invokeRule.getMethodNamePattern());
    out.print("\"");
    String signature = invokeRule.getSignature();
    if (signature != null) {
      out.print(", \"");
      out.print(signature);
      out.print("\"");
    }
    String invocationType = (String)invocationTypeByRule.get(invokeRule);
    if (invocationType != null) {
      out.print(" invocationType = \"");
      out.print(invocationType);
      out.print("\"");
    }
  }

  /**
   * Values are trimmed invocation-type labels. Keys are ClassRuleHandle, MethodRuleHandle or
   * InvokeRuleHandle instances, so each rule kind has its own key type.
   */
  private final Map /*rule handle --> invocation type*/ invocationTypeByRule = new HashMap();

  /**
   * Wraps a class rule so that equal rules share one key. hashCode and equals both defer to the
   * rule, and equals also accepts a bare ClassRule.
   */
  private static final class ClassRuleHandle {

    ClassRuleHandle(ClassRule classRule) {
      this.classRule = classRule;
    }

    /**
     * Dereferences the rule, so a handle must never wrap null.
     */
    public int hashCode() {
      return classRule.hashCode();
    }

    public boolean equals(Object that) {
      if (that instanceof ClassRuleHandle)
        return equals((ClassRuleHandle)that);
      if (that instanceof ClassRule)
        return equals((ClassRule)that);
      // Any other type falls back to Object.equals, which is identity and therefore false for a
      // distinct object.
      return super.equals(that);
    }

    private boolean equals(ClassRuleHandle that) {
      return equals(that.classRule);
    }

    private boolean equals(ClassRule that) {
      return classRule == that ||
        classRule != null &&
        classRule.equals(that);
    }

    private final ClassRule classRule;

  }

  /**
   * Besides comparing the method rules, equality also requires their owning class rules to be
   * equal. For example, two "<init>" rules with the same parameters on different classes stay
   * separate keys with their own labels. Hashing uses only the method rule, which is consistent
   * with this stricter equality.
   */
  private static final class MethodRuleHandle {

    MethodRuleHandle(MethodRule methodRule) {
      this.methodRule = methodRule;
    }

    public int hashCode() {
      return methodRule.hashCode();
    }

    public boolean equals(Object that) {
      if (that instanceof MethodRuleHandle)
        return equals((MethodRuleHandle)that);
      if (that instanceof MethodRule)
        return equals((MethodRule)that);
      return super.equals(that);
    }

    /**
     * Uses getClassRule on both wrapped rules, so the wrapped rule here must be non-null as well.
     */
    private boolean equals(MethodRuleHandle that) {
      return
          equals(that.methodRule) &&
          equals(methodRule.getClassRule(),that.methodRule.getClassRule());
    }

    private boolean equals(MethodRule that) {
      return methodRule == that ||
        methodRule != null &&
        methodRule.equals(that);
    }

    private boolean equals(ClassRule lhs, ClassRule rhs) {
      return lhs == rhs ||
        lhs != null &&
        lhs.equals(rhs);
    }

    private final MethodRule methodRule;

  }

  /**
   * Equality depends only on the invoke rule, not on the method rule it hangs under. Two invoke
   * rules that compare equal therefore share one key, and the later put replaces the earlier
   * label.
   */
  private static final class InvokeRuleHandle {

    InvokeRuleHandle(InvokeRule invokeRule) {
      this.invokeRule = invokeRule;
    }

    public int hashCode() {
      return invokeRule.hashCode();
    }

    public boolean equals(Object that) {
      if (that instanceof InvokeRuleHandle)
        return equals((InvokeRuleHandle)that);
      if (that instanceof InvokeRule)
        return equals((InvokeRule)that);
      return super.equals(that);
    }

    private boolean equals(InvokeRuleHandle that) {
      return equals(that.invokeRule);
    }

    private boolean equals(InvokeRule that) {
      return  invokeRule == that ||
        invokeRule != null &&
        invokeRule.equals(that);
    }

    private boolean equals(MethodRule lhs, MethodRule rhs) {
      return (lhs == rhs || lhs != null && lhs.equals(rhs)) && equals(lhs.getClassRule(),rhs.getClassRule());
    }

    private boolean equals(ClassRule lhs, ClassRule rhs) {
      return  lhs == rhs ||
              lhs != null && lhs.equals(rhs);
    }

    /**
     * The wrapped rule; hashCode dereferences it, so it must not be null.
     */
    private final InvokeRule invokeRule;

  }

  private static final long serialVersionUID = 1L;


}
