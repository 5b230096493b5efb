package com.sydalia.javaperf.instrument;

import com.sydalia.javaperf.bootstrap.lib.trace.BootstrapTrace;
import com.sydalia.javaperf.bootstrap.lib.trace.BootstrapTraceLevel;
import com.sydalia.javaperf.instrument.planner.NGPlannerBasedInstrumenter;
import com.sydalia.javaperf.launcher.ServerInstallationHandler;
import com.sydalia.javaperf.log.JVMNamingService;
import com.sydalia.javaperf.log.LogPlugIn;
import com.sydalia.javaperf.trace.TraceTrace;
import com.sydalia.javaperf.util.SystemConfiguration;

import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Centralized method for all instrumentation in the product.
 */

public abstract class Instrumenter
{
	public static String serialNumber = "";

	/********************************************************************************/

	private static Instrumenter instance;
	private final static List instrumenterListeners = new LinkedList();
	private final static List systemClassInstrumenters = new LinkedList();
	private static SystemClassInstrumenter[] systemClassInstrumenterCache;

	/**
	 * Resolves the Class through a lazily filled static field rather than a class literal; the
	 * same pattern feeds the constructor lookup in setUpInstance.
	 */
	private final static BootstrapTrace trace = BootstrapTrace.getInstance(Instrumenter.instrumenterClassCache == null ? (Instrumenter.instrumenterClassCache = classForName("com.sydalia.javaperf.instrument.Instrumenter")) : Instrumenter.instrumenterClassCache);

	/********************************************************************************/

	/**
	 * Returns the singleton Instrumenter instance.
	 */
	public static Instrumenter getInstance()
	{
		return instance;
	}

	/********************************************************************************/

	protected static void updateJVMIDCache(String serverid)
	{
		try
		{
			JVMNamingService ns = LogPlugIn.getInstance().getJVMNamingService();
			// On failure serialNumber keeps its previous value, initially the empty string.
			serialNumber = ns.createEntry(serverid);
		}
		catch (Exception ex)
		{
			TraceTrace.log("com.sydalia.javaperf.log.CommandServerLoader exception" + ex.getMessage());
		}
		catch (Error err)
		{
			TraceTrace.log("com.sydalia.javaperf.log.CommandServerLoader error" + err.getMessage());
		}
	}

	/********************************************************************************/

	/**
	 * Create the <code>Instrumenter</code> instance.
	 */
	public static void setUpInstance()
	{
		// Installation runs before any instrumenter is built, so a configured or planner
		// instrumenter always sees an installed instance.
		ServerInstallationHandler.getInstance().installInstance();

		InstrumentConfiguration configuration = InstrumentConfiguration.getInstance();

		/*
		 * An explicit request for an instrumenter will override any planner otherwise chosen.
		 */
		try
		{
			String instrumenterClassName = SystemConfiguration.getInstance().getProperty("indepth.j2ee.instrument.instrumenterClass");

			if (instrumenterClassName != null)
			{
				// The named class must be an Instrumenter subclass with a public constructor
				// taking exactly one InstrumentConfiguration; any failure is logged and the
				// planner fallback below is used.
				Class instrumenterClass = Class.forName(instrumenterClassName);

				Constructor constructor = instrumenterClass.getConstructor(instrumentConfigurationClassCache == null ? (instrumentConfigurationClassCache = classForName("com.sydalia.javaperf.instrument.InstrumentConfiguration")) : instrumentConfigurationClassCache);

				instance = (Instrumenter) constructor.newInstance(configuration);
			}
		}
		catch (Throwable t)
		{
			t.printStackTrace();
			trace.log(BootstrapTraceLevel.WARNING, "unexpected", t);
		}

		/*
		 * Otherwise fall back to the planner-based instrumenter.
		 */
		if (instance == null)
		{
			try
			{
				instance = new NGPlannerBasedInstrumenter(configuration);
			}
			catch (Throwable t)
			{
				t.printStackTrace();
				trace.log(BootstrapTraceLevel.WARNING, "unexpected", t);
			}
			
		} // if instance

	} // setUpInstance

	/********************************************************************************/

	protected Instrumenter()
	{
	} // Instrumenter

	/********************************************************************************/

