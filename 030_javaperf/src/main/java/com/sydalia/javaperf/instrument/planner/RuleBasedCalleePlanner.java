/*
 * Turns instrument configuration into class and method rules, then applies those rules to loaded
 * classes to fill their instrumentation plans. A configuration change clears the shared
 * classRuleFilter, loads logger settings, and asks getJavaClasses for the class entries; this
 * class's own getJavaClasses returns null, so rules appear only when a subclass supplies entries.
 * Each entry becomes a ClassRule holding MethodRules, each carrying default instrumentation plans,
 * and the ClassRule is registered in the filter. updateClassPlan later tests every registered rule
 * against a non-interface class and copies the enabled default plans of each matching concrete
 * method into that class's plan. dumpOn prints the flags, logger settings and rules.
 */
package com.sydalia.javaperf.instrument.planner;

import com.sydalia.javaperf.instrument.InstrumentConfiguration;
import com.sydalia.javaperf.instrument.InstrumenterContext;
import com.sydalia.javaperf.instrument.conf.CaptureMethod;
import com.sydalia.javaperf.instrument.conf.Constructor;
import com.sydalia.javaperf.instrument.conf.JavaClass;
import com.sydalia.javaperf.instrument.conf.JavaClasses;
import com.sydalia.javaperf.instrument.conf.Method;
import com.sydalia.javaperf.instrument.conf.Methods;
import com.sydalia.javaperf.instrument.conf.Params;
import com.sydalia.javaperf.runtime.ClassInstanceHandle;
import com.sydalia.javaperf.runtime.ClientType;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.javaperf.util.Configuration;
import com.sydalia.javaperf.util.Utilities;

import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Set;

/**
 * Callee planner driven by class and method rules taken from the instrument configuration.
 */
abstract class RuleBasedCalleePlanner extends CalleePlanner
{
	private static final long serialVersionUID = 1L;
	
	protected RuleBasedCalleePlanner()
	{

	}
	
	public void setConfiguration(Configuration configuration)
	{
		// Setting and changing the configuration behave the same: existing rules are dropped and
		// rebuilt from the new configuration.
		configurationChanged(configuration);
	}

	public void configurationChanged(Configuration configuration)
	{
		// Clearing first matters because addClassRule only appends, so rules from an earlier
		// configuration would otherwise stay active alongside the new ones.
		reset();
		
		// Any Configuration that is not an InstrumentConfiguration, or null, is passed on as null,
		// so logger loading and rule loading both receive null.
		InstrumentConfiguration instrumentConfiguration = null;
		if (configuration instanceof InstrumentConfiguration)
			instrumentConfiguration = (InstrumentConfiguration)
				configuration;
				
		// The variable's static type selects the InstrumentConfiguration overload; passing the
		// Configuration parameter instead would call this same method again without end.
		configurationChanged(instrumentConfiguration);
	}
	
	public void configurationChanged(InstrumentConfiguration configuration)
	{
		// Logger settings are loaded before the class rules; loadLoggerConfiguration is inherited.
		loadLoggerConfiguration(configuration);
		loadClassRules(configuration);
	}
	
	protected void reset()
	{
		super.reset();
		
		classRuleFilter.removeAllClassRules();
	}
	
	protected void loadClassRules(InstrumentConfiguration instrumentConfiguration)
	{
		// With the base getJavaClasses this is always null, so a subclass must override it to load
		// any rules.
		JavaClasses javaClasses = getJavaClasses(instrumentConfiguration);
		if (javaClasses == null)
			return;

		addClassRules(javaClasses);
        
		// enabled is set to true only when a JavaClasses section was found; otherwise it is left
		// as it was.
		enabled = true;
	}
	
	protected JavaClasses getJavaClasses(InstrumentConfiguration instrumentConfiguration)
	{
		return null;
	}

	public void addClassRules(JavaClasses javaClasses)
	{
		if (javaClasses == null)
			return;
			
		// Null entries are skipped so that one empty entry does not stop the remaining classes
		// from loading.
		Enumeration javaClassEnum = javaClasses.enumerateJavaClass();
		while (javaClassEnum.hasMoreElements())
		{
			JavaClass javaClass = (JavaClass)
				javaClassEnum.nextElement();
			if (javaClass == null)
				continue;
			
			addClassRule(javaClass);
		}
	}

