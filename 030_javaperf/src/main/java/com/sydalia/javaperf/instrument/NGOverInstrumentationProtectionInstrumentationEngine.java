/*
 * Rewrites bytecode so that both a called method and individual call sites report to custom logger
 * classes. Each report runs through a generated access method that bumps per-call counters and
 * reads a per-site conditional byte. It may also ask OverInstrumentationProtectionHandler, on a
 * sampled count, whether logging should go on. Begin methods return a byte that the instrumented
 * code stores in a local. The matching end method reads that local back to decide whether to call
 * the logger's end method, and then adds the elapsed execution time. The finder and builder method
 * for each begin or end hook must agree on parameter names and order with the instructions that
 * push the arguments at the instrumented site.
 */
package com.sydalia.javaperf.instrument;

import com.sydalia.javaperf.instrument.planner.CalleeMethodInstrumentationPlan;
import com.sydalia.javaperf.instrument.planner.FixedCallerInvokeInstrumentationPlan;
import com.sydalia.javaperf.instrument.planner.SurveyInvokeInstrumentationPlan;
import com.sydalia.javaperf.runtime.CalleeAccumulatorType;
import com.sydalia.javaperf.runtime.CalleeConditionalType;
import com.sydalia.javaperf.runtime.CallerAccumulatorType;
import com.sydalia.javaperf.runtime.CallerConditionalType;
import com.sydalia.javaperf.runtime.ClassInstanceHandle;
import com.sydalia.javaperf.runtime.LoggerDescriptor;
import com.sydalia.javaperf.runtime.LoggerType;
import com.sydalia.javaperf.runtime.instrumentation.ArgumentCapturePropagation;
import com.sydalia.javaperf.runtime.instrumentation.ArgumentPropagation;
import com.sydalia.javaperf.runtime.instrumentation.ConditionalCaller;
import com.sydalia.javaperf.runtime.instrumentation.FixedCaller;
import com.sydalia.javaperf.runtime.instrumentation.SurveyCaller;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.javaperf.trace.TraceListener;

import org.apache.bcel.generic.ACONST_NULL;
import org.apache.bcel.generic.ALOAD;
import org.apache.bcel.generic.BALOAD;
import org.apache.bcel.generic.BIPUSH;
import org.apache.bcel.generic.BasicType;
import org.apache.bcel.generic.DUP;
import org.apache.bcel.generic.GETFIELD;
import org.apache.bcel.generic.GETSTATIC;
import org.apache.bcel.generic.GOTO;
import org.apache.bcel.generic.IFGE;
import org.apache.bcel.generic.IFNE;
import org.apache.bcel.generic.ILOAD;
import org.apache.bcel.generic.INVOKESTATIC;
import org.apache.bcel.generic.INVOKEVIRTUAL;
import org.apache.bcel.generic.IREM;
import org.apache.bcel.generic.IRETURN;
import org.apache.bcel.generic.ISTORE;
import org.apache.bcel.generic.InstructionHandle;
import org.apache.bcel.generic.InstructionList;
import org.apache.bcel.generic.LDC;
import org.apache.bcel.generic.NOP;
import org.apache.bcel.generic.ObjectType;
import org.apache.bcel.generic.POP;
import org.apache.bcel.generic.RETURN;

/**
 * Includes conditional logging, execution timing, and over-instrumentation protection.
 */
public class NGOverInstrumentationProtectionInstrumentationEngine extends NGInstrumentationEngine {
    /**
     * Holds the shared instrumenter context and passes it to the base engine, which supplies
     * methodInfo, instructionInfo and the offset helpers used throughout.
     */
    public NGOverInstrumentationProtectionInstrumentationEngine(InstrumenterContext instrumenterContext) {
        super(instrumenterContext);
    }

    /**
     * Always true here, so the base engine's conditional-logging paths are taken for every class
     * this engine handles.
     */
    protected boolean isConditionalLoggingEnabled() {
        return true;
    }

    /**
     * Always true, turning on the sampled check against OverInstrumentationProtectionHandler
     * wherever the access-method builders emit it.
     */
    protected boolean isOverInstrumentationProtectionEnabled() {
        return true;
    }

    /**
     * Returns the rewritten bytes unchanged and ignores the original classdata; its only side
     * effect is to hand the class handle a link to the instrumented class handle.
     */
    protected byte[] postApply(byte[] classdata, byte[] nclassdata) {
        ClassInstanceHandle classInstanceHandle = instrumenterContext.getClassInstanceHandle();

        // With no class handle in the context there is nothing to link, and the bytes are still
        // returned.
        if (classInstanceHandle != null) {
            classInstanceHandle.setInstrumentedClassInstanceHandle(instrumenterContext.getInstrumentedClassInstanceHandle());
        }

        return nclassdata;
    }

    // caller

    protected boolean instrumentFixedCall(FixedCallerInvokeInstrumentationPlan callerInvokeInstrumentationPlan) {
        // A FixedCaller descriptor is built from the plan's logger class, begin and end method
        // names and invocation type, and is used first to see whether this call was already
        // recorded.
        FixedCaller fixedCaller = new FixedCaller(instructionInfo.call, new LoggerDescriptor(LoggerType.CUSTOM, callerInvokeInstrumentationPlan.getLoggerClassName(instructionInfo.plan), callerInvokeInstrumentationPlan.getLogBeginMethodName(instructionInfo.plan), callerInvokeInstrumentationPlan.getLogEndMethodName(instructionInfo.plan), callerInvokeInstrumentationPlan.getInvocationType(instructionInfo.plan)));
        // A call already marked on entry is left alone, so the same call site is never wrapped
        // twice.
        if (wasMarkedOnEntry(fixedCaller)) {
                return false;
        }
        // A call that also has a survey plan is left to instrumentSurvey, so fixed-call wrapping
        // only happens when there is no survey plan and the base engine reports success.
        if (instructionInfo.surveyPlan == null && super.instrumentFixedCall(callerInvokeInstrumentationPlan)) {
            // Records the call as conditional with the same logger descriptor, so later stages
            // know the site relies on the stored conditional byte.
            markMethodModified(new ConditionalCaller(instructionInfo.call, new LoggerDescriptor(LoggerType.CUSTOM, callerInvokeInstrumentationPlan.getLoggerClassName(instructionInfo.plan), callerInvokeInstrumentationPlan.getLogBeginMethodName(instructionInfo.plan), callerInvokeInstrumentationPlan.getLogEndMethodName(instructionInfo.plan), callerInvokeInstrumentationPlan.getInvocationType(instructionInfo.plan))));
            return true;
        }
        return false;
    }

    // call$logBegin

