package com.sydalia.javaperf.instrument;

import com.sydalia.javaperf.instrument.planner.SurveyMethodInstrumentationPlan;
import com.sydalia.javaperf.runtime.CalleeAccumulatorType;
import com.sydalia.javaperf.runtime.InstrumentedClassInstanceHandle;
import com.sydalia.javaperf.runtime.instrumentation.ArgumentCapturePropagation;
import com.sydalia.javaperf.runtime.instrumentation.ArgumentPropagation;
import com.sydalia.javaperf.runtime.instrumentation.Survey;
import com.sydalia.javaperf.trace.TraceLevel;
import org.apache.bcel.generic.ACONST_NULL;
import org.apache.bcel.generic.ALOAD;
import org.apache.bcel.generic.BasicType;
import org.apache.bcel.generic.GETFIELD;
import org.apache.bcel.generic.GOTO;
import org.apache.bcel.generic.ILOAD;
import org.apache.bcel.generic.INVOKESTATIC;
import org.apache.bcel.generic.INVOKEVIRTUAL;
import org.apache.bcel.generic.ISTORE;
import org.apache.bcel.generic.Instruction;
import org.apache.bcel.generic.InstructionHandle;
import org.apache.bcel.generic.InstructionList;
import org.apache.bcel.generic.LDC;
import org.apache.bcel.generic.NOP;
import org.apache.bcel.generic.ObjectType;
import org.apache.bcel.generic.POP;
import org.apache.bcel.generic.RETURN;
import org.apache.bcel.generic.Type;

/**
 * Generates bytecode that reports method begin and end, either by calling the logger directly or
 * through generated static accessors that count and time the logging call and swallow any failure
 * it throws.
 */
public abstract class NGInstrumentationEngine {

    /**
     * JVM descriptor for int[], the type of the accumulators parameter.
     */
    public static final Type INT_ARRAY_TYPE = ObjectType.getType("[I");
    protected InstrumentedClassInstanceHandle instrumentedClassInstanceHandle;
    protected MethodInfo methodInfo;
    private static boolean diagnostic;
    /**
     * When set, non-static methods are logged under their runtime class name instead of
     * getClassName().
     */
    protected static boolean dynamicClassName;

    protected AccessMethodFinder method$logBegin$getAccessMethodFinder(String className, String methodName,
            String invocationType, int argumentCaptureIndex) {
        AccessMethodFinder accessMethodFinder = createAccessMethodFinder(className, methodName);

        // standard parameters
        if (invocationType != null) {
            // invocationType is a target-only parameter with a fixed value. The accessor pushes it
            // itself as a constant, so call sites never pass it. className is also target-only and
            // is produced inside the accessor.
            accessMethodFinder.addTargetMethodParameterType("invocationType", ObjectType.STRING, invocationType);
        }
        if (argumentCaptureIndex >= 0) {
            accessMethodFinder.addTargetMethodParameterType("object", ObjectType.OBJECT);
            accessMethodFinder.addAccessMethodParameterType("object", ObjectType.OBJECT);
            accessMethodFinder.addTargetMethodParameterType("capture", ObjectType.OBJECT);
            accessMethodFinder.addAccessMethodParameterType("capture", ObjectType.OBJECT);
        }
        else if (!methodInfo.methodGen.isStatic() && isCaptureEnabled()) {
            accessMethodFinder.addTargetMethodParameterType("object", ObjectType.OBJECT);
            accessMethodFinder.addAccessMethodParameterType("object", ObjectType.OBJECT);
            accessMethodFinder.addTargetMethodParameterType("capture", ObjectType.OBJECT);
            accessMethodFinder.addAccessMethodParameterType("capture", ObjectType.OBJECT);
        }
        else if (!methodInfo.methodGen.isStatic()) {
            accessMethodFinder.addTargetMethodParameterType("object", ObjectType.OBJECT);
            accessMethodFinder.addAccessMethodParameterType("object", ObjectType.OBJECT);
        }
        // Target parameter order must match the push order in the generated accessor:
        // invocationType, object, capture, className, methodName.
        accessMethodFinder.addTargetMethodParameterType("className", ObjectType.STRING);
        accessMethodFinder.addTargetMethodParameterType("methodName", ObjectType.STRING);
        accessMethodFinder.addAccessMethodParameterType("methodName", ObjectType.STRING);

        if (methodInfo.isInvocationCounterEnabled()) {
            Survey instrumentation = new Survey(methodInfo.surveyPlan.isCorrelationEnabled(methodInfo.plan));
            // The marker is built the same way instrumentSurvey builds it. Once the survey is
            // marked, no accumulators are passed, so the accessor neither counts nor times.
            if (!wasMarkedOnEntry(instrumentation)) {
                accessMethodFinder.addAccessMethodParameterType("accumulators", INT_ARRAY_TYPE);
                accessMethodFinder.addAccessMethodParameterType("accumulatorBaseOffset", BasicType.INT);
            }
        }
        else if (methodInfo.isDataCollectionEnabled()) {
            Survey instrumentation = new Survey(methodInfo.surveyPlan.isCorrelationEnabled(methodInfo.plan));
            if (!wasMarkedOnEntry(instrumentation)) {
                accessMethodFinder.addAccessMethodParameterType("accumulators", INT_ARRAY_TYPE);
            }
        }

        return accessMethodFinder;
    }

