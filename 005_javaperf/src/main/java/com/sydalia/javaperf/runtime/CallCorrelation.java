package com.sydalia.javaperf.runtime;

import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.javaperf.trace.TraceListener;
import com.sydalia.javaperf.util.Configuration;
import com.sydalia.javaperf.util.ConfigurationListener;
import com.sydalia.javaperf.util.StringBufferWriter;
import com.sydalia.javaperf.util.SystemConfiguration;

import java.io.PrintWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Instances of this class represent the call correlation (call site)
 * for a method.
 *
 */
public final class CallCorrelation {
	/**
	 * Creates a new call correlation.
	 *
	 * @param callCorrelationHolder the call correlation holder.
	 * @param logging true if the call correlation logging call times and return values.
	 */
	private CallCorrelation(CallCorrelation[] callCorrelationHolder,
			boolean logging) {
		this.callCorrelationHolder = callCorrelationHolder;
		this.logging = logging;
	}

	/**
	 * Creates a new call correlation.
	 *
	 * @param callCorrelationHolder the call correlation holder.
	 * @param instrumentedClassInstanceHandle the instrumented class instance handle for the method executing
	 * 	 in the call correlation.
	 * @param method the method handle for the method executing in the call correlation.
	 * @param callerCallCorrelation the caller call correlation.
	 */
	private CallCorrelation(CallCorrelation[] callCorrelationHolder,
			InstrumentedClassInstanceHandle instrumentedClassInstanceHandle,
			int method, CallCorrelation callerCallCorrelation) {
		this.callCorrelationHolder = callCorrelationHolder;
		this.instrumentedClassInstanceHandle = instrumentedClassInstanceHandle;
		this.method = method;
		call = -1;
		this.callerCallCorrelation = callerCallCorrelation;
	}

	/**
	 * Returns the instrumented class instance handle for the method executing in the call correlation.
	 *
	 * @return the instrumented class instance handle for the method executing in the call correlation.
	 */
	public InstrumentedClassInstanceHandle getInstrumentedClassInstanceHandle() {
		return instrumentedClassInstanceHandle;
	}

	/**
	 * Returns the method handle for the method executing in the call correlation.
	 *
	 * @return the method handle for the method executing in the call correlation.
	 */
	public int getMethod() {
		return method;
	}

	/**
	 * Returns the call of the call correlation.
	 *
	 * @return the call of the call correlation, or -1 if not set.
	 */
	public int getCall() {
		return call;
	}

	/**
	 * Returns the call correlation metric for this call correlation.
	 *
	 * @return the call correlation metric for this call correlation.
	 */
	public CallCorrelationMetric getCallCorrelationMetric() {
		return callCorrelationMetric;
	}

	/**
	 * Returns the called from call correlation.
	 *
	 * @return the called from call correlation (which may be null).
	 */
	public CallCorrelation getCallerCallCorrelation() {
		return callerCallCorrelation;
	}