    /**
     * Called for an individual call at the start of a caller to get the determination of whether to collect data and to
     * call the call$logBegin.
     */
    protected void call$logBegin(String loggerClassName, String logBeginMethodName, String invocationType, boolean conditional, InstructionList instructionList) {

        // The call correlation field must be set before the begin arguments are pushed, so it is
        // in place for the logged call.
        instructionInfo.setCallCorrelationCallField(instructionList);

        // Pushes the call site's target class and method names; they line up with the className
        // and methodName access parameters declared in call$logBegin$getAccessMethodFinder.
        instructionList.append(new LDC(addString(instructionInfo.className)));
        instructionList.append(new LDC(addString(instructionInfo.methodName)));
        // Method and call ids follow in the finder's order (method, then call); the generated
        // access method forwards both to OverInstrumentationProtectionHandler.check on sampled
        // invocations.
        instructionList.append(pushIntConstant(methodInfo.method));
        instructionList.append(pushIntConstant(instructionInfo.call));
        // Pushes the conditionals array followed by the caller conditional base offset, then the
        // accumulators array followed by the caller accumulator base offset, matching the four
        // access parameters that follow method and call.
        instructionList.append(conditionals());
        instructionList.append(pushIntConstant(getCallerConditionalBaseOffset()));
        instructionList.append(accumulators());
        instructionList.append(pushIntConstant(getCallerAccumulatorBaseOffset()));
        // The access method returns a byte that is negative only when the begin logger was allowed
        // to run, as traced in call$logBegin$createAccessMethod.
        instructionList.append(call$logBegin$invokeAccessMethod(loggerClassName, logBeginMethodName, invocationType));

        // The returned byte is stored in the call's conditional local so call$logEnd can reload it
        // and skip the end logger when begin was skipped.
        instructionList.append(new ISTORE(callLoggingConditionalLocal()));
    }

    /**
     * Describes the access method for a call site's begin hook: access parameters are what the
     * site pushes, target parameters are what the logger method receives.
     */
    protected AccessMethodFinder call$logBegin$getAccessMethodFinder(String loggerClassName, String logBeginMethodName, String invocationType) {
        AccessMethodFinder amf = createAccessMethodFinder(loggerClassName, logBeginMethodName);

        // A byte return is needed because the caller stores the result with ISTORE into the
        // conditional local and later tests its sign.
        amf.setAccessMethodReturnType(BasicType.BYTE);
        // The invocation type is a target-only parameter with a fixed value; the access method
        // supplies it as a string constant rather than receiving it from the call site.
        if (invocationType != null) {
            amf.addTargetMethodParameterType("invocationType", ObjectType.STRING, invocationType);
        }
        // className and methodName are both access and target parameters, so they pass straight
        // through to the logger; the ids, arrays and offsets after them stay inside the access
        // method.
        amf.addAccessMethodParameterType("className", ObjectType.STRING);
        amf.addTargetMethodParameterType("className", ObjectType.STRING);
        amf.addAccessMethodParameterType("methodName", ObjectType.STRING);
        amf.addTargetMethodParameterType("methodName", ObjectType.STRING);
        amf.addAccessMethodParameterType("method", BasicType.INT);
        amf.addAccessMethodParameterType("call", BasicType.INT);
        amf.addAccessMethodParameterType("conditionals", BYTE_ARRAY_TYPE);
        amf.addAccessMethodParameterType("conditionalBaseOffset", BasicType.INT);
        amf.addAccessMethodParameterType("accumulators", INT_ARRAY_TYPE);
        amf.addAccessMethodParameterType("accumulatorBaseOffset", BasicType.INT);

        return amf;
    }