    /**
     * Builds an accessor whose parameters come from the finder and registers it through
     * createAccessMethod.
     */
    protected AccessMethod method$logBegin$createAccessMethod(String invocationType, int argumentCaptureIndex,
                                                              AccessMethodFinder accessMethodFinder) {
        AccessMethodBuilder accessMethodBuilder = createAccessMethodBuilder(accessMethodFinder);

        method$logBegin$createAccessMethod(invocationType, argumentCaptureIndex, accessMethodBuilder);

        return createAccessMethod(accessMethodBuilder);
    }

    protected void method$logBegin$createAccessMethod(String invocationType, int argumentCaptureIndex, AccessMethodBuilder accessMethodBuilder) {

        //
        // generate local variables.
        //
        int startLocalVariable = accessMethodBuilder.addLocalVariable("start", BasicType.INT);
        int accumulatorsIndex = accessMethodBuilder.getAccessMethodArgumentIndex("accumulators");
        int baseOffsetIndex = accessMethodBuilder.getAccessMethodArgumentIndex("accumulatorBaseOffset");

        // accumulatorBaseOffset is only ever added together with accumulators, so
        // accumulatorsIndex is valid here.
        if (baseOffsetIndex >= 0) {
            // accumulators[baseOffset + INVOCATION_COUNT] += 1
            accessMethodBuilder.append(new ALOAD(accumulatorsIndex));
            accessMethodBuilder.append(iload(baseOffsetIndex, getCalleeAccumulatorRelativeOffset(CalleeAccumulatorType.INVOCATION_COUNT)));
            accessMethodBuilder.append(incrementCounterInArray());
        }
        // DATA_COLLECTION_COUNT and DATA_COLLECTION_TIME use absolute offsets, not base-relative
        // ones. They measure the logging call itself, from this clock reading to the one taken
        // after the target call.
        if (accumulatorsIndex >= 0) {
            // start = lightweight clock time
            accessMethodBuilder.append(fetchLightweightClockTime());
            accessMethodBuilder.append(new ISTORE(startLocalVariable));

            // accumulators[getCalleeAccumulatorOffset(CalleeAccumulatorType.DATA_COLLECTION_COUNT)] += 1
            accessMethodBuilder.append(new ALOAD(accumulatorsIndex));
            accessMethodBuilder.append(pushIntConstant(getCalleeAccumulatorOffset(CalleeAccumulatorType.DATA_COLLECTION_COUNT)));
            accessMethodBuilder.append(incrementCounterInArray());
        }

        //
        // try { invoke the target method } catch (any) { ignore }
        //
        InstructionHandle beginTry = accessMethodBuilder.append(new NOP());
        if (invocationType != null) {
            accessMethodBuilder.append(new LDC(accessMethodBuilder.addString(invocationType)));
        }
        if (argumentCaptureIndex >= 0) {
            accessMethodBuilder.append(new ALOAD(accessMethodBuilder.getAccessMethodArgumentIndex("object")));
            accessMethodBuilder.append(new ALOAD(accessMethodBuilder.getAccessMethodArgumentIndex("capture")));
        } else if (!methodInfo.methodGen.isStatic() && isCaptureEnabled()) {
            accessMethodBuilder.append(new ALOAD(accessMethodBuilder.getAccessMethodArgumentIndex("object")));
            accessMethodBuilder.append(new ALOAD(accessMethodBuilder.getAccessMethodArgumentIndex("capture")));
        } else if (!methodInfo.methodGen.isStatic()) {
            accessMethodBuilder.append(new ALOAD(accessMethodBuilder.getAccessMethodArgumentIndex("object")));
        }
        // In the static accessor, slot 0 is the first access-method argument. That argument is
        // "object", because invocationType is target-only and "object" is added first. The
        // non-static condition guarantees that "object" exists.
        if (dynamicClassName && !methodInfo.methodGen.isStatic()) {
            // obj.getClass().getName()
            accessMethodBuilder.append(new ALOAD(0));
            accessMethodBuilder.append(new INVOKEVIRTUAL(accessMethodBuilder.addMethodref("java.lang.Object", "getClass", "()Ljava/lang/Class;")));
            accessMethodBuilder.append(new INVOKEVIRTUAL(accessMethodBuilder.addMethodref("java.lang.Class", "getName", "()Ljava/lang/String;")));
        }
        else {
            accessMethodBuilder.append(new LDC(accessMethodBuilder.addString(getClassName())));
        }
        accessMethodBuilder.append(new ALOAD(accessMethodBuilder.getAccessMethodArgumentIndex("methodName")));
        accessMethodBuilder.append(accessMethodBuilder.getInvokeTargetInstruction());
        // The target is unknown until the end NOP is appended, so it is patched below.
        GOTO gotoEnd = new GOTO(null);
        accessMethodBuilder.append(gotoEnd); // goto end
        // catch the exception.
        InstructionHandle catchHandler = accessMethodBuilder.append(new POP());
        // A null catch type catches every Throwable. The handler POPs it and falls through to the
        // end NOP, so a failing logger never reaches the instrumented method and the
        // data-collection time below is still recorded. The range starts at beginTry, before the
        // arguments are loaded, so a failure in getClass() or getName() is caught too.
        accessMethodBuilder.addExceptionHandler(beginTry, catchHandler, catchHandler, null);
        gotoEnd.setTarget(accessMethodBuilder.append(new NOP()));

        if (accumulatorsIndex >= 0) {
            accessMethodBuilder.append(new ALOAD(accumulatorsIndex));
            accessMethodBuilder.append(pushIntConstant(getCalleeAccumulatorOffset(CalleeAccumulatorType.DATA_COLLECTION_TIME)));
            accessMethodBuilder.append(accumulateLightweightClockInArray(new ILOAD(startLocalVariable)));
        }

        // return
        accessMethodBuilder.append(new RETURN());
    }

