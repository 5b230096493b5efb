package com.sydalia.javaperf.instrument.planner;

import com.sydalia.javaperf.instrument.InstrumenterContext;
import com.sydalia.javaperf.instrument.conf.AllCallsToMethod;
import com.sydalia.javaperf.instrument.conf.CaptureMethod;
import com.sydalia.javaperf.instrument.conf.Constructor;
import com.sydalia.javaperf.instrument.conf.InvocationRelationship;
import com.sydalia.javaperf.instrument.conf.JavaClass;
import com.sydalia.javaperf.instrument.conf.JavaClasses;
import com.sydalia.javaperf.instrument.conf.Method;
import com.sydalia.javaperf.instrument.conf.Methods;
import com.sydalia.javaperf.instrument.conf.Params;
import com.sydalia.javaperf.runtime.ClassInstanceHandle;
import com.sydalia.javaperf.runtime.ClientType;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.javaperf.util.TypeUtilities;
import com.sydalia.javaperf.util.Utilities;

import java.util.Enumeration;
import java.util.Iterator;

/**
 * A filter indicating that no instrumentation of the specified classes,
 * methods, or invocations to the specified classes and methods should be
 * made.
 */
public final class IgnoreFilter extends ClassRuleFilter
{
	private static final long serialVersionUID = 1L;

	/**
	 * Gets the next ignore filter in the chain if there is one.  (Can be null)
	 * 
	 * @return The next ignore filter in the chain (or null)
	 */
	public IgnoreFilter getChainedIgnoreFilter()
	{
		return this.chainedIgnoreFilter;
	}

	/**
	 * Sets the next ignore filter in the chain.  (Can be null)
	 * 
	 * @param chainedIgnoreFilter The next ignore filter in the chain (or null)
	 */
	public void setChainedIgnoreFilter(IgnoreFilter chainedIgnoreFilter)
	{
		this.chainedIgnoreFilter = chainedIgnoreFilter;
	}

	/**
	 * Gets the class rule (class and method) that contains the ignore rule
	 * the class matches.  If this filter has none, the chained filter is
	 * asked.
	 * 
	 * @param className The binary name of the class
	 * @param context Additional information that directly impacts the plan
	 * @param classInstanceHandle Class interface resource contents
	 * 
	 * @return The class rule, or null if there is none
	 */
	public ClassRule getClassRule(
		String className, InstrumenterContext context,
		ClassInstanceHandle classInstanceHandle)
	{
		// The context and handle are not passed to the inherited lookup, so only the class name
		// decides the match here; they are still forwarded down the chain.
		ClassRule classRule =
			super.getClassRule(className, null, null);
		// This filter's own rules win; the chain is asked only when nothing here matched, so
		// earlier filters shadow later ones.
		if (classRule == null && this.chainedIgnoreFilter != null)
			classRule =
				this.chainedIgnoreFilter.getClassRule(
					className, context, classInstanceHandle);
		return classRule;
	}

	/**
	 * Adds class rules to this filter from the specified JavaClasses
	 * configuration element.
	 * 
	 * @param javaClasses The configuration element to copy settings from
	 */
	public void addClassRules(JavaClasses javaClasses)
	{
		if (javaClasses == null)
			return;
		Enumeration javaClassEnum =
			javaClasses.enumerateJavaClass();
		while (javaClassEnum.hasMoreElements())
		{
			JavaClass javaClass =
				(JavaClass)javaClassEnum.nextElement();
			if (javaClass == null)
				continue;
			addClassRule(javaClass);
		}
	}

	/**
	 * Adds a class rule to this filter from the specified JavaClass
	 * configuration element.
	 * 
	 * @param javaClass The configuration element to copy settings from
	 * 
	 * @return The newly created class rule, null if one could not created
	 */
	public ClassRule addClassRule(JavaClass javaClass)
	{
		if (javaClass == null)
			return null;
		ClassRule classRule = createClassRule(javaClass);
		if (classRule == null)
			return null;
		addClassRule(classRule);
		return classRule;
	}