	public static SystemClassInstrumenter[] getSystemClassInstrumenters()
	{
		// Reads the cache field once into a local so a concurrent add or remove that nulls the
		// field cannot make this method return null.
		SystemClassInstrumenter[] classInstrumenters = systemClassInstrumenterCache;

		if (classInstrumenters == null)
		{

			synchronized (systemClassInstrumenters)
			{
				// Rebuilds the snapshot under the list lock; callers iterate the returned array
				// without locking, so it must be a copy that is never modified afterwards.
				systemClassInstrumenterCache = (SystemClassInstrumenter[]) systemClassInstrumenters.toArray(new SystemClassInstrumenter[0]);

				classInstrumenters = systemClassInstrumenterCache;
			} // synchronized

		} // if

		return classInstrumenters;

	} // getSystemClassInstrumenters

	public static void addSystemClassInstrumenter(SystemClassInstrumenter classInstrumenter)
	{
		synchronized (systemClassInstrumenters)
		{

			// Duplicates are ignored; adding the same instrumenter twice leaves one entry.
			if (!systemClassInstrumenters.contains(classInstrumenter))
			{
				// OK
			}
			else
			{
				return;
			}

			systemClassInstrumenters.add(classInstrumenter);

			// Drops the snapshot so the next getSystemClassInstrumenters call rebuilds it with the
			// new entry.
			systemClassInstrumenterCache = null;
		} // synchronized

	} // addSystemClassInstrumenter

	public static void removeSystemClassInstrumenter(SystemClassInstrumenter classInstrumenter)
	{
		synchronized (systemClassInstrumenters)
		{
			if (!systemClassInstrumenters.contains(classInstrumenter))
			{
				return;
			}

			systemClassInstrumenters.remove(classInstrumenter);

			// Drops the snapshot so removed instrumenters stop appearing in later reads.
			systemClassInstrumenterCache = null;
		} // synchronized

	} // removeSystemClassInstrumenter

	/********************************************************************************/

	public static InstrumenterListener[] getInstrumenterListeners()
	{
		// Copies the list without taking the lock that add and remove use, so it can run at the
		// same time as a change to the list.
		return (InstrumenterListener[]) instrumenterListeners.toArray(new InstrumenterListener[0]);

	} // getInstrumenterListeners

	public static void addInstrumenterListener(InstrumenterListener listener)
	{
		synchronized (instrumenterListeners)
		{

			if (!instrumenterListeners.contains(listener))
			{
				// OK
			}
			else
			{
				return;
			}

			instrumenterListeners.add(listener);

		} // synchronized

	} // addInstrumenterListener

	public static void removeInstrumenterListener(InstrumenterListener listener)
	{
		synchronized (instrumenterListeners)
		{

			instrumenterListeners.remove(listener);

		} // synchronized

	} // removeInstrumenterListener

	/********************************************************************************/

	protected static void fireInstrumented(InstrumenterContext instrumenterContext)
	{
		// Walks a copy of the listener list taken under the lock, so a listener added or removed
		// during the walk does not affect it; an exception thrown by a listener is logged and the
		// walk continues.
		Object[] listeners;
		synchronized (instrumenterListeners)
		{
			listeners = instrumenterListeners.toArray();
		} // synchronized

		for (Iterator iterator = Arrays.asList(listeners).iterator(); iterator.hasNext(); /* Nothing */)
		{

			try
			{
				((InstrumenterListener) iterator.next()).instrumented(instrumenterContext);

			}
			catch (Throwable t)
			{
				trace.log(BootstrapTraceLevel.ERROR, "unexpected", t);
			} // catch

		} // for

	} // fireInstrumented

	/********************************************************************************/

	/**
	 * Based on configuration data, instruments a class, using the current Instrumenter. If no Instrumenter is installed
	 * or an exception occurs, returns the original (or "normalized") data.
	 * 
	 * @param className
	 *            Name of the class being instrumented
	 * @param data
	 *            The class data
	 * @param offset
	 *            Offset of class data within byte array
	 * @param length
	 *            Length of class data
	 * @return The instrumented class data, or via normalize(...) the original class data
	 */
	public static byte[] instrument(String className, byte[] data, int offset, int length)
	{
		InstrumenterContext instrumenterContext;
		// Takes a single read of the singleton so the null check and the call use the same object.
		Instrumenter instrumenter = getInstance();

		if (instrumenter != null)
		{

			try
			{
				instrumenterContext = new InstrumenterContext(null, className, data, offset, length);
				instrumenter.instrument0(instrumenterContext);
				// If instrument0 never set instrumented bytes, the context returns the bytes
				// parsed from the input.
				return instrumenterContext.getInstrumentedClassBytes();
			}
			catch (Throwable t)
			{
				trace.log(BootstrapTraceLevel.ERROR, "unexpected", t);
			} // catch

		}

		// Also reached after a failure, so callers always get a fresh array of exactly length
		// bytes and never the caller's own buffer.
		return normalize(data, offset, length);

	} // instrument