    /**
     * Wrapper that fills and returns a new list.
     */
    protected InstructionList method$logEnd(String className, String methodName, String invocationType, int argumentCaptureIndex) {
        InstructionList il = new InstructionList();
        method$logEnd(className, methodName, invocationType, argumentCaptureIndex, il);
        return il;
    }

    protected InstructionList methodLogEnd(String className, String methodName, String invocationType, int argumentCaptureIndex) {
        InstructionList il = new InstructionList();
        methodLogEnd(className, methodName, invocationType, argumentCaptureIndex, il);
        return il;
    }

    protected void method$logEnd(String className, String methodName, String invocationType, int argumentCaptureIndex, InstructionList il) {
        // standard parameters
        if (argumentCaptureIndex >= 0) {
            if (methodInfo.methodGen.isStatic()) {
                il.append(new ACONST_NULL());
            } else {
                il.append(new ALOAD(0));
            }
            // ALOAD needs a local slot, so parmOffset converts the argument index. The captured
            // argument must be a reference.
            il.append(new ALOAD(parmOffset(argumentCaptureIndex)));
            markMethodModified(new ArgumentPropagation(argumentCaptureIndex));
        }
        else if (!methodInfo.methodGen.isStatic() && isCaptureEnabled()) {
            // Pushes this as "object", then the value of this's capture field as "capture".
            il.append(new ALOAD(0));
            il.append(new ALOAD(0));
            il.append(new GETFIELD(captureFieldIndex()));
            markMethodModified(new ArgumentCapturePropagation());
        }
        else if (!methodInfo.methodGen.isStatic()) {
            il.append(new ALOAD(0));
        }

        // The method name is passed as the "methodName" accessor argument rather than built into
        // the accessor.
        il.append(new LDC(addString(methodInfo.methodName)));

        // The push order must match the access parameters added by
        // method$logEnd$getAccessMethodFinder: accumulators, accumulatorBaseOffset, start.
        if (methodInfo.isExecutionTimerEnabled()) {
            il.append(accumulators());
            il.append(pushIntConstant(getCalleeAccumulatorBaseOffset()));
            il.append(fetchLightweightStartTime());
        } else if (methodInfo.isDataCollectionEnabled()) {
            il.append(accumulators());
        }

        //
        // calls a specialized static accessor method.
        //
        il.append(method$logEnd$invokeAccessMethod(className, methodName, invocationType, argumentCaptureIndex));
    }

