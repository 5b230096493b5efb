/*
 * Serves profiling requests against the handle registry of the JVM it runs in. It walks
 * HandleManager's class handles and their instrumented class instances to stream per-instance
 * profile data, to say whether a method is instrumented, and to switch callee or caller
 * conditionals on or off for methods whose "class.method+signature" text matches the given
 * patterns. dump writes a serialized header and then pulls each record through
 * getClassInstanceData's listener callbacks, so the two methods cooperate through that listener.
 * Trace level flags are cached in static fields, and a listener registered once in the static
 * block keeps them current.
 */
package com.sydalia.javaperf.runtime.plugin;

import com.sydalia.javaperf.lib.io.OutputStreamUtilities;
import com.sydalia.javaperf.lib.io.WriterUtilities;
import com.sydalia.javaperf.runtime.CalleeConditionalType;
import com.sydalia.javaperf.runtime.CallerConditionalType;
import com.sydalia.javaperf.runtime.ClassHandle;
import com.sydalia.javaperf.runtime.ClassInstanceData;
import com.sydalia.javaperf.runtime.ClassInstanceDataCursor;
import com.sydalia.javaperf.runtime.ClassInstanceHandle;
import com.sydalia.javaperf.runtime.ClientType;
import com.sydalia.javaperf.runtime.HandleManager;
import com.sydalia.javaperf.runtime.InstrumentationSet;
import com.sydalia.javaperf.runtime.InstrumentedClassInstanceHandle;
import com.sydalia.javaperf.runtime.MetricsClassHandle;
import com.sydalia.javaperf.runtime.RuntimeAgent;
import com.sydalia.javaperf.runtime.RuntimeAgentCommand;
import com.sydalia.javaperf.runtime.util.Unsafe;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.javaperf.trace.TraceListener;
import com.sydalia.javaperf.util.ConfigManager;
import com.sydalia.javaperf.util.Pattern;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.lang.ref.Reference;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.Iterator;

/**
 * Every public operation here catches its own Throwables and logs them, except execute and dumpOn,
 * so callers are not told of failures by exceptions.
 */
class LocalRuntimeAgent extends AbstractRuntimeAgent {
	/**
	 * The Class is looked up through classForName and cached in agentClass. Because agentClass is
	 * declared at the end with no initializer, the value stored here is not reset by the rest of
	 * static initialisation.
	 */
	private static final Trace trace = Trace.getInstance(LocalRuntimeAgent.agentClass == null ? LocalRuntimeAgent.agentClass = classForName("com.sydalia.javaperf.runtime.plugin.LocalRuntimeAgent") : LocalRuntimeAgent.agentClass);
	/**
	 * These flags are read on every logging branch so that disabled levels cost only a field read.
	 * The listener below rewrites them whenever the trace configuration changes.
	 */
	private static boolean debug = trace.isTraceLevelEnabled(TraceLevel.DEBUG);
	private static boolean verbose = trace.isTraceLevelEnabled(TraceLevel.VERBOSE);
	private static boolean diagnostic = trace.isTraceLevelEnabled(TraceLevel.DIAGNOSTIC);

	static {
		// Registered once when the class initialises. Without it the three flags would keep the
		// levels in force at class load time.
		trace.addTraceListener(new TraceListener() {
			public void traceChanged(Trace trace) {
				debug = trace.isTraceLevelEnabled(TraceLevel.DEBUG);
				verbose = trace.isTraceLevelEnabled(TraceLevel.VERBOSE);
				diagnostic = trace.isTraceLevelEnabled(TraceLevel.DIAGNOSTIC);
			}
		});
	}

	/**
	 * Creates a <code>LocalRuntimeAgent</code>.
	 * 
	 * @param clientType
	 */
	LocalRuntimeAgent(
		ClientType clientType
	) {
		super(clientType);
	}