    /**
     * Builds the body of the begin access method. Flow: count the invocation, read the logging
     * conditional, return early if it is non-negative, optionally sample a protection check, call
     * the logger inside a catch-all, add the time spent logging, then return the result byte.
     */
    protected void call$logBegin$createAccessMethod(String invokeTargetInvocationName, AccessMethodBuilder accessMethodBuilder) {

        int methodIdParameterPosition = accessMethodBuilder.getAccessMethodArgumentIndex("method");
        int callIdParameterPosition = accessMethodBuilder.getAccessMethodArgumentIndex("call");
        int conditionalsParameterPosition = accessMethodBuilder.getAccessMethodArgumentIndex("conditionals");
        int conditionalsOffsetParameterPosition = accessMethodBuilder.getAccessMethodArgumentIndex("conditionalBaseOffset");
        int accumulatorsParameterPosition = accessMethodBuilder.getAccessMethodArgumentIndex("accumulators");
        int accumulatorsOffsetParameterPosition = accessMethodBuilder.getAccessMethodArgumentIndex("accumulatorBaseOffset");

        // result holds the byte that will be returned, start holds the clock value before logging,
        // and counter holds the invocation count used for sampling.
        int resultLocal = accessMethodBuilder.addLocalVariable("result", BasicType.BYTE);
        int startLocal = accessMethodBuilder.addLocalVariable("start", BasicType.INT);
        int counterLocal = accessMethodBuilder.addLocalVariable("counter", BasicType.INT);

        // The code treats a negative argument index as an absent parameter, so the invocation
        // count is only updated when the base offset parameter exists.
        if (accumulatorsOffsetParameterPosition >= 0) {
            // increment number of calls counter

            accessMethodBuilder.append(new ALOAD(accumulatorsParameterPosition));
            // The array index comes from the accumulatorBaseOffset parameter combined with the
            // INVOCATION_COUNT relative offset; the helper must also leave the new count in
            // counterLocal because the sampling step reads it.
            accessMethodBuilder.append(iload(accumulatorsOffsetParameterPosition, getCallerAccumulatorRelativeOffset(CallerAccumulatorType.INVOCATION_COUNT)));
            accessMethodBuilder.append(incrementCounterInArrayAndCopy(counterLocal));
        }

        // conditionals[offset]

        accessMethodBuilder.append(new ALOAD(conditionalsParameterPosition));
        // Reads the LOGGING byte for this call site at the conditional base offset plus its
        // relative offset; DUP keeps one copy for the IFGE test and stores the other as the
        // result.
        accessMethodBuilder.append(iload(conditionalsOffsetParameterPosition, getCallerConditionalRelativeOffset(CallerConditionalType.LOGGING)));
        accessMethodBuilder.append(new BALOAD());
        accessMethodBuilder.append(new DUP());
        accessMethodBuilder.append(new ISTORE(resultLocal));

        // IFGE jumps when the byte is zero or positive. For example, a stored 0 branches straight
        // to the return and yields 0, so the logger is not called; a stored -1 falls through to
        // logging.
        IFGE ifge = new IFGE(null);
        IFGE ifge2 = null;
        accessMethodBuilder.append(ifge);

        // check sample rate

        if (methodInfo.isDataCollectionEnabled()) {
            // increment data collection counter

            accessMethodBuilder.append(fetchLightweightClockTime());
            // The clock value taken here is the start of the logging overhead, later passed to
            // accumulateLightweightClockInArray to add to DATA_COLLECTION_TIME.
            accessMethodBuilder.append(new ISTORE(startLocal));

            accessMethodBuilder.append(new ALOAD(accumulatorsParameterPosition));
            // The data collection count uses an absolute accumulator offset rather than one built
            // from the base offset parameter.
            accessMethodBuilder.append(pushIntConstant(getCalleeAccumulatorOffset(CalleeAccumulatorType.DATA_COLLECTION_COUNT)));
            accessMethodBuilder.append(incrementCounterInArray());

            if (accumulatorsOffsetParameterPosition >= 0) {
                accessMethodBuilder.append(new ILOAD(counterLocal));
                // Sampling takes counter modulo OverInstrumentationProtectionHandler.sampleRate;
                // IREM throws ArithmeticException when the divisor is zero, so sampleRate must be
                // non-zero.
                accessMethodBuilder.append(new GETSTATIC(accessMethodBuilder.addFieldref("com.sydalia.javaperf.runtime.OverInstrumentationProtectionHandler", "sampleRate", "I")));
                accessMethodBuilder.append(new IREM());

                // IFNE skips the check when the remainder is non-zero. With sampleRate 100, counts
                // 200 and 300 run the check while 201 goes straight on to logging.
                IFNE ifne = new IFNE(null);

                accessMethodBuilder.append(ifne);

                {
                    // Pushes the metrics class handle, then the method and call ids, to match the
                    // (MetricsClassHandle, int, int) byte signature of check.
                    accessMethodBuilder.append(new GETSTATIC(metricsClassHandleFieldref()));
                    accessMethodBuilder.append(new ILOAD(methodIdParameterPosition));
                    accessMethodBuilder.append(new ILOAD(callIdParameterPosition));

                    // The byte check returns replaces the result; as with the conditional, a
                    // non-negative value branches to the return and suppresses the logger call.
                    accessMethodBuilder.append(new INVOKESTATIC(accessMethodBuilder.addMethodref("com.sydalia.javaperf.runtime.OverInstrumentationProtectionHandler", "check", "(Lcom/sydalia/javaperf/runtime/MetricsClassHandle;II)B")));
                    accessMethodBuilder.append(new DUP());
                    accessMethodBuilder.append(new ISTORE(resultLocal));

                    ifge2 = new IFGE(null);
                    accessMethodBuilder.append(ifge2);
                }

                // Non-sampled invocations land on this NOP and keep the negative result read from
                // the conditionals array.
                ifne.setTarget(accessMethodBuilder.append(new NOP()));
            }
        }

        // add the log begin call

        InstructionHandle tryStart;
        // When an invocation type is configured its constant is pushed first, because it precedes
        // className in the target parameter list; the try range starts at whichever instruction is
        // emitted first.
        if (invokeTargetInvocationName != null) {
            tryStart = accessMethodBuilder.append(new LDC(accessMethodBuilder.addString(invokeTargetInvocationName)));
            accessMethodBuilder.append(new ALOAD(accessMethodBuilder.getAccessMethodArgumentIndex("className")));
        }
        else {
            tryStart = accessMethodBuilder.append(new ALOAD(accessMethodBuilder.getAccessMethodArgumentIndex("className")));
        }
        accessMethodBuilder.append(new ALOAD(accessMethodBuilder.getAccessMethodArgumentIndex("methodName")));
        // The target instruction calls the logger's begin method with the target parameters pushed
        // above.
        accessMethodBuilder.append(accessMethodBuilder.getInvokeTargetInstruction());
        // After a normal return the GOTO jumps over the handler so the handler's POP is never
        // reached without an exception on the stack.
        GOTO go = new GOTO(null);
        accessMethodBuilder.append(go);      // go to method epilogue
        // The handler starts with the thrown object on the stack; popping it lets execution fall
        // into the epilogue, so a failing logger does not propagate into the instrumented code.
        InstructionHandle catch0 = accessMethodBuilder.append(new POP());   // discard the exception object thrown
        // A null catch type makes the handler catch any Throwable thrown from tryStart through the
        // logger call.
        accessMethodBuilder.addExceptionHandler(tryStart, catch0, catch0, null);

        // target method epilogue

        go.setTarget(accessMethodBuilder.append(new NOP()));

        // The epilogue is reached from both the normal path and the handler, so logging time is
        // added whether or not the logger threw.
        if (methodInfo.isDataCollectionEnabled()) {
            // increment data collection time

            accessMethodBuilder.append(new ALOAD(accumulatorsParameterPosition));
            accessMethodBuilder.append(pushIntConstant(getCalleeAccumulatorOffset(CalleeAccumulatorType.DATA_COLLECTION_TIME)));
            accessMethodBuilder.append(accumulateLightweightClockInArray(new ILOAD(startLocal)));
        }

        // return indication of whether to collect data

        InstructionHandle returnInstructionHandle = accessMethodBuilder.append(new ILOAD(resultLocal));
        // Both early exits (non-negative conditional, non-negative check result) jump to this
        // ILOAD so they return the value stored in result; ifge2 stays null when no sampling code
        // was emitted.
        if (ifge != null) {
            ifge.setTarget(returnInstructionHandle);
        }
        if (ifge2 != null) {
            ifge2.setTarget(returnInstructionHandle);
        }

        accessMethodBuilder.append(new IRETURN());
    }

    /**
     * Called for an individual call at the end of a caller to finish collecting data and to call the call$logEnd.
     */
    protected void call$logEnd(String loggerClassName, String logEndMethodName, String invocationType, boolean conditional, InstructionList instructionList) {

        // Pushes the same class and method names as the begin hook, then the conditional byte
        // stored by call$logBegin, in the order declared by call$logEnd$getAccessMethodFinder.
        instructionList.append(new LDC(addString(instructionInfo.className)));
        instructionList.append(new LDC(addString(instructionInfo.methodName)));
        // Reloads the byte stored by call$logBegin; this only works if the begin code ran before
        // this point on every path.
        instructionList.append(new ILOAD(callLoggingConditionalLocal()));
        instructionList.append(accumulators());
        instructionList.append(pushIntConstant(getCallerAccumulatorBaseOffset()));
        // The start-of-call time becomes the start parameter, from which the access method adds
        // EXECUTION_TIME.
        instructionList.append(fetchLightweightStartOfCallTime());
        // The end access method returns nothing, so nothing is stored after the invoke.
        instructionList.append(call$logEnd$invokeAccessMethod(loggerClassName, logEndMethodName, invocationType));
    }

    /**
     * Mirrors the begin finder but has no return type and adds the begin result byte and the start
     * time as access-only parameters.
     */
    protected AccessMethodFinder call$logEnd$getAccessMethodFinder(String loggerClassName, String logEndMethodName, String invocationType) {
        AccessMethodFinder amf = createAccessMethodFinder(loggerClassName, logEndMethodName);

        if (invocationType != null) {
            amf.addTargetMethodParameterType("invocationType", ObjectType.STRING, invocationType);
        }
        amf.addAccessMethodParameterType("className", ObjectType.STRING);
        amf.addTargetMethodParameterType("className", ObjectType.STRING);
        amf.addAccessMethodParameterType("methodName", ObjectType.STRING);
        amf.addTargetMethodParameterType("methodName", ObjectType.STRING);
        // result of log begin
        amf.addAccessMethodParameterType("conditional", BasicType.BYTE);
        amf.addAccessMethodParameterType("accumulators", INT_ARRAY_TYPE);
        amf.addAccessMethodParameterType("accumulatorBaseOffset", BasicType.INT);
        // start is access-only, so the logger never sees the raw clock value; only the
        // accumulators array receives the elapsed time.
        amf.addAccessMethodParameterType("start", BasicType.INT);

        return amf;
    }