	/**
	 * Enter a call correlation.
	 *
	 * @param metricsClassHandle the metrics class holding the compiled instrumentation.
	 * @param method the method in which the call correlation is begin made.
	 * @return a call correlation instance holding information needed to compute correlated metrics.
	 */
	public final static CallCorrelation enter(
			MetricsClassHandle metricsClassHandle, int method) {
		try {
			if (metricsClassHandle == null) {
				// A missing metrics class yields the shared sentinel rather than null, so leave()
				// can recognise it and skip all bookkeeping.
				return nullCallCorrelation;
			}
			InstrumentedClassInstanceHandle instrumentedClassInstanceHandle = metricsClassHandle
					.getInstrumentedClassInstanceHandle();
			if (instrumentedClassInstanceHandle == null) {
				return nullCallCorrelation;
			}
			// Each thread keeps a one-slot array whose element is the innermost active
			// correlation; every correlation created on the thread shares this same array so
			// leave() can pop without consulting the thread local again.
			CallCorrelation[] callCorrelationHolder = (CallCorrelation[]) threadLocal
					.get();
			if (callCorrelationHolder == null) {
				callCorrelationHolder = new CallCorrelation[1];
				threadLocal.set(callCorrelationHolder);
			}
			// The holder slot acts as the top of a per-thread stack linked through
			// callerCallCorrelation; null here means this is the outermost instrumented call on
			// the thread.
			CallCorrelation callerCallCorrelation = callCorrelationHolder[0];
			CallCorrelation calleeCallCorrelation = null;
			if (callerCallCorrelation == null) {
				// An outermost correlation has no caller, so no caller-to-callee metric exists for
				// it and callCorrelationMetric stays null.
				calleeCallCorrelation = new CallCorrelation(callCorrelationHolder,
						instrumentedClassInstanceHandle, method, null);
			} else {
				// reuse the cached callee of the caller when there is one
				calleeCallCorrelation = callerCallCorrelation.calleeCallCorrelation;
				if (calleeCallCorrelation == null) {
					calleeCallCorrelation = new CallCorrelation(
							callCorrelationHolder,
							instrumentedClassInstanceHandle, method,
							callerCallCorrelation);
					callerCallCorrelation.calleeCallCorrelation = calleeCallCorrelation;
				} else {
					calleeCallCorrelation.instrumentedClassInstanceHandle = instrumentedClassInstanceHandle;
					calleeCallCorrelation.method = method;
					// Reused callees must drop the call value left by their previous use, matching
					// the -1 set by the constructor.
					calleeCallCorrelation.call = -1;
				}
				ClassHandle calleeClassHandle = instrumentedClassInstanceHandle
						.getClassHandle();
				int calleeMethod = instrumentedClassInstanceHandle
						.getMethodInClassHandle(method);
				// The metric is looked up from the caller's point of view, keyed by the caller's
				// method and call against the callee class and method, and its invocation count is
				// incremented by this call.
				CallCorrelationMetric callCorrelationMetric = callerCallCorrelation.instrumentedClassInstanceHandle
						.getCallCorrelationMetricAndPreInvoke(
								callerCallCorrelation.method,
								callerCallCorrelation.call, calleeClassHandle,
								calleeMethod, CallType.CORRELATION, true);
				calleeCallCorrelation.callCorrelationMetric = callCorrelationMetric;
			}
			// Pushing only after the metric lookup succeeds means an exception above leaves the
			// thread's stack untouched.
			callCorrelationHolder[0] = calleeCallCorrelation;
			return calleeCallCorrelation;
		} catch (Throwable throwable) {
			trace.log(TraceLevel.ERROR, "unexpected", throwable);
			return nullCallCorrelation;
		}
	}

	/**
	 * Leave a call correlation.
	 *
	 * @param calleeCallCorrelation the call correlation whose metrics are being measure.
	 * @param start the inclusive start time of the call correlation.
	 */
	public static void leave(CallCorrelation calleeCallCorrelation, int start) {
		// Both null and the sentinel mean enter() did no bookkeeping, so there is nothing to time
		// or pop.
		if (calleeCallCorrelation == null
				|| calleeCallCorrelation == nullCallCorrelation) {
			return;
		}
		try {
			CallCorrelationMetric callCorrelationMetric = calleeCallCorrelation.callCorrelationMetric;
			if (calleeCallCorrelation.callCorrelationMetric != null) {
				// Elapsed time is added only for nested correlations; outermost ones carry no
				// metric.
				callCorrelationMetric.postInvoke(start);
			}
			CallCorrelation[] callCorrelationHolder = calleeCallCorrelation.callCorrelationHolder;
			// Pops this correlation by restoring its caller as the thread's current one;
			// unbalanced enter/leave pairs would leave the stack pointing at a stale depth.
			callCorrelationHolder[0] = calleeCallCorrelation.callerCallCorrelation;
		} catch (Throwable throwable) {
			trace.log(TraceLevel.ERROR, "unexpected", throwable);
		}
	}

