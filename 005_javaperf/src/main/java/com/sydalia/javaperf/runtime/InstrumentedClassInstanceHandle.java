package com.sydalia.javaperf.runtime;

import com.sydalia.javaperf.runtime.instrumentation.Caller;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.javaperf.util.Primes;
import com.sydalia.javaperf.util.StringBufferWriter;
import com.sydalia.javaperf.util.Utilities;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.lang.reflect.Modifier;
import java.util.AbstractCollection;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * An instance of this class is associated with each class instance handle.
 * It contains information about instrumentations and metrics.
 */
public final class InstrumentedClassInstanceHandle
   implements Serializable,
              PackedCallerInstrumentationSet
{
/************************************************************************
 * Serialization version.
 ************************************************************************/
   private static final long serialVersionUID = 1L;

/************************************************************************
 * A table of call correlation metrics; not used by this class.
 ************************************************************************/
   private static final CallCorrelationMetric[] theTable = 
                                                   new CallCorrelationMetric [13];

/************************************************************************
 * The number of callee accumulators.
 ************************************************************************/
   private static final int CALLEE_ACCUMULATORS_LENGTH =
                                  CalleeAccumulatorType.getValues().size();

/************************************************************************
 * The number of caller accumulators per callee.
 ************************************************************************/
   private static final int CALLER_ACCUMULATORS_LENGTH =
                                  CallerAccumulatorType.getValues().size();

/************************************************************************
 * The number of callee conditionals.
 ************************************************************************/
   private static final int CALLEE_CONDITIONALS_LENGTH =
                                  CalleeConditionalType.getValues().size();

/************************************************************************
 * The number of caller conditionals per callee.
 ************************************************************************/
   private static final int CALLER_CONDITIONALS_LENGTH =
                                  CallerConditionalType.getValues().size();

/************************************************************************
 * Index into "methodObjects" of an array of accumulators.
 ************************************************************************/
   private static final int METHOD_OBJECT_ACCUMULATED = 0;

/************************************************************************
 * Index into "methodObjects" of an object that contains information 
 * about callees.
 ************************************************************************/
   private static final int METHOD_OBJECT_CALLEE_OBJECTS = 1;

/************************************************************************
 * Index into "methodObjects" of an object that contains some short 
 * values for callees.
 ************************************************************************/
   private static final int METHOD_OBJECT_CALLEE_SHORTS = 2;

/************************************************************************
 * Index into "methodObjects" of an object that contains a hash table 
 * for looking up callees by class handle and callee index.
 ************************************************************************/
   private static final int METHOD_OBJECT_CALLEE_HASH_TABLE = 3;

/************************************************************************
 * Index into "methodObjects" of a byte array that identifies the 
 * locations that are instrumented.
 ************************************************************************/
   private static final int METHOD_OBJECT_INSTRUMENTATION_SET = 4;

/************************************************************************
 * Index into "methodObjects" of a byte array that contains default 
 * conditionals for the method.
 ************************************************************************/
   private static final int METHOD_OBJECT_DEFAULT_CONDITIONALS = 5;

/************************************************************************
 * Number of objects associated with a method.
 ************************************************************************/
   private static final int METHOD_OBJECTS_LENGTH = 6;

/************************************************************************
 * Index into an array of shorts indicating the number of callees.
 ************************************************************************/
   private static final int METHOD_SHORT_CALLEE_COUNT = 0;

/************************************************************************
 * Index into an array of shorts indicating the number of instructions.
 ************************************************************************/
   private static final int METHOD_SHORT_INSTRUCTION_COUNT = 1;

/************************************************************************
 * Index into an array of shorts indicating the number of branch
 * instructions.
 ************************************************************************/
   private static final int METHOD_SHORT_BRANCH_INSTRUCTION_COUNT = 2;

/************************************************************************
 * Index into an array of shorts indicating the number of backward branch
 * instructions.
 ************************************************************************/
   private static final int METHOD_SHORT_BACKWARD_BRANCH_INSTRUCTION_COUNT = 3;

/************************************************************************
 * Index into an array of shorts indicating the number of invoke
 * instructions.
 ************************************************************************/
   private static final int METHOD_SHORT_INVOKE_INSTRUCTION_COUNT = 4;

/************************************************************************
 * Index into an array of shorts indicating the number of monitor enter
 * instructions.
 ************************************************************************/
   private static final int METHOD_SHORT_MONITOR_ENTER_INSTRUCTION_COUNT = 5;

/************************************************************************
 * Number of shorts associated with a method.
 ************************************************************************/
   private static final int METHOD_SHORTS_LENGTH = 6;

/************************************************************************
 * Index into "calleeObjects" of an object that identifies the callee.
 ************************************************************************/
   private static final int CALLEE_OBJECT_CLASS_HANDLE = 0;

/************************************************************************
 * Index into "calleeObjects" of an object that provides access to a
 * linked list of CallCorrelationMetric instances.
 ************************************************************************/
   private static final int CALLEE_OBJECT_LAST_CALL_CORRELATION_METRIC = 1;

/************************************************************************
 * Index into "calleeObjects" of an integer array that contains the 
 * number of CallCorrelationMetric instances.
 ************************************************************************/
   private static final int CALLEE_OBJECT_CALL_CORRELATION_METRIC_COUNT = 2;

/************************************************************************
 * Index into "calleeObjects" of an object that contains the hash table
 * for call correlation metrics.
 ************************************************************************/
   private static final int CALLEE_OBJECT_CALL_CORRELATION_HASH_TABLE = 3;

/************************************************************************
 * Number of objects associated with a callee.
 ************************************************************************/
   private static final int CALLEE_OBJECTS_LENGTH = 4;

/************************************************************************
 * Index into "calleeShorts" of the "method in class handle" for a 
 * callee.
 ************************************************************************/
   private static final int CALLEE_SHORT_METHOD_IN_CLASS_HANDLE = 0;

/************************************************************************
 * Index into "calleeShorts" of a bit field holding the call type and
 * other packed instrumentation bits.
 ************************************************************************/
   private static final int CALLEE_SHORT_PACKED_INSTRUMENTATION_SET0 = 1;

/************************************************************************
 * Index into "calleeShorts" of the logger descriptor index.
 ************************************************************************/
   private static final int CALLEE_SHORT_PACKED_INSTRUMENTATION_SET1 = 2;

/************************************************************************
 * Number of shorts associated with a callee.
 ************************************************************************/
   private static final int CALLEE_SHORTS_LENGTH = 3;

/************************************************************************
 * Trace Facility for this class.
 ************************************************************************/
   private static final Trace trace = Trace.getInstance
      (InstrumentedClassInstanceHandle.class);

/************************************************************************
 * The class instance handle for which this instance contains 
 * additional information.
 ************************************************************************/
   private final ClassInstanceHandle classInstanceHandle;

/************************************************************************
 * Indicates whether the class is a bootstrap class.
 ************************************************************************/
   private final boolean bootstrapClass;

/************************************************************************
 * Additional information for each method (beyond what is in the class
 * instance handle).
 ************************************************************************/
   private final Object[] methodObjects;

/************************************************************************
 * Additional information for each method (beyond what is in the class
 * instance handle).
 ************************************************************************/
   private final short[] methodShorts;

/************************************************************************
 * Length of class instance before instrumentation.
 ************************************************************************/
   private int lengthBeforeInstrumentation;

/************************************************************************
 * Length of class instance after instrumentation.
 ************************************************************************/
   private int lengthAfterInstrumentation;

/************************************************************************
 * A list of all metrics classes.
 ************************************************************************/
   private MetricsClassHandle[] metricsClassHandles;

/************************************************************************
 * Lock object providing serialization for changes to "metricsClassHandles".
 ************************************************************************/
   private final Object metricsClassHandleLock = new Object(){};

/************************************************************************
 * List view of metricsClassHandle.
 ************************************************************************/
   private List metricsClassHandleList;

/************************************************************************
 * Lock object providing serialization for making samples.
 ************************************************************************/
   private final Object sampleLock = new Object(){};

/************************************************************************
 * Number of metrics classes.
 ************************************************************************/
   private int metricsClassCount;

/************************************************************************
 * Construct a context.
 *@param byteCode The class to instrument.
 *@param configuration Configuration information for this instance.
 *@param classInstanceHandle The class instance handle with which this 
 *instance is associated.
 ************************************************************************/
   InstrumentedClassInstanceHandle(final ByteCode byteCode, 
                                   final InstrumentedClassInstanceHandleParameters
                                      configuration,
                                   final ClassInstanceHandle classInstanceHandle)
   {
      this.bootstrapClass = configuration.isBootstrapClass();
      this.classInstanceHandle = classInstanceHandle;
      final HandleManager handleManager = HandleManager.getInstance();
      classInstanceHandle.getClassHandle();
      final Set seen = new HashSet();
      final Map indices = new HashMap();

      /************************************************************************
       * Allocate the per-method arrays.
       ************************************************************************/
      final int methodCount = classInstanceHandle.getMethodCount();
      // All per-method data lives in two flat arrays with a fixed stride per method. Method m's
      // objects start at m * METHOD_OBJECTS_LENGTH and its shorts at m * METHOD_SHORTS_LENGTH. For
      // example, the callee shorts of method 2 are at 2 * 6 + 2 = 14 in "methodObjects". Every
      // accessor repeats this arithmetic, so the strides and index constants must change together.
      this.methodObjects = new Object[methodCount * METHOD_OBJECTS_LENGTH];
      this.methodShorts = new short[methodCount * METHOD_SHORTS_LENGTH];

      /************************************************************************
       * Offsets of the current method in "methodObjects" and "methodShorts".
       ************************************************************************/
      int methodObjectOffset = 0;
      int methodShortOffset = 0;
      // Each iteration makes two passes over the instructions. The first sizes the callee arrays
      // and the second fills them. The passes must apply the same rules (monitor capture,
      // folding), or the filled entries will not match the allocated count.
      for(int method = 0; method < methodCount; ++method)
      {
         final String methodName = classInstanceHandle.getMethodName(method);
         final String anySignature = classInstanceHandle.getSignature(method);

         /************************************************************************
          * Number of callees found for this method.
          ************************************************************************/
         int calleeCount = 0;

         /************************************************************************
          * Stays null if the method has no byte code in the class.
          ************************************************************************/
         ByteCode.InstructionIterator instructions = null;
         byte[] instrumentationSet = null;

         /************************************************************************
          * If we have a method by this name and signature in the class,
          * hook it up.
          ************************************************************************/
         final int methodInByteCode = 
            getMethod(byteCode, method, methodName, anySignature);
         // A negative result means the method has no byte code here. The method still gets empty
         // callee arrays, zero statistics and a null instrumentation set.
         if(methodInByteCode >= 0)
         {
            instructions = byteCode.getInstructionIterator(methodInByteCode);
         }

         /************************************************************************
          * Whether monitor enter instructions are recorded as callees.
          ************************************************************************/
         boolean monitorEnterCaptureEnabled = true;

         /************************************************************************
          * Whether repeated invocations of the same target share one callee.
          ************************************************************************/
         boolean foldInvocationTargets = true;

         /************************************************************************
          * Instruction statistics for the method.
          ************************************************************************/
         int instructionCount = 0;
         int branchInstructionCount = 0;
         int backwardBranchInstructionCount = 0;
         int invokeInstructionCount = 0;
         int monitorEnterInstructionCount = 0;

         /************************************************************************
          * First pass: count instructions and callees.
          ************************************************************************/
         if(instructions != null)
         {
            // "seen" is shared by every method of the class, so it is cleared here so that one
            // method's callees never suppress another's.
            seen.clear();

            /************************************************************************
             * If we are instrumenting monitor enter instructions and the method
             * is a synchronized instance method, count the monitor enter.
             ************************************************************************/
            if(monitorEnterCaptureEnabled &&
               Modifier.isSynchronized(byteCode.getMethodAccessFlags
                                              (methodInByteCode)) &&
               !Modifier.isStatic(byteCode.getMethodAccessFlags(methodInByteCode)))
            {
               ++calleeCount;
            }
            // Instructions are tested in a fixed order: monitor enter, then branch, then invoke.
            // An instruction is counted in at most one of these categories, but always in
            // instructionCount.
            while(instructions.next())
            {
               ++instructionCount;
               if(instructions.isMonitorEnterInstruction())
               {
                  ++monitorEnterInstructionCount;

                  /************************************************************************
                   * If monitor enters are being instrumented, add one more to
                   * the callee count.
                   ************************************************************************/
                  if(monitorEnterCaptureEnabled)
                  {
                     ++calleeCount;
                  }
               }
               else if(instructions.isBranchInstruction())
               {
                  ++branchInstructionCount;
                  if(instructions.isBackwardBranchInstruction())
                  {
                     ++backwardBranchInstructionCount;
                  } // end if

               }

               /************************************************************************
                * Count each distinct invocation target once when folding;
                * otherwise count every invocation.
                ************************************************************************/
               else if(instructions.isInvokeInstruction())
               {
                  ++invokeInstructionCount;

                  /************************************************************************
                   * If we are folding method targets and we've already
                   * seen this target, don't preassign space for it, ever.
                   * Note that "seen" starts out empty and stays that way
                   * unless we are folding targets.
                   ************************************************************************/
                  if(foldInvocationTargets)
                  {
                     final String classNameOfCallee = 
                        Utilities.fix(instructions.getInvokeClassName());
                     final String methodNameOfCallee = 
                        instructions.getInvokeMethodName();
                     final String signatureOfCallee = instructions.getInvokeSignature();
                     final String id = new StringBuffer().append(classNameOfCallee).
                        append(".").append(methodNameOfCallee).
                        append(signatureOfCallee).toString();

                     /************************************************************************
                      * If we haven't seen this method, preassign space for it.
                      * If we have, don't.
                      ************************************************************************/
                     if(!seen.contains(id))
                     {
                        ++calleeCount;
                        seen.add(id);
                     }
                  }
                  else
                  {
                     ++calleeCount;
                  } // end if

               }
            }
            // The iterator is rewound so that the second pass sees the same instruction sequence
            // from the start.
            instructions.reset();
         } // end if

         int calleeObjectOffset = 0;
         int calleeShortOffset = 0;

         /************************************************************************
          * Allocate an array for information about callees.
          ************************************************************************/
         final Object[] calleeObjects = new Object[calleeCount * 
                                                   CALLEE_OBJECTS_LENGTH];
         final short[] calleeShorts = new short[calleeCount * CALLEE_SHORTS_LENGTH];

         /************************************************************************
          * Second pass: record each callee.
          ************************************************************************/
         if(instructions != null)
         {

            /************************************************************************
             * We will use "seen" to keep track of which methods have already
             * been preassigned or folded.
             ************************************************************************/
            seen.clear();
            // "indices" numbers the repeated calls of each target when folding is off. It is
            // cleared per method so that numbering restarts at zero in every method.
            indices.clear();

            /************************************************************************
             * We use this to generate fake method names for synchronized blocks,
             * each of which is counted individually.
             ************************************************************************/
            int monitorEnterIndex = 1;
            int callee = 0;

            /************************************************************************
             * The implicit monitor enter of a synchronized instance method is
             * recorded as a pseudo method of java.lang.Object.
             ************************************************************************/
            if(monitorEnterCaptureEnabled &&
               Modifier.isSynchronized(byteCode.getMethodAccessFlags
                                              (methodInByteCode)) &&
               !Modifier.isStatic(byteCode.getMethodAccessFlags(methodInByteCode)))
            {
               final String classNameOfCallee = "java.lang.Object";
               // Registering a made-up method name on java.lang.Object gives the lock a method
               // index, so it can be looked up and sampled like any other callee.
               final String methodNameOfCallee = "synchronized+0";
               final String signatureOfCallee = "(Ljava/lang/Object;)V";
               final ClassHandle classHandleOfCallee = 
                  handleManager.getClassHandle(classNameOfCallee, true);
               final int methodInClassHandle = 
                  classHandleOfCallee.getMethod(methodNameOfCallee, 
                                                signatureOfCallee,
                                                true);
               calleeObjects[CALLEE_OBJECT_CLASS_HANDLE + 
                             calleeObjectOffset] = classHandleOfCallee;
               // Every callee gets its own one-element counter array. It acts as a mutable int
               // shared by reference, updated under the calleeObjects lock.
               calleeObjects[CALLEE_OBJECT_CALL_CORRELATION_METRIC_COUNT + 
                             calleeObjectOffset] = new int[1];
               calleeObjectOffset += CALLEE_OBJECTS_LENGTH;
               calleeShorts[CALLEE_SHORT_METHOD_IN_CLASS_HANDLE + 
                            calleeShortOffset] = (short)methodInClassHandle;
               set(calleeShorts, 
                   CALLEE_SHORT_PACKED_INSTRUMENTATION_SET0 + calleeShortOffset,
                   0, 0xF, 
                   CallType.MONITORENTER.tag);
               calleeShortOffset += CALLEE_SHORTS_LENGTH;
               ++callee;
            }
            // Stopping at calleeCount keeps the writes inside arrays sized by the first pass, even
            // if the two passes were ever to disagree.
            while(callee < calleeCount && instructions.next())
            {
               if(monitorEnterCaptureEnabled && 
                  instructions.isMonitorEnterInstruction())
               {

                  /************************************************************************
                   * Each monitor enter instruction is recorded as a numbered
                   * pseudo method of java.lang.Object.
                   ************************************************************************/
                  final String classNameOfCallee = "java.lang.Object";
                  final String methodNameOfCallee = 
                     new StringBuffer().append("synchronized+").
                     append(monitorEnterIndex++).toString();
                  final String signatureOfCallee = "(Ljava/lang/Object;)V";
                  final ClassHandle classHandleOfCallee = 
                     handleManager.getClassHandle(classNameOfCallee, true);
                  final int methodInClassHandle = 
                     classHandleOfCallee.getMethod(methodNameOfCallee, 
                                                   signatureOfCallee,
                                                   true);
                  calleeObjects[CALLEE_OBJECT_CLASS_HANDLE + 
                                calleeObjectOffset] = classHandleOfCallee;
                  calleeObjects[CALLEE_OBJECT_CALL_CORRELATION_METRIC_COUNT + 
                                calleeObjectOffset] = new int[1];
                  calleeObjectOffset += CALLEE_OBJECTS_LENGTH;
                  calleeShorts[CALLEE_SHORT_METHOD_IN_CLASS_HANDLE + 
                               calleeShortOffset] = (short)methodInClassHandle;
                  set(calleeShorts, 
                      CALLEE_SHORT_PACKED_INSTRUMENTATION_SET0 + calleeShortOffset,
                      0, 0xF, 
                      CallType.MONITORENTER.tag);
                  calleeShortOffset += CALLEE_SHORTS_LENGTH;
                  ++callee;
               } // end if
               else if(instructions.isInvokeInstruction())
               {
                  final String classNameOfCallee = 
                     Utilities.fix(instructions.getInvokeClassName());
                  String methodNameOfCallee = instructions.getInvokeMethodName();

                  /************************************************************************
                   * When folding, skip targets already recorded; otherwise give
                   * each invocation of a target a unique numbered suffix.
                   ************************************************************************/
                  final String signatureOfCallee = instructions.getInvokeSignature();
                  final String id = new StringBuffer().append(classNameOfCallee).
                     append(".").append(methodNameOfCallee).
                     append(signatureOfCallee).toString();
                  if(foldInvocationTargets)
                  {
                     /************************************************************************
                      * If we are folding method targets and we've already
                      * seen this target, don't preassign space for it, ever.
                      * Note that "seen" starts out empty and stays that way
                      * unless we are folding targets.
                      ************************************************************************/
                     if(seen.contains(id))
                     {
                        // A repeated target is skipped without consuming a callee slot, which
                        // mirrors the first pass where it added nothing to calleeCount.
                        continue;
                     }
                     seen.add(id);
                  } // end if

                  else
                  {
                     // Without folding, each call of the same target gets its own name suffix
                     // taken from a per-target counter. For example, three calls to foo become
                     // "foo+0", "foo+1" and "foo+2", each a separate callee.
                     int[] index = (int[])indices.get(id);
                     if(index == null)
                     {
                        indices.put(id, index = new int[1]);
                     }
                     methodNameOfCallee = new StringBuffer().append(methodNameOfCallee).
                        append("+").append(index[0]++).toString();

                  }

                  /************************************************************************
                   * Find the callee method's place within its class handle.
                   ************************************************************************/
                  final ClassHandle classHandleOfCallee = 
                     handleManager.getClassHandle(classNameOfCallee, true);
                  // The final argument is passed as true here, as in the other lookups. The
                  // suffixed and synchronized names above depend on getting an index back for
                  // names that may not exist in the real class.
                  final int methodInClassHandle = 
                     classHandleOfCallee.getMethod(methodNameOfCallee, 
                                                   signatureOfCallee,
                                                   true);
                  // The call type comes from the current instruction, so it must be read before
                  // the iterator advances.
                  final CallType callType = CallType.getCallType(instructions);
                  calleeObjects[CALLEE_OBJECT_CLASS_HANDLE + 
                                calleeObjectOffset] = classHandleOfCallee;
                  calleeObjects[CALLEE_OBJECT_CALL_CORRELATION_METRIC_COUNT + 
                                calleeObjectOffset] = new int[1];
                  calleeObjectOffset += CALLEE_OBJECTS_LENGTH;
                  // The index is stored as a short and read back with & 0xFFFF, so values up to
                  // 65535 survive the cast.
                  calleeShorts[CALLEE_SHORT_METHOD_IN_CLASS_HANDLE + 
                               calleeShortOffset] = (short)methodInClassHandle;
                  set(calleeShorts, 
                      CALLEE_SHORT_PACKED_INSTRUMENTATION_SET0 + calleeShortOffset,
                      0, 0xF, 
                      callType.tag);
                  calleeShortOffset += CALLEE_SHORTS_LENGTH;
                  ++callee;
               }
            }
         } // end if

         // Accumulator layout: the callee accumulators come first, then one block of caller
         // accumulators per callee. For example, with 3 callee and 2 caller accumulator types and
         // 4 callees, the array holds 3 + 4 * 2 = 11 longs, and callee 1's block starts at 3 + 2 *
         // 1 = 5.
         methodObjects[METHOD_OBJECT_ACCUMULATED + 
                       methodObjectOffset] = 
            new long[CALLEE_ACCUMULATORS_LENGTH + 
                     calleeCount * CALLER_ACCUMULATORS_LENGTH];
         // The default conditionals use the same layout as the accumulators: the callee
         // conditionals first, then one block per callee. getConditionalOffset computes indexes
         // into it.
         methodObjects[METHOD_OBJECT_DEFAULT_CONDITIONALS + 
                       methodObjectOffset] = 
            new byte[CALLEE_CONDITIONALS_LENGTH + calleeCount * 
                     CALLER_CONDITIONALS_LENGTH];
         methodObjects[METHOD_OBJECT_CALLEE_OBJECTS + 
                       methodObjectOffset] = calleeObjects;
         methodObjects[METHOD_OBJECT_CALLEE_SHORTS + 
                       methodObjectOffset] = calleeShorts;
         // The callee hash table has exactly one bucket per callee, so it is always full once
         // prepareCalleeHashTables has run.
         methodObjects[METHOD_OBJECT_CALLEE_HASH_TABLE + 
                       methodObjectOffset] = new int[calleeCount];
         methodObjects[METHOD_OBJECT_INSTRUMENTATION_SET + 
                       methodObjectOffset] = instrumentationSet;
         methodObjectOffset += METHOD_OBJECTS_LENGTH;
         // The counts are stored as shorts. Readers mask with 0xFFFF where needed, so counts up to
         // 65535 read back correctly through those paths.
         methodShorts[METHOD_SHORT_CALLEE_COUNT + 
                      methodShortOffset] = (short)calleeCount;
         methodShorts[METHOD_SHORT_INSTRUCTION_COUNT + 
                      methodShortOffset] = (short)instructionCount;
         methodShorts[METHOD_SHORT_BRANCH_INSTRUCTION_COUNT + 
                      methodShortOffset] = (short)branchInstructionCount;
         methodShorts[METHOD_SHORT_BACKWARD_BRANCH_INSTRUCTION_COUNT + 
                      methodShortOffset] = 
            (short)backwardBranchInstructionCount;
         methodShorts[METHOD_SHORT_INVOKE_INSTRUCTION_COUNT + 
                      methodShortOffset] = (short)invokeInstructionCount;
         methodShorts[METHOD_SHORT_MONITOR_ENTER_INSTRUCTION_COUNT + 
                      methodShortOffset] = 
            (short)monitorEnterInstructionCount;
         methodShortOffset += METHOD_SHORTS_LENGTH;

      }
      // The hash tables are filled only after every method's callee arrays exist, because the
      // filling reads them back through "methodObjects".
      prepareCalleeHashTables();
   }

/************************************************************************
 * Return the index in the byte code of the method. If the method at
 * index "method" has the expected name and signature, return "method".
 * Otherwise, look the method up by name and signature.
 ************************************************************************/
   private int getMethod(final ByteCode byteCode, final int method,
                         final String methodName, final String anySignature)
   {
      // If the index lies past the byte code's method list, the name and signature lookup is the
      // only option.
      if(method >= byteCode.getMethodCount())
      {
         return byteCode.getMethod(methodName, anySignature);
      }
      // This is a fast path: when the two method tables line up, the same index is returned
      // without searching.
      if(Utilities.equals(methodName, byteCode.getMethodName(method))
      && Utilities.equals(anySignature, byteCode.getMethodDescriptor(method)))
      {
         return method;
      }
      return byteCode.getMethod(methodName, anySignature);
   }

/************************************************************************
 * For each method, fill in the hash table used to look up callees.
 ************************************************************************/
   private void prepareCalleeHashTables()
   {
      final int methodCount = getMethodCount();
      int methodObjectOffset = 0;
      int methodShortOffset = 0;
      for(int method = 0; method < methodCount; ++method)
      {
         final int calleeCount = 
            methodShorts[METHOD_SHORT_CALLEE_COUNT + methodShortOffset] & 0xFFFF;
         final Object[] calleeObjects = 
            (Object[])methodObjects[METHOD_OBJECT_CALLEE_OBJECTS + methodObjectOffset];
         final short[] calleeShorts = 
            (short[])methodObjects[METHOD_OBJECT_CALLEE_SHORTS + methodObjectOffset];
         final int[] calleeHashTable = 
            (int[])methodObjects[METHOD_OBJECT_CALLEE_HASH_TABLE + 
                                 methodObjectOffset];
         // The bucket count equals the callee count. Because each callee is inserted exactly once,
         // linear probing always finds an empty bucket before the loop ends. A count of zero skips
         // the loop and so avoids a modulo by zero.
         final int bucketCount = calleeHashTable.length;
         int calleeObjectOffset = 0;
         int calleeShortOffset = 0;
         for(int callee = 0; callee < calleeCount; ++callee)
         {
            final int count = 
               ((int[])calleeObjects[CALLEE_OBJECT_CALL_CORRELATION_METRIC_COUNT + 
                                     calleeObjectOffset])[0];
            // This rebuilds the call correlation table of each callee from its linked list. After
            // deserialization or readObject the table would otherwise not match the list.
            rehashCallCorrelationMetricHashTable(calleeObjects, calleeObjectOffset,
                                                 count);

            /************************************************************************
             * Calculate the hash code and first bucket index for callee. If
             * hash code is negative, we need to make the index positive.
             ************************************************************************/
            final ClassHandle classHandleOfCallee = 
               (ClassHandle)calleeObjects[CALLEE_OBJECT_CLASS_HANDLE + 
                                          calleeObjectOffset];
            final int methodInClassHandle = 
               calleeShorts[CALLEE_SHORT_METHOD_IN_CLASS_HANDLE + 
                            calleeShortOffset] & 0xFFFF;
            // This hash must match the one computed in getCallee(int, ClassHandle, int). Otherwise
            // lookups start probing at the wrong bucket.
            final int hashCode = 
               (classHandleOfCallee.hashCode() ^ methodInClassHandle);
            // Java's % keeps the sign of the dividend, so a negative hash gives a negative
            // remainder. For example, -7 % 5 is -2, and adding 5 gives bucket 3.
            int bucket = hashCode % bucketCount;
            if(bucket < 0)
            {
               bucket += bucketCount;
            }

            /************************************************************************
             * Find first empty bucket. Store index of callee. The array is
             * initialized to zero so leave a one based index there.
             ************************************************************************/
            for(int depth = 0; depth < bucketCount; ++depth)
            {
               if(calleeHashTable[bucket] == 0)
               {
                  // Buckets store callee + 1 so that the zero the array starts with means "empty".
                  // Callee 0 is stored as 1.
                  calleeHashTable[bucket] = callee + 1;
                  break;
               } // end if

               bucket = (bucket+1) % bucketCount;
            }
            calleeObjectOffset += CALLEE_OBJECTS_LENGTH;
            calleeShortOffset += CALLEE_SHORTS_LENGTH;
         }
         methodObjectOffset += METHOD_OBJECTS_LENGTH;
         methodShortOffset += METHOD_SHORTS_LENGTH;

      }
   }

/************************************************************************
 * Construct a context from serial data.
 *@param serial The source of data appropriate for constructing this 
 *instance.
 *@param classInstanceHandle The class handle for the class of the instances.
 ************************************************************************/
   InstrumentedClassInstanceHandle(final SerialData serial,
                                   final ClassInstanceHandle classInstanceHandle)
   {
      this.classInstanceHandle = classInstanceHandle;
      this.bootstrapClass = serial.bootstrapClass;
      // The arrays are taken by reference from the serial data, not copied. The hash tables are
      // then rebuilt from them.
      this.methodObjects = serial.methodObjects;
      this.methodShorts = serial.methodShorts;
      this.lengthBeforeInstrumentation = serial.lengthBeforeInstrumentation;
      this.lengthAfterInstrumentation = serial.lengthAfterInstrumentation;
      prepareCalleeHashTables();
   }

/************************************************************************
 * Copies the state of this instance from serial data.
 *@param serial The source of data from which this instance will be read.
 ************************************************************************/
   void readObject(final SerialData serial)
   {
      // Copying in place keeps the final arrays that other objects may already reference. This
      // requires the serial arrays to be at least as long as the current ones.
      System.arraycopy(serial.methodObjects, 0, methodObjects, 0, 
                       methodObjects.length);
      System.arraycopy(serial.methodShorts, 0, methodShorts, 0, 
                       methodShorts.length);
      this.lengthBeforeInstrumentation = serial.lengthBeforeInstrumentation;
      this.lengthAfterInstrumentation = serial.lengthAfterInstrumentation;
      prepareCalleeHashTables();
   }

/************************************************************************
 * Returns the object that will replace this one in serial streams.
 *@return The object that will replace this one when writing to serial 
 *streams.
 ************************************************************************/
   private Object writeReplace()
      throws ObjectStreamException
   {
      // Serialization writes a SerialData in place of this object. Its readResolve maps it back to
      // a live handle.
      return new SerialData(this, true);
   }

/************************************************************************
 * Write data for an instrumented class instance handle inline (not into
 * a separate structure).
 *@param out The stream to which instrumented class instance data should
 *be written.
 *@param version The version to be written.
 *@throws IOException if an IO error occurs.
 ************************************************************************/
   public void writeInstrumentedClassInstanceData(final ObjectOutputStream out,
                                                  final int version)
      throws IOException
   {
      // Writing under sampleLock keeps a sample from changing accumulators partway through this
      // record.
      synchronized(sampleLock)
      {
         // The leading -1 marks a versioned record and the version follows it. Readers branch on
         // the version number.
         out.writeInt(-1);
         out.writeInt(version);
         out.writeInt(lengthBeforeInstrumentation);
         out.writeInt(lengthAfterInstrumentation);
         // The metrics class count is part of the format only in version 3.
         if(version == 3)
         {
            out.writeInt(metricsClassCount);
         } // end if

         final int methodCount = getMethodCount();
         int methodObjectOffset = 0;
         for(int method = 0; method < methodCount; ++method)
         {
            final int calleeCount = getCalleeCount(method);
            int indirectCalleeCount = 0;

            /************************************************************************
             * Collect the call correlation metrics of each callee and count
             * the indirect callees.
             ************************************************************************/
            final Collection[] callCorrelationMetrics = new Collection [calleeCount];
            for(int callee = 0; callee < calleeCount; ++callee)
            {
               final Collection collection = getCallCorrelationMetrics(method, callee);
               callCorrelationMetrics[callee] = collection;
               indirectCalleeCount += collection.size();
            }
            out.writeInt(calleeCount);
            out.writeInt(indirectCalleeCount);

            /************************************************************************
             * Write the instrumentation set.
             ************************************************************************/
            getInstrumentationSetBytes(method);
            out.writeObject(getInstrumentationSetBytes(method));
            out.writeShort(getInstructionCount(method));
            out.writeShort(getBranchInstructionCount(method));
            out.writeShort(getBackwardBranchInstructionCount(method));
            out.writeShort(getInvokeInstructionCount(method));
            int calleeShortOffset = 0;
            final short[] calleeShorts = 
               (short[])methodObjects[METHOD_OBJECT_CALLEE_SHORTS + 
                                      methodObjectOffset];

            /************************************************************************
             * Write the callee signatures.
             ************************************************************************/
            for(int callee = 0; callee < calleeCount; ++callee)
            {
               out.writeUTF(getClassName(method, callee));
               out.writeUTF(getMethodName(method, callee));
               out.writeUTF(getSignature(method, callee));
               out.writeObject(getCallType(method, callee));
               // Version 1 and older store conditionals as a single boolean. Later versions store
               // the raw byte, including the client type bits.
               if(version <= 1)
               {
                  out.writeBoolean(isConditionalEnabled(method, callee, 
                                                        CallerConditionalType.LOGGING));
               }
               else
               {
                  out.writeByte(getRawConditional(method, callee, 
                                                  CallerConditionalType.LOGGING));
               }

               /************************************************************************
                * Version 3 also writes the packed instrumentation bits and the
                * logger descriptor.
                ************************************************************************/
               if(version == 3)
               {
                  out.writeShort(calleeShorts[CALLEE_SHORT_PACKED_INSTRUMENTATION_SET0 + 
                                              calleeShortOffset]);
                  out.writeObject(LoggerDescriptorManager.getInstance().
                     get(get(calleeShorts, CALLEE_SHORT_PACKED_INSTRUMENTATION_SET1 + 
                                 calleeShortOffset, 0, 0xFFFF)));
               } // end if

               calleeShortOffset += CALLEE_SHORTS_LENGTH;
            }
            if(version <= 1)
            {
               out.writeBoolean(isConditionalEnabled(method, 
                                                     CalleeConditionalType.CORRELATION));
               out.writeBoolean(isConditionalEnabled(method, 
                                                     CalleeConditionalType.LOGGING));
            }
            else
            {
               out.writeByte(getRawConditional(method, 
                                               CalleeConditionalType.CORRELATION));
               out.writeByte(getRawConditional(method, 
                                               CalleeConditionalType.LOGGING));
            }

            /************************************************************************
             * For each metrics class, write the metrics.
             ************************************************************************/
            final MetricsClassHandle[] handles = metricsClassHandles;
            final int handleCount = (handles != null ? handles.length : 0);
            for(int i = 0; i < handleCount; ++i)
            {
               final MetricsClassHandle handle = handles[i];
               if(handle != null)
               {
                  try
                  {
                     // A failing metrics class is logged and skipped, so that one bad handle does
                     // not abort the rest of the record.
                     handle.sample(method, out);
                  }
                  catch (final Throwable ex)
                  {
                     trace.log(TraceLevel.ERROR, this, "ignored", ex);
                  }
               }
            }
            // A false boolean ends the metrics section before the call correlation entries.
            out.writeBoolean(false);
            for(int callee = 0; callee < calleeCount; ++callee)
            {
               if(callCorrelationMetrics[callee] != null)
               {
                  final Iterator iterator = 
                     callCorrelationMetrics[callee].iterator();
                  while(iterator.hasNext())
                  {
                     final CallCorrelationMetric callCorrelationMetric = 
                        (CallCorrelationMetric)iterator.next();
                     callCorrelationMetric.write(callee, out);
                  }
               }
            }
            methodObjectOffset += METHOD_OBJECTS_LENGTH;

         }
      }
   }

/************************************************************************
 * Returns a hash code for this object.
 ************************************************************************/
   public int hashCode()
   {
      // Two instances are equal exactly when their class instance handles are equal, so hashCode
      // uses the same field.
      return classInstanceHandle.hashCode();
   }

/************************************************************************
 * Returns true if "that" refers to the same resource.
 ************************************************************************/
   public boolean equals(final Object that)
   {
      if(that instanceof InstrumentedClassInstanceHandle)
      {
         return equals((InstrumentedClassInstanceHandle)that);
      }
      // Any other type falls back to identity equality.
      return super.equals(that);
   }

/************************************************************************
 * Returns true if "that" refers to the same resource.
 ************************************************************************/
   public boolean equals(final InstrumentedClassInstanceHandle that)
   {
      if(that == this)
      {
         return true;
      }
      if(that == null)
      {
         return false;
      }
      return Utilities.equals(this.classInstanceHandle, that.classInstanceHandle);
   }

/************************************************************************
 * Returns the class instance handle with which this instrumented
 * class instance handle is associated.
 ************************************************************************/
   public ClassInstanceHandle getClassInstanceHandle()
   {
      return classInstanceHandle;
   }

/************************************************************************
 * Returns the class handle within which this instance resides.
 *@return The class handle within which this instance resides.
 ************************************************************************/
   public ClassHandle getClassHandle()
   {
      return classInstanceHandle.getClassHandle();
   }

/************************************************************************
 * Return the name of the class.
 ************************************************************************/
   public String getClassName()
   {
      return classInstanceHandle.getClassName();
   }

/************************************************************************
 * Returns true if this class instance is a bootstrap class.
 *@return True if the class instance is a bootstrap class.
 ************************************************************************/
   public boolean isBootstrapClass()
   {
      return bootstrapClass;
   }

/************************************************************************
 * Return the length of the class before instrumentation.
 *@return The length of the class before instrumentation.
 ************************************************************************/
   public int getLengthBeforeInstrumentation()
   {
      return lengthBeforeInstrumentation;
   }

/************************************************************************
 * Set the length of the class before instrumentation.
 *@param lengthBeforeInstrumentation The length of the class before instrumentation.
 ************************************************************************/
   public void setLengthBeforeInstrumentation(final int lengthBeforeInstrumentation)
   {
      this.lengthBeforeInstrumentation = lengthBeforeInstrumentation;
   }

/************************************************************************
 * Return the length of the class after instrumentation.
 *@return The length of the class after instrumentation.
 ************************************************************************/
   public int getLengthAfterInstrumentation()
   {
      return lengthAfterInstrumentation;
   }

/************************************************************************
 * Set the length of the class after instrumentation.
 *@param lengthAfterInstrumentation The length of the class after instrumentation.
 ************************************************************************/
   public void setLengthAfterInstrumentation(final int lengthAfterInstrumentation)
   {
      this.lengthAfterInstrumentation = lengthAfterInstrumentation;
   }

/************************************************************************
 * Returns a count of the number of metrics classes associated with this
 * instance.
 ************************************************************************/
   public int getMetricsClassCount()
   {
      return metricsClassCount;
   }

/************************************************************************
 * Returns a collection of all class instance data for the class this 
 * instance represents.
 *@return All class instance data for the class this instance represents.
 ************************************************************************/
   public InstrumentedClassInstanceData getInstrumentedClassInstanceData()
   {
      ClassInstanceData cid;
      try
      {
         final ByteArrayOutputStream out = new ByteArrayOutputStream();
         final ObjectOutputStream oos = new ObjectOutputStream(out);
         // The class instance data is round-tripped through a byte stream in format version 3. The
         // result is a detached snapshot that later sampling cannot change.
         classInstanceHandle.writeClassInstanceData(oos, true, 3);
         oos.close();
         final ObjectInputStream in = 
            new ObjectInputStream(new ByteArrayInputStream(out.toByteArray()));
         cid = new ClassInstanceData(in);
      }
      catch (final Throwable ex)
      {
         // If the round trip fails, the live class instance data is used instead.
         trace.log(TraceLevel.DEBUG, this, "ignored", ex);
         cid = classInstanceHandle.getClassInstanceData();
      }
      return cid.getInstrumentedClassInstanceData();
   }

/************************************************************************
 * Returns a collection of all class instance data for the class this 
 * instance represents.
 *@param classData The class instance data for the class.
 *@return All class instance data for the class this instance represents.
 ************************************************************************/
   public InstrumentedClassInstanceData
      getInstrumentedClassInstanceData(final ClassInstanceData classData)
   {
      return new InstrumentedClassInstanceData(this, classData);
   }

/************************************************************************
 * Return the number of methods in the class instance.
 ************************************************************************/
   public final int getMethodCount()
   {
      return classInstanceHandle.getMethodCount();
   }

/************************************************************************
 * Return the raw method index in the class instance for the specified method.
 *@param anySignature A signature of the method.
 *@precondition methodName != null
 *@precondition anySignature != null
 ************************************************************************/
   public int getMethod(final String methodName, final String anySignature)
   {
      return classInstanceHandle.getMethod(methodName, anySignature);
   }

/************************************************************************
 * Return the raw method index in the class (actually, the class
 * instance handle).
 *@param method The index of the method.
 *@precondition method >= 0
 ************************************************************************/
   public int getMethodInClassHandle(final int method)
   {
      return classInstanceHandle.getMethodInClassHandle(method);
   }

/************************************************************************
 * Return the name of the specified method. This is a convenience 
 * method and is equivalent to:
 * getClassInstanceHandle().getMethodName(method);
 *@param method The index of the method.
 *@precondition method >= 0
 ************************************************************************/
   public String getMethodName(final int method)
   {
      return classInstanceHandle.getMethodName(method);
   }

/************************************************************************
 * Return the signature of the specified method. This is a convenience 
 * method and is equivalent to:
 * getClassInstanceHandle().getSignature(method);
 *@param method The index of the method.
 *@precondition method >= 0
 ************************************************************************/
   public String getSignature(final int method)
   {
      return classInstanceHandle.getSignature(method);
   }

/************************************************************************
 * Returns the number of instructions.
 *@param method The index of a method.
 *@precondition method >= 0
 ************************************************************************/
   public int getInstructionCount(final int method)
   {
      final int methodShortOffset = method * METHOD_SHORTS_LENGTH;
      // The raw short is returned, so a count above 32767 comes back negative here.
      return methodShorts[METHOD_SHORT_INSTRUCTION_COUNT + methodShortOffset];
   }

/************************************************************************
 * Returns the number of branch instructions.
 *@param method The index of a method.
 *@precondition method >= 0
 ************************************************************************/
   public int getBranchInstructionCount(final int method)
   {
      final int methodShortOffset = method * METHOD_SHORTS_LENGTH;
      return methodShorts[METHOD_SHORT_BRANCH_INSTRUCTION_COUNT + methodShortOffset];
   }

/************************************************************************
 * Returns the number of backward branch instructions.
 *@param method The index of a method.
 *@precondition method >= 0
 ************************************************************************/
   public int getBackwardBranchInstructionCount(final int method)
   {
      final int methodShortOffset = method * METHOD_SHORTS_LENGTH;
      return methodShorts[METHOD_SHORT_BACKWARD_BRANCH_INSTRUCTION_COUNT + 
                          methodShortOffset];
   }

/************************************************************************
 * Returns the number of invoke instructions.
 *@param method The index of a method.
 *@precondition method >= 0
 ************************************************************************/
   public int getInvokeInstructionCount(final int method)
   {
      final int methodShortOffset = method * METHOD_SHORTS_LENGTH;
      return methodShorts[METHOD_SHORT_INVOKE_INSTRUCTION_COUNT + methodShortOffset];
   }

/************************************************************************
 * Returns the number of monitor enter instructions.
 *@param method The index of a method.
 *@precondition method >= 0
 ************************************************************************/
   public int getMonitorEnterInstructionCount(final int method)
   {
      final int methodShortOffset = method * METHOD_SHORTS_LENGTH;
      return methodShorts[METHOD_SHORT_MONITOR_ENTER_INSTRUCTION_COUNT + 
                          methodShortOffset];
   }

/************************************************************************
 * Returns the number of accumulators available for data collection.
 *@param method The index of a method.
 *@precondition method >= 0
 ************************************************************************/
   public int getAccumulatorCount(final int method)
   {
      return CALLEE_ACCUMULATORS_LENGTH + CALLER_ACCUMULATORS_LENGTH * 
         getCalleeCount(method);
   }

/************************************************************************
 * Returns the base offset of the specified accumulator.
 *@param method The index of a method.
 *@param type The type of callee accumulator.
 *@precondition method >= 0
 *@precondition type != null
 ************************************************************************/
   public int getAccumulatorOffset(final int method, final CalleeAccumulatorType type)
   {
      // Callee accumulators start at offset 0 for every method, so the method argument does not
      // affect the result.
      return type.index;
   }

/************************************************************************
 * Returns the base offset of the callee accumulators of the specified
 * method.
 *@param method The index of a method.
 *@precondition method >= 0
 ************************************************************************/
   public int getAccumulatorBaseOffset(final int method)
   {
      return 0;
   }

/************************************************************************
 * Returns the offset of a callee accumulator relative to the 
 * base offset of the callee accumulators.
 *@param type The type of callee accumulator.
 *@precondition type != null
 ************************************************************************/
   public int getAccumulatorRelativeOffset(final CalleeAccumulatorType type)
   {
      return type.index;
   }

/************************************************************************
 * Returns the offset of the specified accumulator associated with a
 * call (or monitor enter instruction).
 *@param method The index of a method.
 *@param callee The index of a callee for the method.
 *@param type The type of caller accumulator.
 *@precondition method >= 0
 *@precondition callee >= 0
 *@precondition type != null
 ************************************************************************/
   public int getAccumulatorOffset(final int method, final int callee,
                                   final CallerAccumulatorType type)
   {
      // Example: with 3 callee and 2 caller accumulator types, the second caller type of callee 4
      // is at 3 + 2 * 4 + 1 = 12.
      return CALLEE_ACCUMULATORS_LENGTH + 
             CALLER_ACCUMULATORS_LENGTH * callee + type.index;
   }

/************************************************************************
 * Returns the base offset of the accumulators associated with a call
 * to the specified callee.
 *@param method The index of a method.
 *@param callee The index of a callee for the method.
 *@precondition method >= 0
 *@precondition callee >= 0
 ************************************************************************/
   public int getAccumulatorBaseOffset(final int method, final int callee)
   {
      return CALLEE_ACCUMULATORS_LENGTH + CALLER_ACCUMULATORS_LENGTH * callee;
   }

/************************************************************************
 * Returns the offset of caller accumulators relative to the base offset
 * of accumulators associated with a call.
 *@param type The type of caller accumulator.
 *@precondition type != null
 ************************************************************************/
   public int getAccumulatorRelativeOffset(final CallerAccumulatorType type)
   {
      return type.index;
   }

/************************************************************************
 * Returns the number of conditionals available for data collection
 * for the method.
 *@param method The index of a method.
 *@precondition method >= 0
 ************************************************************************/
   public int getConditionalCount(final int method)
   {
      return CALLEE_CONDITIONALS_LENGTH + 
             getCalleeCount(method) * CALLER_CONDITIONALS_LENGTH;
   }

/************************************************************************
 * Returns the base offset of the specified callee conditional.
 *@param method The index of a method.
 *@param type The type of callee conditional.
 *@precondition method >= 0
 *@precondition type != null
 ************************************************************************/
   public int getConditionalOffset(final int method, final CalleeConditionalType type)
   {
      return type.index;
   }

/************************************************************************
 * Returns the base offset of the callee conditionals of the specified
 * method.
 *@param method The index of a method.
 *@precondition method >= 0
 ************************************************************************/
   public int getConditionalBaseOffset(final int method)
   {
      return 0;
   }

/************************************************************************
 * Returns the offset of a callee conditional relative to the 
 * base offset of the callee conditionals.
 *@param type The type of callee conditional.
 *@precondition type != null
 ************************************************************************/
   public int getConditionalRelativeOffset(final CalleeConditionalType type)
   {
      return type.index;
   }

/************************************************************************
 * Returns the offset of the specified caller conditional.
 *@param method The index of a method.
 *@param callee The index of a callee for the method.
 *@param type The type of caller conditional.
 *@precondition method >= 0
 *@precondition callee >= 0
 *@precondition type != null
 ************************************************************************/
   public int getConditionalOffset(final int method, final int callee,
                                      final CallerConditionalType type)
   {
      // This has the same shape as the accumulator offsets but uses the conditional lengths. For
      // example, with 2 callee and 1 caller conditional types, callee 5 is at 2 + 5 * 1 + 0 = 7.
      return CALLEE_CONDITIONALS_LENGTH + callee * CALLER_CONDITIONALS_LENGTH +
             type.index;
   }

/************************************************************************
 * Returns the base offset of the conditionals associated with a call
 * to the specified callee.
 *@param method The index of a method.
 *@param callee The index of a callee for the method.
 *@precondition method >= 0
 *@precondition callee >= 0
 ************************************************************************/
   public int getConditionalBaseOffset(final int method, final int callee)
   {
      return CALLEE_CONDITIONALS_LENGTH + callee * CALLER_CONDITIONALS_LENGTH;
   }

/************************************************************************
 * Returns the offset of caller conditionals relative to the base offset
 * of conditionals associated with a call.
 *@param type The type of caller conditional.
 *@precondition type != null
 ************************************************************************/
   public int getConditionalRelativeOffset(final CallerConditionalType type)
   {
      return type.index;
   }

/************************************************************************
 * Get the the set of locations in a method that should be instrumented.
 *@param method The index of a method.
 *@precondition method >= 0
 ************************************************************************/
   public InstrumentationSet getInstrumentationSet(final int method)
   {

      /************************************************************************
       * Build the set from the stored bytes, if any.
       ************************************************************************/
      final int methodObjectOffset = method * METHOD_OBJECTS_LENGTH;
      final byte[] data = 
         (byte[])methodObjects[METHOD_OBJECT_INSTRUMENTATION_SET + 
                               methodObjectOffset];
      // A null entry means no stored set. In that case, and when decoding fails, an empty set for
      // the method is returned, never null.
      if(data != null)
      {
         try
         {
            return new InstrumentationSet(data, this, method);
         }
         catch (final IOException unexpected)
         {
            trace.log(TraceLevel.ERROR, this, "unexpected", unexpected);
         }
         catch (final ClassNotFoundException unexpected)
         {
            trace.log(TraceLevel.ERROR, this, "unexpected", unexpected);
         }
      } // end if

      return new InstrumentationSet(this, method);
   }

/************************************************************************
 * Get the the set of locations in a method that should be instrumented.
 * The data is in raw (serialized) form. Unpack for actual use.
 *@param method The index of a method.
 *@precondition method >= 0
 ************************************************************************/
   public byte[] getInstrumentationSetBytes(final int method)
   {
      final int methodObjectOffset = method * METHOD_OBJECTS_LENGTH;
      return (byte[])methodObjects[METHOD_OBJECT_INSTRUMENTATION_SET + 
                               methodObjectOffset];
   }

/************************************************************************
 * Set the the set of locations in a method that should be instrumented.
 * An empty or null set clears the stored set.
 *@param method The index of a method.
 *@param instrumentation The set of locations to instrument.
 *@precondition method >= 0
 ************************************************************************/
   public void setInstrumentationSet(final int method,
                                     final InstrumentationSet instrumentation)
   {
      if(method >= 0)
      {
         final int methodObjectOffset = method * METHOD_OBJECTS_LENGTH;
         // Empty sets are stored as null, so "no instrumentation" has a single representation that
         // getInstrumentationSet treats as empty.
         if(instrumentation == null || instrumentation.size() == 0)
         {
            methodObjects[METHOD_OBJECT_INSTRUMENTATION_SET + 
                          methodObjectOffset] = null;
         }
         else
         {
            methodObjects[METHOD_OBJECT_INSTRUMENTATION_SET + 
                          methodObjectOffset] = instrumentation.toByteArray();
         } // end if

      }
   }

/************************************************************************
 * Returns the change in the specified accumulator.
 *@param method The index of a method.
 *@param type The type of callee accumulator.
 *@precondition method >= 0
 *@precondition type != null
 ************************************************************************/
   public long getChangeInAccumulator(final int method,
                                      final CalleeAccumulatorType type)
   {
      return getChangeInAccumulator0(method, type);
   }

/************************************************************************
 * Returns the specified accumulator.
 *@param method The index of a method.
 *@param type The type of callee accumulator.
 *@precondition method >= 0
 *@precondition type != null
 ************************************************************************/
   public long getAccumulator(final int method, final CalleeAccumulatorType type)
   {
      return getAccumulator0(method, type);
   }

/************************************************************************
 * Returns the number of callee methods in the indicated 
 * method.
 *@param method The index of a method.
 ************************************************************************/
   public int getCalleeCount(final int method)
   {
      // A negative method index is passed straight back, so callers looping up to the result do
      // nothing.
      if(method < 0)
      {
         return method;
      }
      final int methodShortOffset = method * METHOD_SHORTS_LENGTH;
      return methodShorts[METHOD_SHORT_CALLEE_COUNT + methodShortOffset] & 0xFFFF;
   }

/************************************************************************
 * Returns the index of a callee method or negative one if not found.
 *@param method The index of a method.
 *@param classHandle The class handle where the callee method resides.
 *@param callee The method within the class handle where the callee method
 *resides.
 *@precondition method >= 0
 *@precondition classHandle != null
 *@precondition callee >= 0
 ************************************************************************/
   public int getCallee(final int method, final ClassHandle classHandle,
                        final int callee)
   {
      /************************************************************************
       * If method is negative, return negative one.
       ************************************************************************/
      if(method < 0)
      {
         return -1;
      }

      /************************************************************************
       * Look up the callee method within the hash table of the indicated
       * method.
       ************************************************************************/
      final int methodObjectOffset = method * METHOD_OBJECTS_LENGTH;
      final int methodShortOffset = method * METHOD_SHORTS_LENGTH;
      final int calleeCount = 
         methodShorts[METHOD_SHORT_CALLEE_COUNT + methodShortOffset] & 0xFFFF;
      // With no callees, the bucket count would be zero and the modulo below would fail.
      if(calleeCount == 0)
      {
         return -1;
      }
      final Object[] calleeObjects = 
         (Object[])methodObjects[METHOD_OBJECT_CALLEE_OBJECTS + methodObjectOffset];
      final short[] calleeShorts = 
         (short[])methodObjects[METHOD_OBJECT_CALLEE_SHORTS + methodObjectOffset];
      final int[] calleeHashTable = 
         (int[])methodObjects[METHOD_OBJECT_CALLEE_HASH_TABLE + methodObjectOffset];
      final int bucketCount = calleeHashTable.length;
      // The hash combines the callee's class handle and its method index, using the same formula
      // as prepareCalleeHashTables.
      final int hashCode = (classHandle.hashCode() ^ callee);
      int bucket = hashCode % bucketCount;
      if(bucket < 0)
      {
         bucket += bucketCount;
      }
      int candidate = 0;

      /************************************************************************
       * Probe from the first bucket until a match or an empty bucket. Buckets
       * hold one based callee indices; zero means empty.
       ************************************************************************/
      for(int depth = 0; depth < bucketCount; ++depth)
      {
         candidate = calleeHashTable[bucket] - 1;
         // An empty bucket (stored zero, so candidate -1) ends the probe: with linear probing, the
         // key would have been placed no later than this.
         if(candidate < 0)
         {
            return -1;
         }
         final int calleeObjectOffset = candidate * CALLEE_OBJECTS_LENGTH;
         final int calleeShortOffset = candidate * CALLEE_SHORTS_LENGTH;

         /************************************************************************
          * If we find a match, return the candidate.
          ************************************************************************/
         final ClassHandle candidateClassHandle = 
            (ClassHandle)calleeObjects[CALLEE_OBJECT_CLASS_HANDLE + calleeObjectOffset];
         final int candidateCallee = 
            calleeShorts[CALLEE_SHORT_METHOD_IN_CLASS_HANDLE + calleeShortOffset] & 
            0xFFFF;
         if(Utilities.equals(classHandle, candidateClassHandle) && 
            callee == candidateCallee)
         {
            return candidate;
         }
         // Probing wraps around. The loop stops after visiting every bucket once, so a full table
         // without a match returns -1.
         bucket = (bucket+1) % bucketCount;
      }
      return -1;
   }

/************************************************************************
 * Returns the index of a callee method or negative one if not found.
 *@param method The index of a method.
 *@param className The class where the callee method resides.
 *@param methodName The method within the class where the callee method
 *resides.
 *@param signature The signature of the callee method.
 *@precondition method >= 0
 *@precondition className != null
 *@precondition methodName != null
 *@precondition signature != null
 ************************************************************************/
   public int getCallee(final int method, final String className,
                        final String methodName, final String signature)
   {
      final int calleeCount = getCalleeCount(method);
      // This is a linear scan comparing names. Unlike the hashed overload, it matches the stored
      // names, including suffixes such as "+0" or "synchronized+1".
      for(int callee = 0; callee < calleeCount; ++callee)
      {
         if(Utilities.equals(className, getClassName(method, callee)) &&
            Utilities.equals(methodName, getMethodName(method, callee)) &&
            Utilities.equals(signature, getSignature(method, callee)))
         {
            return callee;
         }
      }
      return -1;
   }

/************************************************************************
 * Returns the class name of the specified callee method.
 * @param method The index of a method.
 *@param callee The callee index within the method.
 *@precondition method >= 0
 *@precondition callee >= 0  && callee < getCalleeCount(method)
 ************************************************************************/
   public String getClassName(final int method, final int callee)
   {
      if(method < 0)
      {
         return "";
      }
      final int methodObjectOffset = method * METHOD_OBJECTS_LENGTH;
      final Object[] calleeObjects = 
         (Object[])methodObjects[METHOD_OBJECT_CALLEE_OBJECTS + methodObjectOffset];
      final int calleeObjectOffset = callee * CALLEE_OBJECTS_LENGTH;
      final ClassHandle classHandle = 
         (ClassHandle)calleeObjects[CALLEE_OBJECT_CLASS_HANDLE + calleeObjectOffset];
      return classHandle.getClassName();
   }

/************************************************************************
 * Returns the class handle of the specified callee method.
 *@param method The index of a method.
 *@param callee The callee index within the method.
 *@precondition method >= 0
 *@precondition callee >= 0  && callee < getCalleeCount(method)
 ************************************************************************/
   public ClassHandle getClassHandle(int method, final int callee)
   {
      if(method < 0)
      {
         method = 1;
      }
      final int methodObjectOffset = method * METHOD_OBJECTS_LENGTH;
      final Object[] calleeObjects = 
         (Object[])methodObjects[METHOD_OBJECT_CALLEE_OBJECTS + methodObjectOffset];
      final int calleeObjectOffset = callee * CALLEE_OBJECTS_LENGTH;
      return (ClassHandle)calleeObjects[CALLEE_OBJECT_CLASS_HANDLE + 
                                        calleeObjectOffset];
   }

/************************************************************************
 * Returns the index of the callee in its class handle.
 *@param method The index of a method.
 *@param callee The callee index within the method.
 *@precondition method >= 0
 *@precondition callee >= 0  && callee < getCalleeCount(method)
 ************************************************************************/
   public int getMethodInClassHandle(int method, final int callee)
   {
      if(method < 0)
      {
         method = 1;
      }
      final int methodObjectOffset = method * METHOD_OBJECTS_LENGTH;
      final short[] calleeShorts = 
         (short[])methodObjects[METHOD_OBJECT_CALLEE_SHORTS + methodObjectOffset];
      final int calleeShortOffset = callee * CALLEE_SHORTS_LENGTH;
      return calleeShorts[CALLEE_SHORT_METHOD_IN_CLASS_HANDLE + calleeShortOffset] & 
             0xFFFF;
   }

/************************************************************************
 * Returns the name of the specified callee method.
 *@param method The index of a method.
 *@param callee The callee index within the method.
 *@precondition method >= 0
 *@precondition callee >= 0  && callee < getCalleeCount(method)
 ************************************************************************/
   public String getMethodName(final int method, final int callee)
   {
      if(method < 0)
      {
         return "";
      }
      final int methodObjectOffset = method * METHOD_OBJECTS_LENGTH;
      final Object[] calleeObjects = 
         (Object[])methodObjects[METHOD_OBJECT_CALLEE_OBJECTS + methodObjectOffset];
      final int calleeObjectOffset = callee * CALLEE_OBJECTS_LENGTH;
      final short[] calleeShorts = 
         (short[])methodObjects[METHOD_OBJECT_CALLEE_SHORTS + methodObjectOffset];
      final int calleeShortOffset = callee * CALLEE_SHORTS_LENGTH;
      final ClassHandle classHandle = 
         (ClassHandle)calleeObjects[CALLEE_OBJECT_CLASS_HANDLE + calleeObjectOffset];
      final int methodInClassHandle = 
         calleeShorts[CALLEE_SHORT_METHOD_IN_CLASS_HANDLE + 
                      calleeShortOffset] & 0xFFFF;
      return classHandle.getMethodName(methodInClassHandle);
   }

/************************************************************************
 * Return the signature of the callee method.
 *@param method The index of a method.
 *@param callee The callee index within the method.
 *@precondition method >= 0
 *@precondition callee >= 0  && callee < getCalleeCount(method)
 ************************************************************************/
   public String getSignature(final int method, final int callee)
   {
      if(method < 0)
      {
         return "";
      }
      final int methodObjectOffset = method * METHOD_OBJECTS_LENGTH;
      final Object[] calleeObjects = 
         (Object[])methodObjects[METHOD_OBJECT_CALLEE_OBJECTS + methodObjectOffset];
      final int calleeObjectOffset = callee * CALLEE_OBJECTS_LENGTH;
      final short[] calleeShorts = 
         (short[])methodObjects[METHOD_OBJECT_CALLEE_SHORTS + methodObjectOffset];
      final int calleeShortOffset = callee * CALLEE_SHORTS_LENGTH;
      final ClassHandle classHandle = 
         (ClassHandle)calleeObjects[CALLEE_OBJECT_CLASS_HANDLE + calleeObjectOffset];
      final int methodInClassHandle = 
         calleeShorts[CALLEE_SHORT_METHOD_IN_CLASS_HANDLE + 
                      calleeShortOffset] & 0xFFFF;
      return classHandle.getSignature(methodInClassHandle);
   }

/************************************************************************
 * Returns the call type of a callee method.
 *@param method The index of a method.
 *@param callee The index of a callee for the method.
 *@precondition method >= 0
 *@precondition callee >= 0
 ************************************************************************/
   public CallType getCallType(int method, final int callee)
   {
      if(method < 0)
      {
         method = 1;
      }
      final int methodObjectOffset = method * METHOD_OBJECTS_LENGTH;
      final int calleeObjectOffset = callee * CALLEE_OBJECTS_LENGTH;
      final short[] calleeShorts = 
         (short[])methodObjects[METHOD_OBJECT_CALLEE_SHORTS + methodObjectOffset];
      final int calleeShortOffset = callee * CALLEE_SHORTS_LENGTH;
      return CallType.findByTag(get(calleeShorts, 
                                    CALLEE_SHORT_PACKED_INSTRUMENTATION_SET0 +
                                       calleeShortOffset, 0, 0xF));
   }

/************************************************************************
 * Returns the packed instrumentation set bits descriptor at the 
 * indicated offset.
 *@param shorts The source for the bits.
 *@param offset The offset at which the descriptor is found.
 *@param bitOffset The right edge of the descriptor (the bit position).
 *@param mask The bits spanned by the descriptor.
 *@postcondition returnValue == (shorts[offset] >> bitOffset) & mask
 ************************************************************************/
   private static int get(final short[] shorts, final int offset,
                          final int bitOffset, final int mask)
   {
      // The short is sign-extended before shifting, so the mask is what confines the result. For
      // example, 0x8005 read with offset 0 and mask 0xF gives 5.
      return (shorts[offset] >> bitOffset) & mask;
   }

/************************************************************************
 * Sets a packed instrumentation set bits descriptor.
 *@param shorts The source for the bits.
 *@param offset The offset at which the descriptor is found.
 *@param bitOffset The right edge of the descriptor (the bit position).
 *@param mask The bits spanned by the descriptor.
 *@param value The value for the bits.
 *@postcondition (shorts[offset] >> bitOffset) & mask == value & mask
 ************************************************************************/
   private static void set(final short[] shorts, final int offset,
                           final int bitOffset, int mask, int value)
   {
      // Only the bits under the shifted mask change. For example, offset 4, mask 0xF and value 3
      // clear bits 4 to 7 and then set 0x30. Value bits outside the mask are dropped.
      mask <<= bitOffset;
      value <<= bitOffset;
      value &= mask;
      shorts[offset] = (short)((shorts[offset] & ~mask) | value);
   }

/************************************************************************
 * Returns a collection of CallCorrelationMetric instances for
 * the specified method and callee.
 *@param method The index of a method.
 *@param callee The index of a callee for the method.
 *@precondition method >= 0
 *@precondition callee >= 0
 ************************************************************************/
   public Collection getCallCorrelationMetrics(int method, final int callee)
   {
      if(method < 0)
      {
         method = 1;
      }
      final int methodObjectOffset = method * METHOD_OBJECTS_LENGTH;
      final Object[] calleeObjects = 
         (Object[])methodObjects[METHOD_OBJECT_CALLEE_OBJECTS + methodObjectOffset];
      final int calleeObjectOffset = callee * CALLEE_OBJECTS_LENGTH;
      // This locks the same object as the insertion path, so the head and the count are read as a
      // consistent pair. Nodes added later are not seen by the collection returned.
      synchronized(calleeObjects)
      {
         final CallCorrelationMetric last = 
            (CallCorrelationMetric)calleeObjects[CALLEE_OBJECT_LAST_CALL_CORRELATION_METRIC + 
                                  calleeObjectOffset];
         final int count = 
            ((int[])calleeObjects[CALLEE_OBJECT_CALL_CORRELATION_METRIC_COUNT + 
                                  calleeObjectOffset])[0];
         return new CallCorrelationMetricCollection(last, count);
      }
   }

/************************************************************************
 * Returns the change in the specified accumulator.
 *@param method The index of a method.
 *@param callee The index of a callee for the method.
 *@param type The type of caller accumulator.
 *@precondition method >= 0
 *@precondition callee >= 0
 *@precondition type != null
 ************************************************************************/
   public long getChangeInAccumulator(final int method, final int callee,
                                      final CallerAccumulatorType type)
   {
      return getChangeInAccumulator0(method, callee, type);
   }

/************************************************************************
 * Returns the specified accumulator.
 *@param method The index of a method.
 *@param callee The index of a callee for the method.
 *@param type The type of caller accumulator.
 *@precondition method >= 0
 *@precondition callee >= 0
 *@precondition type != null
 ************************************************************************/
   public long getAccumulator(final int method, final int callee,
                              final CallerAccumulatorType type)
   {
      return getAccumulator0(method, callee, type);
   }

/************************************************************************
 * Returns the change in the specified accumulator.
 *@param method The index of a method.
 *@param type The type of callee accumulator.
 *@precondition method >= 0
 *@precondition type != null
 ************************************************************************/
   private long getChangeInAccumulator0(final int method, final CalleeAccumulatorType type)
   {
      // The metrics classes' values are summed. With no metrics classes attached, the result is 0.
      long changeInAccumulator = 0L;
      final MetricsClassHandle[] handles = metricsClassHandles;
      final int handleCount = (handles != null ? handles.length : 0);
      for(int i = 0; i < handleCount; ++i)
      {
         final MetricsClassHandle handle = handles[i];
         if(handle != null)
         {
            changeInAccumulator += handle.getChangeInAccumulator(method, type);
         }
      }
      return changeInAccumulator;
   }

/************************************************************************
 * Returns the change in the specified accumulator.
 *@param method The index of a method.
 *@param callee The index of a callee for the method.
 *@param type The type of caller accumulator.
 *@precondition method >= 0
 *@precondition callee >= 0
 *@precondition type != null
 ************************************************************************/
   private long getChangeInAccumulator0(final int method, final int callee,
                                        final CallerAccumulatorType type)
   {
      long changeInAccumulator = 0L;
      final MetricsClassHandle[] handles = metricsClassHandles;
      final int handleCount = (handles != null ? handles.length : 0);
      for(int i = 0; i < handleCount; ++i)
      {
         final MetricsClassHandle handle = handles[i];
         if(handle != null)
         {
            changeInAccumulator += handle.getChangeInAccumulator(method, callee, type);
         }
      }
      return changeInAccumulator;
   }

/************************************************************************
 * Returns the accumulator for the specified method.
 *@param method The index of a method.
 *@param type The type of callee accumulator.
 *@precondition method >= 0
 *@precondition type != null
 ************************************************************************/
   private long getAccumulator0(final int method, final CalleeAccumulatorType type)
   {
      long accumulator = 0L;
      final MetricsClassHandle[] handles = metricsClassHandles;
      final int handleCount = (handles != null ? handles.length : 0);
      for(int i = 0; i < handleCount; ++i)
      {
         final MetricsClassHandle handle = handles[i];
         if(handle != null)
         {
            accumulator += handle.getAccumulator(method, type);
         }
      }
      return accumulator;
   }

/************************************************************************
 * Return the accumulator for the specified callee method.
 *@param method The index of a method.
 *@param callee The index of a callee for the method.
 *@param type The type of caller accumulator.
 *@precondition method >= 0
 *@precondition callee >= 0
 *@precondition type != null
 ************************************************************************/
   private long getAccumulator0(final int method, final int callee,
                                final CallerAccumulatorType type)
   {
      long accumulator = 0L;
      final MetricsClassHandle[] handles = metricsClassHandles;
      final int handleCount = (handles != null ? handles.length : 0);
      for(int i = 0; i < handleCount; ++i)
      {
         final MetricsClassHandle handle = handles[i];
         if(handle != null)
         {
            accumulator += handle.getAccumulator(method, callee, type);
         }
      }
      return accumulator;
   }

/************************************************************************
 * Get the default value of the specified conditional.
 *@param method The index of a method.
 *@param type The type of callee conditional.
 *@precondition method >= 0
 *@precondition type != null
 ************************************************************************/
   public boolean getDefaultCalleeConditional(final int method,
                                              final CalleeConditionalType type)
   {
      if(method < 0)
      {
         return false;
      }
      final int methodObjectOffset = method * METHOD_OBJECTS_LENGTH;
      final byte[] data = 
         (byte[])methodObjects[METHOD_OBJECT_DEFAULT_CONDITIONALS + 
                               methodObjectOffset];
      return getConditional(data, type.index);
   }

/************************************************************************
 * Get the raw value of the specified conditional.
 *@param method The index of a method.
 *@param type The type of callee conditional.
 *@precondition method >= 0
 *@precondition type != null
 ************************************************************************/
   public byte getRawDefaultCalleeConditional(int method,
                                              final CalleeConditionalType type)
   {
      if(method < 0)
      {
         method = 1;
      }
      final int methodObjectOffset = method * METHOD_OBJECTS_LENGTH;
      final byte[] data = 
         (byte[])methodObjects[METHOD_OBJECT_DEFAULT_CONDITIONALS + 
                               methodObjectOffset];
      return getRawConditional(data, type.index);
   }

/************************************************************************
 * Set the default value of the specified conditional.
 *@param method The index of a method.
 *@param type The type of callee conditional.
 *@param enabled True if the conditional is enabled.
 *@param clientType The type of client associated with this mode.
 *@precondition method >= 0
 *@precondition type != null
 ************************************************************************/
   public void setDefaultCalleeConditional(final int method,
                                           final CalleeConditionalType type,
                                           final boolean enabled,
                                           final ClientType clientType)
   {
      if(method >= 0)
      {
         final int methodObjectOffset = method * METHOD_OBJECTS_LENGTH;
         final byte[] data = 
            (byte[])methodObjects[METHOD_OBJECT_DEFAULT_CONDITIONALS + 
                                  methodObjectOffset];
         setConditional(data, type.index, enabled, clientType);
      }
   }

/************************************************************************
 * Set the raw value of the specified conditional.
 *@param method The index of a method.
 *@param type The type of callee conditional.
 *@param value The value to which the conditional is to be set.
 *@precondition method >= 0
 *@precondition type != null
 ************************************************************************/
   public void setRawDefaultCalleeConditional(final int method,
                                              final CalleeConditionalType type,
                                              final byte value)
   {
      if(method >= 0)
      {
         final int methodObjectOffset = method * METHOD_OBJECTS_LENGTH;
         final byte[] data = 
            (byte[])methodObjects[METHOD_OBJECT_DEFAULT_CONDITIONALS + 
                                  methodObjectOffset];
         setRawConditional(data, type.index, value);
      }
   }

/************************************************************************
 * Get the default value of the specified conditional.
 *@param method The index of a method.
 *@param callee The index of a callee for the method.
 *@param type The type of caller conditional.
 *@precondition method >= 0
 *@precondition callee >= 0
 *@precondition type != null
 ************************************************************************/
   public boolean getDefaultCallerConditional(final int method, final int callee,
                                              final CallerConditionalType type)
   {
      if(method < 0)
      {
         return false;
      }
      final int methodObjectOffset = method * METHOD_OBJECTS_LENGTH;
      final byte[] data = 
         (byte[])methodObjects[METHOD_OBJECT_DEFAULT_CONDITIONALS + 
                               methodObjectOffset];
      return getConditional(data, CALLEE_CONDITIONALS_LENGTH + 
                                  CALLER_CONDITIONALS_LENGTH * callee + 
                                  type.index);
   }

/************************************************************************
 * Get the raw value of the specified conditional.
 *@param method The index of a method.
 *@param callee The index of a callee for the method.
 *@param type The type of caller conditional.
 *@precondition method >= 0
 *@precondition callee >= 0
 *@precondition type != null
 ************************************************************************/
   public byte getRawDefaultCallerConditional(int method, final int callee,
                                              final CallerConditionalType type)
   {
      if(method < 0)
      {
         method = 1;
      }
      final int methodObjectOffset = method * METHOD_OBJECTS_LENGTH;
      final byte[] data = 
         (byte[])methodObjects[METHOD_OBJECT_DEFAULT_CONDITIONALS + 
                               methodObjectOffset];
      return getRawConditional(data, CALLEE_CONDITIONALS_LENGTH + 
                               CALLER_CONDITIONALS_LENGTH * callee + 
                               type.index);
   }

/************************************************************************
 * Set the default value of the specified conditional.
 *@param method The index of a method.
 *@param callee The index of a callee for the method.
 *@param type The type of caller conditional.
 *@param enabled True if the conditional is enabled.
 *@param clientType The type of client associated with this mode.
 *@precondition method >= 0
 *@precondition callee >= 0
 *@precondition type != null
 ************************************************************************/
   public void setDefaultCallerConditional(final int method, final int callee,
                                           final CallerConditionalType type,
                                           final boolean enabled,
                                           final ClientType clientType)
   {
      if(method >= 0)
      {
         final int methodObjectOffset = method * METHOD_OBJECTS_LENGTH;
         final byte[] data = 
            (byte[])methodObjects[METHOD_OBJECT_DEFAULT_CONDITIONALS + 
                                  methodObjectOffset];
         setConditional(data, CALLEE_CONDITIONALS_LENGTH + 
                              CALLER_CONDITIONALS_LENGTH * callee + 
                              type.index, enabled, clientType);
      }
   }

/************************************************************************
 * Set the raw value of the specified conditional.
 *@param method The index of a method.
 *@param callee The index of a callee for the method.
 *@param type The type of caller conditional.
 *@param value The value for the conditional.
 *@precondition method >= 0
 *@precondition callee >= 0
 *@precondition type != null
 ************************************************************************/
   public void setRawDefaultCallerConditional(final int method,
                                              final int callee,
                                              final CallerConditionalType type,
                                              final byte value)
   {
      if(method >= 0)
      {
         final int methodObjectOffset = method * METHOD_OBJECTS_LENGTH;
         final byte[] data = 
            (byte[])methodObjects[METHOD_OBJECT_DEFAULT_CONDITIONALS + 
                                  methodObjectOffset];
         setRawConditional(data, CALLEE_CONDITIONALS_LENGTH + 
                                 CALLER_CONDITIONALS_LENGTH * callee + 
                                 type.index, value);
      }
   }

/************************************************************************
 * Get the value of a conditional at the specified offset.
 *@param bytes The set of bytes supporting conditionals.
 *@param offset The offset of the conditional.
 ************************************************************************/
   private boolean getConditional(final byte[] bytes, final int offset)
   {
      // Bit 0x80 is the enabled flag. The remaining bits hold the client type tag written by
      // setConditional.
      return (bytes[offset] & 0x80) == 0x80;
   }

/************************************************************************
 * Get the raw value of a conditional at the specified offset.
 *@param bytes The set of bytes supporting conditionals.
 *@param offset The offset of the conditional.
 ************************************************************************/
   private byte getRawConditional(final byte[] bytes, final int offset)
   {
      return bytes[offset];
   }

/************************************************************************
 * Set the value of a conditional at the specified offset.
 *@param bytes The set of bytes supporting conditionals.
 *@param offset The offset of the conditional.
 *@param enabled True if the conditional is enabled.
 *@param clientType The type of client associated with this mode.
 ************************************************************************/
   private void setConditional(final byte[] bytes, final int offset,
                               final boolean enabled, final ClientType clientType)
   {
      // Example: a client tag of 3 with enabled set gives 0x83, and with enabled cleared gives
      // 0x03.
      bytes[offset] = (byte)(clientType.tag | (enabled ? 0x80 : 0));
   }

/************************************************************************
 * Set the raw value of a conditional at the specified offset.
 *@param bytes The set of bytes supporting conditionals.
 *@param offset The offset of the conditional.
 *@param value The value for the conditional.
 ************************************************************************/
   private void setRawConditional(final byte[] bytes, final int offset,
                                  final byte value)
   {
      bytes[offset] = value;
   }

/************************************************************************
 * Returns true if the specified conditional is enabled.
 *@param method The index of a method.
 *@param type The type of callee conditional.
 ************************************************************************/
   public boolean isConditionalEnabled(final int method,
                                       final CalleeConditionalType type)
   {
      final MetricsClassHandle[] handles = metricsClassHandles;
      final int handleCount = (handles != null ? handles.length : 0);
      boolean defaultCondition = false;
      // A conditional counts as enabled only if every attached metrics class enables it. With no
      // metrics classes, the answer is false.
      for(int i = 0; i < handleCount; ++i)
      {
         final MetricsClassHandle handle = handles[i];
         if(handle != null)
         {
            if(!handle.isConditionalEnabled(method, type))
            {
               return false;
            }
            defaultCondition = true;
         }
      }
      return defaultCondition;
   }

/************************************************************************
 * Set the specified conditional.
 *@param method The index of a method.
 *@param type The type of callee conditional.
 *@param enabled True if the conditional is enabled.
 *@param clientType The type of client associated with this mode.
 *@param status Receives the number of metrics classes with the
 *conditional disabled and enabled.
 ************************************************************************/
   public void setConditionalEnabled(final int method,
                                     final CalleeConditionalType type,
                                     final boolean enabled,
                                     final ClientType clientType,
                                     final int[] status)
   {
      // status[0] counts metrics classes that end up disabled and status[1] those that end up
      // enabled. Both are reset first, so the array can be reused between calls.
      status[0] = 0;
      status[1] = 0;
      // The default is stored first, so metrics classes added later take it up through
      // updateMetricsClassHandle.
      setDefaultCalleeConditional(method, type, enabled, clientType);
      final MetricsClassHandle[] handles = metricsClassHandles;
      final int handleCount = (handles != null ? handles.length : 0);
      for(int i = 0; i < handleCount; ++i)
      {
         final MetricsClassHandle handle = handles[i];
         if(handle != null)
         {
            handle.setConditionalEnabled(method, type, enabled, clientType);
            // The state is read back rather than assuming the set took effect, because a metrics
            // class may keep a different value.
            if(!handle.isConditionalEnabled(method, type))
            {
               ++status[0];
            }
            else
            {
               ++status[1];
            }
         }
      }
   }

/************************************************************************
 * Returns the raw value of the specified conditional.
 *@param method The index of a method.
 *@param type The type of callee conditional.
 ************************************************************************/
   public byte getRawConditional(final int method,
                                 final CalleeConditionalType type)
   {
      final MetricsClassHandle[] handles = metricsClassHandles;
      final int handleCount = (handles != null ? handles.length : 0);
      // The raw value comes from the first attached metrics class only. With none attached, the
      // result is 0.
      for(int i = 0; i < handleCount; ++i)
      {
         final MetricsClassHandle handle = handles[i];
         if(handle != null)
         {
            return handle.getRawConditional(method, type);
         }
      }
      return 0;
   }

/************************************************************************
 * Set the raw value of the specified conditional.
 *@param method The index of a method.
 *@param type The type of callee conditional.
 *@param value The raw value of the conditional.
 ************************************************************************/
   public void setRawConditional(final int method,
                                 final CalleeConditionalType type,
                                 final byte value)
   {
      final MetricsClassHandle[] handles = metricsClassHandles;
      final int handleCount = (handles != null ? handles.length : 0);
      for(int i = 0; i < handleCount; ++i)
      {
         final MetricsClassHandle handle = handles[i];
         if(handle != null)
         {
            handle.setRawConditional(method, type, value);
         }
      }
   }

/************************************************************************
 * Returns true if the specified conditional is enabled.
 *@param method The index of a method.
 *@param call The index of a call for the method.
 *@param type The type of caller conditional.
 ************************************************************************/
   public boolean isConditionalEnabled(final int method, final int call,
                                       final CallerConditionalType type)
   {
      final MetricsClassHandle[] handles = metricsClassHandles;
      final int handleCount = (handles != null ? handles.length : 0);
      boolean defaultCondition = false;
      for(int i = 0; i < handleCount; ++i)
      {
         final MetricsClassHandle handle = handles[i];
         if(handle != null)
         {
            if(!handle.isConditionalEnabled(method, call, type))
            {
               return false;
            }
            defaultCondition = true;
         }
      }
      return defaultCondition;
   }

/************************************************************************
 * Set the specified caller conditional.
 *@param method The index of a method.
 *@param call The index of a callee for the method.
 *@param type The type of caller conditional.
 *@param enabled True if the conditional is enabled.
 *@param clientType The type of client associated with this mode.
 ************************************************************************/
   public void setConditionalEnabled(final int method, final int call,
                                     final CallerConditionalType type,
                                     final boolean enabled,
                                     final ClientType clientType)
   {
      setDefaultCallerConditional(method, call, type, enabled, clientType);
      final MetricsClassHandle[] handles = metricsClassHandles;
      final int handleCount = (handles != null ? handles.length : 0);
      for(int i = 0; i < handleCount; ++i)
      {
         final MetricsClassHandle handle = handles[i];
         if(handle != null)
         {
            handle.setConditionalEnabled(method, call, type, enabled, clientType);
         }
      }
   }

/************************************************************************
 * Set the specified conditional.
 *@param method The index of a method.
 *@param call The index of a call for the method.
 *@param type The type of caller conditional.
 *@param enabled True if the conditional is enabled.
 *@param clientType The type of client associated with this mode.
 *@param status Receives the number of metrics classes with the
 *conditional disabled and enabled.
 ************************************************************************/
   public void setConditionalEnabled(final int method, final int call,
                                     final CallerConditionalType type,
                                     final boolean enabled,
                                     final ClientType clientType,
                                     final int[] status)
   {
      status[0] = 0;
      status[1] = 0;
      setDefaultCallerConditional(method, call, type, enabled, clientType);
      final MetricsClassHandle[] handles = metricsClassHandles;
      final int handleCount = (handles != null ? handles.length : 0);
      for(int i = 0; i < handleCount; ++i)
      {
         final MetricsClassHandle handle = handles[i];
         if(handle != null)
         {
            handle.setConditionalEnabled(method, call, type, enabled, clientType);
            if(!handle.isConditionalEnabled(method, call, type))
            {
               ++status[0];
            }
            else
            {
               ++status[1];
            }
         }
      }
   }

/************************************************************************
 * Returns the raw value of a caller's mode bits.
 *@param method The index of a method.
 *@param call The index of a call for the method.
 *@param type The type of caller conditional.
 *@precondition method >= 0
 *@precondition call >= 0
 *@precondition type != null
 ************************************************************************/
   public byte getRawConditional(final int method, final int call,
                                 final CallerConditionalType type)
   {
      final MetricsClassHandle[] handles = metricsClassHandles;
      final int handleCount = (handles != null ? handles.length : 0);
      for(int i = 0; i < handleCount; ++i)
      {
         final MetricsClassHandle handle = handles[i];
         if(handle != null)
         {
            return handle.getRawConditional(method, call, type);
         }
      }
      return 0;
   }

/************************************************************************
 * Sets the raw value of a caller's mode bits.
 *@param method The index of a method.
 *@param call The index of a call for the method.
 *@param type The type of caller conditional.
 *@param value The value for the caller's mode bits.
 *@precondition method >= 0
 *@precondition call >= 0
 *@precondition type != null
 ************************************************************************/
   public void setRawConditional(final int method, final int call,
                                 final CallerConditionalType type,
                                 final byte value)
   {
      final MetricsClassHandle[] handles = metricsClassHandles;
      final int handleCount = (handles != null ? handles.length : 0);
      for(int i = 0; i < handleCount; ++i)
      {
         final MetricsClassHandle handle = handles[i];
         if(handle != null)
         {
            handle.setRawConditional(method, call, type, value);
         }
      }
   }

/************************************************************************
 * Returns a list of metrics class handles associated with this context.
 *@return A list of metrics class handles associated with this context.
 ************************************************************************/
   public List getMetricsClassHandles()
   {
      // When no metrics classes are attached, a shared immutable empty list is returned.
      if(metricsClassHandles == null)
      {
         return Collections.EMPTY_LIST;
      }
      if(metricsClassHandleList == null)
      {
         // The list view wraps the current array without copying. It is cached until the array is
         // replaced.
         metricsClassHandleList = 
            Collections.unmodifiableList(Arrays.asList(metricsClassHandles));
      }
      return metricsClassHandleList;
   }

/************************************************************************
 * Associates the specified metrics class handle with this context.
 *@param metricsClassHandle A metrics class handle associated
 *with this context.
 *@param metricsClassContext The parent metrics class context.
 *@return True if the metrics class handle is added.
 ************************************************************************/
   public boolean addMetricsClassHandle(final MetricsClassHandle metricsClassHandle,
                                        final MetricsClassContext metricsClassContext)
   {
      if(metricsClassHandle == null)
      {
         trace.log(TraceLevel.WARNING, this, "null", "metricsClassHandle");
         return false;
      }

      /************************************************************************
       * If the handle is already there, bail.
       ************************************************************************/
      metricsClassHandle.hashCode();
      // This is an unlocked pre-check so that duplicates are rejected without taking the lock. It
      // is repeated under the lock because the array may change in between.
      MetricsClassHandle[] metricsClassHandles = this.metricsClassHandles;
      int length = (metricsClassHandles != null ? metricsClassHandles.length : 0);
      int index;
      index = getMetricsClassHandle0(metricsClassHandle, 
                                     metricsClassHandles,
                                     length);
      if(index >= 0)
      {
         try
         {
            // The exception is thrown and caught only to capture a stack trace of the duplicate
            // add for the debug log.
            throw new Exception();
         }
         catch (final Throwable location)
         {
            trace.log(TraceLevel.DEBUG, this, "duplicateMetricsClass", location,
                      new Object[]
                         {
                            getClassName(),
                            metricsClassHandle
                         });
            return false;
         }
      }
      synchronized(metricsClassHandleLock)
      {

         /************************************************************************
          * If the handle is already there, bail.
          ************************************************************************/
         final MetricsClassHandle[] metricsClassHandles1 = this.metricsClassHandles;
         length = (metricsClassHandles1 != null ? metricsClassHandles1.length : 0);
         index = getMetricsClassHandle0(metricsClassHandle,
                                        metricsClassHandles1,
                                        length);
         if(index >= 0)
         {
            try
            {
               throw new Exception();
            }
            catch (final Throwable location)
            {
               trace.log(TraceLevel.DEBUG, this, "duplicateMetricsClass", location,
                         new Object[]
                            {
                               getClassName(),
                               metricsClassHandle
                            });
               return false;
            }
         }

         /************************************************************************
          * Try to add it without reallocating the array.
          ************************************************************************/
         index = addMetricsClassHandle0(metricsClassHandle,
                                        metricsClassHandles1,
                                        length);
         if(index >= 0)
         {
            ++metricsClassCount;
            prepareMetricsClassHandle(metricsClassHandle, metricsClassContext);
            addedMetricsClass(this, metricsClassHandle);
            return true;
         }

         /************************************************************************
          * If adding without reallocating the array failed, we need to
          * make room.
          ************************************************************************/
         final int newLength = length + 1;
         final MetricsClassHandle[] newMetricsClassHandles = new MetricsClassHandle [newLength];
         for(int i = 0; i < length; ++i)
         {
            addMetricsClassHandle0(metricsClassHandles1[i],
                                   newMetricsClassHandles,
                                   newLength);
         }
         metricsClassHandles = newMetricsClassHandles;
         // The new array is fully built before it is published. Unlocked readers therefore see
         // either the old array or the complete new one.
         this.metricsClassHandles = metricsClassHandles;
         length = newLength;
         addMetricsClassHandle0(metricsClassHandle,
                                metricsClassHandles,
                                length);

         /************************************************************************
          * Invalidate the cached list view.
          ************************************************************************/
         metricsClassHandleList = null;
         ++metricsClassCount;
         prepareMetricsClassHandle(metricsClassHandle, metricsClassContext);
         addedMetricsClass(this, metricsClassHandle);
         return true;
      }
   }

/************************************************************************
 * Initializes the settings of a newly added metrics class handle.
 *@param metricsClassHandle A metrics class handle associated
 *with this context.
 *@param metricsClassContext The parent metrics class context.
 ************************************************************************/
   private void prepareMetricsClassHandle(final MetricsClassHandle metricsClassHandle,
                                          final MetricsClassContext metricsClassContext)
   {
      updateMetricsClassHandle(metricsClassHandle, metricsClassContext);
   }

/************************************************************************
 * Update the settings of the specified metrics class versus
 * the instrumented class (this).
 *@param metricsClassHandle A metrics class handle associated
 *with this context.
 *@param metricsClassContext The parent metrics class context.
 ************************************************************************/
   private void updateMetricsClassHandle(final MetricsClassHandle metricsClassHandle,
                                         final MetricsClassContext metricsClassContext)
   {
      final int methodCount = getMethodCount();

      /************************************************************************
       * Correlation uses the metrics class default; logging is taken from
       * the context if there is one, otherwise from this instance's
       * defaults.
       ************************************************************************/
      final boolean defaultCorrelationConditional = 
         MetricsClassHandle.getDefaultConditional(CalleeConditionalType.CORRELATION);
      if(metricsClassContext != null)
      {
         for(int method = 0; method < methodCount; ++method)
         {
            metricsClassHandle.setConditionalEnabled(method,
                                                     CalleeConditionalType.CORRELATION,
                                                     defaultCorrelationConditional,
                                                     ClientType.CONFIGURATION);
            metricsClassHandle.setRawConditional(method,
                                                 CalleeConditionalType.LOGGING,
                                                 metricsClassContext.
                                                    getRawConditional(this,
                                                                      method,
                                                                      CalleeConditionalType.LOGGING));
            final int calleeCount = getCalleeCount(method);
            for(int callee = 0; callee < calleeCount; ++callee)
            {
               metricsClassHandle.setRawConditional(method, callee,
                                                    CallerConditionalType.LOGGING,
                                                    metricsClassContext.
                                                       getRawConditional(this,
                                                                         method,
                                                                         callee,
                                                                         CallerConditionalType.LOGGING));
            }
         }
      }
      else
      {
         for(int method = 0; method < methodCount; ++method)
         {
            metricsClassHandle.setConditionalEnabled(method,
                                                     CalleeConditionalType.CORRELATION,
                                                     defaultCorrelationConditional,
                                                     ClientType.CONFIGURATION);
            metricsClassHandle.setRawConditional(method,
                                                 CalleeConditionalType.LOGGING,
                                                 getRawDefaultCalleeConditional(method,
                                                                                CalleeConditionalType.LOGGING));
            final int calleeCount = getCalleeCount(method);
            for(int callee = 0; callee < calleeCount; ++callee)
            {
               metricsClassHandle.setRawConditional(method, callee,
                                                    CallerConditionalType.LOGGING,
                                                    getRawDefaultCallerConditional(method,
                                                                                   callee,
                                                                                   CallerConditionalType.LOGGING));
            }
         }
      }
   }

/************************************************************************
 * Update the settings of all metrics classes versus
 * the instrumented class (this).
 *@param metricsClassContext The parent metrics class context.
 ************************************************************************/
   public void updateAllMetricsClasses(final MetricsClassContext metricsClassContext)
   {
      final MetricsClassHandle[] handles = metricsClassHandles;
      final int handleCount = (handles != null ? handles.length : 0);
      for(int i = 0; i < handleCount; ++i)
      {
         final MetricsClassHandle handle = handles[i];
         if(handle != null)
         {
            try
            {
               // One failing metrics class is logged, and the remaining ones are still updated.
               updateMetricsClassHandle(handle, metricsClassContext);
            }
            catch (final Throwable ex)
            {
               trace.log(TraceLevel.ERROR, this, "ignored", ex);
            }
         }
      }
   }

/************************************************************************
 * Returns the offset into "metricsClassHandles" of the specified metrics
 * class handle, or -1 if not found.
 *@param metricsClassHandle A metrics class handle to find.
 *@param metricsClassHandles A list of metrics class handles.
 ************************************************************************/
   private int getMetricsClassHandle0(final MetricsClassHandle metricsClassHandle,
                                      final MetricsClassHandle[] metricsClassHandles,
                                      final int length)
   {
      if(length == 0)
      {
         return -1;
      }
      // The search starts at the hashed slot and probes linearly. An empty slot ends it, because
      // an inserted key would have been placed no later than there.
      int tableIndex = metricsClassHandle.hashCode() % length;
      if(tableIndex < 0)
      {
         tableIndex += length;
      }
      for(int i = 0; i < length; ++i)
      {
         final MetricsClassHandle mch = metricsClassHandles[tableIndex];
         if(mch == null)
         {
            return -1;
         }
         if(mch.equals(metricsClassHandle))
         {
            return tableIndex;
         }
         tableIndex = (tableIndex + 1) % length;
      }
      return -1;
   }

/************************************************************************
 * Add a metrics class handle to the table.
 *@param metricsClassHandle A metrics class handle to add.
 *@param metricsClassHandles A list of metrics class handles.
 *@return The index where the handle was added or -1 if it could not be
 *added.
 ************************************************************************/
   private int addMetricsClassHandle0(final MetricsClassHandle metricsClassHandle,
                                      final MetricsClassHandle[] metricsClassHandles,
                                      final int length)
   {
      if(length == 0 || metricsClassHandle == null)
      {
         return -1;
      }
      final Class metricsClass = metricsClassHandle.getMetricsClass();
      if(metricsClass == null)
      {
         return -1;
      }
      final int hashCode = metricsClass.hashCode();
      int tableIndex = hashCode % length;
      if(tableIndex < 0)
      {
         tableIndex += length;
      }
      for(int i = 0; i < length; ++i)
      {
         if(metricsClassHandles[tableIndex] == null)
         {
            metricsClassHandles[tableIndex] = metricsClassHandle;
            return tableIndex;
         }
         // A slot whose handle has no metrics class is treated as free and overwritten.
         if(metricsClassHandles[tableIndex].getMetricsClass() == null)
         {
            metricsClassHandles[tableIndex] = metricsClassHandle;
            return tableIndex;
         }
         tableIndex = (tableIndex + 1) % length;
      }
      return -1;
   }

/************************************************************************
 * Called when a metrics class handle is no longer part of any 
 * instrumented class instance metrics.
 *@param metricsClassHandle The metrics class handle to release.
 ************************************************************************/
   void releaseMetricsClass(final MetricsClassHandle metricsClassHandle)
   {
      if(metricsClassHandle == null)
      {
         trace.log(TraceLevel.WARNING, this, "null", metricsClassHandle);
         return;
      }
      synchronized(metricsClassHandleLock)
      {
         final int length = (metricsClassHandles != null ? metricsClassHandles.length : 0);
         int offset = -1;
         for(int i = 0; offset == -1 && i < length; ++i)
         {
            // Handles are compared by identity here, not with equals as in getMetricsClassHandle0.
            if(metricsClassHandles[i] == metricsClassHandle)
            {
               offset = i;
            }
         }
         if(offset < 0)
         {
            trace.log(TraceLevel.WARNING, this, "metricsClassHandleNotFound",
                      metricsClassHandle);
            return;
         }
         releasedMetricsClass(this, metricsClassHandle);
         --metricsClassCount;
         // When the last metrics class goes away, releasing this handle is queued through
         // HandleManager rather than done inside this lock.
         if(metricsClassCount <= 0)
         {
            HandleManager.getInstance().releaseLater(new FutureRelease());
         }
      }
   }

/************************************************************************
 * Returns the call correlation metric object associated with the 
 * specified indirect calling context.
 *@param method The index of a method.
 *@param callee The index of a callee for the method.
 *@param indirectCalleeClassHandle The class handle where the callee 
 *method resides. The class handle associated with the counter.
 *@param indirectCallee The index of a method such that 
 *indirectCalleeClassHandle.getMethod(indirectCallee).equals(counter.method).
 *@param callType Identifies how indirectCallee was called.
 *@return The counter for the method call.
 *@precondition method >= 0
 *@precondition callee >= 0
 *@precondition indirectCalleeClassHandle != null
 ************************************************************************/
   public CallCorrelationMetric getCallCorrelationMetric(final int method,
                                                         final int callee,
                                                         final ClassHandle indirectCalleeClassHandle,
                                                         final int indirectCallee,
                                                         final CallType callType)
   {
      return getCallCorrelationMetric(method, callee, indirectCalleeClassHandle,
                                      indirectCallee, callType, false);
   }

/************************************************************************
 * Returns the call correlation metric object associated with the 
 * specified indirect calling context and increments its invocation
 * count.
 *@param method The index of a method.
 *@param callee The index of a callee for the method.
 *@param indirectCalleeClassHandle The class handle where the callee 
 *method resides. The class handle associated with the counter.
 *@param indirectCallee The index of a method such that 
 *indirectCalleeClassHandle.getMethod(indirectCallee).equals(counter.method).
 *@param callType Identifies how indirectCallee was called.
 *@param add True if a metric for this call should be added when missing.
 *@return The counter for the method call.
 *@precondition method >= 0
 *@precondition callee >= 0
 *@precondition indirectCalleeClassHandle != null
 ************************************************************************/
   public CallCorrelationMetric getCallCorrelationMetricAndPreInvoke
         (final int method, final int callee, 
          final ClassHandle indirectCalleeClassHandle,
          final int indirectCallee, final CallType callType,
          final boolean add)
   {
      if(callee < 0 || method < 0)
      {
         return null;
      }

      /************************************************************************
       * Find the callee objects of the method and the hash code of the
       * indirect callee.
       ************************************************************************/
      final int methodObjectOffset = method * METHOD_OBJECTS_LENGTH;
      final Object[] calleeObjects = 
         (Object[])methodObjects[METHOD_OBJECT_CALLEE_OBJECTS + methodObjectOffset];
      final int calleeObjectOffset = callee * CALLEE_OBJECTS_LENGTH;
      // The table is filled using this hash, so any change to the formula must be matched wherever
      // entries are placed or rehashed.
      final int hashCode = (indirectCalleeClassHandle.hashCode ^ callType.hashCode) + 
                           indirectCallee;

      /************************************************************************
       * Look it up without locking first.
       ************************************************************************/
      CallCorrelationMetric[] table;
      int bucketCount;
      table = (CallCorrelationMetric[])calleeObjects[CALLEE_OBJECT_CALL_CORRELATION_HASH_TABLE + 
                   calleeObjectOffset];
      bucketCount = (table != null ? table.length : 0);
      CallCorrelationMetric callCorrelationMetric =
         getCallCorrelationMetric0(table, bucketCount, hashCode,
                                   indirectCalleeClassHandle, indirectCallee, callType);
      if(callCorrelationMetric != null)
      {
         // The invocation count is incremented without a lock, so concurrent increments may be
         // lost.
         ++callCorrelationMetric.accumulators[CalleeAccumulatorType.INVOCATION_COUNT.index];
         return callCorrelationMetric;
      }

      /************************************************************************
       * If an existing counter was not found and none should be added, bail.
       ************************************************************************/
      if(!add)
      {
         return null;
      }
      synchronized(calleeObjects)
      {
         // The table is re-read under the lock because another thread may have added the same
         // metric or rebuilt the table since the unlocked probe.
         table = (CallCorrelationMetric[])calleeObjects[CALLEE_OBJECT_CALL_CORRELATION_HASH_TABLE + 
                      calleeObjectOffset];
         bucketCount = (table != null ? table.length : 0);
         callCorrelationMetric =
            getCallCorrelationMetric0(table, bucketCount, hashCode,
                                      indirectCalleeClassHandle, indirectCallee, callType);
         if(callCorrelationMetric != null)
         {
            ++callCorrelationMetric.accumulators[CalleeAccumulatorType.INVOCATION_COUNT.index];
            return callCorrelationMetric;
         }

         /************************************************************************
          * Create a new metric and link it at the head of the list.
          ************************************************************************/
         final CallCorrelationMetric lastCallCorrelationMetric = 
            (CallCorrelationMetric)calleeObjects[CALLEE_OBJECT_LAST_CALL_CORRELATION_METRIC + 
                  calleeObjectOffset];
         // The new metric points to the previous head, so the list runs from newest to oldest.
         // getPreviousCallCorrelationMetric walks it.
         callCorrelationMetric = 
            new CallCorrelationMetric(indirectCalleeClassHandle,
                                      indirectCallee, callType,
                                      lastCallCorrelationMetric);
         calleeObjects[CALLEE_OBJECT_LAST_CALL_CORRELATION_METRIC + 
                       calleeObjectOffset] = callCorrelationMetric;
         // The count is raised before the table insert, so a rebuild below sizes the table to
         // include the new node.
         ++((int[])calleeObjects[CALLEE_OBJECT_CALL_CORRELATION_METRIC_COUNT + 
                                 calleeObjectOffset])[0];

         /************************************************************************
          * Add the new metric to the table; if the table is missing or full,
          * rebuild it larger and add again.
          ************************************************************************/
         int bucketIndex = 
            addCallCorrelationMetric0(table, bucketCount, hashCode,
                                      callCorrelationMetric);
         // A missing table (the first metric) or a full one fails the insert, which triggers the
         // rebuild.
         if(bucketIndex >= 0)
         {
            ++callCorrelationMetric.accumulators[CalleeAccumulatorType.INVOCATION_COUNT.index];
            return callCorrelationMetric;
         }
         final int count = 
            ((int[])calleeObjects[CALLEE_OBJECT_CALL_CORRELATION_METRIC_COUNT + 
                                  calleeObjectOffset])[0];
         // The rebuild re-inserts every node of the list, including the new one. The add that
         // follows may then place it a second time in a free bucket.
         rehashCallCorrelationMetricHashTable(calleeObjects, calleeObjectOffset,
                                              count + 1);
         table = (CallCorrelationMetric[])calleeObjects[CALLEE_OBJECT_CALL_CORRELATION_HASH_TABLE + 
                      calleeObjectOffset];
         bucketCount = (table != null ? table.length : 0);
         bucketIndex = addCallCorrelationMetric0(table, bucketCount, hashCode,
                                                 callCorrelationMetric);
         if(bucketIndex < 0)
         {
            trace.log(TraceLevel.ERROR, this, "hash_failed",
                      new Object[]
                         {
                            new Integer(hashCode),
                            new Integer(bucketCount)
                         });

         }
         ++callCorrelationMetric.accumulators[CalleeAccumulatorType.INVOCATION_COUNT.index];
         return callCorrelationMetric;
      }
   }

/************************************************************************
 * Returns the call correlation metric object associated with the 
 * specified indirect calling context.
 *@param method The index of a method.
 *@param callee The index of a callee for the method.
 *@param indirectCalleeClassHandle The class handle where the callee 
 *method resides. The class handle associated with the counter.
 *@param indirectCallee The index of a method such that 
 *indirectCalleeClassHandle.getMethod(indirectCallee).equals(counter.method).
 *@param callType Identifies how indirectCallee was called.
 *@param add True if a metric for this call should be added when missing.
 *@return The counter for the method call.
 *@precondition method >= 0
 *@precondition callee >= 0
 *@precondition indirectCalleeClassHandle != null
 ************************************************************************/
   public CallCorrelationMetric getCallCorrelationMetric(final int method,
                                                         final int callee,
                                                         final ClassHandle indirectCalleeClassHandle,
                                                         final int indirectCallee,
                                                         final CallType callType,
                                                         final boolean add)
   {
      if(callee < 0 || method < 0)
      {
         return null;
      }

      /************************************************************************
       * Find the callee objects of the method and the hash code of the
       * indirect callee.
       ************************************************************************/
      final int methodObjectOffset = method * METHOD_OBJECTS_LENGTH;
      final Object[] calleeObjects = 
         (Object[])methodObjects[METHOD_OBJECT_CALLEE_OBJECTS + methodObjectOffset];
      final int calleeObjectOffset = callee * CALLEE_OBJECTS_LENGTH;
      final int hashCode = (indirectCalleeClassHandle.hashCode ^ callType.hashCode) + 
                           indirectCallee;

      /************************************************************************
       * Look it up without locking first.
       ************************************************************************/
      CallCorrelationMetric[] table;
      int bucketCount;
      table = (CallCorrelationMetric[])calleeObjects[CALLEE_OBJECT_CALL_CORRELATION_HASH_TABLE + 
                   calleeObjectOffset];
      bucketCount = (table != null ? table.length : 0);
      CallCorrelationMetric callCorrelationMetric =
         getCallCorrelationMetric0(table, bucketCount, hashCode,
                                   indirectCalleeClassHandle, indirectCallee, callType);
      if(callCorrelationMetric != null)
      {
         return callCorrelationMetric;
      }

      /************************************************************************
       * If an existing counter was not found and none should be added, bail.
       ************************************************************************/
      if(!add)
      {
         return null;
      }
      synchronized(calleeObjects)
      {
         table = (CallCorrelationMetric[])calleeObjects[CALLEE_OBJECT_CALL_CORRELATION_HASH_TABLE + 
                      calleeObjectOffset];
         bucketCount = (table != null ? table.length : 0);
         callCorrelationMetric =
            getCallCorrelationMetric0(table, bucketCount, hashCode,
                                      indirectCalleeClassHandle, indirectCallee, callType);
         if(callCorrelationMetric != null)
         {
            return callCorrelationMetric;
         }

         /************************************************************************
          * Create a new metric and link it at the head of the list.
          ************************************************************************/
         final CallCorrelationMetric lastCallCorrelationMetric = 
            (CallCorrelationMetric)calleeObjects[CALLEE_OBJECT_LAST_CALL_CORRELATION_METRIC + 
                  calleeObjectOffset];
         callCorrelationMetric = 
            new CallCorrelationMetric(indirectCalleeClassHandle,
                                      indirectCallee, callType,
                                      lastCallCorrelationMetric);
         calleeObjects[CALLEE_OBJECT_LAST_CALL_CORRELATION_METRIC + 
                       calleeObjectOffset] = callCorrelationMetric;
         ++((int[])calleeObjects[CALLEE_OBJECT_CALL_CORRELATION_METRIC_COUNT + 
                                 calleeObjectOffset])[0];

         /************************************************************************
          * Add the new metric to the table; if the table is missing or full,
          * rebuild it larger and add again.
          ************************************************************************/
         int bucketIndex = 
            addCallCorrelationMetric0(table, bucketCount, hashCode,
                                      callCorrelationMetric);
         if(bucketIndex >= 0)
         {
            return callCorrelationMetric;
         }
         final int count = 
            ((int[])calleeObjects[CALLEE_OBJECT_CALL_CORRELATION_METRIC_COUNT + 
                                  calleeObjectOffset])[0];
         rehashCallCorrelationMetricHashTable(calleeObjects, calleeObjectOffset,
                                              count + 1);
         table = (CallCorrelationMetric[])calleeObjects[CALLEE_OBJECT_CALL_CORRELATION_HASH_TABLE + 
                      calleeObjectOffset];
         bucketCount = (table != null ? table.length : 0);
         bucketIndex = addCallCorrelationMetric0(table, bucketCount, hashCode,
                                                 callCorrelationMetric);
         if(bucketIndex < 0)
         {
            trace.log(TraceLevel.ERROR, this, "hash_failed",
                      new Object[]
                         {
                            new Integer(hashCode),
                            new Integer(bucketCount)
                         });

         }
         return callCorrelationMetric;
      }
   }

/************************************************************************
 * Returns the call correlation metric object associated with the 
 * specified indirect calling context.
 *@param table The hash table.
 *@param bucketCount The number of buckets in the hash table.
 *@param hashCode The hash code for the counter using the hash table.
 *@param indirectCalleeClassHandle The class handle where the callee 
 *method resides. The class handle associated with the counter.
 *@param indirectCallee The index of a method such that 
 *indirectCalleeClassHandle.getMethod(indirectCallee).equals(counter.method).
 *@param callType Identifies how indirectCallee was called.
 *@return The counter for the method call.
 *@precondition indirectCalleeClassHandle != null
 ************************************************************************/
   private final CallCorrelationMetric
      getCallCorrelationMetric0(final CallCorrelationMetric[] table,
                                final int bucketCount,
                                final int hashCode,
                                final ClassHandle indirectCalleeClassHandle,
                                final int indirectCallee,
                                final CallType callType)
   {
      if(table == null)
      {
         return null;
      }

      /************************************************************************
       * Probe from the starting bucket to the end of the table, then wrap
       * around to the start.
       ************************************************************************/
      int bucketIndex = hashCode % bucketCount;
      if(bucketIndex < 0)
      {
         bucketIndex += bucketCount;
      }
      // Probing runs from the start bucket to the end, then wraps from 0 up to the start bucket,
      // so each bucket is visited once. A null bucket means the key is absent.
      for(int i = bucketIndex, count = bucketCount; 
          i < count; ++i)
      {
         final CallCorrelationMetric callCorrelationMetric = table[i];
         if(callCorrelationMetric == null)
         {
            return null;
         }
         // Class handles are compared by identity, not equals, so a metric matches only the same
         // handle instance.
         if(callCorrelationMetric.classHandle != indirectCalleeClassHandle)
         {
            continue;
         }
         if(callCorrelationMetric.method != indirectCallee)
         {
            continue;
         }
         if(callCorrelationMetric.callType != callType)
         {
            continue;
         }
         return callCorrelationMetric;
      }
      for(int i = 0, count = bucketIndex; i < count; ++i)
      {
         final CallCorrelationMetric callCorrelationMetric = table[i];
         if(callCorrelationMetric == null)
         {
            return null;
         }
         if(callCorrelationMetric.classHandle != indirectCalleeClassHandle)
         {
            continue;
         }
         if(callCorrelationMetric.method != indirectCallee)
         {
            continue;
         }
         if(callCorrelationMetric.callType != callType)
         {
            continue;
         }
         return callCorrelationMetric;
      }
      return null;
   }

/************************************************************************
 * Adds a call counter object to the hash table.
 *@param table The hash table.
 *@param bucketCount The number of buckets in the hash table.
 *@param hashCode The hash code for the counter using the hash table.
 *@param callCorrelationMetric The counter for the method call.
 *@return The index at which the counter was added to the table, or -1.
 ************************************************************************/
   private int addCallCorrelationMetric0(final CallCorrelationMetric[] table,
                                         final int bucketCount,
                                         final int hashCode,
                                         final CallCorrelationMetric callCorrelationMetric)
   {
      if(table == null)
      {
         return -1;
      }

      /************************************************************************
       * Store the counter in the first empty bucket starting at the
       * bucket for the hash code.
       ************************************************************************/
      int bucketIndex = hashCode % bucketCount;
      if(bucketIndex < 0)
      {
         bucketIndex += bucketCount;
      }
      for(int i = 0; i < bucketCount; ++i)
      {
         final CallCorrelationMetric ccm = table[bucketIndex];
         if(ccm == null)
         {
            table[bucketIndex] = callCorrelationMetric;
            return bucketIndex;
         }
         // This is linear probing with wrap-around. A table with no null bucket returns -1, and
         // the caller then rebuilds.
         bucketIndex = (bucketIndex + 1) % bucketCount;
      }
      return -1;
   }

/************************************************************************
 * Re-allocate and re-fill the hash table for call correlation metrics.
 *@param calleeObjects All callee objects for a method.
 *@param calleeObjectOffset The offset of the callee objects for a callee.
 *@param count The number of entries for the new table.
 ************************************************************************/
   private void rehashCallCorrelationMetricHashTable(final Object[] calleeObjects,
                                                     final int calleeObjectOffset,
                                                     final int count)
   {
      // The table size is a prime at least "count", which spreads the modulo-based bucket indexes.
      final int bucketCount = Primes.getCeilingPrime(count);
      final CallCorrelationMetric[] table = new CallCorrelationMetric [bucketCount];
      for(CallCorrelationMetric ccm = 
             (CallCorrelationMetric)calleeObjects[CALLEE_OBJECT_LAST_CALL_CORRELATION_METRIC + 
                   calleeObjectOffset];
          ccm != null; 
          ccm = ccm.getPreviousCallCorrelationMetric())
      {
         final int hashCode = ccm.hashCode();
         addCallCorrelationMetric0(table, bucketCount, hashCode, ccm);
      }
      calleeObjects[CALLEE_OBJECT_CALL_CORRELATION_HASH_TABLE + 
                    calleeObjectOffset] = table;
   }

/************************************************************************
 * Returns the sample lock associated with this class instance handle.
 ************************************************************************/
   Object getSampleLock()
   {
      return sampleLock;
   }

/************************************************************************
 * Let each metrics class sample the specified method.
 *@param method The index of a method.
 *@param changeInAccumulators An array of new values to be assigned.
 *@param accumulated An array of new values to be assigned.
 *@precondition method >= 0
 ************************************************************************/
   void sample(final int method, final long[] changeInAccumulators,
               final long[] accumulated)
   {
      // Samples are serialized with record writing and rolling, because all three read or change
      // accumulators.
      synchronized(sampleLock)
      {
         final MetricsClassHandle[] handles = metricsClassHandles;
         final int handleCount = (handles != null ? handles.length : 0);
         for(int i = 0; i < handleCount; ++i)
         {
            final MetricsClassHandle handle = handles[i];
            if(handle != null)
            {
               try
               {
                  handle.sample(method, changeInAccumulators, accumulated);
               }
               catch (final Throwable ex)
               {
                  trace.log(TraceLevel.ERROR, this, "ignored", ex);
               }
            }
         }
      }
   }

/************************************************************************
 * Roll the accumulators of all metrics classes and of all call
 * correlation metrics.
 ************************************************************************/
   void rollAccumulators()
   {
      synchronized(sampleLock)
      {
         final MetricsClassHandle[] handles = metricsClassHandles;
         final int handleCount = (handles != null ? handles.length : 0);
         for(int i = 0; i < handleCount; ++i)
         {
            final MetricsClassHandle handle = handles[i];
            if(handle != null)
            {
               handle.rollAccumulators();
            }
         }
         final int methodCount = getMethodCount();
         int methodObjectOffset = 0;
         for(int method = 0; method < methodCount; ++method)
         {
            final Object[] calleeObjects = 
               (Object[])methodObjects[METHOD_OBJECT_CALLEE_OBJECTS + methodObjectOffset];
            final int calleeCount = getCalleeCount(method);
            int calleeObjectOffset = 0;
            for(int i = 0; i < calleeCount; ++i)
            {
               // Every call correlation metric of every callee is rolled, by walking each callee's
               // linked list from its newest node.
               for(CallCorrelationMetric ccm = 
                      (CallCorrelationMetric)calleeObjects[CALLEE_OBJECT_LAST_CALL_CORRELATION_METRIC + 
                            calleeObjectOffset];
                   ccm != null; 
                   ccm = ccm.getPreviousCallCorrelationMetric())
               {
                  ccm.rollAccumulators();
               }
               calleeObjectOffset += CALLEE_OBJECTS_LENGTH;
            }
            methodObjectOffset += METHOD_OBJECTS_LENGTH;

         }
      }
   }

/************************************************************************
 * Add instrumentation to the specified point.
 *@param method The index of a method.
 *@param instrumentation The information needed to associate correct 
 *conditionals and such with the caller.
 ************************************************************************/
   public boolean addCallerInstrumentation(final int method,
                                           final Caller instrumentation)
   {
      if(method >= 0)
      {
         final int methodObjectOffset = method * METHOD_OBJECTS_LENGTH;
         final int callee = instrumentation.getCallee();
         final int calleeObjectOffset = callee * CALLEE_OBJECTS_LENGTH;
         final short[] shorts = 
            (short[])methodObjects[METHOD_OBJECT_CALLEE_SHORTS + methodObjectOffset];
         final int calleeShortOffset = callee * CALLEE_SHORTS_LENGTH;
         set(shorts, CALLEE_SHORT_PACKED_INSTRUMENTATION_SET0 + calleeShortOffset,
             instrumentation.getBitOffset(), instrumentation.getBitMask(),
             instrumentation.getBitValue());
         // A null logger descriptor leaves the stored descriptor index unchanged.
         final LoggerDescriptor loggerDescriptor = 
            instrumentation.getLoggerDescriptor();
         if(loggerDescriptor != null)
         {
            setLoggerDescriptor(method, callee, loggerDescriptor);
         } // end if

      }
      return true;
   }

/************************************************************************
 * Returns the packed instrumentation set bit descriptor information
 * for the specific method and callee.
 *@param method The index of a method.
 *@param callee A callee for the method.
 *@param bitOffset The offset of the bits.
 *@param mask A mask describing the bits.
 *@precondition callee >= 0
 ************************************************************************/
   public int getPackedCallerInstrumentationBits(int method, final int callee,
                                                 final int bitOffset, final int mask)
   {
      if(method < 0)
      {
         method = 1;
      }
      final int methodObjectOffset = method * METHOD_OBJECTS_LENGTH;
      final int calleeObjectOffset = callee * CALLEE_OBJECTS_LENGTH;
      final short[] shorts = 
         (short[])methodObjects[METHOD_OBJECT_CALLEE_SHORTS + methodObjectOffset];
      final int calleeShortOffset = callee * CALLEE_SHORTS_LENGTH;
      return get(shorts, CALLEE_SHORT_PACKED_INSTRUMENTATION_SET0 + calleeShortOffset,
                 bitOffset, mask);
   }

/************************************************************************
 * Set instrumentation set bit descriptor information for the specifed
 * caller.
 *@param method The index of a method.
 *@param callee A callee for the method.
 *@param bitOffset The offset of the bits.
 *@param mask A mask describing the bits.
 *@param bits New values for the bit set.
 ************************************************************************/
   public void setPackedCallerInstrumentationBits(final int method, final int callee,
                                                  final int bitOffset, final int mask,
                                                  final int bits)
   {
      if(method >= 0)
      {
         final int methodObjectOffset = method * METHOD_OBJECTS_LENGTH;
         final int calleeObjectOffset = callee * CALLEE_OBJECTS_LENGTH;
         final short[] shorts = 
            (short[])methodObjects[METHOD_OBJECT_CALLEE_SHORTS + methodObjectOffset];
         final int calleeShortOffset = callee * CALLEE_SHORTS_LENGTH;
         set(shorts, CALLEE_SHORT_PACKED_INSTRUMENTATION_SET0 + calleeShortOffset,
             bitOffset, mask, bits);
      }
   }

/************************************************************************
 * Return a logger descriptor for the specified call.
 *@param method The method in which the log is being instrumented.
 *@param callee The callee that is being instrumented as a logger.
 *@return A logger descriptor for the specified call.
 ************************************************************************/
   public LoggerDescriptor getLoggerDescriptor(int method, final int callee)
   {
      if(method < 0)
      {
         method = 1;
      }
      final int methodObjectOffset = method * METHOD_OBJECTS_LENGTH;
      final int calleeObjectOffset = callee * CALLEE_OBJECTS_LENGTH;
      final short[] shorts = 
         (short[])methodObjects[METHOD_OBJECT_CALLEE_SHORTS + methodObjectOffset];
      final int calleeShortOffset = callee * CALLEE_SHORTS_LENGTH;
      // The logger descriptor is stored as a 16-bit index into LoggerDescriptorManager and turned
      // back into a descriptor on every read.
      return LoggerDescriptorManager.getInstance().get
                (get(shorts, CALLEE_SHORT_PACKED_INSTRUMENTATION_SET1 +
                             calleeShortOffset, 0, 0xFFFF));
   }

/************************************************************************
 * Set the logger descriptor for the specified call.
 *@param method The method in which the log is being instrumented.
 *@param callee The callee that is being instrumented as a logger.
 *@param loggerDescriptor The new logger descriptor.
 ************************************************************************/
   public void setLoggerDescriptor(final int method, final int callee,
                                   final LoggerDescriptor loggerDescriptor)
   {
      if(method >= 0)
      {
         final int methodObjectOffset = method * METHOD_OBJECTS_LENGTH;
         final int calleeObjectOffset = callee * CALLEE_OBJECTS_LENGTH;
         final short[] shorts = 
            (short[])methodObjects[METHOD_OBJECT_CALLEE_SHORTS + methodObjectOffset];
         final int calleeShortOffset = callee * CALLEE_SHORTS_LENGTH;
         set(shorts, CALLEE_SHORT_PACKED_INSTRUMENTATION_SET1 + calleeShortOffset,
             0, 0xFFFF, LoggerDescriptorManager.getInstance().indexOf(loggerDescriptor));
      }
   }

/************************************************************************
 * Returns a string representation of this object.
 ************************************************************************/
   public String toString()
   {
      final StringBufferWriter out = new StringBufferWriter();
      dumpOn(out, "");
      return out.toString();
   }

/************************************************************************
 * Returns a string representation of this object.
 ************************************************************************/
   public String toString(final StringBuffer stringBuffer,
                          final String indent)
   {
      final StringBufferWriter out = new StringBufferWriter(stringBuffer);
      dumpOn(out, indent);
      return out.toString();
   }

/************************************************************************
 * Dumps the contents of this object on the specified writer.
 ************************************************************************/
   public void dumpOn(final PrintWriter out)
   {
      dumpOn(out, "");
   }

/************************************************************************
 * Dumps the contents of this object on the specified writer.
 ************************************************************************/
   public void dumpOn(final PrintWriter out, final String indent)
   {
      classInstanceHandle.dumpOn(out, indent);
   }

/************************************************************************
 * Called when a metrics class is added.
 *@param instrumentedClassInstanceHandle The class instance handle with 
 *which the metrics class is associated.
 *@param metricsClassHandle The metrics class that was added.
 ************************************************************************/
   final static void addedMetricsClass
      (final InstrumentedClassInstanceHandle instrumentedClassInstanceHandle,
       final MetricsClassHandle metricsClassHandle)
   {
      trace.log(TraceLevel.DEBUG, instrumentedClassInstanceHandle,
                "addedMetricsClass", metricsClassHandle);
   }

/************************************************************************
 * Called when a metrics class is released.
 *@param instrumentedClassInstanceHandle The class instance handle with 
 *which the metrics class is associated.
 *@param metricsClassHandle The metrics class that was released.
 ************************************************************************/
   final static void releasedMetricsClass
      (final InstrumentedClassInstanceHandle instrumentedClassInstanceHandle,
       final MetricsClassHandle metricsClassHandle)
   {
      trace.log(TraceLevel.DEBUG, instrumentedClassInstanceHandle,
                "releasedMetricsClass", metricsClassHandle);
   }

/************************************************************************
 * Called when an instrumented class instance handle is released.
 *@param instrumentedClassInstanceHandle The instrumented class instance
 *handle that was released.
 ************************************************************************/
   final static void
      releasedInstrumentedClassInstanceHandle
         (final InstrumentedClassInstanceHandle instrumentedClassInstanceHandle)
   {
      trace.log(TraceLevel.DEBUG, instrumentedClassInstanceHandle,
                "releasedInstrumentedClassInstanceHandle");
   }

/************************************************************************
 * Clear the metrics of all metrics classes.
 ************************************************************************/
   void clear()
   {
      int methodObjectOffset = 0;
      int methodShortOffset = 0;
      final int methodCount = getMethodCount();
      for(int method = 0; method < methodCount; ++method)
      {
         final int calleeCount = 
            methodShorts[METHOD_SHORT_CALLEE_COUNT + methodShortOffset] & 0xFFFF;
         final Object[] calleeObjects = 
            (Object[])methodObjects[METHOD_OBJECT_CALLEE_OBJECTS + methodObjectOffset];
         int calleeObjectOffset = 0;
         for(int callee = 0; callee < calleeCount; ++callee)
         {
            calleeObjects[CALLEE_OBJECT_LAST_CALL_CORRELATION_METRIC + 
                          calleeObjectOffset] = null;
            ((int[])calleeObjects[CALLEE_OBJECT_CALL_CORRELATION_METRIC_COUNT + 
                                  calleeObjectOffset])[0] = 0;
            calleeObjectOffset += CALLEE_OBJECTS_LENGTH;
         }
         methodObjectOffset += METHOD_OBJECTS_LENGTH;
         methodShortOffset += METHOD_SHORTS_LENGTH;

      }
      final MetricsClassHandle[] handles = metricsClassHandles;
      final int handleCount = (handles != null ? handles.length : 0);
      for(int i = 0; i < handleCount; ++i)
      {
         final MetricsClassHandle handle = handles[i];
         if(handle != null)
         {
            handle.clearMetrics();
         }
      }
   }

/************************************************************************
 * Releases this instrumented class instance handle from its class
 * instance handle later.
 ************************************************************************/
   class FutureRelease
      implements ManagedReference
   {

      public void release()
      {
         // This runs later through HandleManager, outside metricsClassHandleLock, and detaches
         // this handle from its class instance handle.
         classInstanceHandle.
            releaseInstrumentedClassInstanceHandle
               (InstrumentedClassInstanceHandle.this);
         releasedInstrumentedClassInstanceHandle
            (InstrumentedClassInstanceHandle.this);
      }

   }

/************************************************************************
 * Iterates over the linked list of CallCorrelationMetric instances.
 ************************************************************************/
   private static final class CallCorrelationMetricIterator
      implements Iterator
   {

   /************************************************************************
    * The next CallCorrelationMetric instance to return.
    ************************************************************************/
      private CallCorrelationMetric current;

   /************************************************************************
    * Constructs an iterator.
    *@param head The first/next CallCorrelationMetric instance to return.
    ************************************************************************/
      CallCorrelationMetricIterator(final CallCorrelationMetric head)
      {
         current = head;
      }

      public boolean hasNext()
      {
         return current != null;
      }

      public Object next()
      {
         // next returns null at the end of the list instead of throwing.
         final Object next = current;
         if(current != null)
         {
            current = current.getPreviousCallCorrelationMetric();
         }
         return next;
      }

      public void remove()
      {
         throw new UnsupportedOperationException();
      }

   }

/************************************************************************
 * Collection of all CallCorrelationMetric instances in a chain.
 ************************************************************************/
   private static final class CallCorrelationMetricCollection
      extends AbstractCollection
   {

   /************************************************************************
    * The first item in a linked list.
    ************************************************************************/
      private final CallCorrelationMetric head;

   /************************************************************************
    * The size of the collection.
    ************************************************************************/
      private final int size;

   /************************************************************************
    * Constructs a collection.
    *@param head The head of a chain of CallCorrelationMetric instances.
    *@param size The size of the collection.
    ************************************************************************/
      CallCorrelationMetricCollection(final CallCorrelationMetric head,
                                      final int size)
      {
         // The size is a snapshot of the count taken with the head. Iteration follows the links
         // from that head, which were fixed when each node was created.
         this.head = head;
         this.size = size;
      }

      public int size()
      {
         return size;
      }

      public Iterator iterator()
      {
         return new CallCorrelationMetricIterator(head);
      }

   }

/************************************************************************
 * Data to be serialized for an instrumented class instance handle.
 ************************************************************************/
   static class SerialData
      implements Externalizable
   {
      private static final long serialVersionUID =
         InstrumentedClassInstanceHandle.serialVersionUID;

      /**
       * Externalizable requires a public no-argument constructor for deserialization.
       */
      public SerialData()
      {}

      SerialData(final InstrumentedClassInstanceHandle instrumentedClassInstanceHandle,
                 final boolean replacement)
      {
         this.replacement = replacement;
         if(instrumentedClassInstanceHandle.classInstanceHandle != null)
            this.classInstanceHandle = 
               new ClassInstanceHandle.SerialData(instrumentedClassInstanceHandle.classInstanceHandle,
                                                  false);
         this.bootstrapClass = instrumentedClassInstanceHandle.bootstrapClass;
         this.methodCount = instrumentedClassInstanceHandle.getMethodCount();
         // The arrays are shared by reference, so writeExternal writes the live state as of that
         // moment.
         this.methodObjects = instrumentedClassInstanceHandle.methodObjects;
         this.methodShorts = instrumentedClassInstanceHandle.methodShorts;
         this.lengthBeforeInstrumentation = 
            instrumentedClassInstanceHandle.lengthBeforeInstrumentation;
         this.lengthAfterInstrumentation = 
            instrumentedClassInstanceHandle.lengthAfterInstrumentation;
      }

      SerialData(final InstrumentedClassInstanceHandle instrumentedClassInstanceHandle,
                 final ClassInstanceHandle.SerialData classInstanceHandle,
                 final boolean replacement)
      {
         this.classInstanceHandle = classInstanceHandle;
         this.replacement = replacement;
         this.bootstrapClass = instrumentedClassInstanceHandle.bootstrapClass;
         this.methodCount = instrumentedClassInstanceHandle.getMethodCount();
         this.methodObjects = instrumentedClassInstanceHandle.methodObjects;
         this.methodShorts = instrumentedClassInstanceHandle.methodShorts;
         this.lengthBeforeInstrumentation = 
            instrumentedClassInstanceHandle.lengthBeforeInstrumentation;
         this.lengthAfterInstrumentation = 
            instrumentedClassInstanceHandle.lengthAfterInstrumentation;
      }

      public InstrumentedClassInstanceHandle resolveInstrumentedClassInstanceHandle()
      {
         if(classInstanceHandle == null)
            return null;
         final ClassInstanceHandle classInstanceHandle =
            this.classInstanceHandle.resolveClassInstanceHandle();
         if(classInstanceHandle == null)
            return null;
         return classInstanceHandle.loadInstrumentedClassInstanceHandle(this);
      }

      public void readExternal(final ObjectInput in)
         throws IOException,
                ClassNotFoundException
      {
         final HandleManager handleManager = HandleManager.getInstance();
         // Unversioned streams begin with the replacement boolean, written as byte 0 or 1. A
         // leading -1 marks a versioned stream, with the version and the boolean following it.
         final byte sentinel = in.readByte();
         if(sentinel == -1)
         {
            version = in.readInt();
            replacement = in.readBoolean();
         }
         else
         {
            version = 0;
            replacement = (sentinel != 0);
         }
         // The fields are read in exactly the order writeExternal writes them, and the two methods
         // must stay in step.
         classInstanceHandle = (ClassInstanceHandle.SerialData)in.readObject();
         bootstrapClass = in.readBoolean();
         methodCount = in.readInt();
         methodObjects = new Object[methodCount * METHOD_OBJECTS_LENGTH];
         int methodObjectOffset = 0;
         methodShorts = new short [methodCount * METHOD_SHORTS_LENGTH];
         int methodShortOffset = 0;
         for(int method = 0; method < methodCount; ++method)
         {

            /************************************************************************
             * The instrumentation set may be null.
             ************************************************************************/
            methodObjects[METHOD_OBJECT_INSTRUMENTATION_SET + 
                          methodObjectOffset] = (byte[])in.readObject();
            methodObjects[METHOD_OBJECT_DEFAULT_CONDITIONALS + 
                          methodObjectOffset] = (byte[])in.readObject();

            /************************************************************************
             * Read the callees.
             ************************************************************************/
            final int calleeCount = in.readInt();
            final Object[] calleeObjects = new Object [calleeCount * 
                                                       CALLEE_OBJECTS_LENGTH];
            int calleeObjectOffset = 0;
            final short[] calleeShorts = new short [calleeCount * 
                                                    CALLEE_SHORTS_LENGTH];
            int calleeShortOffset = 0;
            for(int callee = 0; callee < calleeCount; ++callee)
            {
               final String classNameOfCallee = in.readUTF();
               final String methodNameOfCallee = in.readUTF();
               final String signatureOfCallee = in.readUTF();

               /************************************************************************
                * Find the callee method's place within its class handle.
                ************************************************************************/
               final ClassHandle classHandleOfCallee = 
                  handleManager.getClassHandle(classNameOfCallee, true);
               final int methodInClassHandle = 
                  classHandleOfCallee.getMethod(methodNameOfCallee, 
                                                signatureOfCallee,
                                                true);
               calleeObjects[CALLEE_OBJECT_CLASS_HANDLE + 
                             calleeObjectOffset] = classHandleOfCallee;
               final CallType callType = 
                  (CallType)in.readObject();
               calleeObjects[CALLEE_OBJECT_CALL_CORRELATION_METRIC_COUNT + 
                             calleeObjectOffset] = new int[1];
               calleeShorts[CALLEE_SHORT_METHOD_IN_CLASS_HANDLE + 
                            calleeShortOffset] = (short)methodInClassHandle;
               // Only the call type is set from the stream. For version 2 it is then overwritten
               // by the whole packed short read just below.
               InstrumentedClassInstanceHandle.set(calleeShorts,
                                                   CALLEE_SHORT_PACKED_INSTRUMENTATION_SET0 + 
                                                      calleeShortOffset,
                                                   0, 0xF, 
                                                   callType.tag);

               /************************************************************************
                * If we have a version 2, read the packed instrumentation bits and
                * logger descriptor information.
                ************************************************************************/
               if(version == 2)
               {
                  calleeShorts[CALLEE_SHORT_PACKED_INSTRUMENTATION_SET0 + 
                               calleeShortOffset] = in.readShort();
                  final LoggerDescriptor loggerDescriptor = 
                     (LoggerDescriptor)in.readObject();
                  InstrumentedClassInstanceHandle.set(calleeShorts,
                                                      CALLEE_SHORT_PACKED_INSTRUMENTATION_SET1 + 
                                                         calleeShortOffset,
                                                      0, 0xFFFF,
                                                      LoggerDescriptorManager.
                                                         getInstance().indexOf(loggerDescriptor));
               } // end if

               calleeObjectOffset += CALLEE_OBJECTS_LENGTH;
               calleeShortOffset += CALLEE_SHORTS_LENGTH;
            }
            methodObjects[METHOD_OBJECT_ACCUMULATED + methodObjectOffset] = 
               new long [CALLEE_ACCUMULATORS_LENGTH +
                                CALLER_ACCUMULATORS_LENGTH * calleeCount];
            methodObjects[METHOD_OBJECT_CALLEE_OBJECTS + 
                          methodObjectOffset] = calleeObjects;
            methodObjects[METHOD_OBJECT_CALLEE_SHORTS + 
                          methodObjectOffset] = calleeShorts;
            // Only the callee hash table is allocated here, and it stays empty. The constructor
            // taking SerialData, or readObject, fills it by calling prepareCalleeHashTables.
            methodObjects[METHOD_OBJECT_CALLEE_HASH_TABLE + 
                          methodObjectOffset] = new int [calleeCount];
            methodObjectOffset += METHOD_OBJECTS_LENGTH;
            methodShorts[METHOD_SHORT_CALLEE_COUNT + 
                         methodShortOffset] = (short)calleeCount;
            methodShorts[METHOD_SHORT_INSTRUCTION_COUNT + 
                         methodShortOffset] = in.readShort();
            methodShorts[METHOD_SHORT_BRANCH_INSTRUCTION_COUNT + 
                         methodShortOffset] = in.readShort();
            methodShorts[METHOD_SHORT_BACKWARD_BRANCH_INSTRUCTION_COUNT + 
                         methodShortOffset] = in.readShort();
            methodShorts[METHOD_SHORT_INVOKE_INSTRUCTION_COUNT + 
                         methodShortOffset] = in.readShort();
            methodShorts[METHOD_SHORT_MONITOR_ENTER_INSTRUCTION_COUNT + 
                         methodShortOffset] = in.readShort();
            methodShortOffset += METHOD_SHORTS_LENGTH;
         }
         lengthBeforeInstrumentation = in.readInt();
         lengthAfterInstrumentation = in.readInt();
      }

      private Object readResolve()
         throws ObjectStreamException
      {
         // Only replacement records resolve back to a live handle. Others stay as SerialData for
         // the caller to load.
         if(!replacement)
            return this;
         return resolveInstrumentedClassInstanceHandle();
      }

      public void writeExternal(final ObjectOutput out)
         throws IOException
      {
         // Version 0 writes no header, so the boolean is the first byte, matching the unversioned
         // read path.
         if(version > 0)
         {
            out.writeByte(-1);
            out.writeInt(version);
         }
         out.writeBoolean(replacement);
         out.writeObject(classInstanceHandle);
         out.writeBoolean(bootstrapClass);
         out.writeInt(methodCount);
         int methodObjectOffset = 0;
         int methodShortOffset = 0;
         for(int method = 0; method < methodCount; ++method)
         {

            /************************************************************************
             * The instrumentation set may be null.
             ************************************************************************/
            out.writeObject(methodObjects[METHOD_OBJECT_INSTRUMENTATION_SET + 
                                          methodObjectOffset]);
            out.writeObject(methodObjects[METHOD_OBJECT_DEFAULT_CONDITIONALS + 
                                          methodObjectOffset]);
            final int calleeCount = 
               methodShorts[METHOD_SHORT_CALLEE_COUNT + methodShortOffset] & 0xFFFF;

            /************************************************************************
             * Write the callees.
             ************************************************************************/
            out.writeInt(calleeCount);
            final Object[] calleeObjects = 
               (Object[])methodObjects[METHOD_OBJECT_CALLEE_OBJECTS + 
                                       methodObjectOffset];
            int calleeObjectOffset = 0;
            final short[] calleeShorts = 
               (short[])methodObjects[METHOD_OBJECT_CALLEE_SHORTS + 
                                      methodObjectOffset];
            int calleeShortOffset = 0;
            for(int callee = 0; callee < calleeCount; ++callee)
            {
               final ClassHandle classHandleOfCallee = 
                  (ClassHandle)calleeObjects[CALLEE_OBJECT_CLASS_HANDLE + 
                                             calleeObjectOffset];
               final int methodInClassHandle = 
                  calleeShorts[CALLEE_SHORT_METHOD_IN_CLASS_HANDLE + 
                               calleeShortOffset] & 0xFFFF;
               out.writeUTF(classHandleOfCallee.getClassName());
               out.writeUTF(classHandleOfCallee.getMethodName(methodInClassHandle));
               out.writeUTF(classHandleOfCallee.getSignature(methodInClassHandle));
               out.writeObject(CallType.findByTag
                                  (InstrumentedClassInstanceHandle.
                                      get(calleeShorts, 
                                          CALLEE_SHORT_PACKED_INSTRUMENTATION_SET0 + 
                                             calleeShortOffset,
                                          0, 0xF)));

               /************************************************************************
                * If we have a version 2, write the packed instrumentation bits and
                * logger descriptor information.
                ************************************************************************/
               if(version == 2)
               {
                  out.writeShort(calleeShorts[CALLEE_SHORT_PACKED_INSTRUMENTATION_SET0 + 
                                              calleeShortOffset]);
                  out.writeObject(LoggerDescriptorManager.getInstance().
                     get(InstrumentedClassInstanceHandle.
                            get(calleeShorts, CALLEE_SHORT_PACKED_INSTRUMENTATION_SET1 + 
                                  calleeShortOffset, 0, 0xFFFF)));
               } // end if

               calleeObjectOffset += CALLEE_OBJECTS_LENGTH;
               calleeShortOffset += CALLEE_SHORTS_LENGTH;
            }
            methodObjectOffset += METHOD_OBJECTS_LENGTH;
            out.writeShort(methodShorts[METHOD_SHORT_INSTRUCTION_COUNT + 
                                        methodShortOffset]);
            out.writeShort(methodShorts[METHOD_SHORT_BRANCH_INSTRUCTION_COUNT + 
                                        methodShortOffset]);
            out.writeShort(methodShorts[METHOD_SHORT_BACKWARD_BRANCH_INSTRUCTION_COUNT + 
                                        methodShortOffset]);
            out.writeShort(methodShorts[METHOD_SHORT_INVOKE_INSTRUCTION_COUNT + 
                                        methodShortOffset]);
            out.writeShort(methodShorts[METHOD_SHORT_MONITOR_ENTER_INSTRUCTION_COUNT + 
                                        methodShortOffset]);
            methodShortOffset += METHOD_SHORTS_LENGTH;
         }
         out.writeInt(lengthBeforeInstrumentation);
         out.writeInt(lengthAfterInstrumentation);
      }

   /************************************************************************
    * The serial format version; zero for data written without a version.
    ************************************************************************/
      private int version = 2;

   /************************************************************************
    * Indicates whether this is a replacement object.
    ************************************************************************/
      private boolean replacement;

   /************************************************************************
    * Serial data of the class instance handle.
    ************************************************************************/
      private ClassInstanceHandle.SerialData classInstanceHandle;

   /************************************************************************
    * This is "true" if the class handle is a bootstrap class.
    ************************************************************************/
      private boolean bootstrapClass;

   /************************************************************************
    * The number of methods in the class instance handle.
    ************************************************************************/
      private int methodCount;

   /************************************************************************
    * Additional information for each method (beyond what is in the class
    * instance handle).
    ************************************************************************/
      private Object methodObjects[];
      private short methodShorts[];

   /************************************************************************
    * Length of class instance before instrumentation.
    ************************************************************************/
      private int lengthBeforeInstrumentation;

   /************************************************************************
    * Length of class instance after instrumentation.
    ************************************************************************/
      private int lengthAfterInstrumentation;
   }

}