	/**
	 * Performs a dump.
	 * 
	 * @param file
	 */
	public void dump(
		File file
	) {
		// Taken before the file is opened, so it marks when the dump was requested rather than
		// when writing finished.
		long timestamp = System.currentTimeMillis();
		FileOutputStream fileOut = null;
		ObjectOutputStream out = null;
		boolean failed = false;
		try {
			// FileOutputStream truncates an existing file, so each dump replaces any earlier one
			// at the same path.
			fileOut = new FileOutputStream(file);
			out = new ObjectOutputStream(fileOut);
			// The stream starts with a single null. The entries after it are each written as three
			// objects: a name, the Class of the value, and the value.
			out.writeObject(null);
			out.writeObject("timestamp");
			out.writeObject(longClass == null ? longClass = classForName("java.lang.Long") : longClass);
			out.writeObject(new Long(timestamp));
			try {
				// A failed host lookup drops only the hostName entry, and the dump goes on with
				// the annotation.
				String hostName = InetAddress.getLocalHost().getHostName();
				out.writeObject("hostName");
				out.writeObject(stringClass == null ? stringClass = classForName("java.lang.String") : stringClass);
				out.writeObject(hostName);
			} catch (Throwable ignored) {
				trace.log(TraceLevel.WARNING, "ignored", ignored);
			}
			out.writeObject("annotation");
			out.writeObject(stringClass == null ? stringClass = classForName("java.lang.String") : stringClass);
			out.writeObject("Collected via exit hook.");
			// The value for this entry is not a List object. It is the run of ClassInstanceData
			// records written by the listener below, and the two nulls after the loop end that
			// run.
			out.writeObject("classInstanceData");
			out.writeObject(listClass == null ? listClass = classForName("java.util.List") : listClass);
			final ObjectOutputStream fout = out;
			// This is a one-element array because the anonymous listener can only capture final
			// locals. It keeps only the first failure, so later failures are logged but cannot
			// overwrite it.
			final Throwable[] writeFailure = new Throwable[1];
			// getClassInstanceData logs and swallows any Throwable itself. A write error inside
			// the callback therefore reaches this method only through writeFailure.
			getClassInstanceData(new RuntimeAgent.GetClassInstanceDataListener() {
				public void receivedClassInstanceDataCount(
					int count
				) {
				}
	
				public void receivedClassInstanceData(
					ClassInstanceData data
				) {
					// A record that cannot be written leaves the stream unreadable, so the failure is
					// logged and kept to fail the dump.
					try {
						fout.writeObject(data);
					} catch (Throwable ignored) {
						trace.log(TraceLevel.WARNING, "ignored", ignored);
						if (writeFailure[0] == null)
							writeFailure[0] = ignored;
					}
				}
			});
			// Rethrowing sends the failure to the outer catch, which marks the dump failed so the
			// finally block deletes the partial file.
			if (writeFailure[0] != null)
				throw writeFailure[0];
			// Two nulls follow the last record: one ends the record run and one ends the stream. A
			// dump with zero instrumented instances writes "classInstanceData", the List class,
			// and then these two nulls directly.
			out.writeObject(null);
			out.writeObject(null);
			out.flush();
		} catch (Throwable ignored) {
			trace.log(TraceLevel.WARNING, "ignored", ignored);
			// This is the only place failed becomes true, so a dump is deleted only after an
			// exception has escaped the write sequence.
			failed = true;
		} finally {
			// The object stream is closed before the file stream, and both closes are attempted
			// even if the dump failed part way. A failed dump is deleted, as it might be corrupt.
			OutputStreamUtilities.close(out);
			OutputStreamUtilities.close(fileOut);
			if (failed)
				file.delete();
		}
	}

