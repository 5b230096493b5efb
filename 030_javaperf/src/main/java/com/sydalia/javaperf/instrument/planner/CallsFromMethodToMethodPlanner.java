/*
 * Builds caller-side instrumentation rules from the calls-from-method-to-method section of the
 * instrumenter configuration. A change arriving through setConfiguration or
 * configurationChanged(Configuration) resets the planner and then layers the logger settings: this
 * planner's begin and end defaults, the global LoggerConfig, and finally this section's
 * LoggerConfig. It then turns each invocation relationship into a class rule holding method rules,
 * and each method rule carries invoke rules parsed from the relationship's invoked-method strings.
 * Within one load, rules for the same class name are merged, and a method rule found again gains
 * more invoke rules. The planner is enabled only after a full load.
 */
package com.sydalia.javaperf.instrument.planner;

import com.sydalia.javaperf.instrument.InstrumentConfiguration;
import com.sydalia.javaperf.instrument.conf.CallsFromMethodToMethod;
import com.sydalia.javaperf.instrument.conf.CaptureMethod;
import com.sydalia.javaperf.instrument.conf.Constructor;
import com.sydalia.javaperf.instrument.conf.InstrumenterConfig;
import com.sydalia.javaperf.instrument.conf.InvocationRelationship;
import com.sydalia.javaperf.instrument.conf.JavaClass;
import com.sydalia.javaperf.instrument.conf.Method;
import com.sydalia.javaperf.instrument.conf.Methods;
import com.sydalia.javaperf.instrument.conf.Params;
import com.sydalia.javaperf.runtime.ClientType;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.util.Configuration;
import com.sydalia.javaperf.util.TypeUtilities;
import com.sydalia.javaperf.util.Utilities;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

final class CallsFromMethodToMethodPlanner extends RuleBasedCallerPlanner {

	private static final long serialVersionUID = 1L;

	public void setConfiguration(Configuration configuration) {
		configurationChanged(configuration);
	}

	/**
	 * Resetting first means a configuration without the needed sections leaves the planner
	 * disabled with no rules; a Configuration of any other type is treated like null.
	 */
	public void configurationChanged(Configuration configuration) {

		reset();

		InstrumentConfiguration instrumentConfiguration = null;

		if (configuration instanceof InstrumentConfiguration) {
			instrumentConfiguration = (InstrumentConfiguration) configuration;
		}

		configurationChanged(instrumentConfiguration);
	}

	/**
	 * Each missing level returns early without enabling the planner; enabled is set only after the
	 * logger settings and class rules have loaded, even when no rule was produced.
	 */
	public void configurationChanged(InstrumentConfiguration instrumentConfiguration) {

		if (instrumentConfiguration == null) {
			return;
		}

		InstrumenterConfig instrumenterConfig = instrumentConfiguration.getInstrumenterConfig();

		if (instrumenterConfig == null) {
			return;
		}

		CallsFromMethodToMethod callsFromMethodToMethod = instrumenterConfig.getCallsFromMethodToMethod();

		if (callsFromMethodToMethod == null) {
			return;
		}

		loadLoggerConfiguration(instrumentConfiguration);
		loadClassRules(instrumentConfiguration, callsFromMethodToMethod);

		enabled = true;
	}

	protected void reset() {
		super.reset();
		removeAllClassRules();
	}

	/**
	 * The base defaults clear all three names, and then this planner supplies its own begin and
	 * end method names; the logger class stays null unless a later layer sets it.
	 */
	protected void loadDefaultLoggerConfiguration(InstrumentConfiguration instrumentConfiguration) {
		super.loadDefaultLoggerConfiguration(instrumentConfiguration);
		logBeginMethodName = "loggerBeginCustom";
		logEndMethodName = "loggerEndCustom";
	}

	/**
	 * Runs last in the layering, so this section's LoggerConfig overrides the instrumenter-wide
	 * one for any name it supplies.
	 */
	protected void loadCustomLoggerConfiguration(InstrumentConfiguration instrumentConfiguration) {

		if (instrumentConfiguration == null) {
			return;
		}

		InstrumenterConfig instrumenterConfig = instrumentConfiguration.getInstrumenterConfig();

		if (instrumenterConfig == null) {
			return;
		}

		CallsFromMethodToMethod callsFromMethodToMethod = instrumenterConfig.getCallsFromMethodToMethod();

		if (callsFromMethodToMethod == null) {
			return;
		}

		loadLoggerConfiguration(callsFromMethodToMethod.getLoggerConfig());
	}

