/*
 * Holds the working state for instrumenting one class: the raw class bytes with their offset and
 * length, the bytecode parsed from them, the instrumented output bytes, and handles looked up
 * through the process-wide HandleManager. Most getters compute their value on first use and cache
 * it in a field, so later calls return the cached object and a failed computation leaves the field
 * null to be retried. The static instrument methods of Instrumenter build a context, pass it to
 * instrument0, then read getInstrumentedClassBytes, which falls back to the parsed bytes if no
 * instrumenter set new ones. It also answers native-method queries for other classes through the
 * NativeMethodOracle interface.
 */
package com.sydalia.javaperf.instrument;

import com.sydalia.javaperf.instrument.planner.ClassPlan;
import com.sydalia.javaperf.instrument.planner.IgnoreFilter;
import com.sydalia.javaperf.instrument.planner.Planner;
import com.sydalia.javaperf.runtime.ByteCode;
import com.sydalia.javaperf.runtime.ByteCodeUtilities;
import com.sydalia.javaperf.runtime.ClassHandle;
import com.sydalia.javaperf.runtime.ClassInstanceHandle;
import com.sydalia.javaperf.runtime.ClassLoaderHandle;
import com.sydalia.javaperf.runtime.HandleManager;
import com.sydalia.javaperf.runtime.InstrumentedClassInstanceHandle;
import com.sydalia.javaperf.runtime.InstrumentedClassInstanceHandleParameters;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.bcel.classfile.ClassParser;
import org.apache.bcel.classfile.JavaClass;

public class InstrumenterContext implements NativeMethodOracle
{

	/********************************************************************************/

	private ClassLoader classLoader;
	private String className;
	private ClassHandle classHandle;
	private byte[] bytes;
	private int offset;
	private int length;
	/**
	 * Cache of the bytes returned by the parsed ByteCode, kept apart from the raw input array,
	 * which may hold the class data only as a slice at offset.
	 */
	private byte[] bytes0;
	private ByteCode byteCode;
	/**
	 * Null until an instrumenter calls setInstrumentedClassBytes or getInstrumentedClassBytes
	 * fills it with the parsed bytes.
	 */
	private byte[] instrumentedClassBytes;
	private ClassLoaderHandle classLoaderHandle;
	private ClassInstanceHandle classInstanceHandle;
	private InstrumentedClassInstanceHandle instrumentedClassInstanceHandle;
	/**
	 * One parameters object per context; callers adjust it through
	 * getInstrumentedClassInstanceHandleParameters before the instrumented handle is created,
	 * because creation reads it.
	 */
	private final InstrumentedClassInstanceHandleParameters instrumentedClassInstanceHandleConfiguration = new InstrumentedClassInstanceHandleParameters();
	/**
	 * Parsed from instrumentedClassBytes and cleared whenever those bytes are replaced.
	 */
	private JavaClass javaClass;
	private boolean instrumented;
	private ClassPlan classPlan;
	private static final String[] NO_STRINGS = new String[0];


	/**
	 * The class literal is resolved through classForName and stored in
	 * instrumenterContextClassCache; that field is declared later without an initializer, so its
	 * later declaration does not reset the value assigned here.
	 */
	private final static Trace trace = Trace.getInstance(InstrumenterContext.instrumenterContextClassCache == null ? (InstrumenterContext.instrumenterContextClassCache = classForName("com.sydalia.javaperf.instrument.InstrumenterContext")) : InstrumenterContext.instrumenterContextClassCache);

	/********************************************************************************/

	private HandleManager handleManager;
	private IgnoreFilter ignoreFilter;
	private boolean ignored;
	private List enabledPlanners;

	/********************************************************************************/

	public InstrumenterContext(ClassLoader classLoader, String className, byte[] bytes)
	{
		this.className = className;
		this.bytes = bytes;
		this.classLoader = classLoader;
		// This constructor treats the whole array as the class, leaving offset at its default 0.
		length = bytes.length;
		instrumentedClassBytes = null;
		handleManager = HandleManager.getInstance();

	} // InstrumenterContext

	/********************************************************************************/

	public InstrumenterContext(ClassLoader classLoader, String className, byte[] bytes, int offset, int length)
	{
		this.className = className;
		this.bytes = bytes;
		this.offset = offset;
		this.length = length;
		this.classLoader = classLoader;
		instrumentedClassBytes = null;
		handleManager = HandleManager.getInstance();

	} // InstrumenterContext

	/********************************************************************************/