    protected void methodLogEnd(String className, String methodName, String invocationType, int argumentCaptureIndex, InstructionList il) {
        // Here the target is called directly, so the call site pushes invocationType itself.
        // method$logEnd leaves that to the accessor.
        if (invocationType != null) {
            il.append(new LDC(addString(invocationType)));
        }

        // standard parameters
        if (argumentCaptureIndex >= 0) {
            if (methodInfo.methodGen.isStatic()) {
                il.append(new ACONST_NULL());
            } else {
                il.append(new ALOAD(0));
            }
            il.append(new ALOAD(parmOffset(argumentCaptureIndex)));
            markMethodModified(new ArgumentPropagation(argumentCaptureIndex));
        }
        else if (!methodInfo.methodGen.isStatic() && isCaptureEnabled()) {
            il.append(new ALOAD(0));
            il.append(new ALOAD(0));
            il.append(new GETFIELD(captureFieldIndex()));
            markMethodModified(new ArgumentCapturePropagation());
        }
        else if (!methodInfo.methodGen.isStatic()) {
            il.append(new ALOAD(0));
        }

        // Here slot 0 is this of the instrumented method, so subclasses are logged under their
        // runtime class name. Static methods always use getClassName().
        if (dynamicClassName && !methodInfo.methodGen.isStatic()) {
            // obj.getClass().getName()
            il.append(new ALOAD(0));
            il.append(new INVOKEVIRTUAL(addMethodref("java.lang.Object", "getClass", "()Ljava/lang/Class;")));
            il.append(new INVOKEVIRTUAL(addMethodref("java.lang.Class", "getName", "()Ljava/lang/String;")));
        }
        else {
            il.append(new LDC(addString(getClassName())));
        }

        il.append(new LDC(addString(methodInfo.methodName)));

        if (methodInfo.isExecutionTimerEnabled()) {
            il.append(accumulators());
            il.append(pushIntConstant(getCalleeAccumulatorBaseOffset()));
            il.append(fetchLightweightStartTime());
        } else if (methodInfo.isDataCollectionEnabled()) {
            il.append(accumulators());
        }

        //
        // calls a specialized static logger method.
        //
        il.append(methodLogEnd$invokeLoggerMethod(className, methodName, invocationType, argumentCaptureIndex));
    }