	protected void loadClassRules(InstrumentConfiguration instrumentConfiguration, CallsFromMethodToMethod callsFromMethodToMethod) {

		if (instrumentConfiguration == null) {
			return;
		}

		if (callsFromMethodToMethod == null) {
			return;
		}

		Enumeration invocationRelationshipEnumeration = callsFromMethodToMethod.enumerateInvocationRelationship();

		if (invocationRelationshipEnumeration == null) {
			return;
		}

		// Keyed by trimmed class name, so relationships naming the same class share one ClassRule;
		// the map lives only for this call.
		Map classRules = new HashMap();

		while (invocationRelationshipEnumeration.hasMoreElements()) {

			addClassRule((InvocationRelationship) invocationRelationshipEnumeration.nextElement(), classRules);
		}
	}

	private void addClassRule(InvocationRelationship invocationRelationship, Map classRules) {

		if (invocationRelationship == null) {
			return;
		}

		JavaClass javaClass = invocationRelationship.getJavaClass();

		if (javaClass == null) {
			return;
		}

		Methods methods = javaClass.getMethods();

		if (methods == null) {
			return;
		}

		// The class name is preferred, with the interface name as a fallback; a relationship with
		// neither is skipped.
		String classname = Utilities.trim(javaClass.getClassName());

		if (classname == null) {
			classname = Utilities.trim(javaClass.getInterfaceName());
		}

		if (classname == null) {
			return;
		}

		ClassRule classRule = (ClassRule) classRules.get(classname);

		// When findByName yields null, CONFIGURATION is used.
		ClientType clientType = ClientType.findByName(invocationRelationship.getClientType());

		if (clientType == null) {
			clientType = ClientType.CONFIGURATION;
		}

		// The client type is applied only when a new ClassRule is created, so when two
		// relationships name the same class, the first one's client type is kept.
		if (classRule == null) {
			classRule = new ClassRule(classname, clientType);
			classRules.put(classname, classRule);
			addClassRule(classRule);
		}

		// The capture method comes first, then constructors, then plain methods; each one gets the
		// relationship's invoke rules.
		addMethodRule(methods.getCaptureMethod(), invocationRelationship, classRule);

		Enumeration constructorEnumeration = methods.enumerateConstructor();

		while (constructorEnumeration.hasMoreElements()) {

			Constructor constructor = (Constructor) constructorEnumeration.nextElement();

			addMethodRule(constructor, invocationRelationship, classRule);
		}

		Enumeration methodEnumeration = methods.enumerateMethod();

		while (methodEnumeration.hasMoreElements()) {

			Method method = (Method) methodEnumeration.nextElement();

			addMethodRule(method, invocationRelationship, classRule);
		}
	}

	private void addMethodRule(CaptureMethod captureMethod, InvocationRelationship invocationRelationship, ClassRule classRule) {

		if (captureMethod == null) {
			return;
		}

		String methodname = Utilities.trim(captureMethod.getName());

		String[] parameters = getParameterTypes(captureMethod.getParams());

		// Reusing an existing rule with the same name and parameters lets several relationships
		// add invoke rules to one method rule instead of replacing it.
		MethodRule methodRule = classRule.getMethodRule(methodname, parameters, null);

		if (methodRule == null) {
			methodRule = new MethodRule(methodname, parameters, null, false, false, ClientType.findByName(captureMethod.getClientType()));
			classRule.addMethodRule(methodRule);
		}

		loadInvokeRules(invocationRelationship, methodRule);

		if (methodname.equals("init")) { // an "init" method also gets a constructor rule
			methodname = "<init>";
			methodRule = classRule.getMethodRule(methodname, parameters, null);
			if (methodRule == null) {
				methodRule = new MethodRule(methodname, parameters, null, false, false, ClientType.findByName(captureMethod.getClientType()));
				classRule.addMethodRule(methodRule);
			}

			loadInvokeRules(invocationRelationship, methodRule);

		}
	}