	public boolean isIgnored()
	{
		return ignored;

	} // isIgnored

	public void setIgnored(boolean flag)
	{
		ignored = flag;

	} // setIgnored
	
	/********************************************************************************/

	public String getClassName()
	{
		// When no name was given, it is taken from the parsed class and turned from internal form
		// into dotted form, e.g. "java/lang/String" becomes "java.lang.String"; this needs the
		// bytes to parse.
		if (className == null)
		{
			className = getByteCode().getThisClass().replace('/', '.');
		}

		return className;

	} // getClassName

	/********************************************************************************/
	
	public ClassHandle getClassHandle()
	{
		return getClassHandle(true);
	}
	
	/********************************************************************************/
	
	public ClassHandle getClassHandle(boolean add)
	{
		// The add flag only matters on the call that performs the lookup; once a handle is cached
		// it is returned whatever flag is passed, while a null lookup result is retried next time.
		if (classHandle == null)
		{
			classHandle = handleManager.getClassHandle(getClassName(), add);
		}
		
		return classHandle;
	}
	
	/********************************************************************************/

	public IgnoreFilter getIgnoreFilter()
	{
		return ignoreFilter;
	}

	public void setIgnoreFilter(IgnoreFilter ignoreFilter)
	{
		this.ignoreFilter = ignoreFilter;
	}

	/********************************************************************************/

	public byte[] getClassBytes()
	{
		if (bytes0 == null)
		{
			bytes0 = getByteCode().getBytes();
		}

		return bytes0;

	} // getClassBytes
	
	/********************************************************************************/

	public ByteCode getByteCode()
	{
		if (byteCode == null)
		{
			
			// On an IOException the failure is logged and null is returned; byteCode stays null,
			// so the next call parses again.
			try
			{
				byteCode = new ByteCode(bytes, offset, length);
			}
			catch (IOException ignored)
			{
				trace.log(TraceLevel.WARNING, this, "ignored", ignored);
			} // catch

		} // if

		return byteCode;

	} // getByteCode

	public ByteCode getByteCode(String className)
	{
		// Shares the byteCode cache with getByteCode(), so once either has filled it the className
		// argument is ignored.
		if (byteCode == null)
		{
			try
			{
				// Reads the classLoaderHandle field directly rather than through
				// getClassLoaderHandle(), so that handle must already have been resolved.
				byteCode = classLoaderHandle.getByteCode(className);
			}
			catch (IOException ignored)
			{
				trace.log(TraceLevel.WARNING, this, "ignored", ignored);
			} // catch

		} // if

		return byteCode;

	} // getByteCode

	/********************************************************************************/

	public byte[] getInstrumentedClassBytes()
	{
		// With no instrumented bytes set, the parsed class bytes become the result and are cached,
		// so a later getJavaClass parses those unchanged bytes.
		if (instrumentedClassBytes == null)
		{
			instrumentedClassBytes = getClassBytes();
		}

		return instrumentedClassBytes;

	} // getInstrumentedClassBytes

	public void setInstrumentedClassBytes(byte[] bytes)
	{
		instrumentedClassBytes = bytes;

		// Clearing the parsed class forces getJavaClass to reparse the new bytes instead of
		// returning a stale model.
		javaClass = null; // clear cache

	} // setInstrumentedClassBytes

	/********************************************************************************/

	/**
	 * Returns this <code>InstrumenterContext</code>'s instrumented <code>JavaClass</code>, which is created and parsed
	 * from the instrumented class bytes if necessary.
	 */
	public JavaClass getJavaClass() throws IOException
	{
		if (javaClass == null)
		{
			
			// Returns null while no instrumented bytes exist, i.e. before any
			// setInstrumentedClassBytes or getInstrumentedClassBytes call.
			if (instrumentedClassBytes != null)
			{
				javaClass = new ClassParser(new ByteArrayInputStream(instrumentedClassBytes), null).parse();
			}

		} // if

		return javaClass;

	} // getJavaClass

	/********************************************************************************/

	/**
	 * Returns whether this class is marked as instrumented.
	 */
	public boolean isInstrumented()
	{
		return instrumented;

	} // isInstrumented

	/********************************************************************************/

	/**
	 * Sets whether this class is marked as instrumented.
	 */
	public void setInstrumented(boolean flag)
	{
		instrumented = flag;

	} // setInstrumented

	/********************************************************************************/

	public ClassLoader getClassLoader()
	{
		return classLoader;

	} // getClassLoader