	/**
	 * Returns the call correlation metric for reflection for a given caller.
	 *
	 * @param metricsClassHandle the metrics class holding the compiled instrumentation.
	 * @param callerMethod the method in which the call correlation is begin made.
	 * @param callerCall the call correlation in which this reflected call is being made.
	 * @param constructorClass class declaring the constructor.
	 * @return a CallCorrelationMetric instance holding the result,
	 *   or null if no such call correlation metric exists.
	 */
	public static CallCorrelationMetric newInstance(
			MetricsClassHandle metricsClassHandle, int callerMethod,
			int callerCall, Class constructorClass) {
		if (metricsClassHandle == null) {
			return null;
		}
		try {
			InstrumentedClassInstanceHandle callerInstrumentedClassInstanceHandle = metricsClassHandle
					.getInstrumentedClassInstanceHandle();
			if (callerInstrumentedClassInstanceHandle == null) {
				return null;
			}
			// Reflective calls are resolved by class name through the handle manager, so a class
			// it cannot supply yields null and the call is simply not measured.
			ClassHandle calleeClassHandle = HandleManager.getInstance()
					.getClassHandle(constructorClass.getName(), true);
			if (calleeClassHandle == null) {
				return null;
			}
			// Class.newInstance always runs the no-argument constructor, hence the fixed name and
			// the descriptor "()V".
			int calleeMethod = calleeClassHandle.getMethod("<init>", "()V",
					true);
			if (calleeMethod < 0) {
				return null;
			}
			CallCorrelationMetric callCorrelationMetric = callerInstrumentedClassInstanceHandle
					.getCallCorrelationMetric(callerMethod, callerCall,
							calleeClassHandle, calleeMethod,
							CallType.REFLECTION, true);
			// Counting happens here so the caller only has to pass the returned metric to
			// postInvoke(); a null result makes postInvoke() a no-op.
			if (callCorrelationMetric != null) {
				callCorrelationMetric.preInvoke();
			}
			return callCorrelationMetric;
		} catch (Throwable throwable) {
			trace.log(TraceLevel.ERROR, "unexpected", throwable);
			return null;
		}
	}

	/**
	 * Returns the call correlation metric for reflection for a given caller.
	 *
	 * @param metricsClassHandle the metrics class holding the compiled instrumentation.
	 * @param method the method in which the call correlation is begin made.
	 * @param call the call correlation in which this reflected call is being made.
	 * @param constructor constructor being invoked.
	 * @param arguments the arguments to the call.
	 * @return a CallCorrelationMetric instance holding the result,
	 *   or null if no such call correlation metric exists.
	 */
	public static CallCorrelationMetric newInstance(
			MetricsClassHandle metricsClassHandle, int method, int call,
			Constructor constructor, Object[] arguments) {
		if (metricsClassHandle == null) {
			return null;
		}
		try {
			InstrumentedClassInstanceHandle instrumentedClassInstanceHandle = metricsClassHandle
					.getInstrumentedClassInstanceHandle();
			if (instrumentedClassInstanceHandle == null) {
				return null;
			}
			ClassHandle calleeClassHandle = HandleManager.getInstance()
					.getClassHandle(
							constructor.getDeclaringClass().getName(), true);
			if (calleeClassHandle == null) {
				return null;
			}
			// Constructors are registered under "<init>" with a void return, so the descriptor is
			// built with void.class; for example (int, String) gives "(ILjava/lang/String;)V".
			int calleeMethod = calleeClassHandle.getMethod("<init>",
					toInternalFormat(void.class,
							constructor.getParameterTypes()), true);
			if (calleeMethod < 0) {
				return null;
			}
			CallCorrelationMetric callCorrelationMetric = instrumentedClassInstanceHandle
					.getCallCorrelationMetric(method, call, calleeClassHandle,
							calleeMethod, CallType.REFLECTION, true);
			if (callCorrelationMetric != null) {
				callCorrelationMetric.preInvoke();
			}
			return callCorrelationMetric;
		} catch (Throwable throwable) {
			trace.log(TraceLevel.ERROR, "unexpected", throwable);
			return null;
		}
	}