	private void addMethodRule(Constructor constructor, InvocationRelationship invocationRelationship, ClassRule classRule) {

		if (constructor == null) {
			return;
		}

		// Constructor entries carry no name; they always map to the JVM constructor name <init>.
		String methodname = "<init>";

		String[] parameters = getParameterTypes(constructor.getParams());

		MethodRule methodRule = classRule.getMethodRule(methodname, parameters, null);

		if (methodRule == null) {
			methodRule = new MethodRule(methodname, parameters, null, false, false, ClientType.findByName(constructor.getClientType()));
			classRule.addMethodRule(methodRule);
		}

		loadInvokeRules(invocationRelationship, methodRule);
	}

	private void addMethodRule(Method method, InvocationRelationship invocationRelationship, ClassRule classRule) {

		if (method == null) {
			return;
		}

		String methodname = Utilities.trim(method.getName());

		String[] parameters = getParameterTypes(method.getParams());

		// As with capture methods, an existing rule with the same name and parameters is reused,
		// so its invoke rules accumulate.
		MethodRule methodRule = classRule.getMethodRule(methodname, parameters, null);

		if (methodRule == null) {
			methodRule = new MethodRule(methodname, parameters, null, false, false, ClientType.findByName(method.getClientType()));
			classRule.addMethodRule(methodRule);
		}

		loadInvokeRules(invocationRelationship, methodRule);

		if (methodname.equals("init")) { // an "init" method also gets a constructor rule
			methodname = "<init>";
			methodRule = classRule.getMethodRule(methodname, parameters, null);
			if (methodRule == null) {
				methodRule = new MethodRule(methodname, parameters, null, false, false, ClientType.findByName(method.getClientType()));
				classRule.addMethodRule(methodRule);
			}

			loadInvokeRules(invocationRelationship, methodRule);

		}
	}

	/**
	 * Returns null, not an empty array, when there is no Params element, so an omitted list stays
	 * distinct from an explicit zero-parameter list; each type is trimmed.
	 */
	private String[] getParameterTypes(Params params) {

		if (params == null) {
			return null;
		}

		int paramCount = params.getParamCount();

		String[] parameterTypes = new String[paramCount];

		for (int paramIndex = 0; paramIndex < paramCount; paramIndex++) {
			parameterTypes[paramIndex] = Utilities.trim(params.getParam(paramIndex));
		}

		return parameterTypes;
	}

	private void loadInvokeRules(InvocationRelationship invocationRelationship, MethodRule methodRule) {

		if (invocationRelationship == null || methodRule == null) {
			return;
		}

		// Resolved once per relationship and stamped on every invoke rule it produces.
		ClientType clientType = ClientType.findByName(invocationRelationship.getClientType());

		if (clientType == null) {
			clientType = ClientType.CONFIGURATION;
		}

		Enumeration invokedMethodEnumeration = invocationRelationship.enumerateInvokedMethod();

		while (invokedMethodEnumeration.hasMoreElements()) {

			String invokedMethod = Utilities.trim((String) invokedMethodEnumeration.nextElement());

			// Parses entries shaped like class.method(args). The first "(" ends the method name,
			// and the text from there goes to TypeUtilities for the parameters. The last "."
			// before "(" splits class from method, so dots inside the argument list are ignored.
			// Example: "java.sql.Statement.execute(java.lang.String)" gives class
			// "java.sql.Statement" and method "execute". "Statement.close" gives class
			// "Statement", method "close" and null parameters. "close" alone leaves the class as
			// "*".
			String classname = "*";
			String methodname = null;
			String[] parameters = null;
			int methodEndIndex = invokedMethod.indexOf("(");
			if (methodEndIndex < 0) {
				methodEndIndex = invokedMethod.length();
			} else {
				parameters = TypeUtilities.toExternalSignatureFormat(invokedMethod.substring(methodEndIndex));
			}
			int classnameEndIndex = invokedMethod.lastIndexOf(".", methodEndIndex);

			if (classnameEndIndex < 0) {
				methodname = invokedMethod.substring(0, methodEndIndex).trim();
			} else {

				methodname = invokedMethod.substring(classnameEndIndex + 1, methodEndIndex).trim();
				classname = invokedMethod.substring(0, classnameEndIndex).trim();
			}

			// A new InvokeRule is added for every entry, with no duplicate check at this point.
			InvokeRule invokeRule = new InvokeRule(classname, methodname, parameters, null, clientType);

			methodRule.addInvokeRule(invokeRule);
		}
	}

	private static final Trace trace = Trace.getInstance(CallsFromMethodToMethodPlanner.class);

}