	public ClassLoaderHandle getClassLoaderHandle()
	{
		if (classLoaderHandle == null)
		{
			// Instrumenter.instrument(String, ...) builds contexts with a null loader, so this
			// lookup may be asked for a null loader.
			classLoaderHandle = handleManager.getClassLoaderHandle(classLoader);
		}

		return classLoaderHandle;

	} // getClassLoaderHandle

	/********************************************************************************/

	public ClassInstanceHandle getClassInstanceHandle()
	{
		// Returns only the cached handle and performs no lookup; it stays null until
		// getClassInstanceHandle(true) or a lookup of this class's own name creates it.
		return classInstanceHandle;

	} // getClassInstanceHandle

	public ClassInstanceHandle getClassInstanceHandle(boolean create)
	{
		if (classInstanceHandle == null && create)
		{
			// The handle for this class is built from this context's own bytecode, which lets it
			// be described before the loader has defined the class.
			classInstanceHandle = getClassLoaderHandle().getClassInstanceHandle(getClassName(), getByteCode());
		}

		return classInstanceHandle;

	} // getClassInstanceHandle

	public ClassInstanceHandle getClassInstanceHandle(String className)
	{

		// A query for this context's own class is routed to the cached handle so it is created at
		// most once per context.
		if (className.equals(getClassName()))
		{
			return getClassInstanceHandle(true);
		}

		// Any other class is looked up by name and loader in the shared HandleManager.
		return handleManager.getClassInstanceHandle(className, classLoader);

	} // getClassInstanceHandle

	public ClassInstanceHandle getClassInstanceHandle(String className, ByteCode[] byteCodeHolder)
	{
		return handleManager.getClassInstanceHandle(className, classLoader, byteCodeHolder);

	} // getClassInstanceHandle

	public ClassInstanceHandle getClassInstanceHandle(String className, boolean add)
	{
		return getClassLoaderHandle().getClassInstanceHandle(className, add);

	} // getClassInstanceHandle

	public ClassInstanceHandle getClassInstanceHandle(String className, boolean add, ByteCode[] byteCodeHolder)
	{
		return getClassLoaderHandle().getClassInstanceHandle(className, add, byteCodeHolder);

	} // getClassInstanceHandle

	/********************************************************************************/

	public InstrumentedClassInstanceHandle getInstrumentedClassInstanceHandle()
	{
		return instrumentedClassInstanceHandle;

	} // getInstrumentedClassInstanceHandle

	public InstrumentedClassInstanceHandle getInstrumentedClassInstanceHandle(boolean create)
	{
		// Creation is attempted whenever no handle is cached, whatever the flag; since creation
		// yields null without a class instance handle, a later call tries again.
		if (instrumentedClassInstanceHandle == null)
		{
			instrumentedClassInstanceHandle = createInstrumentedClassInstanceHandle();
		}

		return instrumentedClassInstanceHandle;

	} // getInstrumentedClassInstanceHandle

	public void setInstrumentedClassInstanceHandle(InstrumentedClassInstanceHandle instrumentedClassInstanceHandle)
	{
		this.instrumentedClassInstanceHandle = instrumentedClassInstanceHandle;

	} // setInstrumentedClassInstanceHandle

	/********************************************************************************/

	/*
	 * Will return null if the underlying class instance handle is unknown
	 */
	private InstrumentedClassInstanceHandle createInstrumentedClassInstanceHandle()
	{
		// Uses the no-argument getter, so it never creates the class instance handle; that must
		// have been created earlier or the result is null.
		ClassInstanceHandle classInstanceHandle = getClassInstanceHandle();

		if (classInstanceHandle == null)
		{
			return null;
		}

		// Built from the original parsed bytecode together with the shared parameters object
		// configured by callers.
		InstrumentedClassInstanceHandle instrumentedClassInstanceHandle = classInstanceHandle.createInstrumentedClassInstanceHandle(getByteCode(), instrumentedClassInstanceHandleConfiguration);

		return instrumentedClassInstanceHandle;

	} // createInstrumentedClassInstanceHandle

	/********************************************************************************/

	/**
	 * Allows access to the <code>InstrumentedClassInstanceHandleParameters</code> associated with this <code>InstrumenterContext</code>.
	 */
	public InstrumentedClassInstanceHandleParameters getInstrumentedClassInstanceHandleParameters()
	{
		return instrumentedClassInstanceHandleConfiguration;

	} // getInstrumentedClassInstanceHandleParameters

	/********************************************************************************/