	/**
	 * Gathers data for all instrumented class instances.
	 */
	public void getClassInstanceData(
		RuntimeAgent.GetClassInstanceDataListener listener
	) {
		// Declared outside the try so the finally block can close whatever cursor was obtained,
		// even after an exception part way through.
		ClassInstanceDataCursor cursor = null;
		try {
			if (debug) {
				trace.log(TraceLevel.DEBUG, "data", new Object[] { "getClassInstanceData", "listener", listener } );
			}
			// Count the instrumented class instances.
			cursor = HandleManager.getInstance().getClassInstanceDataCursor();
			// The first pass only counts, so the listener learns the total before receiving any
			// record. For example, a cursor holding five instances of which three are instrumented
			// reports 3, and then three records follow.
			int n = 0;
			while (cursor.next()) {
				if (cursor.getInstrumentedClassInstanceHandle() != null) {
					n++;
				}
			}
			if (debug) {
				trace.log(TraceLevel.DEBUG, "data", new Object[] { "getClassInstanceData", "n", String.valueOf(n) } );
			}
			if (listener != null) {
				listener.receivedClassInstanceDataCount(n);
			}
			// Traverse the runtime sending profile data as we go.
			cursor.reset();
			while (cursor.next()) {
				// This uses the same filter as the counting pass, so the number of records
				// delivered matches the count sent earlier, unless the registry changes between
				// the two passes.
				if (cursor.getInstrumentedClassInstanceHandle() == null) {
					continue;
				}
				ClassInstanceData data = cursor.getClassInstanceData();
				if (listener != null) {
					listener.receivedClassInstanceData(data);
				}
				// Diagnostic level logs the whole record. Verbose level logs only its class name,
				// and a null record is logged as null.
				if (diagnostic) {
					trace.log(TraceLevel.DIAGNOSTIC, "data", new Object[] { "getClassInstanceData", "data", data } );
				} else if (verbose) {
					trace.log(TraceLevel.VERBOSE, "data", new Object[] { "getClassInstanceData", "data", data!=null?data.getClassName():null } );
				}
			}
		} catch (Throwable unexpected) {
			// A failure here stops the traversal silently for the caller. The listener may already
			// have received the count and some of the records.
			trace.log(TraceLevel.ERROR, "unexpected", unexpected);
		} finally {
			// Done with the cursor.
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Determines if a given method is instrumented.
	 * 
	 * @param methodName
	 * 
	 * @return <code>true</code> if the method is instrumented, otherwise
	 * <code>false</code>.
	 */
	public boolean isInstrumented(
		String methodName
	) {
		try {
			if (debug) {
				trace.log(TraceLevel.DEBUG, "data", new Object[] { "isInstrumented", "methodName", methodName } );
			}
			HandleManager handleManager = HandleManager.getInstance();
			// The class name stays empty when the argument contains no dot, and the empty name is
			// then passed to getClassHandle.
			String className = "";
			String signature = null;
			// Splits "pkg.Cls.meth(sig)" into three parts. For example, "com.a.B.run(I)V" gives
			// signature "(I)V" and leaves "com.a.B.run". The lastIndexOf step then gives className
			// "com.a.B" and methodName "run". With no "(" the signature stays null and any
			// signature matches.
			int i = methodName.indexOf("(");
			if (i >= 0) {
				signature = methodName.substring(i);
				methodName = methodName.substring(0, i);
			}
			// The last dot is searched only after the signature has been cut off, so dots inside
			// the signature cannot move the class/method split.
			i = methodName.lastIndexOf(".");
			if (i >= 0) {
				className = methodName.substring(0, i);
				methodName = methodName.substring(i + 1);
			}
			if (debug) {
				trace.log(TraceLevel.DEBUG, "data", new Object[] { "isInstrumented", "className", className, "methodName", methodName, "signature", signature } );
			}
			ClassHandle classHandle = handleManager.getClassHandle(className, false);
			if (debug) {
				trace.log(TraceLevel.DEBUG, "data", new Object[] { "isInstrumented", "classHandle", classHandle != null ? classHandle.getClassName() : null } );
			}
			// An unknown class answers false without scanning.
			if (classHandle == null) {
				return false;
			}
			// Every live instance of the class is scanned. The first method whose name and
			// signature match and that has a non-empty InstrumentationSet returns true. Matching
			// methods with a null or empty set do not end the search.
			for (Iterator iterator = classHandle.getClassInstanceHandles().iterator(); iterator.hasNext(); ) {
				// The class handle holds its instances through References; null or cleared ones are skipped.
				Reference classInstanceHandleRef = (Reference)iterator.next();
				ClassInstanceHandle classInstanceHandle = classInstanceHandleRef == null ? null : (ClassInstanceHandle)classInstanceHandleRef.get();
				InstrumentedClassInstanceHandle instrumentedHandle = classInstanceHandle == null ? null : classInstanceHandle.getInstrumentedClassInstanceHandle();
				if (instrumentedHandle == null) {
					continue;
				}
				for (int j = 0, n = instrumentedHandle.getMethodCount(); j < n; j++) {
					if (methodName.equals(instrumentedHandle.getMethodName(j)) && (signature == null || signature.equals(instrumentedHandle.getSignature(j)))) {
						InstrumentationSet instrumentation = instrumentedHandle.getInstrumentationSet(j);
						if (debug) {
							trace.log(TraceLevel.DEBUG, "data", new Object[] { "isInstrumented", "methodName", instrumentedHandle.getMethodName(j), "signature", instrumentedHandle.getSignature(j), "instrumentation", instrumentation } );
						}
						if (instrumentation != null && instrumentation.size() > 0) {
							return true;
						}
					}
				}
			}
			return false;
		} catch (Throwable unexpected) {
			trace.log(TraceLevel.ERROR, "unexpected", unexpected);
			// Any failure, including a null methodName, answers false instead of propagating.
			return false;
		}
	}

	/**
	 * Performs a thread dump.
	 */
	public void generateThreadDump() {
		try {
			if (debug) {
				trace.log(TraceLevel.DEBUG, "data", new Object[] { "generateThreadDump" } );
			}
			Unsafe.generateThreadDump();
		} catch (Throwable unexpected) {
			trace.log(TraceLevel.ERROR, "unexpected", unexpected);
		}
	}

	/**
	 * Performs a HandleManager dump.
	 */
	public void generateHandleManagerDump() {
		FileWriter out = null;
		try {
			if (debug) {
				trace.log(TraceLevel.DEBUG, "data", new Object[] { "generateHandleManagerDump" } );
			}
			// The file is "precise.dmp" in a "logs" directory that sits beside the global config
			// directory. Each call truncates and rewrites it.
			File logDir = new File(new File(new File(ConfigManager.getGlobalConfigDirectoryName(), ".."), "logs"), "precise.dmp");
			out = new FileWriter(logDir);
			PrintWriter printer = new PrintWriter(out);
			HandleManager.getInstance().dumpOn(printer);
			// The flush is needed because only the underlying FileWriter is closed in the finally
			// block. Text buffered in the PrintWriter would otherwise be lost.
			printer.flush();
		} catch (Throwable unexpected) {
			trace.log(TraceLevel.ERROR, "unexpected", unexpected);
		} finally {
			WriterUtilities.close(out);
		}
	}
	
	/**
	 * Sets the callee conditional enabled.
	 * 
	 * @param methodPatterns
	 * @param type
	 * @param enabled
	 * @param listener
	 */
	public void setCalleeConditionalEnabled(
		Pattern[] methodPatterns,
		CalleeConditionalType type,
		boolean enabled,
		RuntimeAgent.SetCalleeConditionalEnabledListener1 listener
	) {
		// Turn on/off the metrics.
		try {
			if (debug) {
				if (methodPatterns != null) {
					trace.log(TraceLevel.DEBUG, "data", new Object[] { "setCalleeConditionalEnabled", "type", type, "enabled", String.valueOf(enabled), "listener", String.valueOf(listener) } );
				} else {
					trace.log(TraceLevel.DEBUG, "data", new Object[] { "setCalleeConditionalEnabled", "type", type, "enabled", String.valueOf(enabled), "listener", String.valueOf(listener), "methodPatterns", null } );
				}
				if (verbose && methodPatterns != null) {
					for (Iterator iterator = Arrays.asList(methodPatterns).iterator(); iterator.hasNext(); ) {
						trace.log(TraceLevel.VERBOSE, "data", new Object[] { "setCalleeConditionalEnabled", "methodPattern", (Pattern)iterator.next() } );
					}
				}
			}
			// A null array and an empty array both give zero. Zero means every instrumented method
			// is changed and the default conditional is updated as well.
			final int methodPatternCount = methodPatterns != null ? methodPatterns.length : 0;
			// HandleManager before MetricsClassHandle, the order of HandleManager's own class
			// initialisation, which the agent's start may be running on another thread: the other
			// order deadlocks with it.
			final HandleManager handleManager = HandleManager.getInstance();
			// Only a request without patterns changes the default held by MetricsClassHandle. A
			// pattern-limited request touches just the matching existing methods.
			if (methodPatternCount == 0) {
				MetricsClassHandle.setDefaultConditional(type, enabled);
			}
			// A two-slot buffer that setConditionalEnabled fills. It is reused for every method,
			// so it holds only the results of the latest call. This overload reports
			// isConditionalEnabled to its listener instead of reading it.
			final int[] status = new int[2];
			for (Iterator iterator1 = handleManager.getClassHandles().iterator(); iterator1.hasNext(); ) {
				ClassHandle classHandle = (ClassHandle)iterator1.next();
				for (Iterator iterator2 = classHandle.getClassInstanceHandles().iterator(); iterator2.hasNext(); ) {
					// The class handle holds its instances through References, so null entries and
					// cleared references are skipped before use.
					Reference classInstanceHandleRef = (Reference)iterator2.next();
					if (classInstanceHandleRef == null) {
						continue;
					}
					ClassInstanceHandle classInstanceHandle = (ClassInstanceHandle)classInstanceHandleRef.get();
					if (classInstanceHandle == null) {
						continue;
					}
					InstrumentedClassInstanceHandle instrumentedClassInstanceHandle = classInstanceHandle.getInstrumentedClassInstanceHandle();
					if (instrumentedClassInstanceHandle == null) {
						continue;
					}
					String className = instrumentedClassInstanceHandle.getClassName();
					if (diagnostic) {
						trace.log(TraceLevel.DIAGNOSTIC, "data", new Object[] { "setCalleeConditionalEnabled", "className", className } );
					}
					for (int j = 0, n = instrumentedClassInstanceHandle.getMethodCount(); j < n; j++) {
						final String methodName = instrumentedClassInstanceHandle.getMethodName(j);
						final String signature = instrumentedClassInstanceHandle.getSignature(j);
						if (diagnostic) {
							trace.log(TraceLevel.DIAGNOSTIC, "data", new Object[] { "setCalleeConditionalEnabled", "className", className, "methodName", methodName, "signature", signature } );
						}
						// The method is matched as one string. For example, "com.a.B" + "." +
						// "run" + "(I)V" gives "com.a.B.run(I)V", and each pattern is tested
						// against that.
						String nameMatcher = className + "." + methodName + signature;
						// With patterns present, a method is changed if any one pattern matches
						// it. The other patterns are not consulted after the first hit.
						if (methodPatternCount != 0 && matches(methodPatterns, 0, methodPatternCount, nameMatcher) < 0) {
							continue;
						}
						// The change is made per method index j on this instance, so another live
						// instance of the same class is changed separately when the loop reaches
						// it.
						instrumentedClassInstanceHandle.setConditionalEnabled(j, type, enabled, getClientType(), status);
						if (listener != null) {
							listener.receivedMethodData(
								className,
								methodName,
								signature,
								instrumentedClassInstanceHandle.isConditionalEnabled(j, type)
							);
						}
						if (verbose) {
							trace.log(TraceLevel.VERBOSE, "data", new Object[] { "setCalleeConditionalEnabled", "className", className, "methodName", methodName, "signature", signature, "state", String.valueOf(instrumentedClassInstanceHandle.isConditionalEnabled(j, type)) } );
						}
					}
				}
			}
		} catch (Throwable unexpected) {
			trace.log(TraceLevel.ERROR, "unexpected", unexpected);
		}
	}
	
	/**
	 * Sets the callee conditional enabled.
	 * 
	 * @param methodPatterns
	 * @param type
	 * @param enabled
	 * @param listener
	 */
	public void setCalleeConditionalEnabled(
		Pattern[] methodPatterns,
		CalleeConditionalType type,
		boolean enabled,
		RuntimeAgent.SetCalleeConditionalEnabledListener2 listener
	) {
		// Turn on/off the metrics.
		try {
			if (debug) {
				if (methodPatterns != null) {
					trace.log(TraceLevel.DEBUG, "data", new Object[] { "setCalleeConditionalEnabled", "type", type, "enabled", String.valueOf(enabled), "listener", String.valueOf(listener) } );
				} else {
					trace.log(TraceLevel.DEBUG, "data", new Object[] { "setCalleeConditionalEnabled", "type", type, "enabled", String.valueOf(enabled), "listener", String.valueOf(listener), "methodPatterns", null } );
				}
				if (verbose && methodPatterns != null) {
					for (Iterator iterator = Arrays.asList(methodPatterns).iterator(); iterator.hasNext(); ) {
						trace.log(TraceLevel.VERBOSE, "data", new Object[] { "setCalleeConditionalEnabled", "methodPattern", (Pattern)iterator.next() } );
					}
				}
			}
			final int methodPatternCount = methodPatterns != null ? methodPatterns.length : 0;
			// Obtained before MetricsClassHandle is touched, for the same class-initialisation
			// ordering reason as in the other overload.
			final HandleManager handleManager = HandleManager.getInstance();
			if (methodPatternCount == 0) {
				MetricsClassHandle.setDefaultConditional(type, enabled);
			}
			// This overload hands the two status slots straight to its listener, so they must be
			// read right after the setConditionalEnabled call for the same method and before the
			// next one.
			final int[] status = new int[2];
			for (Iterator iterator1 = handleManager.getClassHandles().iterator(); iterator1.hasNext(); ) {
				ClassHandle classHandle = (ClassHandle)iterator1.next();
				for (Iterator iterator2 = classHandle.getClassInstanceHandles().iterator(); iterator2.hasNext(); ) {
					Reference classInstanceHandleRef = (Reference)iterator2.next();
					if (classInstanceHandleRef == null) {
						continue;
					}
					ClassInstanceHandle classInstanceHandle = (ClassInstanceHandle)classInstanceHandleRef.get();
					if (classInstanceHandle == null) {
						continue;
					}
					InstrumentedClassInstanceHandle instrumentedClassInstanceHandle = classInstanceHandle.getInstrumentedClassInstanceHandle();
					if (instrumentedClassInstanceHandle == null) {
						continue;
					}
					String className = instrumentedClassInstanceHandle.getClassName();
					if (diagnostic) {
						trace.log(TraceLevel.DIAGNOSTIC, "data", new Object[] { "setCalleeConditionalEnabled", "className", className } );
					}
					for (int j = 0, n = instrumentedClassInstanceHandle.getMethodCount(); j < n; j++) {
						final String methodName = instrumentedClassInstanceHandle.getMethodName(j);
						final String signature = instrumentedClassInstanceHandle.getSignature(j);
						if (diagnostic) {
							trace.log(TraceLevel.DIAGNOSTIC, "data", new Object[] { "setCalleeConditionalEnabled", "className", className, "methodName", methodName, "signature", signature } );
						}
						String nameMatcher = className + "." + methodName + signature;
						if (methodPatternCount != 0 && matches(methodPatterns, 0, methodPatternCount, nameMatcher) < 0) {
							continue;
						}
						instrumentedClassInstanceHandle.setConditionalEnabled(j, type, enabled, getClientType(), status);
						if (listener != null) {
							// status[0] and status[1] are passed on as filled by the
							// setConditionalEnabled call just above. The method's resulting
							// enabled state is not sent here and appears only in the verbose log.
							listener.receivedMethodData(
								className,
								methodName,
								signature,
								status[0],
								status[1]
							);
						}
						if (verbose) {
							trace.log(TraceLevel.VERBOSE, "data", new Object[] { "setCalleeConditionalEnabled", "className", className, "methodName", methodName, "signature", signature, "state", String.valueOf(instrumentedClassInstanceHandle.isConditionalEnabled(j, type)) } );
						}
					}
				}
			}
		} catch (Throwable unexpected) {
			trace.log(TraceLevel.ERROR, "unexpected", unexpected);
		}
	}
	
	/**
	 * Sets the caller conditional enabled.
	 * 
	 * @param methodPatterns
	 * @param type
	 * @param enabled
	 * @param listener
	 */
	public void setCallerConditionalEnabled(
		Pattern[][] methodPatterns,
		CallerConditionalType type,
		boolean enabled,
		RuntimeAgent.SetCallerConditionalEnabledListener1 listener
	) {
		// Turn on/off the metrics.
		try {
			if (debug) {
				if (methodPatterns != null) {
					trace.log(TraceLevel.DEBUG, "data", new Object[] { "setCallerConditionalEnabled", "type", type, "enabled", String.valueOf(enabled), "listener", String.valueOf(listener) } );
				} else {
					trace.log(TraceLevel.DEBUG, "data", new Object[] { "setCallerConditionalEnabled", "type", type, "enabled", String.valueOf(enabled), "listener", String.valueOf(listener), "methodPatterns", null } );
				}
				if (verbose && methodPatterns != null) {
					for (Iterator iterator = Arrays.asList(methodPatterns).iterator(); iterator.hasNext(); ) {
						Pattern[] methodPattern = (Pattern[])iterator.next();
						trace.log(TraceLevel.VERBOSE, "data", new Object[] { "setCallerConditionalEnabled", methodPattern != null ? Arrays.asList(methodPattern) : null } );
					}
				}
			}
			final int[] status = new int[2];
			// Each element is one pattern group. Element 0 matches the caller, and elements 1
			// onward, if any, restrict which callees are changed.
			final int methodPatternCount = methodPatterns != null ? methodPatterns.length : 0;
			for (Iterator iterator1 = HandleManager.getInstance().getClassHandles().iterator(); iterator1.hasNext(); ) {
				ClassHandle classHandle = (ClassHandle)iterator1.next();
				for (Iterator iterator2 = classHandle.getClassInstanceHandles().iterator(); iterator2.hasNext(); ) {
					Reference classInstanceHandleRef = (Reference)iterator2.next();
					if (classInstanceHandleRef == null) {
						continue;
					}
					ClassInstanceHandle classInstanceHandle = (ClassInstanceHandle)classInstanceHandleRef.get();
					if (classInstanceHandle == null) {
						continue;
					}
					InstrumentedClassInstanceHandle instrumentedClassInstanceHandle = classInstanceHandle.getInstrumentedClassInstanceHandle();
					if (instrumentedClassInstanceHandle == null) {
						continue;
					}
					String className = instrumentedClassInstanceHandle.getClassName();
					if (diagnostic) {
						trace.log(TraceLevel.DIAGNOSTIC, "data", new Object[] { "setCallerConditionalEnabled", "className", className } );
					}
					for (int j = 0, n = instrumentedClassInstanceHandle.getMethodCount(); j < n; j++) {
						final String methodName = instrumentedClassInstanceHandle.getMethodName(j);
						final String signature = instrumentedClassInstanceHandle.getSignature(j);
						if (diagnostic) {
							trace.log(TraceLevel.DIAGNOSTIC, "data", new Object[] { "setCallerConditionalEnabled", "className", className, "methodName", methodName, "signature", signature } );
						}
						final String nameMatcher = className + "." + methodName + signature;
						// Math.max gives one pass with i = -1 when there are no groups, and that
						// pass changes every callee. With groups, each group is tested on its own,
						// so a method that matches two groups is processed twice.
						for (int candidate = 0; candidate < Math.max(methodPatternCount, 1); candidate++) {
							int i = -1;
							if (methodPatternCount != 0) {
								// Only the group at this candidate index is tested, so the index
								// returned is either candidate or -1.
								i = matches(methodPatterns, candidate, nameMatcher);
								if (i < 0) {
									continue;
								}
							}
							for (int k = 0, m = instrumentedClassInstanceHandle.getCalleeCount(j); k < m; k++) {
								final String classNameOfCallee = instrumentedClassInstanceHandle.getClassName(j, k);
								final String methodNameOfCallee = instrumentedClassInstanceHandle.getMethodName(j, k);
								final String signatureOfCallee = instrumentedClassInstanceHandle.getSignature(j, k);
								final String nameMatcherOfCallee = classNameOfCallee + "." + methodNameOfCallee + signatureOfCallee;
								if (diagnostic) {
									trace.log(TraceLevel.DIAGNOSTIC, "data", new Object[] { "setCallerConditionalEnabled", "className", className, "methodName", methodName, "signature", signature, "classNameOfCallee", classNameOfCallee, "methodNameOfCallee", methodNameOfCallee, "signatureOfCallee", signatureOfCallee } );
								}
								// A group of length 1 changes every callee of a matched caller.
								// For example, with groups [[P1], [P2, Q]], a caller matched by P1
								// has all its callees changed, while a caller matched by P2 has
								// only callees matching Q changed.
								if (i >= 0 && methodPatterns[i].length != 1 && matches(methodPatterns[i], 1, methodPatterns[i].length, nameMatcherOfCallee) < 0) {
									continue;
								}
								// The call is keyed by caller method j and callee slot k, so the
								// same callee under a different caller keeps its own state.
								instrumentedClassInstanceHandle.setConditionalEnabled(j, k, type, enabled, getClientType(), status);
								if (listener != null) {
									listener.receivedMethodData(
										className,
										methodName,
										signature,
										classNameOfCallee,
										methodNameOfCallee,
										signatureOfCallee,
										instrumentedClassInstanceHandle.isConditionalEnabled(j, k, type)
									);
								}
								if (verbose) {
									trace.log(TraceLevel.VERBOSE, "data", new Object[] { "setCallerConditionalEnabled", "className", className, "methodName", methodName, "signature", signature, "classNameOfCallee", classNameOfCallee, "methodNameOfCallee", methodNameOfCallee, "signatureOfCallee", signatureOfCallee, "state", String.valueOf(instrumentedClassInstanceHandle.isConditionalEnabled(j, k, type)) } );
								}
							}
							// This sleeps after each caller method and group pair, even when no
							// callee was changed. For example, 1000 methods and one group add at
							// least a second to the call.
							pauseBriefly();
						}
					}
				}
			}
		} catch (Throwable unexpected) {
			trace.log(TraceLevel.ERROR, "unexpected", unexpected);
		}
	}
	
	/**
	 * Sets the caller conditional enabled.
	 * 
	 * @param methodPatterns
	 * @param type
	 * @param enabled
	 * @param listener
	 */
	public void setCallerConditionalEnabled(
		Pattern[][] methodPatterns,
		CallerConditionalType type,
		boolean enabled,
		RuntimeAgent.SetCallerConditionalEnabledListener2 listener
	) {
		// Turn on/off the metrics.
		try {
			if (debug) {
				if (methodPatterns != null) {
					trace.log(TraceLevel.DEBUG, "data", new Object[] { "setCallerConditionalEnabled", "type", type, "enabled", String.valueOf(enabled), "listener", String.valueOf(listener) } );
				} else {
					trace.log(TraceLevel.DEBUG, "data", new Object[] { "setCallerConditionalEnabled", "type", type, "enabled", String.valueOf(enabled), "listener", String.valueOf(listener), "methodPatterns", null } );
				}
				if (verbose && methodPatterns != null) {
					for (Iterator iterator = Arrays.asList(methodPatterns).iterator(); iterator.hasNext(); ) {
						Pattern[] methodPattern = (Pattern[])iterator.next();
						trace.log(TraceLevel.VERBOSE, "data", new Object[] { "setCallerConditionalEnabled", methodPattern != null ? Arrays.asList(methodPattern) : null } );
					}
				}
			}
			final int[] status = new int[2];
			// Unlike the callee overloads, neither caller overload updates a default conditional
			// when no patterns are given. Only existing callee slots change.
			final int methodPatternCount = methodPatterns != null ? methodPatterns.length : 0;
			for (Iterator iterator1 = HandleManager.getInstance().getClassHandles().iterator(); iterator1.hasNext(); ) {
				ClassHandle classHandle = (ClassHandle)iterator1.next();
				for (Iterator iterator2 = classHandle.getClassInstanceHandles().iterator(); iterator2.hasNext(); ) {
					Reference classInstanceHandleRef = (Reference)iterator2.next();
					if (classInstanceHandleRef == null) {
						continue;
					}
					ClassInstanceHandle classInstanceHandle = (ClassInstanceHandle)classInstanceHandleRef.get();
					if (classInstanceHandle == null) {
						continue;
					}
					InstrumentedClassInstanceHandle instrumentedClassInstanceHandle = classInstanceHandle.getInstrumentedClassInstanceHandle();
					if (instrumentedClassInstanceHandle == null) {
						continue;
					}
					String className = instrumentedClassInstanceHandle.getClassName();
					if (diagnostic) {
						trace.log(TraceLevel.DIAGNOSTIC, "data", new Object[] { "setCallerConditionalEnabled", "className", className } );
					}
					for (int j = 0, n = instrumentedClassInstanceHandle.getMethodCount(); j < n; j++) {
						final String methodName = instrumentedClassInstanceHandle.getMethodName(j);
						final String signature = instrumentedClassInstanceHandle.getSignature(j);
						if (diagnostic) {
							trace.log(TraceLevel.DIAGNOSTIC, "data", new Object[] { "setCallerConditionalEnabled", "className", className, "methodName", methodName, "signature", signature } );
						}
						final String nameMatcher = className + "." + methodName + signature;
						// This uses the same candidate scheme as the other caller overload: one
						// unfiltered pass without groups, or one pass per matching group.
						for (int candidate = 0; candidate < Math.max(methodPatternCount, 1); candidate++) {
							int i = -1;
							if (methodPatternCount != 0) {
								i = matches(methodPatterns, candidate, nameMatcher);
								if (i < 0) {
									continue;
								}
							}
							for (int k = 0, m = instrumentedClassInstanceHandle.getCalleeCount(j); k < m; k++) {
								final String classNameOfCallee = instrumentedClassInstanceHandle.getClassName(j, k);
								final String methodNameOfCallee = instrumentedClassInstanceHandle.getMethodName(j, k);
								final String signatureOfCallee = instrumentedClassInstanceHandle.getSignature(j, k);
								final String nameMatcherOfCallee = classNameOfCallee + "." + methodNameOfCallee + signatureOfCallee;
								if (diagnostic) {
									trace.log(TraceLevel.DIAGNOSTIC, "data", new Object[] { "setCallerConditionalEnabled", "className", className, "methodName", methodName, "signature", signature, "classNameOfCallee", classNameOfCallee, "methodNameOfCallee", methodNameOfCallee, "signatureOfCallee", signatureOfCallee } );
								}
								// The callee filter applies only when the caller matched a group
								// that has more than one element.
								if (i >= 0 && methodPatterns[i].length != 1 && matches(methodPatterns[i], 1, methodPatterns[i].length, nameMatcherOfCallee) < 0) {
									continue;
								}
								instrumentedClassInstanceHandle.setConditionalEnabled(j, k, type, enabled, getClientType(), status);
								if (listener != null) {
									// The status slots are passed on as the setConditionalEnabled
									// call for this callee left them.
									listener.receivedMethodData(
										className,
										methodName,
										signature,
										classNameOfCallee,
										methodNameOfCallee,
										signatureOfCallee,
										status[0],
										status[1]
									);
								}
								if (verbose) {
									trace.log(TraceLevel.VERBOSE, "data", new Object[] { "setCallerConditionalEnabled", "className", className, "methodName", methodName, "signature", signature, "classNameOfCallee", classNameOfCallee, "methodNameOfCallee", methodNameOfCallee, "signatureOfCallee", signatureOfCallee, "state", String.valueOf(instrumentedClassInstanceHandle.isConditionalEnabled(j, k, type)) } );
								}
							}
							// This sleeps one millisecond per caller method and group, just as the
							// other caller overload does.
							pauseBriefly();
						}
					}
				}
			}
		} catch (Throwable unexpected) {
			trace.log(TraceLevel.ERROR, "unexpected", unexpected);
		}
	}
	
	/**
	 * Sleeps for one millisecond, ignoring any failure.
	 */
	private static void pauseBriefly(
	) {
		// An interrupt or any other failure only ends the sleep early and is not reported.
		try {
			Thread.sleep(1L);
		} catch (Throwable ignored) {
		}
	}
	
	/**
	 * Determines which method pattern matched.
	 * 
	 * @param methodPatterns
	 * @param offset
	 * @param length
	 * @param nameMatcher
	 * 
	 * @return the index of the matched pattern, or -1 if none matched
	 */
	private static int matches(
		Pattern[] methodPatterns,
		int offset,
		int length,
		String nameMatcher
	) {
		// length is an exclusive end index, not a count, which is why the callee check passes (1,
		// group.length) to skip the caller pattern. Null entries are skipped. With [null, P] and a
		// string that P matches, the result is 1.
		for (int i = offset; i < length; i++) {
			if (methodPatterns[i] != null && methodPatterns[i].matches(nameMatcher)) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Determines whether the first pattern of the given pattern group matched.
	 * 
	 * @param methodPatterns
	 * @param offset
	 * @param nameMatcher
	 * 
	 * @return the index of the matched pattern group, or -1 if it did not match
	 */
	private static int matches(
		Pattern[][] methodPatterns,
		int offset,
		String nameMatcher
	) {
		// Only the single group at offset is tested, through its first pattern. A null group, an
		// empty group, or a null first pattern never matches.
		int i = offset;
		if (methodPatterns[i] != null && methodPatterns[i].length > 0 && methodPatterns[i][0] != null && methodPatterns[i][0].matches(nameMatcher)) {
			return i;
		}
		return -1;
	}
		
	/**
	 * Executes the given command.
	 * 
	 * @param runtimeAgentCommand
	 */
	public void execute(
		RuntimeAgentCommand runtimeAgentCommand
	) throws
		Exception
	{
		// The command runs on the calling thread, and its exceptions propagate to the caller,
		// unlike the other operations of this agent.
		runtimeAgentCommand.execute();
	}

	/**
	 * Writes the class name, then "local;" and a closing brace. Both of those lines are prefixed
	 * with indent.
	 */
	public void dumpOn(
		PrintWriter out,
		String indent
	) {
		out.print(getClass().getName());
		out.println(" {");
		out.print(indent);
		out.println("local;");
		out.print(indent);
		out.println("}");
	}
	
	static Class classForName(
		String className
	) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException cnfe) {
			// The checked ClassNotFoundException is turned into an error that keeps it as the
			// cause. This lets the lookup sit inside field initialisers and conditional
			// expressions without a throws clause.
			throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(cnfe);
		}
	}
	/**
	 * These caches are filled lazily by the "x == null ? x = classForName(...) : x" expressions.
	 * Two threads racing on first use just repeat the lookup and store the same result.
	 */
	static Class longClass;
	static Class stringClass;
	static Class listClass;
	static Class agentClass;
}