    /**
     * Builds the end access method: if the conditional is negative, call the logger's end method
     * inside a catch-all and add the time spent logging; in every case then add execution time for
     * the call.
     */
    protected void call$logEnd$createAccessMethod(String invokeTargetInvocationName, AccessMethodBuilder accessMethodBuilder) {

        int conditionalParameterPosition = accessMethodBuilder.getAccessMethodArgumentIndex("conditional");
        int accumulatorsParameterPosition = accessMethodBuilder.getAccessMethodArgumentIndex("accumulators");
        int accumulatorsOffsetParameterPosition = accessMethodBuilder.getAccessMethodArgumentIndex("accumulatorBaseOffset");
        int startOfCallParameterPosition = accessMethodBuilder.getAccessMethodArgumentIndex("start");

        // This local times the logging overhead and is separate from the start parameter, which
        // marks the start of the call itself.
        int startLocal = accessMethodBuilder.addLocalVariable("start", BasicType.INT);

        // if conditional to invoke log end

        accessMethodBuilder.append(new ILOAD(conditionalParameterPosition));

        // A non-negative begin result jumps past the end logger and its data-collection
        // accounting, so a call whose begin was suppressed is never reported as ended.
        IFGE ifge = new IFGE(null);
        accessMethodBuilder.append(ifge);

        // The logging-overhead count and timing wrap the end logger call just as in the begin
        // access method.
        if (methodInfo.isDataCollectionEnabled()) {
            // increment data collection counter

            accessMethodBuilder.append(fetchLightweightClockTime());
            accessMethodBuilder.append(new ISTORE(startLocal));

            accessMethodBuilder.append(new ALOAD(accumulatorsParameterPosition));
            accessMethodBuilder.append(pushIntConstant(getCalleeAccumulatorOffset(CalleeAccumulatorType.DATA_COLLECTION_COUNT)));
            accessMethodBuilder.append(incrementCounterInArray());
        }

        // add the log end call

        InstructionHandle tryStart;
        // Same argument layout and try range rule as in the begin access method.
        if (invokeTargetInvocationName != null) {
            tryStart = accessMethodBuilder.append(new LDC(accessMethodBuilder.addString(invokeTargetInvocationName)));
            accessMethodBuilder.append(new ALOAD(accessMethodBuilder.getAccessMethodArgumentIndex("className")));
        }
        else {
            tryStart = accessMethodBuilder.append(new ALOAD(accessMethodBuilder.getAccessMethodArgumentIndex("className")));
        }
        accessMethodBuilder.append(new ALOAD(accessMethodBuilder.getAccessMethodArgumentIndex("methodName")));
        accessMethodBuilder.append(accessMethodBuilder.getInvokeTargetInstruction());
        // Skips the handler on a normal return so the POP only runs when an exception object is on
        // the stack.
        GOTO go = new GOTO(null);
        accessMethodBuilder.append(go);      // branch to the method epilogue
        // Exceptions from the end logger are caught for any Throwable and dropped, so the call
        // site continues as if logging had succeeded.
        InstructionHandle catch0 = accessMethodBuilder.append(new POP());   // discard the exception object thrown
        accessMethodBuilder.addExceptionHandler(tryStart, catch0, catch0, null);

        // method epilogue

        go.setTarget(accessMethodBuilder.append(new NOP()));

        // Reached after both the normal and the exceptional logger paths, so logging time is
        // always added when the end logger was attempted.
        if (methodInfo.isDataCollectionEnabled()) {
            // increment collection time

            accessMethodBuilder.append(new ALOAD(accumulatorsParameterPosition));
            accessMethodBuilder.append(pushIntConstant(getCalleeAccumulatorOffset(CalleeAccumulatorType.DATA_COLLECTION_TIME)));
            accessMethodBuilder.append(accumulateLightweightClockInArray(new ILOAD(startLocal)));
        }

        // end of conditional to invoke log end

        ifge.setTarget(accessMethodBuilder.append(new NOP()));

        // Execution time is added after the conditional block closes, so it is counted even when
        // logging was suppressed, as long as both the base offset and start parameters exist.
        if (accumulatorsOffsetParameterPosition >= 0 && startOfCallParameterPosition >= 0) {
            // increment execution time

            accessMethodBuilder.append(new ALOAD(accumulatorsParameterPosition));
            accessMethodBuilder.append(iload(accumulatorsOffsetParameterPosition, getCallerAccumulatorRelativeOffset(CallerAccumulatorType.EXECUTION_TIME)));
            accessMethodBuilder.append(accumulateLightweightClockInArray(new ILOAD(startOfCallParameterPosition)));
        }

        // A void return matches the finder, which sets no access return type.
        accessMethodBuilder.append(new RETURN());
    }

    // callee

    protected void instrumentCallee(CalleeMethodInstrumentationPlan calleeMethodInstrumentationPlan) {
        // The base engine does the callee instrumentation first; only then is the method flagged
        // as survey-instrumented.
        super.instrumentCallee(calleeMethodInstrumentationPlan);

        // The flag is set on methodInfo after the base engine has finished with the method.
        methodInfo.setSurveyInstrumented();
    }

    // method$logBegin

    /**
     * Called at the start of a method to determine whether to collect data and to call the called method logBegin.
     */
    protected void method$logBegin(String loggerClassName, String logBeginMethodName, String invocationType, int parts, InstructionList instructionList) {

        // The three branches here must match the same three branches in
        // method$logBegin$getAccessMethodFinder and method$logBegin$createAccessMethod, or the
        // pushed arguments will not fit the access method signature.
        if (parts >= 0) {
            // A static method has no receiver, so null takes the object slot to keep the parameter
            // count the same.
            if (methodInfo.methodGen.isStatic()) {
                instructionList.append(new ACONST_NULL());
            }
            else {
                instructionList.append(new ALOAD(0));     // push this
            }
            // Pushes the parameter chosen by parts as the capture argument and marks the method so
            // later stages know that argument is propagated.
            instructionList.append(new ALOAD(parmOffset(parts)));
            markMethodModified(new ArgumentPropagation(parts));
        }
        else if (!methodInfo.methodGen.isStatic() && isCaptureEnabled()) {
            // push this

            instructionList.append(new ALOAD(0));

            // push capture

            instructionList.append(new ALOAD(0));     // push this
            // Pushes the capture field of this; the receiver is pushed twice because one copy
            // becomes the object argument and the other is consumed by GETFIELD.
            instructionList.append(new GETFIELD(captureFieldIndex()));

            // Records that the captured field value flows into the logger.
            markMethodModified(new ArgumentCapturePropagation());
        }
        else if (!methodInfo.methodGen.isStatic()) {
            // push this

            instructionList.append(new ALOAD(0));
        }

        // Only the method name is pushed; the class name is produced inside the access method,
        // either as a constant or from the runtime class.
        instructionList.append(new LDC(addString(methodInfo.methodName)));
        instructionList.append(pushIntConstant(methodInfo.method));
        instructionList.append(conditionals());
        instructionList.append(accumulators());
        // Unlike the call-site hook, no conditional base offset is pushed; the access method
        // indexes conditionals with a fixed relative offset.
        instructionList.append(pushIntConstant(getCalleeAccumulatorBaseOffset()));
        instructionList.append(method$logBegin$invokeAccessMethod(loggerClassName, logBeginMethodName, invocationType, parts));

        // The byte result is kept in the method's conditional local for method$logEnd to test.
        instructionList.append(new ISTORE(methodLoggingConditionalLocal()));
    }