    protected Instruction method$logEnd$invokeAccessMethod(String className, String methodName, String invocationType, int argumentCaptureIndex) {

        AccessMethodFinder accessMethodFinder = method$logEnd$getAccessMethodFinder(className, methodName, invocationType, argumentCaptureIndex);
        // Accessors are reused: a matching one is looked up first, and one is created only when
        // none exists.
        AccessMethod accessMethodInstruction = findAccessMethod(accessMethodFinder);
        if (accessMethodInstruction == null) {
            accessMethodInstruction = method$logEnd$createAccessMethod(invocationType, argumentCaptureIndex, accessMethodFinder);
        }
        return accessMethodInstruction.getInstruction();
    }

    protected Instruction methodLogEnd$invokeLoggerMethod(String className, String methodName, String invocationType, int argumentCaptureIndex) {

        AccessMethodFinder accessMethodFinder = method$logEnd$getAccessMethodFinder(className, methodName, invocationType, argumentCaptureIndex);
        // Calls the target directly, with the signature built from the finder's target parameter
        // types, bypassing any accessor.
        return new INVOKESTATIC(addMethodref(className, methodName, Type.getMethodSignature(accessMethodFinder.getTargetMethodReturnType(), accessMethodFinder.getTargetMethodParameterTypes())));
    }

    protected AccessMethodFinder method$logEnd$getAccessMethodFinder(String className, String methodName, String invocationType, int argumentCaptureIndex) {
        AccessMethodFinder accessMethodFinder = createAccessMethodFinder(className, methodName);

        // standard parameters
        if (invocationType != null) {
            accessMethodFinder.addTargetMethodParameterType("invocationType", ObjectType.STRING, invocationType);
        }
        if (argumentCaptureIndex >= 0) {
            accessMethodFinder.addTargetMethodParameterType("object", ObjectType.OBJECT);
            accessMethodFinder.addAccessMethodParameterType("object", ObjectType.OBJECT);
            accessMethodFinder.addTargetMethodParameterType("capture", ObjectType.OBJECT);
            accessMethodFinder.addAccessMethodParameterType("capture", ObjectType.OBJECT);
        }
        else if (!methodInfo.methodGen.isStatic() && isCaptureEnabled()) {
            accessMethodFinder.addTargetMethodParameterType("object", ObjectType.OBJECT);
            accessMethodFinder.addAccessMethodParameterType("object", ObjectType.OBJECT);
            accessMethodFinder.addTargetMethodParameterType("capture", ObjectType.OBJECT);
            accessMethodFinder.addAccessMethodParameterType("capture", ObjectType.OBJECT);
        }
        else if (!methodInfo.methodGen.isStatic()) {
            accessMethodFinder.addTargetMethodParameterType("object", ObjectType.OBJECT);
            accessMethodFinder.addAccessMethodParameterType("object", ObjectType.OBJECT);
        }
        accessMethodFinder.addTargetMethodParameterType("className", ObjectType.STRING);
        accessMethodFinder.addTargetMethodParameterType("methodName", ObjectType.STRING);
        accessMethodFinder.addAccessMethodParameterType("methodName", ObjectType.STRING);

        // The order must match the pushes in method$logEnd: accumulators, then the base offset,
        // then the start time.
        if (methodInfo.isExecutionTimerEnabled()) {
            accessMethodFinder.addAccessMethodParameterType("accumulators", INT_ARRAY_TYPE);
            accessMethodFinder.addAccessMethodParameterType("accumulatorBaseOffset", BasicType.INT);
            accessMethodFinder.addAccessMethodParameterType("start", BasicType.INT);
        }
        else if (methodInfo.isDataCollectionEnabled()) {
            accessMethodFinder.addAccessMethodParameterType("accumulators", INT_ARRAY_TYPE);
        }
        return accessMethodFinder;
    }

    protected AccessMethod method$logEnd$createAccessMethod(String invocationType, int argumentCaptureIndex,
                                                                 AccessMethodFinder accessMethodFinder) {
        AccessMethodBuilder accessMethodBuilder = createAccessMethodBuilder(accessMethodFinder);

        method$logEnd$createAccessMethod(invocationType, argumentCaptureIndex, accessMethodBuilder);

        return createAccessMethod(accessMethodBuilder);
    }