	/********************************************************************************/

	/**
	 * Determines if the class should be instrumented.
	 * 
	 * @param classLoader
	 *            Class loader in which the class will be loaded
	 * @param className
	 *            Name of the class being considered
	 * @param data
	 *            The class data
	 * @param offset
	 *            Offset of class data within byte array
	 * @param length
	 *            Length of class data
	 * @return True if the class should be instrumented, false otherwise or if no Instrumenter is installed.
	 */
	public static boolean shouldInstrument(ClassLoader classLoader, String className, byte[] data, int offset, int length)
	{
		InstrumenterContext instrumenterContext;
		Instrumenter instrumenter = getInstance();

		if (instrumenter != null)
		{

			try
			{
				instrumenterContext = new InstrumenterContext(classLoader, className, data, offset, length);
				return instrumenter.shouldInstrument(instrumenterContext);
			}
			catch (Throwable t)
			{
				trace.log(BootstrapTraceLevel.ERROR, "unexpected", t);
				// Errors mean "do not instrument" rather than propagating into the class loading
				// path.
				return false;
			} // catch

		}
		else
		{
			return false;
		} // else

	} // shouldInstrument

	/********************************************************************************/

	/**
	 * Based on configuration data, instruments a class, using the current Instrumenter. If no Instrumenter is installed
	 * or an exception occurs, returns the original (or "normalized") data.
	 * 
	 * @param classLoader
	 *            Class loader in which the class will be loaded
	 * @param className
	 *            Name of the class being instrumented
	 * @param data
	 *            The class data
	 * @param offset
	 *            Offset of class data within byte array
	 * @param length
	 *            Length of class data
	 * @return The instrumented class data, or via normalize(...) the original class data
	 */
	public static byte[] instrument(ClassLoader classLoader, String className, byte[] data, int offset, int length)
	{
		InstrumenterContext instrumenterContext;
		Instrumenter instrumenter = getInstance();

		if (instrumenter != null)
		{

			try
			{
				instrumenterContext = new InstrumenterContext(classLoader, className, data, offset, length);
				instrumenter.instrument0(instrumenterContext);
				return instrumenterContext.getInstrumentedClassBytes();
			}
			catch (Throwable t)
			{
				trace.log(BootstrapTraceLevel.ERROR, "unexpected", t);
			} // catch

		}

		return normalize(data, offset, length);

	} // instrument

	/********************************************************************************/

	/*
	 * the default normalization behavior
	 */
	private static byte[] normalize(byte[] data, int offset, int length)
	{
		// Copies the slice even when offset is 0 and length equals data.length; negative or
		// out-of-range values throw from System.arraycopy.
		byte[] newData = new byte[length];
		System.arraycopy(data, offset, newData, 0, length);

		return newData;

	} // normalize

	/********************************************************************************/

	/*
	 * Invoke the instrumentation implementation, if any
	 */
	public static void instrument(InstrumenterContext instrumenterContext)
	{
		Instrumenter instrumenter = getInstance();

		if (instrumenter != null)
		{

			try
			{
				// Unlike the byte-array overloads, the result stays in the context; callers read
				// it from there.
				instrumenter.instrument0(instrumenterContext);
			}
			catch (Throwable t)
			{
				trace.log(BootstrapTraceLevel.ERROR, "unexpected", t);
			} // catch

		}

	} // instrument

	/********************************************************************************/

	/*
	 * A method to implement in each instrumenter
	 */
	protected abstract void instrument0(InstrumenterContext instrumenterContext) throws Exception;

	/********************************************************************************/

	/*
	 * A method to implement in each instrumenter
	 */
	protected abstract boolean shouldInstrument(InstrumenterContext instrumenterContext) throws Exception;

	/********************************************************************************/

	/**
	 * Determines if a method's bytecode has already been instrumented.
	 * 
	 * @param className
	 *            The class name of the method to check.
	 * @param methodSignature
	 *            The method to check.
	 * @return True if the method has already been instrumented; false otherwise.
	 */
	public abstract boolean isInstrumented(String className, String methodSignature) throws Exception;

	/********************************************************************************/

	/**
	 * Determines whether this class is "ignored."
	 */
	public abstract boolean isIgnored(String className) throws Exception;

	/********************************************************************************/
	static Class instrumentConfigurationClassCache;
	static Class instrumenterClassCache;

	static Class classForName(String className)
	{
		try
		{
			return Class.forName(className);
		}
		catch (ClassNotFoundException e)
		{
			// Rethrows a missing class as an Error with the original exception as its cause, so
			// static initializers fail loudly.
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
		}
	}
} // Instrumenter