    /**
     * Object and capture parameters appear in both lists because the access method forwards them
     * unchanged to the logger; their presence follows the same parts, static and capture tests as
     * method$logBegin.
     */
    protected AccessMethodFinder method$logBegin$getAccessMethodFinder(String loggerClassName, String logBeginMethodName, String invocationType, int parts) {
        AccessMethodFinder amf = createAccessMethodFinder(loggerClassName, logBeginMethodName);

        amf.setAccessMethodReturnType(BasicType.BYTE);
        if (invocationType != null) {
            amf.addTargetMethodParameterType("invocationType", ObjectType.STRING, invocationType);
        }
        // A non-negative parts value selects an argument to propagate and always adds object and
        // capture, even for static methods where object is null.
        if (parts >= 0) {
            amf.addTargetMethodParameterType("object", ObjectType.OBJECT);
            amf.addAccessMethodParameterType("object", ObjectType.OBJECT);
            amf.addTargetMethodParameterType("capture", ObjectType.OBJECT);
            amf.addAccessMethodParameterType("capture", ObjectType.OBJECT);
        }
        else if (!methodInfo.methodGen.isStatic() && isCaptureEnabled()) {
            amf.addTargetMethodParameterType("object", ObjectType.OBJECT);
            amf.addAccessMethodParameterType("object", ObjectType.OBJECT);
            amf.addTargetMethodParameterType("capture", ObjectType.OBJECT);
            amf.addAccessMethodParameterType("capture", ObjectType.OBJECT);
        }
        else if (!methodInfo.methodGen.isStatic()) {
            amf.addTargetMethodParameterType("object", ObjectType.OBJECT);
            amf.addAccessMethodParameterType("object", ObjectType.OBJECT);
        }
        // className is a target-only parameter: the access method supplies it, while methodName is
        // both received and forwarded.
        amf.addTargetMethodParameterType("className", ObjectType.STRING);
        amf.addTargetMethodParameterType("methodName", ObjectType.STRING);
        amf.addAccessMethodParameterType("methodName", ObjectType.STRING);
        amf.addAccessMethodParameterType("method", BasicType.INT);
        amf.addAccessMethodParameterType("conditionals", BYTE_ARRAY_TYPE);
        amf.addAccessMethodParameterType("accumulators", INT_ARRAY_TYPE);
        amf.addAccessMethodParameterType("accumulatorBaseOffset", BasicType.INT);

        return amf;
    }