	public void purge()
	{
		// Purges the process-wide HandleManager, not only this context; handles already cached in
		// this context's fields are kept.
		HandleManager.getInstance().purge();

	} // purge

	/********************************************************************************/

	/**
	 * Returns the names of the native methods of a class.
	 * 
	 * @return an array containing all native method names, or an empty array if none are found or the class cannot
	 *         be inspected
	 */
	public String[] nativeMethods(String className)
	{
		// Resolved outside the try block, so a failure here propagates instead of yielding the
		// empty result.
		ClassLoaderHandle coordinator = getClassLoaderHandle();

		try
		{
			// Prefers a class instance handle and falls back to bytecode loaded through the loader
			// handle when no handle is known.
			ClassInstanceHandle clh = getClassInstanceHandle(className);

			if (clh != null)
			{
				return nativeMethods(clh);
			}
			else
			{
				ByteCode byteCode = coordinator.getByteCode(className);

				if (byteCode != null)
				{
					return nativeMethods(byteCode);
				}

			} // else

		}
		catch (Throwable ignored)
		{
			// Any failure is logged with the queried class name and answered with the shared empty
			// array.
			trace.log(TraceLevel.WARNING, this, "ignored", ignored, new Object[] { className });
		} // catch

		return NO_STRINGS;

	} // nativeMethods

	/********************************************************************************/

	private String[] nativeMethods(ClassInstanceHandle classHandle)
	{
		int methodCount = classHandle.getMethodCount();

		// A first pass counts native methods so a class without any returns the shared empty array
		// without allocating a set, and so the set can be sized.
		int nativeMethodCount = 0;

		for (int i = 0; i < methodCount; i++)
		{

			if (classHandle.isNative(i))
			{
				nativeMethodCount++;
			}

		} // for

		if (nativeMethodCount == 0)
		{
			return NO_STRINGS;
		}

		Set nativeMethodNames = new HashSet(nativeMethodCount);

		// nm counts distinct names, so overloads keep it below nativeMethodCount; e.g. natives
		// read(), read(byte[]) and close() give a count of 3 but 2 names, and the loop scans every
		// method.
		for (int i = 0, nm = 0; nm < nativeMethodCount && i < methodCount; i++)
		{

			if (classHandle.isNative(i))
			{
				String methodName = classHandle.getMethodName(i);

				if (!nativeMethodNames.contains(methodName))
				{
					nativeMethodNames.add(methodName);
					nm++;
				} // if

			} // if isNative

		} // for

		if (trace.isTraceLevelEnabled(TraceLevel.DEBUG))
		{
			// Logs this context's class name, which may differ from the class being inspected.
			trace.log(TraceLevel.DEBUG, this, "result", new Object[] { getClassName(), nativeMethodNames });
		}

		// The result order follows the HashSet and is not the declaration order.
		return (String[]) nativeMethodNames.toArray(NO_STRINGS);

	} // nativeMethods

	/********************************************************************************/

	private String[] nativeMethods(ByteCode byteCode) throws IOException
	{
		int methodCount = byteCode.getMethodCount();

		int nativeMethodCount = 0;

		for (int i = 0; i < methodCount; i++)
		{

			// Class-file access flags use the same native bit as java.lang.reflect.Modifier, so
			// the reflection test applies directly.
			if (Modifier.isNative(byteCode.getMethodAccessFlags(i)))
			{
				nativeMethodCount++;
			}

		} // for

		if (nativeMethodCount == 0)
		{
			return NO_STRINGS;
		}

		Set nativeMethodNames = new HashSet(nativeMethodCount);

		for (int i = 0, nm = 0; nm < nativeMethodCount && i < methodCount; i++)
		{

			if (Modifier.isNative(byteCode.getMethodAccessFlags(i)))
			{
				String methodName = byteCode.getMethodName(i);

				if (!nativeMethodNames.contains(methodName))
				{
					nativeMethodNames.add(methodName);
					nm++;
				} // if

			} // if isNative

		} // for

		if (trace.isTraceLevelEnabled(TraceLevel.DEBUG))
		{
			trace.log(TraceLevel.DEBUG, this, "result", new Object[] { getClassName(), nativeMethodNames });
		}

		return (String[]) nativeMethodNames.toArray(NO_STRINGS);

	} // nativeMethods

	/********************************************************************************/

	public boolean isAbstract()
	{
		// Relies on the cached handle only, so getClassInstanceHandle(true) must have run first.
		return getClassInstanceHandle().isAbstract();

	} // isAbstract

	/********************************************************************************/