	/**
	 * Returns the call correlation metric for reflection for a given caller.
	 *
	 * @param metricsClassHandle the metrics class holding the compiled instrumentation.
	 * @param method the method in the which the call correlation is begin made.
	 * @param call the call correlation in this reflected call is being made.
	 * @param target the method being invoked.
	 * @param receiver reflected call receiver.
	 * @param arguments the reflected call arguments.
	 * @return a CallCorrelationMetric instance holding the result,
	 *   or null if no such call correlation metric exists.
	 */
	public static CallCorrelationMetric invoke(
			MetricsClassHandle metricsClassHandle, int method, int call,
			Method target, Object receiver, Object[] arguments) {
		if (metricsClassHandle == null) {
			return null;
		}
		try {
			InstrumentedClassInstanceHandle instrumentedClassInstanceHandle = metricsClassHandle
					.getInstrumentedClassInstanceHandle();
			if (instrumentedClassInstanceHandle == null) {
				return null;
			}
			ClassHandle calleeClassHandle = HandleManager.getInstance()
					.getClassHandle(target.getDeclaringClass().getName(), true);
			if (calleeClassHandle == null) {
				return null;
			}
			// Methods are matched by name plus full descriptor, so overloads resolve to distinct
			// handles.
			int calleeMethod = calleeClassHandle.getMethod(target.getName(),
					toInternalFormat(target.getReturnType(),
							target.getParameterTypes()), true);
			if (calleeMethod < 0) {
				return null;
			}
			CallCorrelationMetric callCorrelationMetric = instrumentedClassInstanceHandle
					.getCallCorrelationMetric(method, call, calleeClassHandle,
							calleeMethod, CallType.REFLECTION, true);
			if (callCorrelationMetric != null) {
				callCorrelationMetric.preInvoke();
			}
			return callCorrelationMetric;
		} catch (Throwable throwable) {
			trace.log(TraceLevel.ERROR, "unexpected", throwable);
			return null;
		}
	}

	/**
	 * Post-invoke metric computation for reflected call correlation.
	 *
	 * @param callCorrelationMetric reflected metric measurements.
	 * @param start the inclusive start time of the call correlation.
	 */
	public static void postInvoke(
			CallCorrelationMetric callCorrelationMetric, int start) {
		if (callCorrelationMetric == null) {
			return;
		}
		try {
			// The level is checked first so the argument array and boxing are skipped when verbose
			// tracing is off.
			if (trace.isTraceLevelEnabled(TraceLevel.VERBOSE)) {
				trace.log(TraceLevel.VERBOSE, "postInvoke", new Object[] {
						callCorrelationMetric, new Integer(start) });
			}
			callCorrelationMetric.postInvoke(start);
		} catch (Throwable throwable) {
			trace.log(TraceLevel.ERROR, "unexpected", throwable);
		}
	}

	/**
	 * Returns signature in internal format of a given return type
	 * and list of parameter types.
	 *
	 * @param returnType the return type.
	 * @param parameterTypes the list of parameter types.
	 * @return the method signature.
	 */
	public static String toInternalFormat(Class returnType,
			Class[] parameterTypes) {
		StringBuffer stringBuffer = new StringBuffer();
		stringBuffer.append("(");
		// A null parameter array is treated as no parameters, giving "()" followed by the return
		// type.
		int parametersCount = parameterTypes != null ? parameterTypes.length
				: 0;
		for (int i = 0; i < parametersCount; i++) {
			toInternalFormat(parameterTypes[i], stringBuffer);
		}
		stringBuffer.append(")");
		toInternalFormat(returnType, stringBuffer);
		return String.valueOf(stringBuffer);
	}

	/**
	 * Returns the internal format of a given class.
	 *
	 * @param clazz the class for which to return the internal format.
	 * @return the internal format of the class.
	 */
	public static String toInternalFormat(Class clazz) {
		StringBuffer stringBuffer = new StringBuffer();
		toInternalFormat(clazz, stringBuffer);
		return String.valueOf(stringBuffer);
	}