    protected void method$logEnd$createAccessMethod(String invocationType, int argumentCaptureIndex, AccessMethodBuilder accessMethodBuilder) {

        //
        // generate local variables.
        //
        int startLocalVariable = accessMethodBuilder.addLocalVariable("start", BasicType.INT);
        int accumulatorsIndex = accessMethodBuilder.getAccessMethodArgumentIndex("accumulators");
        int baseOffsetIndex = accessMethodBuilder.getAccessMethodArgumentIndex("accumulatorBaseOffset");
        // This is the method-entry time passed in by the call site, not the local start that times
        // the logger call.
        int startIndex = accessMethodBuilder.getAccessMethodArgumentIndex("start");

        if (accumulatorsIndex >= 0) {
            // start = lightweight clock time
            accessMethodBuilder.append(fetchLightweightClockTime());
            accessMethodBuilder.append(new ISTORE(startLocalVariable));

            // accumulators[getCalleeAccumulatorOffset(CalleeAccumulatorType.DATA_COLLECTION_COUNT)] += 1
            accessMethodBuilder.append(new ALOAD(accumulatorsIndex));
            accessMethodBuilder.append(pushIntConstant(getCalleeAccumulatorOffset(CalleeAccumulatorType.DATA_COLLECTION_COUNT)));
            accessMethodBuilder.append(incrementCounterInArray());
        }

        //
        // try { invoke the target method } catch (any) { ignore }
        //
        InstructionHandle beginTry = accessMethodBuilder.append(new NOP());
        if (invocationType != null) {
            accessMethodBuilder.append(new LDC(accessMethodBuilder.addString(invocationType)));
        }
        if (argumentCaptureIndex >= 0) {
            accessMethodBuilder.append(new ALOAD(accessMethodBuilder.getAccessMethodArgumentIndex("object")));
            accessMethodBuilder.append(new ALOAD(accessMethodBuilder.getAccessMethodArgumentIndex("capture")));
        } else if (!methodInfo.methodGen.isStatic() && isCaptureEnabled()) {
            accessMethodBuilder.append(new ALOAD(accessMethodBuilder.getAccessMethodArgumentIndex("object")));
            accessMethodBuilder.append(new ALOAD(accessMethodBuilder.getAccessMethodArgumentIndex("capture")));
        } else if (!methodInfo.methodGen.isStatic()) {
            accessMethodBuilder.append(new ALOAD(accessMethodBuilder.getAccessMethodArgumentIndex("object")));
        }
        // Slot 0 is the "object" argument of the static accessor, as in the logBegin accessor.
        if (dynamicClassName && !methodInfo.methodGen.isStatic()) {
            // obj.getClass().getName()
            accessMethodBuilder.append(new ALOAD(0));
            accessMethodBuilder.append(new INVOKEVIRTUAL(accessMethodBuilder.addMethodref("java.lang.Object", "getClass", "()Ljava/lang/Class;")));
            accessMethodBuilder.append(new INVOKEVIRTUAL(accessMethodBuilder.addMethodref("java.lang.Class", "getName", "()Ljava/lang/String;")));
        }
        else {
            accessMethodBuilder.append(new LDC(accessMethodBuilder.addString(getClassName())));
        }
        accessMethodBuilder.append(new ALOAD(accessMethodBuilder.getAccessMethodArgumentIndex("methodName")));
        accessMethodBuilder.append(accessMethodBuilder.getInvokeTargetInstruction());
        GOTO gotoEnd = new GOTO(null);
        accessMethodBuilder.append(gotoEnd); // goto end
        // catch the exception.
        InstructionHandle catchHandler = accessMethodBuilder.append(new POP());
        // Same catch-all as the logBegin accessor: the exception is dropped and the code after the
        // end NOP still runs.
        accessMethodBuilder.addExceptionHandler(beginTry, catchHandler, catchHandler, null);
        gotoEnd.setTarget(accessMethodBuilder.append(new NOP()));

        if (accumulatorsIndex >= 0) {
            accessMethodBuilder.append(new ALOAD(accumulatorsIndex));
            accessMethodBuilder.append(pushIntConstant(getCalleeAccumulatorOffset(CalleeAccumulatorType.DATA_COLLECTION_TIME)));
            accessMethodBuilder.append(accumulateLightweightClockInArray(new ILOAD(startLocalVariable)));
        }

        // This runs after the logger call, so the recorded execution time includes the logger's
        // own duration. The finder adds accumulatorBaseOffset and start only together with
        // accumulators, so accumulatorsIndex is valid here.
        if (baseOffsetIndex >= 0 && startIndex >= 0) {
            // accumulators[baseOffset + EXECUTION_TIME] += clock - start
            accessMethodBuilder.append(new ALOAD(accumulatorsIndex));
            accessMethodBuilder.append(iload(baseOffsetIndex, getCalleeAccumulatorRelativeOffset(CalleeAccumulatorType.EXECUTION_TIME)));
            accessMethodBuilder.append(accumulateLightweightClockInArray(new ILOAD(startIndex)));
        }

        // return
        accessMethodBuilder.append(new RETURN());
    }