    public ClassRule addClassRule(JavaClass javaClass)
    {
        if (javaClass == null)
            return null;

        // A null ClassRule means no class or interface name was given; nothing is registered in
        // that case.
        ClassRule classRule = createClassRule(javaClass);
        if (classRule == null)
            return null;

        // Method rules are attached before the rule is registered, so the filter never holds a
        // rule without its method rules.
        addMethodRules(javaClass, classRule);
        classRuleFilter.addClassRule(classRule);
        
        return classRule;
    }
	
	private ClassRule createClassRule(JavaClass javaClass)
	{
		if (javaClass == null)
			return null;
			
		// An unknown or missing client type falls back to ClientType.CONFIGURATION; each
		// method-rule builder below applies the same fallback.
		ClientType clientType =
			ClientType.findByName(
				javaClass.getClientType());
		if (clientType == null)
			clientType = ClientType.CONFIGURATION;
		
		// The class name wins; the interface name is used only when the trimmed class name is
		// null.
		String className = Utilities.trim(javaClass.getClassName());
		
		
		if (className==null)
			className=Utilities.trim(javaClass.getInterfaceName());
		
		// if still null just return
		if (className==null)
			return null;
			
		
		return new ClassRule(
			className,
			clientType,javaClass.getAnnotationName(),
			Utilities.trim(javaClass.getMethodLookupRule()),
			Utilities.trim(javaClass.getNotAssignableTo()));
	}

	private void addMethodRules(JavaClass javaClass, ClassRule classRule)
	{
		if (classRule == null)
			return;
        // Existing method rules are cleared even when the JavaClass or its Methods is null, so
        // rebuilding the same ClassRule never duplicates rules.
        classRule.removeAllMethodRules();

		if (javaClass == null)
			return;

		Methods methods = javaClass.getMethods();
		if (methods == null)
			return;

		addMethodRules(javaClass, methods, classRule);
	}
	
	private void addMethodRules(JavaClass javaClass, Methods methods, ClassRule classRule)
	{
		// Rules are added in a fixed order: the capture method, then constructors, then methods; a
		// null capture method is ignored by the overload it is passed to.
		CaptureMethod captureMethod = methods.getCaptureMethod();
		addMethodRule(captureMethod, classRule);

		Enumeration constructorEnum = methods.enumerateConstructor();
		while (constructorEnum.hasMoreElements())
		{
			Constructor constructor = (Constructor)
				constructorEnum.nextElement();
				
			addMethodRule(javaClass, constructor, classRule);
		}

		Enumeration methodEnum = methods.enumerateMethod();
		while (methodEnum.hasMoreElements())
		{
			Method method = (Method)
				methodEnum.nextElement();
				
			addMethodRule(javaClass, method, classRule);
		}
	}
	
	private void addMethodRule(CaptureMethod captureMethod, ClassRule classRule)
	{
		if (captureMethod == null)
			return;

		ClientType clientType = ClientType.findByName(Utilities.trim(captureMethod.getClientType()));
		if (clientType == null)
			clientType = ClientType.CONFIGURATION;

		// Compile method rule name, parameters and return type
		String methodName = Utilities.trim(captureMethod.getName());
		if (methodName == null)
			return;
		// Missing Params gives a null array, which differs from an empty array for an explicitly
		// empty parameter list.
		String[] parameterTypes = getParameterTypes(captureMethod.getParams());
		// Every rule built in this class has a null return type.
		String returnType = null;

        // An absent or unparsable index becomes -1.
        int captureParameterIndex = getCaptureParameterIndex(captureMethod.getCaptureParamIndex());
        String annotationName=captureMethod.getAnnotationName();

        
		// create and add method rule
		MethodRule methodRule = new MethodRule(
			methodName, parameterTypes, returnType, captureMethod.getApplyToSubtypes(),
			captureMethod.getApplyToImplementations(),
            clientType,annotationName);

		// Each capture rule also adds a class-level capture plan to the class rule, so a capture
		// method named init contributes two such plans.
		methodRule.addDefaultMethodInstrumentationPlan(
			new CaptureArgumentMethodInstrumentationPlan(methodRule, captureParameterIndex, clientType));
		classRule.addDefaultClassInstrumentationPlan(
			new CaptureArgumentClassInstrumentationPlan(clientType));
		classRule.addMethodRule(methodRule);

        // If the method is an init method, create an extra method rule for <init>.
		if (methodName.equals("init"))
        {
            methodName = "<init>";
        	methodRule = new MethodRule(
        		methodName, parameterTypes, returnType, captureMethod.getApplyToSubtypes(),
        		captureMethod.getApplyToImplementations(),
				clientType, annotationName);

		    methodRule.addDefaultMethodInstrumentationPlan(
			    new CaptureArgumentMethodInstrumentationPlan(methodRule, captureParameterIndex, clientType));
		    classRule.addDefaultClassInstrumentationPlan(
			    new CaptureArgumentClassInstrumentationPlan(clientType));
		    classRule.addMethodRule(methodRule);
        }
	}