	/**
	 * Generate the internal format of a given class.
	 *
	 * @param clazz the class for which to generate the internal format.
	 * @param stringBuffer the StringBuffer to which to append the internal format.
	 */
	private static void toInternalFormat(Class clazz, StringBuffer stringBuffer) {
		// Each array dimension contributes one "["; for example String[][] becomes
		// "[[Ljava/lang/String;".
		while (clazz.isArray()) {
			stringBuffer.append("[");
			clazz = clazz.getComponentType();
		}
		if (!clazz.isPrimitive()) {
			stringBuffer.append("L");
			// Reference types use their binary name with dots replaced by slashes; nested classes
			// keep their "$" separator from getName().
			stringBuffer.append(clazz.getName().replace('.', '/'));
			stringBuffer.append(";");
		} else {
			// Primitives, including void, map to single-letter codes from internalFormatMap; a
			// primitive not in the map appends nothing.
			String internalFormat = (String) internalFormatMap.get(clazz);
			if (internalFormat != null) {
				stringBuffer.append(internalFormat);
			}
		}
	}

	/**
	 * Returns a descriptive String representation of this call correlation.
	 *
	 * @return a descriptive String representation of this call correlation.
	 */
	public String toString() {
		StringBufferWriter stringBufferWriter = new StringBufferWriter();
		dumpOn(stringBufferWriter, "");
		return stringBufferWriter.toString();
	}

	/**
	 * Returns a descriptive String representation of this call correlation.
	 *
	 * @param indentation the String of blanks to indent the label.
	 * @return a descriptive String representation of this call correlation.
	 */
	public String toString(StringBuffer separatorStringBuffer, String indentation) {
		StringBufferWriter stringBufferWriter = new StringBufferWriter(
				separatorStringBuffer);
		dumpOn(stringBufferWriter, indentation);
		return stringBufferWriter.toString();
	}

	/**
	 * Dump a descriptive String representation of this call correlation onto a given stream.
	 *
	 * @param printWriter the stream on which to dump the representation.
	 */
	public void dumpOn(PrintWriter printWriter) {
		dumpOn(printWriter, "");
	}

	/**
	 * Dump a descriptive String representation of this call correlation onto a given stream.
	 *
	 * @param printWriter the stream on which to dump the representation.
	 * @param indentation the String of blanks to indent the label.
	 */
	public void dumpOn(PrintWriter printWriter, String indentation) {
		// The caller chain is printed recursively with growing indentation, outermost caller last.
		String nextIndentation = "  " + indentation;
		// Calling this on one of the static sentinel instances fails, because they have no
		// instance handle.
		printWriter.print(instrumentedClassInstanceHandle.getClassName());
		printWriter.print(".");
		printWriter.print(instrumentedClassInstanceHandle
				.getMethodName(method));
		printWriter.print(instrumentedClassInstanceHandle
				.getSignature(method));
		if (callerCallCorrelation != null) {
			printWriter.println();
			printWriter.print(nextIndentation);
			printWriter.print("called from ");
			callerCallCorrelation.dumpOn(printWriter, nextIndentation);
			printWriter.println();
		}
	}

	/**
	 * Returns true if FastThreadLocal is available.
	 * 
	 * @return true if FastThreadLocal is available.
	 */
	private final static boolean isFastThreadLocalAvailable() {
		return false;
	}

	/**
	 * Handle configuration change.
	 */
	private final static void configurationChanged() {
		try {
			SystemConfiguration systemConfiguration = SystemConfiguration
					.getInstance();
			String threadLocalStrategyString = systemConfiguration.getProperty(
					"indepth.j2ee.runtime.callCorrelation.threadLocal.strategy",
					"<fast>");
			// Only the exact value "<java>" forces the standard ThreadLocal; any other value,
			// including the default "<fast>", uses the fast variant only if it is available.
			if ("<java>".equals(threadLocalStrategyString)) {
				useFastThreadLocal = false;
			} else {
				useFastThreadLocal = fastThreadLocalAvailable;
			}
			trace.log(TraceLevel.DEBUG, "data", new Object[] {
					"fastThreadLocalAvailable",
					new Boolean(fastThreadLocalAvailable) });
			trace.log(TraceLevel.DEBUG, "data", new Object[] {
					"useFastThreadLocal", new Boolean(useFastThreadLocal) });
		} catch (Throwable throwable) {
			trace.log(TraceLevel.ERROR, "unexpected", throwable);
		}
	}