    /**
     * Builds the callee begin access method. The flow matches the call-site version, except that
     * the conditional byte is only read when the plan is conditional and the protection check
     * takes only the method id.
     */
    protected void method$logBegin$createAccessMethod(String invokeTargetInvocationName, int parts, AccessMethodBuilder accessMethodBuilder) {
        // When the plan is not conditional the result is a fixed 0, the logger is always called,
        // and no sampling check is emitted.
        boolean conditional = methodInfo.plan.getConditionalStatus();
        int methodIdParameterPosition = accessMethodBuilder.getAccessMethodArgumentIndex("method");
        int conditionalParameterPosition = accessMethodBuilder.getAccessMethodArgumentIndex("conditionals");
        int accumulatorsParameterPosition = accessMethodBuilder.getAccessMethodArgumentIndex("accumulators");
        int accumulatorsOffsetParameterPosition = accessMethodBuilder.getAccessMethodArgumentIndex("accumulatorBaseOffset");

        int resultLocal = accessMethodBuilder.addLocalVariable("result", BasicType.BYTE);
        int startLocal = accessMethodBuilder.addLocalVariable("start", BasicType.INT);
        int counterLocal = accessMethodBuilder.addLocalVariable("counter", BasicType.INT);

        // Counts the method invocation at the base offset plus the callee INVOCATION_COUNT
        // relative offset and copies the new count into counterLocal for sampling.
        if (accumulatorsOffsetParameterPosition >= 0) {
            // increment number of calls counter

            accessMethodBuilder.append(new ALOAD(accumulatorsParameterPosition));
            accessMethodBuilder.append(iload(accumulatorsOffsetParameterPosition, getCalleeAccumulatorRelativeOffset(CalleeAccumulatorType.INVOCATION_COUNT)));
            accessMethodBuilder.append(incrementCounterInArrayAndCopy(counterLocal));
        }

        // conditionals data collection

        IFGE ifge = null;
        IFGE ifge2 = null;
        // Reads the callee LOGGING byte; a zero or positive value branches straight to returning
        // it and skips the begin logger.
        if (conditional) {
            accessMethodBuilder.append(new ALOAD(conditionalParameterPosition));
            accessMethodBuilder.append(pushIntConstant(getCalleeConditionalRelativeOffset(CalleeConditionalType.LOGGING)));
            accessMethodBuilder.append(new BALOAD());
            accessMethodBuilder.append(new DUP());
            accessMethodBuilder.append(new ISTORE(resultLocal));

            ifge = new IFGE(null);
            accessMethodBuilder.append(ifge);
        }
        else {
            // A non-conditional plan returns 0, which method$logEnd never tests because its
            // conditional branch is left out as well.
            accessMethodBuilder.append(new BIPUSH((byte)0));
            accessMethodBuilder.append(new ISTORE(resultLocal));
        }

        // Logging overhead is only counted and timed when the accumulators parameter exists.
        if (accumulatorsParameterPosition >= 0) {

            // increment data collection counter

            accessMethodBuilder.append(fetchLightweightClockTime());
            accessMethodBuilder.append(new ISTORE(startLocal));

            accessMethodBuilder.append(new ALOAD(accumulatorsParameterPosition));
            accessMethodBuilder.append(pushIntConstant(getCalleeAccumulatorOffset(CalleeAccumulatorType.DATA_COLLECTION_COUNT)));
            accessMethodBuilder.append(incrementCounterInArray());

            // Sampling needs both the invocation count (from the base offset parameter) and a
            // conditional plan; otherwise ifge2 stays null.
            if (accumulatorsOffsetParameterPosition >= 0 && conditional) {
                accessMethodBuilder.append(new ILOAD(counterLocal));
                accessMethodBuilder.append(new GETSTATIC(accessMethodBuilder.addFieldref("com.sydalia.javaperf.runtime.OverInstrumentationProtectionHandler", "sampleRate", "I")));
                accessMethodBuilder.append(new IREM());

                IFNE ifne = new IFNE(null);

                accessMethodBuilder.append(ifne);

                {
                    accessMethodBuilder.append(new GETSTATIC(metricsClassHandleFieldref()));
                    accessMethodBuilder.append(new ILOAD(methodIdParameterPosition));

                    // The callee form of check takes the metrics handle and the method id only; a
                    // non-negative result is stored and returned, suppressing the begin logger.
                    accessMethodBuilder.append(new INVOKESTATIC(accessMethodBuilder.addMethodref("com.sydalia.javaperf.runtime.OverInstrumentationProtectionHandler", "check", "(Lcom/sydalia/javaperf/runtime/MetricsClassHandle;I)B")));
                    accessMethodBuilder.append(new DUP());
                    accessMethodBuilder.append(new ISTORE(resultLocal));

                    ifge2 = new IFGE(null);
                    accessMethodBuilder.append(ifge2);
                }

                // Non-sampled counts continue here with the result read from the conditionals
                // array.
                ifne.setTarget(accessMethodBuilder.append(new NOP()));
            }
        }

        // add the log begin call

        InstructionHandle tryStart = accessMethodBuilder.append(new NOP());		// start of the virtual target method
        // A NOP marks the start of the try range, so it starts at the same place whether or not
        // the invocation-type constant is pushed.
        if (invokeTargetInvocationName != null) {
            accessMethodBuilder.append(new LDC(accessMethodBuilder.addString(invokeTargetInvocationName)));
        }
        if (parts >= 0) {
            accessMethodBuilder.append(new ALOAD(accessMethodBuilder.getAccessMethodArgumentIndex("object")));
            accessMethodBuilder.append(new ALOAD(accessMethodBuilder.getAccessMethodArgumentIndex("capture")));
        }
        else if (!methodInfo.methodGen.isStatic() && isCaptureEnabled()) {
            accessMethodBuilder.append(new ALOAD(accessMethodBuilder.getAccessMethodArgumentIndex("object")));
            accessMethodBuilder.append(new ALOAD(accessMethodBuilder.getAccessMethodArgumentIndex("capture")));
        }
        else if (!methodInfo.methodGen.isStatic()) {
            accessMethodBuilder.append(new ALOAD(accessMethodBuilder.getAccessMethodArgumentIndex("object")));
        }
        // With dynamicClassName set on an instance method, the class name is read at run time
        // through getClass().getName() on local slot 0 of the access method; otherwise the
        // instrumented class's name is pushed as a constant.
        if (dynamicClassName && !methodInfo.methodGen.isStatic()) {
            accessMethodBuilder.append(new ALOAD(0));
            accessMethodBuilder.append(new INVOKEVIRTUAL(accessMethodBuilder.addMethodref("java.lang.Object", "getClass", "()Ljava/lang/Class;")));
            accessMethodBuilder.append(new INVOKEVIRTUAL(accessMethodBuilder.addMethodref("java.lang.Class", "getName", "()Ljava/lang/String;")));
        }
        else {
            // Static methods always take this branch, since there is no instance to ask for its
            // class.
            accessMethodBuilder.append(new LDC(accessMethodBuilder.addString(getClassName())));
        }
        accessMethodBuilder.append(new ALOAD(accessMethodBuilder.getAccessMethodArgumentIndex("methodName")));
        // Calls the logger's begin method; the GOTO after it skips the handler on a normal return.
        accessMethodBuilder.append(accessMethodBuilder.getInvokeTargetInstruction());
        GOTO go = new GOTO(null);
        accessMethodBuilder.append(go);
        InstructionHandle catch0 = accessMethodBuilder.append(new POP());   // discard the exception object thrown
        // Any Throwable from the logger call is caught, popped, and falls through to the timing
        // epilogue.
        accessMethodBuilder.addExceptionHandler(tryStart, catch0, catch0, null);

        go.setTarget(accessMethodBuilder.append(new NOP()));

        // The start time added here was only stored when the same accumulatorsParameterPosition
        // test passed above, so the two blocks must stay under the same test.
        if (accumulatorsParameterPosition >= 0) {
            // increment time
            accessMethodBuilder.append(new ALOAD(accumulatorsParameterPosition));
            accessMethodBuilder.append(pushIntConstant(getCalleeAccumulatorOffset(CalleeAccumulatorType.DATA_COLLECTION_TIME)));
            accessMethodBuilder.append(accumulateLightweightClockInArray(new ILOAD(startLocal)));
        }

        InstructionHandle returnInstructionHandle = accessMethodBuilder.append(new ILOAD(resultLocal));

        // Early exits jump to the load of result, so the method returns either the conditional
        // byte or the check result.
        if (ifge != null) {
            ifge.setTarget(returnInstructionHandle);
        }
        if (ifge2 != null) {
            ifge2.setTarget(returnInstructionHandle);
        }

        accessMethodBuilder.append(new IRETURN());
    }

    /**
     * Called at the end of a called method.
     */
    protected void method$logEnd(String loggerClassName, String logEndMethodName, String invocationType, int parts, InstructionList instructionList) {

        // Pushes the same object and capture arguments as method$logBegin so the end access method
        // can forward them; the three branches must match method$logEnd$getAccessMethodFinder.
        if (parts >= 0) {
            if (methodInfo.methodGen.isStatic()) {
                instructionList.append(new ACONST_NULL());
            }
            else {
                instructionList.append(new ALOAD(0));     // push this
            }
            instructionList.append(new ALOAD(parmOffset(parts)));
            markMethodModified(new ArgumentPropagation(parts));
        }
        else if (!methodInfo.methodGen.isStatic() && isCaptureEnabled()) {
            // push this

            instructionList.append(new ALOAD(0));

            // push capture

            instructionList.append(new ALOAD(0));     // push this
            instructionList.append(new GETFIELD(captureFieldIndex()));

            markMethodModified(new ArgumentCapturePropagation());
        }
        else if (!methodInfo.methodGen.isStatic()) {
            // push this

            instructionList.append(new ALOAD(0));
        }

        instructionList.append(new LDC(addString(methodInfo.methodName)));
        // Reloads the byte stored by method$logBegin, so the begin code must run on every path
        // before this end code.
        instructionList.append(new ILOAD(methodLoggingConditionalLocal()));
        instructionList.append(accumulators());
        instructionList.append(pushIntConstant(getCalleeAccumulatorBaseOffset()));
        // The method's start time becomes the start parameter for adding EXECUTION_TIME.
        instructionList.append(fetchLightweightStartTime());
        // The end access method returns nothing, so nothing is stored after it.
        instructionList.append(method$logEnd$invokeAccessMethod(loggerClassName, logEndMethodName, invocationType, parts));
    }