	/**
	 * Creates a class rule from a JavaClass configuration element
	 * 
	 * @param javaClass The configuration element to copy settings from
	 * 
	 * @return The newly created class rule, null if one could not created
	 */
	private ClassRule createClassRule(JavaClass javaClass)
	{
		if (javaClass == null)
			return null;
		ClientType clientType =
			ClientType.findByName(javaClass.getClientType());
		// An unknown or absent client type falls back to CONFIGURATION so every class rule carries
		// a type.
		if (clientType == null)
			clientType = ClientType.CONFIGURATION;

		// Class name
		String className = Utilities.trim(javaClass.getClassName());
		// A class name is preferred; an interface name is used only when the class name is absent,
		// and the element is skipped when both are.
		if (className == null)
			className = Utilities.trim(javaClass.getInterfaceName());
		if (className == null)
			return null;

		// Add the new class rule
		ClassRule classRule =
			new ClassRule(className, clientType);
		// Method rules built here never get invoke rules, so a matching method is ignored outright
		// rather than having only some of its calls ignored.
		addMethodRules(javaClass.getMethods(), classRule);
		return classRule;
	}

	/**
	 * Adds method rules to a class rule from a Methods element
	 * 
	 * @param methods The configuration element to copy method rules from
	 * @param classRule The class rule that is to hold the method rules
	 */
	private void addMethodRules(
		Methods methods, ClassRule classRule)
	{
		if (methods == null)
			return;
		Enumeration enumeration = methods.enumerateConstructor();
		while (enumeration.hasMoreElements())
		{
			Constructor constructor =
				(Constructor)enumeration.nextElement();
			MethodRule methodRule = createMethodRule(constructor);
			if (methodRule != null)
				classRule.addMethodRule(methodRule);
		}
		enumeration = methods.enumerateMethod();
		while (enumeration.hasMoreElements())
		{
			Method method = (Method)enumeration.nextElement();
			MethodRule methodRule = createMethodRule(method);
			if (methodRule != null)
				classRule.addMethodRule(methodRule);
		}
	}

	/**
	 * Creates a method rule from a Constructor configuration element
	 * 
	 * @param constructor The configuration element to copy settings from
	 * 
	 * @return The newly created method rule, null if one could not created
	 */
	private MethodRule createMethodRule(Constructor constructor)
	{
		if (constructor == null)
			return null;
		// Constructors are keyed by the bytecode name "<init>", so a Constructor element needs no
		// name of its own.
		String methodName = "<init>";
		String[] parameterTypes =
			getParameterTypes(constructor.getParams());
		return
			new MethodRule(
				methodName, parameterTypes, null, false, false,
				ClientType.findByName(constructor.getClientType()));
	}

	/**
	 * Creates a method rule from a Method configuration element
	 * 
	 * @param method The configuration element to copy settings from
	 * 
	 * @return The newly created method rule, null if one could not created
	 */
	private MethodRule createMethodRule(Method method)
	{
		if (method == null)
			return null;
		String methodName =
			Utilities.trim(method.getName());
		String[] parameterTypes =
			getParameterTypes(method.getParams());
		return
			new MethodRule(
				methodName, parameterTypes, null, false, false,
				ClientType.findByName(method.getClientType()));
	}