	/**
	 * True if the call correlation is logging call times and return values.
	 */
	public boolean logging;

	/**
	 * Call correlation.
	 */
	public int call;

	/**
	 * Call correlation holder.
	 */
	private final CallCorrelation[] callCorrelationHolder;

	/**
	 * Instrumented class instance handle.
	 */
	private InstrumentedClassInstanceHandle instrumentedClassInstanceHandle;

	/**
	 * Method handle.
	 */
	private int method;

	/**
	 * Caller call correlation.
	 */
	private CallCorrelation callerCallCorrelation;

	/**
	 * Callee call correlation.
	 */
	private CallCorrelation calleeCallCorrelation;

	/**
	 * Call correlation metric.
	 */
	private CallCorrelationMetric callCorrelationMetric;

	/**
	 * Per-thread holder of the current call correlation.
	 */
	private final static ThreadLocal threadLocal = new ThreadLocal();

	/**
	 * The map from primitive types to internal format signatures.
	 */
	private final static Map internalFormatMap = new HashMap();

	/**
	 * Trace level verbose enabled.
	 */
	private static boolean verbose;

	/**
	 * An instance that represents a null call correlation whose logging flag is off.
	 */
	public static CallCorrelation nullCallCorrelation;

	/**
	 * An instance that represents a call correlation whose logging flag is on.
	 */
	public static CallCorrelation loggingOnCallCorrelation;

	/**
	 * An instance that represents a call correlation whose logging flag is off.
	 */
	public static CallCorrelation loggingOffCallCorrelation;

	/**
	 * Trace instance.
	 */
	private final static Trace trace = Trace.getInstance(CallCorrelation.class);

	/**
	 * True if FastThreadLolcal is available.
	 */
	private final static boolean fastThreadLocalAvailable = isFastThreadLocalAvailable();

	/**
	 * True if FastThreadLocal should be used.
	 */
	private static boolean useFastThreadLocal = fastThreadLocalAvailable;

	/**
	 * Static initialization shared by all call correlations.
	 */
	static {
		// Sentinels are built with a null holder; enter() and leave() identify nullCallCorrelation
		// by reference, so it must never be pushed onto a thread's stack.
		nullCallCorrelation = new CallCorrelation(null, false);
		loggingOnCallCorrelation = new CallCorrelation(null, true);
		loggingOffCallCorrelation = new CallCorrelation(null, false);
		verbose = trace.isTraceLevelEnabled(TraceLevel.VERBOSE);
		// The verbose flag is cached and refreshed on every trace change so it stays in step with
		// the trace level.
		trace.addTraceListener(new TraceListener() {
			public void traceChanged(Trace trace) {
				verbose = trace.isTraceLevelEnabled(TraceLevel.VERBOSE);
			}
		});
		trace.log(TraceLevel.DEBUG, "data", new Object[] {
				"fastThreadLocalAvailable",
				new Boolean(fastThreadLocalAvailable) });
		// These are the standard JVM descriptor codes for primitive types and void;
		// toInternalFormat depends on this map being filled before first use.
		internalFormatMap.put(Boolean.TYPE, "Z");
		internalFormatMap.put(Byte.TYPE, "B");
		internalFormatMap.put(Character.TYPE, "C");
		internalFormatMap.put(Double.TYPE, "D");
		internalFormatMap.put(Float.TYPE, "F");
		internalFormatMap.put(Integer.TYPE, "I");
		internalFormatMap.put(Long.TYPE, "J");
		internalFormatMap.put(Short.TYPE, "S");
		internalFormatMap.put(Void.TYPE, "V");
		try {
			SystemConfiguration.getInstance().addConfigurationListener(
					new ConfigurationListener() {
						public void configurationChanged(
								Configuration configuration) {
							CallCorrelation.configurationChanged();
						}
					});
			// Applies the current configuration once at class load, since the listener fires only
			// on later changes.
			configurationChanged();
		} catch (Throwable throwable) {
			trace.log(TraceLevel.ERROR, "unexpected", throwable);
		}
	}
}