    protected boolean instrumentSurvey(SurveyMethodInstrumentationPlan plan) {
        if (diagnostic) {
            trace.log(TraceLevel.DIAGNOSTIC, this, "applySurvey");
        }
        Survey instrumentation = new Survey(plan.isCorrelationEnabled(methodInfo.plan));
        // Returns false for an already-marked method and for generated method names, so the caller
        // knows nothing was injected.
        if (wasMarkedOnEntry(instrumentation)) {
            // no need to instrument methods more than once.
            return false;
        }

        String className = getClassName();
        Type returnType = methodInfo.methodGen.getReturnType();
        String methodName = methodInfo.methodName;
        String signature = methodInfo.signature;
        if (isGeneratedMethodName(methodName)) {
            return false;
        }
        boolean countingInvocations = plan.isInvocationCounterEnabled(methodInfo.plan);
        boolean timingExecution = plan.isExecutionTimerEnabled(methodInfo.plan);
        boolean correlation = plan.isCorrelationEnabled(methodInfo.plan);

        fieldName('a', methodInfo.method);
        fieldName('A', methodInfo.method);

        InstructionList prologue = new InstructionList();
        InstructionList epilogue = new InstructionList();
        InstructionList exception = new InstructionList();
        // Timing goes into both the epilogue and the exception path, so time is counted on normal
        // return and on a thrown exit. The surveyInstrumented check keeps counters and timers from
        // being injected twice if this runs again with a marker that did not match.
        if (isLightweightClockEnabled() && timingExecution && !methodInfo.surveyInstrumented) {
            // accumulate the execution time on normal exit and on exception exit
            epilogue.append(accumulatorFetchForUpdate(instrumentedClassInstanceHandle.getAccumulatorOffset(methodInfo.method, CalleeAccumulatorType.EXECUTION_TIME)));
            epilogue.append(accumulateLightweightClockInArray(fetchLightweightStartTime()));

            exception.append(accumulatorFetchForUpdate(instrumentedClassInstanceHandle.getAccumulatorOffset(methodInfo.method, CalleeAccumulatorType.EXECUTION_TIME)));
            exception.append(accumulateLightweightClockInArray(fetchLightweightStartTime()));
        }

        //
        // count the number of times each method is called.
        //
        if (countingInvocations && !methodInfo.surveyInstrumented) {
            prologue.append(accumulatorFetchForUpdate(instrumentedClassInstanceHandle.getAccumulatorOffset(methodInfo.method, CalleeAccumulatorType.INVOCATION_COUNT)));
            prologue.append(incrementCounterInArray());
        }

        if (correlation) {
            fetchCallCorrelation();
        }

        // The method is marked and flagged only after injection, so the early returns above leave
        // it unmarked.
        methodInfo.inject(prologue, epilogue, exception);
        markMethodModified(instrumentation);
        methodInfo.surveyInstrumented = true;
        return true;
    }
}