	/**
	 * Adds a class rule to this filter from the specified
	 * InvocationRelationship configuration element.
	 * 
	 * @param invocationRelationship The configuration element
	 * to copy settings from
	 */
	public void addClassRule(
		InvocationRelationship invocationRelationship)
	{
		if (invocationRelationship == null)
			return;
		ClientType relationshipClientType =
			ClientType.findByName(
				invocationRelationship.getClientType());
		if (relationshipClientType == null)
			relationshipClientType = ClientType.CONFIGURATION;
		JavaClass javaClass =
			invocationRelationship.getJavaClass();
		if (javaClass == null)
			return;
		Methods methods = javaClass.getMethods();
		// Without a Methods element there is nothing to attach invocations to, so no class rule is
		// added at all.
		if (methods == null)
			return;
		String className =
			Utilities.trim(javaClass.getClassName());
		if (className == null)
			className = Utilities.trim(javaClass.getInterfaceName());
		if (className == null)
			return;
		ClientType classClientType =
			ClientType.findByName(javaClass.getClientType());
		// A class with no client type of its own takes the one from its relationship, which itself
		// defaults to CONFIGURATION.
		if (classClientType == null)
			classClientType = relationshipClientType;

		// Create and add the class rule
		ClassRule classRule =
			new ClassRule(className, classClientType);
		addMethodRule(
			methods.getCaptureMethod(), invocationRelationship,
			classRule);
		Enumeration enumeration = methods.enumerateConstructor();
		while (enumeration.hasMoreElements())
		{
			Constructor constructor =
				(Constructor)enumeration.nextElement();
			addMethodRule(constructor, invocationRelationship, classRule);
		}
		enumeration = methods.enumerateMethod();
		while (enumeration.hasMoreElements())
		{
			Method method = (Method)enumeration.nextElement();
			addMethodRule(method, invocationRelationship, classRule);
		}
		// The rule is added only after all its method rules are filled in, so it is never visible
		// half built.
		addClassRule(classRule);
	}

	/**
	 * Adds a method rule from the specified CaptureMethod configuration
	 * element.
	 * 
	 * @param method The configuration element to copy settings from
	 * @param invocationRelationship The relationship element
	 * @param classRule The class rule to add settings to
	 */
	private void addMethodRule(
		CaptureMethod method,
		InvocationRelationship invocationRelationship,
		ClassRule classRule)
	{
		if (method == null)
			return;
		String methodName =
			Utilities.trim(method.getName());
		String[] parameterTypes =
			getParameterTypes(method.getParams());
		MethodRule methodRule =
			new MethodRule(
				methodName, parameterTypes, null, false, false,
				ClientType.findByName(method.getClientType()));
		// Every method rule built from a relationship gets its invoke rules, which makes the
		// matchers treat it as ignoring calls rather than the whole method.
		loadInvokeRules(invocationRelationship, methodRule);
		classRule.addMethodRule(methodRule);
		// The name "init" also yields a rule for "<init>", so writing init in configuration covers
		// the constructor as well. If the element has no name, the trimmed name may be null and
		// this call would throw.
		if (methodName.equals("init"))
		{
			methodRule =
				new MethodRule(
					"<init>", parameterTypes, null, false, false,
					ClientType.findByName(method.getClientType()));
			loadInvokeRules(invocationRelationship, methodRule);
			classRule.addMethodRule(methodRule);
		}
	}

	/**
	 * Adds a method rule from the specified Constructor configuration
	 * element.
	 * 
	 * @param constructor The configuration element to copy settings from
	 * @param invocationRelationship The relationship element
	 * @param classRule The class rule to add settings to
	 */
	private void addMethodRule(
		Constructor constructor,
		InvocationRelationship invocationRelationship,
		ClassRule classRule)
	{
		if (constructor == null)
			return;
		String methodName = "<init>";
		String[] parameterTypes =
			getParameterTypes(constructor.getParams());
		MethodRule methodRule =
			new MethodRule(
				methodName, parameterTypes, null, false, false,
				ClientType.findByName(constructor.getClientType()));
		loadInvokeRules(invocationRelationship, methodRule);
		classRule.addMethodRule(methodRule);
	}

	/**
	 * Adds a method rule from the specified Method configuration
	 * element.
	 * 
	 * @param method The configuration element to copy settings from
	 * @param invocationRelationship The relationship element
	 * @param classRule The class rule to add settings to
	 */
	private void addMethodRule(
		Method method,
		InvocationRelationship invocationRelationship,
		ClassRule classRule)
	{
		if (method == null)
			return;
		String methodName =
			Utilities.trim(method.getName());
		String[] parameterTypes =
			getParameterTypes(method.getParams());
		MethodRule methodRule =
			new MethodRule(
				methodName, parameterTypes, null, false, false,
				ClientType.findByName(method.getClientType()));
		loadInvokeRules(invocationRelationship, methodRule);
		classRule.addMethodRule(methodRule);
		// Same "init" to "<init>" widening as for a capture method; a null name would throw here
		// too.
		if (methodName.equals("init"))
		{
			methodRule =
				new MethodRule(
					"<init>", parameterTypes, null, false, false,
					ClientType.findByName(method.getClientType()));
			loadInvokeRules(invocationRelationship, methodRule);
			classRule.addMethodRule(methodRule);
		}
	}