    /**
     * Same object, capture and name layout as the begin finder, plus the begin result,
     * accumulators, base offset and start as access-only parameters.
     */
    protected AccessMethodFinder method$logEnd$getAccessMethodFinder(String loggerClassName, String logEndMethodName, String invocationType, int parts) {
        AccessMethodFinder amf = createAccessMethodFinder(loggerClassName, logEndMethodName);

        if (invocationType != null) {
            amf.addTargetMethodParameterType("invocationType", ObjectType.STRING, invocationType);
        }
        if (parts >= 0) {
            amf.addTargetMethodParameterType("object", ObjectType.OBJECT);
            amf.addAccessMethodParameterType("object", ObjectType.OBJECT);
            amf.addTargetMethodParameterType("capture", ObjectType.OBJECT);
            amf.addAccessMethodParameterType("capture", ObjectType.OBJECT);
        }
        else if (!methodInfo.methodGen.isStatic() && isCaptureEnabled()) {
            amf.addTargetMethodParameterType("object", ObjectType.OBJECT);
            amf.addAccessMethodParameterType("object", ObjectType.OBJECT);
            amf.addTargetMethodParameterType("capture", ObjectType.OBJECT);
            amf.addAccessMethodParameterType("capture", ObjectType.OBJECT);
        }
        else if (!methodInfo.methodGen.isStatic()) {
            amf.addTargetMethodParameterType("object", ObjectType.OBJECT);
            amf.addAccessMethodParameterType("object", ObjectType.OBJECT);
        }
        // The class name is again a target-only parameter, filled in inside the access method.
        amf.addTargetMethodParameterType("className", ObjectType.STRING);
        amf.addTargetMethodParameterType("methodName", ObjectType.STRING);
        amf.addAccessMethodParameterType("methodName", ObjectType.STRING);
        // result of log begin
        amf.addAccessMethodParameterType("conditional", BasicType.BYTE);
        amf.addAccessMethodParameterType("accumulators", INT_ARRAY_TYPE);
        amf.addAccessMethodParameterType("accumulatorBaseOffset", BasicType.INT);
        amf.addAccessMethodParameterType("start", BasicType.INT);

        return amf;
    }

    /**
     * Builds the callee end access method: gated logger call and logging-overhead timing, then
     * unconditional execution time; the gate exists only for conditional plans.
     */
    protected void method$logEnd$createAccessMethod(String invokeTargetInvocationName, int parts, AccessMethodBuilder accessMethodBuilder) {
        boolean conditional = methodInfo.plan.getConditionalStatus();
        int conditionalParameterPosition = accessMethodBuilder.getAccessMethodArgumentIndex("conditional");
        int accumulatorsParameterPosition = accessMethodBuilder.getAccessMethodArgumentIndex("accumulators");
        int accumulatorsOffsetParameterPosition = accessMethodBuilder.getAccessMethodArgumentIndex("accumulatorBaseOffset");
        int startOfCalleeParameterPosition = accessMethodBuilder.getAccessMethodArgumentIndex("start");

        int startLocal = accessMethodBuilder.addLocalVariable("start", BasicType.INT);

        IFGE ifge = null;
        // A non-negative begin result skips the end logger; for a non-conditional plan no test is
        // emitted and the logger is always called.
        if (conditional) {
            accessMethodBuilder.append(new ILOAD(conditionalParameterPosition));

            ifge = new IFGE(null);
            accessMethodBuilder.append(ifge);
        }

        // Times the end logger call; the matching timing add below uses the same test so
        // startLocal is never read before it is written.
        if (accumulatorsParameterPosition >= 0) {
            // increment data collection counter

            accessMethodBuilder.append(fetchLightweightClockTime());
            accessMethodBuilder.append(new ISTORE(startLocal));

            accessMethodBuilder.append(new ALOAD(accumulatorsParameterPosition));
            accessMethodBuilder.append(pushIntConstant(getCalleeAccumulatorOffset(CalleeAccumulatorType.DATA_COLLECTION_COUNT)));
            accessMethodBuilder.append(incrementCounterInArray());
        }

        // add the log end call

        InstructionHandle tryStart = accessMethodBuilder.append(new NOP());
        if (invokeTargetInvocationName != null) {
            accessMethodBuilder.append(new LDC(accessMethodBuilder.addString(invokeTargetInvocationName)));
        }
        if (parts >= 0) {
            accessMethodBuilder.append(new ALOAD(accessMethodBuilder.getAccessMethodArgumentIndex("object")));
            accessMethodBuilder.append(new ALOAD(accessMethodBuilder.getAccessMethodArgumentIndex("capture")));
        }
        else if (!methodInfo.methodGen.isStatic() && isCaptureEnabled()) {
            accessMethodBuilder.append(new ALOAD(accessMethodBuilder.getAccessMethodArgumentIndex("object")));
            accessMethodBuilder.append(new ALOAD(accessMethodBuilder.getAccessMethodArgumentIndex("capture")));
        }
        else if (!methodInfo.methodGen.isStatic()) {
            accessMethodBuilder.append(new ALOAD(accessMethodBuilder.getAccessMethodArgumentIndex("object")));
        }
        if (dynamicClassName && !methodInfo.methodGen.isStatic()) {
            accessMethodBuilder.append(new ALOAD(0));
            accessMethodBuilder.append(new INVOKEVIRTUAL(accessMethodBuilder.addMethodref("java.lang.Object", "getClass", "()Ljava/lang/Class;")));
            accessMethodBuilder.append(new INVOKEVIRTUAL(accessMethodBuilder.addMethodref("java.lang.Class", "getName", "()Ljava/lang/String;")));
        }
        else {
            accessMethodBuilder.append(new LDC(accessMethodBuilder.addString(getClassName())));
        }
        accessMethodBuilder.append(new ALOAD(accessMethodBuilder.getAccessMethodArgumentIndex("methodName")));
        accessMethodBuilder.append(accessMethodBuilder.getInvokeTargetInstruction());
        GOTO go = new GOTO(null);
        accessMethodBuilder.append(go);
        InstructionHandle catch0 = accessMethodBuilder.append(new POP());   // discard the exception object thrown
        accessMethodBuilder.addExceptionHandler(tryStart, catch0, catch0, null);

        go.setTarget(accessMethodBuilder.append(new NOP()));

        if (accumulatorsParameterPosition >= 0) {
            // increment collection time

            accessMethodBuilder.append(new ALOAD(accumulatorsParameterPosition));
            accessMethodBuilder.append(pushIntConstant(getCalleeAccumulatorOffset(CalleeAccumulatorType.DATA_COLLECTION_TIME)));
            accessMethodBuilder.append(accumulateLightweightClockInArray(new ILOAD(startLocal)));
        }

        // The skip target is placed after the logging-time add, so suppressed calls skip both the
        // logger and the overhead accounting.
        if (conditional) {
            ifge.setTarget(accessMethodBuilder.append(new NOP()));
        }

        // Execution time is added for every completed call when the base offset and start
        // parameters exist, whether or not logging ran.
        if (accumulatorsOffsetParameterPosition >= 0 && startOfCalleeParameterPosition >= 0) {
            // increment execution time

            accessMethodBuilder.append(new ALOAD(accumulatorsParameterPosition));
            accessMethodBuilder.append(iload(accumulatorsOffsetParameterPosition, getCalleeAccumulatorRelativeOffset(CalleeAccumulatorType.EXECUTION_TIME)));
            accessMethodBuilder.append(accumulateLightweightClockInArray(new ILOAD(startOfCalleeParameterPosition)));
        }

        // Void return, matching the finder, which declares no return type.
        accessMethodBuilder.append(new RETURN());
    }