    private void addMethodRule(JavaClass javaClass, Constructor constructor, ClassRule classRule)
    {
        if (constructor == null)
            return;

		ClientType clientType = ClientType.findByName(Utilities.trim(constructor.getClientType()));
		if (clientType == null)
			clientType = ClientType.CONFIGURATION;

		// Compile method rule name, parameters and return type
        String methodName = "<init>";
		String[] parameterTypes = getParameterTypes(constructor.getParams());
		String returnType = null;
        int captureParameterIndex = getCaptureParameterIndex(constructor.getCaptureParamIndex());
		String annotationName=constructor.getAnnotationName();

		// create and add method rule
		MethodRule methodRule = new MethodRule(
			methodName, parameterTypes, returnType, constructor.getApplyToSubtypes(),
			constructor.getApplyToImplementations(),
			clientType,annotationName);

		String invocationType = Utilities.trim(constructor.getInvocationType());
		// The constructor's own invocation type takes precedence; the class-level value is used
		// only when that is null.
		invocationType = getInvocationType(javaClass, invocationType);
													   
		// A non-negative index selects argument propagation; for example "1" parses to 1 and gives
		// an ArgumentPropagationMethodInstrumentationPlan, while a missing value or "x" gives -1
		// and a plain CalleeMethodInstrumentationPlan.
		if(captureParameterIndex>=0)
			methodRule.addDefaultMethodInstrumentationPlan(
					new ArgumentPropagationMethodInstrumentationPlan(captureParameterIndex,
							invocationType, methodRule, this,clientType));
			
		else	
			methodRule.addDefaultMethodInstrumentationPlan(
					new CalleeMethodInstrumentationPlan(invocationType, methodRule, this,clientType));

		
		classRule.addMethodRule(methodRule);
	}

	private void addMethodRule(JavaClass javaClass, Method method, ClassRule classRule)
	{
		if (method == null)
			return;

		ClientType clientType = ClientType.findByName(Utilities.trim(method.getClientType()));
		if (clientType == null)
			clientType = ClientType.CONFIGURATION;

		// Compile method rule name, parameters and return type
		String methodName = Utilities.trim(method.getName());
		if (methodName == null)
			return;
		String[] parameterTypes = getParameterTypes(method.getParams());
		String returnType = null;
        int captureParameterIndex = getCaptureParameterIndex(method.getCaptureParamIndex());
		String annotationName=method.getAnnotationName();


		// create and add method rule
		MethodRule methodRule = new MethodRule(
			methodName, parameterTypes, returnType, method.getApplyToSubtypes(),
			method.getApplyToImplementations(),
			clientType,annotationName);

		String invocationType = Utilities.trim(method.getInvocationType());
		// Falls back to the class invocation type when the method gives none.
		invocationType = getInvocationType(javaClass, invocationType);
											   
		// The plan choice follows the constructor rule: an index of 0 or more propagates that
		// argument, and -1 selects a plain callee plan.
		if(captureParameterIndex>=0)
		
			methodRule.addDefaultMethodInstrumentationPlan(
					new ArgumentPropagationMethodInstrumentationPlan(captureParameterIndex,
							invocationType, methodRule, this,clientType));
		else			


			methodRule.addDefaultMethodInstrumentationPlan(
					new CalleeMethodInstrumentationPlan(invocationType, methodRule, this,clientType));

			
		classRule.addMethodRule(methodRule);

        // If the method is an init method, create an extra method rule for <init>.
		if (methodName.equals("init"))
        {
			methodName= "<init>";

        	methodRule = new MethodRule(
        		methodName, parameterTypes, returnType, method.getApplyToSubtypes(),
        		method.getApplyToImplementations(),
				clientType,annotationName);

			if(captureParameterIndex>=0)
				methodRule.addDefaultMethodInstrumentationPlan(
						new ArgumentPropagationMethodInstrumentationPlan(captureParameterIndex,
								invocationType, methodRule, this,clientType));
			else			
				methodRule.addDefaultMethodInstrumentationPlan(
						new CalleeMethodInstrumentationPlan(invocationType, methodRule, this,clientType));


			classRule.addMethodRule(methodRule);
        }
	}