	/**
	 * Adds class rules to this filter from the specified AllCallsToMethod
	 * configuration element.
	 * 
	 * @param allCallsToMethod The element to copy rules from
	 */
	public void addClassRules(AllCallsToMethod allCallsToMethod)
	{
		if (allCallsToMethod == null)
			return;
		Methods methods = allCallsToMethod.getMethods();
		if (methods == null)
			return;
		ClientType clientType =
			ClientType.findByName(methods.getClientType());
		if (clientType == null)
			clientType = ClientType.CONFIGURATION;
		// The class rule is added only if at least one invoke rule was added. The operand order
		// keeps every addInvokeRule call running: the call comes first, so || never skips it.
		boolean addClassRule = false;
		// A wildcard method rule on a wildcard class means that, from any caller, calls to the
		// listed targets are ignored.
		MethodRule methodRule =
			new MethodRule("*", null, false, false, clientType);
		addClassRule =
			addInvokeRule(methods.getCaptureMethod(), methodRule) ||
				addClassRule;
		Enumeration constructorEnum =
			methods.enumerateConstructor();
		while (constructorEnum.hasMoreElements())
		{
			Constructor constructor =
				(Constructor)constructorEnum.nextElement();
			addClassRule =
				addInvokeRule(constructor, methodRule) ||
					addClassRule;
		}
		Enumeration methodEnum = methods.enumerateMethod();
		while (methodEnum.hasMoreElements())
		{
			Method method = (Method)methodEnum.nextElement();
			addClassRule =
				addInvokeRule(method, methodRule) || addClassRule;
		}
		if (addClassRule)
		{
			// Both the class rule and its method rule use the Methods element's client type, so
			// invoke rules inherit that same type.
			ClassRule classRule = new ClassRule("*", clientType);
			classRule.addMethodRule(methodRule);
			addClassRule(classRule);
		}
	}

	/**
	 * Adds an invoke rule from the CaptureMethod configuration element.
	 * 
	 * @param captureMethod The configuration element
	 * @param methodRule The method rule to add an invoke rule to
	 */
	private boolean addInvokeRule(
		CaptureMethod captureMethod, MethodRule methodRule)
	{
		if (captureMethod == null)
			return false;
		return
			addInvokeRule(
				captureMethod.getName(),
				captureMethod.getParams(), methodRule);
	}

	/**
	 * Adds an invoke rule from the Constructor configuration element.
	 * 
	 * @param constructor The configuration element
	 * @param methodRule The method rule to add an invoke rule to
	 */
	private boolean addInvokeRule(
		Constructor constructor, MethodRule methodRule)
	{
		if (constructor == null)
			return false;
		return
			addInvokeRule(
				"<init>", constructor.getParams(), methodRule);
	}

	/**
	 * Adds an invoke rule from the Method configuration element.
	 * 
	 * @param method The configuration element
	 * @param methodRule The method rule to add an invoke rule to
	 */
	private boolean addInvokeRule(
		Method method, MethodRule methodRule)
	{
		if (method == null)
			return false;
		return addInvokeRule(
			method.getName(), method.getParams(), methodRule);
	}