	public boolean isInterface()
	{
		return getClassInstanceHandle().isInterface();

	} // isInterface

	/********************************************************************************/

	public Collection getMethodNames()
	{
		// Collecting into a set collapses overloaded methods to one name.
		Set methodNames = new HashSet();

		ClassInstanceHandle handle = getClassInstanceHandle();

		int k = handle.getMethodCount();

		for (int i = 0; i < k; i++)
		{
			methodNames.add(handle.getMethodName(i));
		} // for i

		return methodNames;

	} // getMethodNames

	public Collection getMethodNames(String className)
	{
		Set methodNames = new HashSet();

		ClassInstanceHandle handle = getClassInstanceHandle(className);

		if (handle == null)
		{
			// An unknown class yields the immutable empty set, whereas a found class yields a new
			// mutable HashSet.
			return Collections.EMPTY_SET;
		}

		int k = handle.getMethodCount();

		for (int i = 0; i < k; i++)
		{
			methodNames.add(handle.getMethodName(i));
		} // for i

		return methodNames;

	} // getMethodNames

	/********************************************************************************/

	public boolean isAssignableFrom(String className)
	{
		// lhs is the named class and rhs this context's class; the result is true when the named
		// class is assignable to this one.
		ClassInstanceHandle lhs = getClassInstanceHandle(className);

		if (lhs == null)
		{
			return false;
		}

		// Uses the cached handle only, so the answer is false until this class's handle has been
		// created, unless className names this class itself.
		ClassInstanceHandle rhs = getClassInstanceHandle();

		if (rhs == null)
		{
			return false;
		}

		return lhs.isAssignableTo(rhs);

	} // isAssignableFrom

	/********************************************************************************/

	public ClassPlan getClassPlan()
	{
		return classPlan;

	} // getClassPlan

	public ClassPlan getClassPlan(boolean create)
	{
		if (classPlan == null && create)
		{
			// A plan is created only when a class instance handle for this class can be obtained;
			// otherwise null is returned and a later call retries.
			ClassInstanceHandle classInstanceHandle = getClassInstanceHandle(true);

			if (classInstanceHandle != null)
			{
				classPlan = new ClassPlan(this);
			} // if

		} // if

		return classPlan;

	} // getClassPlan

	/********************************************************************************/

	public long getSUID()
	{
		ByteCode byteCode = getByteCode();

		if (byteCode == null)
		{
			// Bytes that fail to parse give 0 rather than a computed value.
			return 0L;
		}

		return ByteCodeUtilities.getSUID(byteCode);

	} // getSUID

	/********************************************************************************/

	public String getUniqueFieldNamePrefix()
	{
		ByteCode byteCode = getByteCode();

		if (byteCode == null)
		{
			// Without parsed bytes the prefix is empty.
			return "";
		}

		return ByteCodeUtilities.getUniqueFieldNamePrefix(byteCode);

	} // getUniqueFieldNamePrefix

	/********************************************************************************/

	public String getUniqueMethodNamePrefix()
	{
		ByteCode byteCode = getByteCode();

		if (byteCode == null)
		{
			return "";
		}

		return ByteCodeUtilities.getUniqueMethodNamePrefix(byteCode);

	} // getUniqueMethodNamePrefix

	/********************************************************************************/

	public void setEnabledPlanners(List plans)
	{
		// The list is stored as passed, so later changes by the caller are seen by
		// getEnabledPlanner.
		enabledPlanners = plans;

	} // setEnabledPlanners

	public Planner getEnabledPlanner(Class plannerClass)
	{
		if (enabledPlanners == null)
		{
			return null;
		}

		Planner matchedPlan = null;

		Iterator iterator = enabledPlanners.iterator();

		// Returns the first entry whose runtime class equals plannerClass exactly and that reports
		// enabled; subclasses do not match, null and disabled entries are skipped, and no match
		// gives null.
		while (matchedPlan == null && iterator.hasNext())
		{
			Planner planner = (Planner) iterator.next();

			if (planner != null && plannerClass.equals(planner.getClass()) && planner.isEnabled())
			{
				matchedPlan = planner;
			} // if

		} // while

		return matchedPlan;

	} // getEnabledPlanner

  /********************************************************************************/
  static Class instrumenterContextClassCache;

  /**
   * Wraps the checked ClassNotFoundException in a NoClassDefFoundError carrying it as cause, so
   * the lookup can be used inside a static field initializer.
   */
  static Class classForName(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
    }
  }
} // InstrumenterContext