	/**
	 * Returns the given invocation type, falling back to the one of the class.
	 */
	protected String getInvocationType(JavaClass javaClass, String invocationType)
	{
		if (invocationType != null)
			return invocationType;
			
		// A null class yields null rather than an exception.
		if (javaClass != null)
			return Utilities.trim(javaClass.getInvocationType());
		
		return null;
	}

	private String[] getParameterTypes(Params params)
	{
		if (params == null)
			return null;

		// The array length equals the declared count and each entry is trimmed, so " int " becomes
		// "int".
		int paramCount = params.getParamCount();
		String[] types = new String[paramCount];
		for (int n = 0; n < paramCount; ++n)
			types[n] = Utilities.trim(
				params.getParam(n));

		return types;
	}
	
	/**
	 * Parses the capture parameter index, returning -1 if absent or malformed.
	 */
	private int getCaptureParameterIndex(String captureParamIndex)
	{
		if (captureParamIndex != null)
		{
			try
			{
				// Surrounding whitespace is tolerated, so " 2 " gives 2; a negative value such as
				// "-3" parses and is later treated like an absent index by the >= 0 checks.
				return Integer.parseInt(captureParamIndex.trim());
            }
			catch (Throwable exception)
			{
				// Log the malformed index
				trace.log(TraceLevel.ERROR,
					this, "format",
					captureParamIndex);
			}
        }
        
        // -1 is the "no capture" marker tested by the rule builders.
        return -1;
    }

    public boolean updateClassPlan(InstrumenterContext instrumenterContext, ClassInstanceHandle classHandle)
    {
        // If the class is unavailable, ignore it
        if (classHandle == null)
            return false;

        // Fail if the context is null
        if (instrumenterContext == null)
        {
            trace.log(
				TraceLevel.ERROR,
				this,
				"null",
				"context");
            return false;
        }

        // If this is an interface, ignore it
        if (classHandle.isInterface())
            return false;

        // Obtain the fully qualified class name
        String qualifiedClassName = instrumenterContext.getClassName();

        // Iterate through the class rules that match the current class
		
		boolean ret=false;
        // Every rule is tested, so several matching rules can each add plans to the same class.
        for (Iterator iterator = classRuleFilter.getClassRules().iterator(); iterator.hasNext(); )
        {
            ClassRule classRule = (ClassRule) iterator.next();

			if (!classRule.matches(qualifiedClassName, instrumenterContext, classHandle))
                continue;

			// The call comes before || ret so that it runs for every matching rule; reversing the
			// operands would short-circuit and skip later rules once ret is true.
			ret=updateClassPlan(instrumenterContext,
			qualifiedClassName, classHandle, classRule)|| ret;

		}
		
		return ret;
    }