	/**
	 * Adds an invoke rule from the {@code methodName} string and
	 * {@code params} configuration element.
	 * 
	 * @param methodName The method name, optionally preceded by the
	 * class name and a dot
	 * @param params The parameter types of the method
	 * @param methodRule The method rule to add an invoke rule to
	 * 
	 * @return true if an invoke rule was added, false if not
	 */
	private boolean addInvokeRule(
		String methodName, Params params, MethodRule methodRule)
	{
		// With no dot the target class is "*". For "a.b.C.run" the last dot splits it into class
		// "a.b.C" and method "run". The name must not be null, since lastIndexOf is called on it.
		String className = "*";
		int indexOfDot = methodName.lastIndexOf(".");
		if (indexOfDot >= 0)
		{
			className = methodName.substring(0, indexOfDot).trim();
			methodName = methodName.substring(indexOfDot+1).trim();
		}
		InvokeRule invokeRule =
			new InvokeRule(
				className, methodName, getParameterTypes(params),
				null, methodRule.getClientType());
		methodRule.addInvokeRule(invokeRule);
		// An "init" target also matches constructor calls under "<init>", mirroring the method
		// rule widening.
		if (methodName.equals("init"))
		{
			invokeRule =
				new InvokeRule(
					className, "<init>", getParameterTypes(params),
					null, methodRule.getClientType());
			methodRule.addInvokeRule(invokeRule);
		}
		// This always returns true once reached; false comes only from the wrappers when their
		// element is null.
		return true;
	}

	/**
	 * Gets a list of parameter types from a parameter list element.
	 * 
	 * @param params The list of parameters to get parameter types from
	 * 
	 * @return The parameter types, or null if there is no parameter list
	 */
	private String[] getParameterTypes(Params params)
	{
		// Null means no parameter list was given, which is kept apart from an empty array meaning
		// zero parameters.
		if (params == null)
			return null;
		int length = params.getParamCount();
		String[] parameterTypes = new String[length];
		for (int i = 0; i < length; i++)
			parameterTypes[i] = Utilities.trim(params.getParam(i));
		return parameterTypes;
	}

	/**
	 * Loads invoke rules into the specified method rule from the
	 * specified invocation relationship configuration element.
	 * 
	 * @param invocationRelationship The relationship element
	 * @param methodRule The method rule to add the invoke rules to
	 */
	private void loadInvokeRules(
		InvocationRelationship invocationRelationship,
		MethodRule methodRule)
	{
		if (invocationRelationship == null || methodRule == null)
			return;
		ClientType clientType =
			ClientType.findByName(
				invocationRelationship.getClientType());
		if (clientType == null)
			clientType = ClientType.CONFIGURATION;
		Enumeration enumeration =
			invocationRelationship.enumerateInvokedMethod();
		while (enumeration.hasMoreElements())
		{
			String invokedMethod =
				Utilities.trim(
					(String)enumeration.nextElement());
			String classNameOfTarget = "*";
			String methodNameOfTarget = null;
			String[] signatureOfTarget = null;
			// The text before the first parenthesis holds the name and the rest is the signature.
			// For "a.B.m(I)V" this gives class "a.B", method "m" and the signature converted to
			// external form. With no parenthesis the whole string is the name and the signature
			// stays null. A null entry would throw here.
			int indexOfParen = invokedMethod.indexOf("(");
			if (indexOfParen < 0)
				indexOfParen = invokedMethod.length();
			else
				signatureOfTarget =
					TypeUtilities.toExternalSignatureFormat(
						invokedMethod.substring(indexOfParen));
			// The dot search starts at the parenthesis, so dots inside the signature are never
			// taken as the class separator.
			int indexOfDot =
				invokedMethod.lastIndexOf(".", indexOfParen);
			if (indexOfDot < 0)
				methodNameOfTarget =
					invokedMethod.substring(
						0, indexOfParen).trim();
			else
			{
				methodNameOfTarget =
					invokedMethod.substring(
						indexOfDot+1, indexOfParen).trim();
				classNameOfTarget =
					invokedMethod.substring(0, indexOfDot).trim();
			}
			methodRule.addInvokeRule(
				new InvokeRule(
					classNameOfTarget, methodNameOfTarget,
					signatureOfTarget, null, clientType));
		}
	}