    // survey

    protected boolean instrumentSurvey(SurveyInvokeInstrumentationPlan surveyInvokeInstrumentationPlan) {
        // A site that is already survey-instrumented is not wrapped again, so begin and end hooks
        // are never doubled.
        if (instructionInfo.isSurveyInstrumented()) {
            return false;
        }
        // Nothing is injected unless the plan enables an execution timer or an invocation counter
        // for this site.
        if (surveyInvokeInstrumentationPlan.isExecutionTimerEnabled(instructionInfo.plan) || surveyInvokeInstrumentationPlan.isInvocationCounterEnabled(instructionInfo.plan)) {
            String classNameCalled = instructionInfo.className;
            String methodNameCalled = instructionInfo.methodName;
            String signatureCalled = instructionInfo.signature;

            // Calls into this class's own generated methods are skipped, so the engine does not
            // instrument its own hooks.
            if (classNameCalled.equals(classInfo.className) && isGeneratedMethodName(methodNameCalled)) {
                // call to a generated method
                return false;
            }

            // Calls into the CallCorrelation runtime are skipped, so the correlation support is
            // not itself wrapped.
            if (classNameCalled.equals("com.sydalia.javaperf.runtime.CallCorrelation")) {
                // call to the call correlation codes
                return false;
            }

            boolean invocationCounter = false;
            boolean executionTimer = false;

            if (instructionInfo.surveyPlan != null && instructionInfo.call >= 0) {
                invocationCounter = instructionInfo.surveyPlan.isInvocationCounterEnabled(instructionInfo.plan);
                executionTimer = instructionInfo.surveyPlan.isExecutionTimerEnabled(instructionInfo.plan);
            }

            // Three lists take the code that runs before the call, after a normal return, and in
            // the exception path; inject places them around the call.
            InstructionList before = new InstructionList();
            InstructionList after = new InstructionList();
            InstructionList exceptoinCatch = new InstructionList();

            // Fills all three lists, then inject places them around the call instruction.
            instrumentSurveyCall(surveyInvokeInstrumentationPlan, before, after, exceptoinCatch);
            instructionInfo.inject(before, after, exceptoinCatch);

            // The flag set here is what the check at the top of this method reads, so repeated
            // passes leave the site alone.
            instructionInfo.setSurveyInstrumented();
            markMethodModified(new SurveyCaller(instructionInfo.call));
            // Records the site as both a survey caller and a conditional caller, using the survey
            // plan's logger details.
            markMethodModified(new ConditionalCaller(instructionInfo.call, new LoggerDescriptor(LoggerType.CUSTOM, surveyInvokeInstrumentationPlan.getLoggerClassName(instructionInfo.plan), surveyInvokeInstrumentationPlan.getLogBeginMethodName(instructionInfo.plan), surveyInvokeInstrumentationPlan.getLogEndMethodName(instructionInfo.plan), surveyInvokeInstrumentationPlan.getInvocationType(instructionInfo.plan))));
            return true;
        }
        return false;
    }

    /**
     * Called for an individual survey at the start of a caller to get the determination of whether to collect data and to
     * call the call$logBegin.
     */
    protected boolean instrumentSurveyCall(SurveyInvokeInstrumentationPlan surveyInvokeInstrumentationPlan, InstructionList before, InstructionList after, InstructionList exceptionCatch) {

        // The begin hook goes first in the before list so the conditional local is written before
        // any end hook reads it.
        before.append(call$logBegin(surveyInvokeInstrumentationPlan.getLoggerClassName(instructionInfo.plan), surveyInvokeInstrumentationPlan.getLogBeginMethodName(instructionInfo.plan), surveyInvokeInstrumentationPlan.getInvocationType(instructionInfo.plan), true));
        // The base engine adds its own survey code between the begin and end hooks.
        super.instrumentSurveyCall(surveyInvokeInstrumentationPlan, before, after, exceptionCatch);
        // The end hook is appended to the normal-return list and to the exception list, so it runs
        // however the call completes.
        after.append(call$logEnd(surveyInvokeInstrumentationPlan.getLoggerClassName(instructionInfo.plan), surveyInvokeInstrumentationPlan.getLogEndMethodName(instructionInfo.plan), surveyInvokeInstrumentationPlan.getInvocationType(instructionInfo.plan), true));
        // In the exception path the end hook still reads the conditional stored before the call,
        // so begin and end stay paired.
        exceptionCatch.append(call$logEnd(surveyInvokeInstrumentationPlan.getLoggerClassName(instructionInfo.plan), surveyInvokeInstrumentationPlan.getLogEndMethodName(instructionInfo.plan), surveyInvokeInstrumentationPlan.getInvocationType(instructionInfo.plan), true));

        return true;
    }

    /**
     * Caches the class whose trace instance this engine shares; it is package-visible and not
     * final.
     */
    static Class fixedEngineClass;

    /**
     * At class initialisation fixedEngineClass is still null, so this always loads
     * NGFixedInstrumentationEngine by name and uses its trace instance instead of one for this
     * class.
     */
    private static final Trace trace = Trace.getInstance(fixedEngineClass == null ? (fixedEngineClass = classForName("com.sydalia.javaperf.instrument.NGFixedInstrumentationEngine")) : fixedEngineClass);

    /**
     * Loads the class used to obtain the trace instance.
     */
    static Class classForName(String className) {
        // Class.forName also initialises the named class here.
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException cnfe) {
            // Rethrows a missing class as NoClassDefFoundError with the original exception as its
            // cause, so the static initializer fails with a linkage error.
            throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(cnfe);
        }
    }

    /**
     * Static fields initialise in textual order, so trace is already set when these flags are
     * first read.
     */
    private static boolean debug = trace.isTraceLevelEnabled(TraceLevel.DEBUG);
    private static boolean diagnostic = trace.isTraceLevelEnabled(TraceLevel.DIAGNOSTIC);

    static {
        // The listener refreshes both flags whenever the shared trace settings change, so later
        // reads see the current levels.
        trace.addTraceListener(new TraceListener() {
            public void traceChanged(Trace trace) {
                debug = trace.isTraceLevelEnabled(TraceLevel.DEBUG);
                diagnostic = trace.isTraceLevelEnabled(TraceLevel.DIAGNOSTIC);
            }
        });
    }
}