	private boolean updateClassPlan(
		InstrumenterContext context,
		String qualifiedClassName,
		ClassInstanceHandle classHandle,
		ClassRule classRule)
	{

		if (classRule == null)
			return false;

		// Make a new class plan if method plans are added
		ClassPlan classPlan = null;
        Set classMatchingPath = null;

        // Iterate through the methods of the class handle
		int methodCount = classHandle.getMethodCount();

        classRule.getMethodRules();

        // The method index n is also the key of the method plan, so plans line up with the class
        // handle's method table.
        for (int n = 0; n < methodCount; ++n)
		{
   			// Skip native methods
   			if (classHandle.isNative(n))
   				continue;

   			// Skip abstract methods
   			if (classHandle.isAbstract(n))
   				continue;

			// Obtain the method name and signature
			String methodName = classHandle.getMethodName(n);
			String signature = classHandle.getSignature(n);

			// Find a matching method rule
			MethodRule methodRule = classRule.getMatchingMethodRule(classHandle, qualifiedClassName, methodName, signature);
			if (methodRule == null)
				continue;

			// Obtain the class plan for this class
			if (classPlan == null)
			{
				classPlan = context.getClassPlan(true);
				if (classPlan == null)
				{
					logClassNotFound(qualifiedClassName);
					// Failing to get a class plan abandons the remaining methods and reports false
					// for this rule.
					return false;
				}
            }

			// Obtain a method plan for this method
			MethodPlan methodPlan = classPlan.getMethodPlan(n, true);
			// A missing method plan is logged and only that method is skipped; the loop goes on
			// with the next one.
			if (methodPlan == null)
				trace.log(TraceLevel.WARNING, this, "null",
							new Object[] { "methodPlan", qualifiedClassName, methodName, signature });

			// Add all default method instrumentation plans
			else
			{
				for (Iterator iterator = methodRule.getDefaultMethodInstrumentationPlans().iterator(); iterator.hasNext(); )
				{
					MethodInstrumentationPlan methodInstrumentationPlan = (MethodInstrumentationPlan) iterator.next();
					if (methodInstrumentationPlan.isEnabled())
						methodPlan.addMethodInstrumentationPlan(methodInstrumentationPlan);
				}

				// Class-level default plans are offered again for every matching method, so with
				// two matching methods each enabled plan is passed to the class plan twice.
				for (Iterator iterator = classRule.getDefaultClassInstrumentationPlans().iterator(); iterator.hasNext(); )
				{
					ClassInstrumentationPlan classInstrumentationPlan = (ClassInstrumentationPlan) iterator.next();
					if (classInstrumentationPlan.isEnabled())
						classPlan.addClassInstrumentationPlan(classInstrumentationPlan);
				}
			}
		}
		
		// True is returned whenever the class plan did not fail, even if no method matched.
		return true;
        
        
	}
	
    private void logClassNotFound(String className)
    {
        // Ignore the log message for known non-existing classes
        if (className.startsWith("com.evermind.server.ApplicationContextClassLoader")
    	||	className.startsWith("com.evermind.server.rmi.RMIServer")
        ||	className.startsWith("javax.crypto")
        ||	className.startsWith("com.ibm.crypto"))
    	    return;

        trace.log(
			TraceLevel.WARNING,
			this,
			"class_not_found",
			className);
    }

	public void dumpOn(PrintWriter out, String indentation)
	{
		// Nested lines are indented two spaces deeper than the caller's indentation.
		String nindentation = "  " + indentation;
		
		// Class name
		String className = getClass().getName();
		// Prints the simple name of the runtime class, which is the concrete subclass.
		out.print(
			className.substring(
				className.lastIndexOf(".") + 1));
		out.println(" {");
		
		// enabled
		out.print(nindentation);
		out.print("enabled = ");
		out.print(enabled);
		out.println(";");
		
		// loggerClassName
		out.print(nindentation);
		out.print("loggerClassName = ");
		out.print(loggerClassName);
		out.println(";");
		
		// logBeginMethodName
		out.print(nindentation);
		out.print("logBeginMethodName = ");
		out.print(logBeginMethodName);
		out.println(";");
		
		// logEndMethodName
		out.print(nindentation);
		out.print("logEndMethodName = ");
		out.print(logEndMethodName);
		out.println(";");
		
		// class rules
		for (Iterator iterator = classRuleFilter.getClassRules().iterator(); iterator.hasNext(); )
		{
			out.print(nindentation);
			
			ClassRule classInterfaceRule = (ClassRule) iterator.next();
			classInterfaceRule.dumpOn(true, out, nindentation);
			out.println(";");
		}
			
		// right bracket
		out.print(indentation);
		out.print("}");
	}
	
	// Private data members
    private final ClassRuleFilter classRuleFilter =
        new ClassRuleFilter();

	// Static members
	private static final Trace trace =
		Trace.getInstance(RuleBasedCalleePlanner.class);
}