	/**
	 * Checks if the class is ignored.  One filter in the chain
	 * must match the class name.
	 * 
	 * @param className The binary name of the class
	 * @param context Additional information that directly impacts the plan
	 * 
	 * @return true if it is a match, false if not
	 */
	public boolean matches(
		String className, InstrumenterContext context)
	{
		Iterator classRuleIterator = this.classRules.iterator();
		while (classRuleIterator.hasNext())
		{
			ClassRule classRule =
				(ClassRule)classRuleIterator.next();
			// Only a class rule with no method rules ignores the whole class; a rule with methods
			// ignores just those methods.
			if (classRule.matches(className, null, null) &&
				classRule.getMethodRules().size() == 0)
				return true;
		}
		if (this.chainedIgnoreFilter != null)
		{
			boolean chained =
				this.chainedIgnoreFilter.matches(className, context);
			if (chained && trace.isTraceLevelEnabled(TraceLevel.DEBUG))
				trace.log(
					TraceLevel.DEBUG, this,
					"matches_delegation", new Object[] { className });
			return chained;
		}
		return false;
	}

	/**
	 * Checks if the method is ignored.  One filter in the chain
	 * must match the class and method.
	 * 
	 * @param className The binary name of the class
	 * @param methodName The method name
	 * @param signature The method signature
	 * @param context Additional information that directly impacts the plan
	 * 
	 * @return true if it is a match, false if not
	 */
	public boolean matches(
		String className, String methodName,
		String signature, InstrumenterContext context)
	{
		Iterator classRuleIterator = this.classRules.iterator();
		while (classRuleIterator.hasNext())
		{
			ClassRule classRule =
				(ClassRule)classRuleIterator.next();
			if (classRule.matches(className, null, null))
			{
				MethodRule methodRule =
					classRule.getMethodRule(methodName, signature, null);
				// A method rule that has invoke rules ignores only the listed calls, not the
				// method itself.
				if (methodRule != null && methodRule.getInvokeRules().size() == 0)
					return true;
			}
		}
		if (this.chainedIgnoreFilter != null)
		{
			boolean chained =
				this.chainedIgnoreFilter.matches(
					className, methodName, signature, context);
			if (chained && trace.isTraceLevelEnabled(TraceLevel.DEBUG))
				trace.log(
					TraceLevel.DEBUG, this,
					"matches_delegation",
					new Object[] { className, methodName, signature });
			return chained;
		}
		return false;
	}

	/**
	 * Gets the client type of an ignored class or method.  Can be null.
	 * 
	 * @param className The binary name of the class
	 * @param methodName The method name
	 * @param signature The method signature
	 * @param context Additional information that directly impacts the plan
	 * 
	 * @return The client type of the class, or null if one does not exists
	 */
	public ClientType getClientType(
		String className, String methodName,
		String signature, InstrumenterContext context)
	{
		Iterator classRuleIterator = this.classRules.iterator();
		while (classRuleIterator.hasNext())
		{
			ClassRule classRule =
				(ClassRule)classRuleIterator.next();
			if (classRule.matches(className, null, null))
			{
				MethodRule methodRule =
					classRule.getMethodRule(methodName, signature, null);
				// When the class matches but no method rule does, the class's type is returned
				// even if that class rule only lists other methods. The first matching class rule
				// decides, and later rules and the chain are not consulted.
				if (methodRule != null)
					if (methodRule.getInvokeRules().size() == 0)
						return methodRule.getClientType();
					else
						return null;
				else
					return classRule.getClientType();
			}
		}
		if (this.chainedIgnoreFilter != null)
		{
			ClientType chained =
				this.chainedIgnoreFilter.getClientType(
					className, methodName, signature, context);
			if (chained != null && trace.isTraceLevelEnabled(TraceLevel.DEBUG))
				trace.log(
					TraceLevel.DEBUG, this,
					"matches_delegation",
					new Object[] { className, methodName, signature, chained });
			return chained;
		}
		return null;
	}

