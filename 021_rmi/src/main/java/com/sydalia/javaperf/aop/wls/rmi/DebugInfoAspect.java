/*
 * Prints diagnostic output for an intercepted method call. preinvoke writes each argument to
 * standard error and passes it to describeInstance. describeInstance writes a reflective summary
 * of the argument's class, and the values of its public fields, to standard output. Both
 * postinvoke variants only announce themselves, and the value-returning one passes returnVal
 * through unchanged.
 */
package com.sydalia.javaperf.aop.wls.rmi;

import com.sydalia.javaperf.aop.plugin.AbstractMethodAspect;
import com.sydalia.javaperf.bootstrap.lib.trace.BootstrapTrace;
import com.sydalia.javaperf.runtime.MetricsClassHandle;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Hashtable;

public class DebugInfoAspect extends AbstractMethodAspect 
{
	/**
	 * The class reference is resolved by class$ on first use and cached in the static field at the
	 * end of the class, then used to obtain the trace instance.
	 */
	private static final BootstrapTrace trace = BootstrapTrace.getInstance(DebugInfoAspect.class$com$precise$javaperf$aop$wls$rmi$DebugInfoAspect == null ? (DebugInfoAspect.class$com$precise$javaperf$aop$wls$rmi$DebugInfoAspect = class$("com.sydalia.javaperf.aop.wls.rmi.DebugInfoAspect")) : DebugInfoAspect.class$com$precise$javaperf$aop$wls$rmi$DebugInfoAspect);

	private static final String EMPTY_STRING = " ";
	private static final String INVOCATION_TYPE = "RMI";
	
	private static Hashtable lookup = new Hashtable();
	
	public DebugInfoAspect()
	{
	}
	
	public void preinvoke(MetricsClassHandle classHandle, int methodId, Object[] args) throws Exception 
	{
		System.err.println("CBB DebugInfoAspect in preinvoke");
		
		try 
		{
			// Arguments are listed only when the first one is non-null. An empty args array throws
			// here, and the catch below reports it instead of letting it propagate.
			Object objInstance = args[0];

			if (objInstance != null) 
			{
				for (int i = 0; i < args.length; i++) 
				{
					System.err.println("   arg[" + i + "] = " + args[i]);
					describeInstance(args[i]);
				}
			}
		}
		catch (Exception e) 
		{
			System.err.println("CBB exception in preinvoke : " + e);
		}
	}
	
	public void postinvoke(MetricsClassHandle classHandle, int methodId, Object[] args, Throwable t) throws Exception
	{
		System.err.println("CBB DebugInfoAspect in postinvoke with error");
	}
	
	public Object postinvoke(MetricsClassHandle classHandle, int methodId, Object[] args, Object returnVal) throws Exception 
	{
		System.err.println("CBB DebugInfoAspect in postinvoke");
		return returnVal;
	}

	public void describeInstance(Object object)
	{
		if (object != null)
		{
			Class clazz = object.getClass();
			Constructor[] constructors = clazz.getDeclaredConstructors();
			// getFields returns only public fields, including inherited ones, while constructors
			// and methods come from the getDeclared calls. The three counts therefore cover
			// different scopes.
			Field[] fields           = clazz.getFields();
			Method[] methods         = clazz.getDeclaredMethods();
			
			System.out.println("Description for class: " + clazz.getName());
			System.out.println();
			System.out.println("Summary");
			System.out.println("-----------------------------------------");
			System.out.println("Constructors: " + constructors.length);
			System.out.println("Fields: " + fields.length);
			System.out.println("Methods: " + methods.length);
			System.out.println();
			System.out.println();
			System.out.println("Details");
			System.out.println("-----------------------------------------");
			
			if (fields.length > 0)
			{
				System.out.println();
				System.out.println("Fields:");
				
				for (int i=0; i<fields.length; i++)
				{
					System.out.print(fields[i].getName());
					System.out.print(" = ");
					
					try
					{
						// A field whose value cannot be read prints the exception in place of its
						// value, and the loop moves on to the next field.
						fields[i].setAccessible(true);
						System.out.println(fields[i].get(object));
					}
					catch (Exception e)
					{
						System.out.println("  Exception thrown: " + e);
					}
				}
			}
		}
	}

	// Resolves a class by name for the cached class reference above
	static Class class$(String s) 
	{
		try 
		{
			return Class.forName(s);
		} 
		catch (ClassNotFoundException cause) 
		{
			// A missing class surfaces as NoClassDefFoundError, with the ClassNotFoundException
			// kept as its cause.
			throw (NoClassDefFoundError) (new NoClassDefFoundError()).initCause(cause);
		}
	}

	static Class class$com$precise$javaperf$aop$wls$rmi$DebugInfoAspect;
}