	/**
	 * Checks if an invocation from the method is ignored.  One
	 * filter in the chain must match the caller and the callee.
	 * 
	 * @param className The binary name of the class
	 * @param methodName The method name
	 * @param signature The method signature
	 * @param classNameOfCallee The binary name of the callee
	 * @param methodNameOfCallee The method name called
	 * @param signatureOfCallee The signature of the method called
	 * @param context Additional information that directly impacts the plan
	 * 
	 * @return true if it is a match, false if not
	 */
	public boolean matches(
		String className, String methodName, String signature,
		String classNameOfCallee, String methodNameOfCallee,
		String signatureOfCallee, InstrumenterContext context)
	{
		Iterator classRuleIterator = this.classRules.iterator();
		while (classRuleIterator.hasNext())
		{
			ClassRule classRule =
				(ClassRule)classRuleIterator.next();
			if (classRule.matches(className, null, null))
			{
				MethodRule methodRule =
					classRule.getMethodRule(methodName, signature, null);
				// A class can match while this method has no rule, so the remaining class rules
				// are still tried.
				if (methodRule == null)
					continue;
				InvokeRule invokeRule =
					methodRule.getInvokeRule(
						classNameOfCallee, methodNameOfCallee, signatureOfCallee, null);
				if (invokeRule != null)
					return true;
			}
		}
		if (this.chainedIgnoreFilter != null)
		{
			boolean chained =
				this.chainedIgnoreFilter.matches(
					className, methodName, signature,
					classNameOfCallee, methodNameOfCallee,
					signatureOfCallee, context);
			// Unlike the other matchers, this logs delegation whether or not the chained filter
			// matched.
			if (trace.isTraceLevelEnabled(TraceLevel.DEBUG))
				trace.log(
					TraceLevel.DEBUG, this,
					"matches_delegation",
					new Object[] {
						className, methodName, signature,
						classNameOfCallee, methodNameOfCallee, signatureOfCallee });
			return chained;
		}
		return false;
	}

	/**
	 * Gets the client type of an ignored invocation.  Can be null.
	 * 
	 * @param className The binary name of the class
	 * @param methodName The method name
	 * @param signature The method signature
	 * @param classNameOfCallee The binary name of the callee
	 * @param methodNameOfCallee The method name called
	 * @param signatureOfCallee The signature of the method called
	 * @param context Additional information that directly impacts the plan
	 * 
	 * @return The client type of the invocation, or null if one does not exists
	 */
	public ClientType getClientType(
		String className, String methodName, String signature,
		String classNameOfCallee, String methodNameOfCallee,
		String signatureOfCallee, InstrumenterContext context)
	{
		Iterator classRuleIterator = this.classRules.iterator();
		while (classRuleIterator.hasNext())
		{
			ClassRule classRule =
				(ClassRule)classRuleIterator.next();
			if (classRule.matches(className, null, null))
			{
				MethodRule methodRule =
					classRule.getMethodRule(methodName, signature, null);
				if (methodRule == null)
					continue;
				InvokeRule invokeRule =
					methodRule.getInvokeRule(
						classNameOfCallee, methodNameOfCallee,
						signatureOfCallee, null);
				if (invokeRule != null)
					return invokeRule.getClientType();
			}
		}
		if (this.chainedIgnoreFilter != null)
		{
			ClientType chained =
				this.chainedIgnoreFilter.getClientType(
					className, methodName, signature,
					classNameOfCallee, methodNameOfCallee,
					signatureOfCallee, context);
			if (chained != null && trace.isTraceLevelEnabled(TraceLevel.DEBUG))
				trace.log(
					TraceLevel.DEBUG, this,
					"matches_delegation",
					new Object[] {
						className, methodName, signature,
						classNameOfCallee, methodNameOfCallee,
						signatureOfCallee, chained });
			return chained;
		}
		return null;
	}

	/**
	 * The next ignore filter in the chain (or null)
	 * 
	 * @serial
	 */
	private IgnoreFilter chainedIgnoreFilter;

	private static final Trace trace =
		Trace.getInstance(IgnoreFilter.class);
}
