package com.sydalia.javaperf.instrument;

import com.sydalia.javaperf.instrument.planner.ArgumentPropagationMethodInstrumentationPlan;
import com.sydalia.javaperf.instrument.planner.CalleeMethodInstrumentationPlan;
import com.sydalia.javaperf.instrument.planner.NGPlannerBasedInstrumenter;
import com.sydalia.javaperf.runtime.CalleeAccumulatorType;
import com.sydalia.javaperf.runtime.CallerAccumulatorType;
import com.sydalia.javaperf.runtime.instrumentation.ArgumentCapturePropagation;
import com.sydalia.javaperf.runtime.instrumentation.ArgumentPropagation;
import com.sydalia.javaperf.runtime.instrumentation.Callee;
import com.sydalia.javaperf.runtime.instrumentation.Survey;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.javaperf.util.TypeUtilities;
import org.apache.bcel.generic.ACONST_NULL;
import org.apache.bcel.generic.ALOAD;
import org.apache.bcel.generic.BasicType;
import org.apache.bcel.generic.GETFIELD;
import org.apache.bcel.generic.GOTO;
import org.apache.bcel.generic.IFGE;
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
 * Base for bytecode generators that wrap call sites (call$ methods) and method bodies (method$ and
 * methodLog methods) with calls to logger begin/end methods. The calls usually go through a shared
 * generated access method.
 */
public abstract class NGInstrumentationEngine {
	/**
	 * Descriptor "[I" is int[], the type of the accumulators parameter.
	 */
	public static final Type INT_ARRAY_TYPE = ObjectType.getType("[I");

	/**
	 * Pushes the arguments for the begin access method and invokes it. The pushes must match
	 * call$logBegin$getAccessMethodFinder: same conditions, same order.
	 */
	protected void call$logBegin(String className, String methodName, String type, boolean isConditional, InstructionList instructionList) {
		IFGE IFGE = null;
		if (isConditional) {
			IFGE = new IFGE(null);
			// When conditional, a local value >= 0 makes IFGE skip the whole logging call.
			instructionList.append(new ILOAD(methodLoggingConditionalLocal())); // conditional
			instructionList.append(IFGE);
		}
		instructionList.append(new LDC(addString(instructionInfo.className))); // className
		instructionList.append(new LDC(addString(instructionInfo.methodName))); // methodName
		if (instructionInfo.isInvocationCounterEnabled()) {
			if (!instructionInfo.surveyInstrumented) {
				instructionList.append(accumulators()); // accumulators
				instructionList.append(pushIntConstant(getCallerAccumulatorBaseOffset())); // accumulatorBaseOffset
			}
		} else if (instructionInfo.isDataCollectionEnabled()) {
			if (!instructionInfo.surveyInstrumented) {
				instructionList.append(accumulators()); // accumulators
			}
		}
		instructionList.append(call$logBegin$invokeAccessMethod(className, methodName, type));
		if (isConditional) {
			// The NOP after the invoke gives IFGE a landing point, so a skipped call pushes
			// nothing and leaves the stack unchanged.
			IFGE.setTarget(instructionList.append(new NOP()));
		}
	}

	/**
	 * Call sites whose finder matches reuse one access method; a new one is built only when none
	 * exists yet.
	 */
	protected Instruction call$logBegin$invokeAccessMethod(String className, String methodName, String type) {
		AccessMethodFinder accessMethodFinder = call$logBegin$getAccessMethodFinder(className, methodName, type);
		AccessMethod accessMethod = findAccessMethod(accessMethodFinder);
		if (accessMethod == null) {
			accessMethod = call$logBegin$createAccessMethod(type, accessMethodFinder);
		}
		return accessMethod.getInstruction();
	}

	/**
	 * Access method parameters are className, methodName, then optional accumulators and
	 * accumulatorBaseOffset. call$logBegin must push values in exactly this order. The invocation
	 * counter takes precedence: when it is on, the data-collection branch is never reached.
	 */
	protected AccessMethodFinder call$logBegin$getAccessMethodFinder(String className, String methodName, String type) {
		AccessMethodFinder accessMethodFinder = createAccessMethodFinder(className, methodName);
		if (type != null) {
			// invocationType is a target-only parameter with a fixed value. The caller never
			// pushes it; the access method loads it itself as a constant.
			accessMethodFinder.addTargetMethodParameterType("invocationType", ObjectType.STRING, type);
		}
		accessMethodFinder.addAccessMethodParameterType("className", ObjectType.STRING);
		accessMethodFinder.addTargetMethodParameterType("className", ObjectType.STRING);
		accessMethodFinder.addAccessMethodParameterType("methodName", ObjectType.STRING);
		accessMethodFinder.addTargetMethodParameterType("methodName", ObjectType.STRING);
		if (instructionInfo.isInvocationCounterEnabled()) {
			if (!instructionInfo.surveyInstrumented) {
				accessMethodFinder.addAccessMethodParameterType("accumulators", INT_ARRAY_TYPE);
				accessMethodFinder.addAccessMethodParameterType("accumulatorBaseOffset", BasicType.INT);
			}
		} else if (instructionInfo.isDataCollectionEnabled()) {
			if (!instructionInfo.surveyInstrumented) {
				accessMethodFinder.addAccessMethodParameterType("accumulators", INT_ARRAY_TYPE);
			}
		}
		return accessMethodFinder;
	}

	protected AccessMethod call$logBegin$createAccessMethod(String type, AccessMethodFinder accessMethodFinder) {
		AccessMethodBuilder accessMethodBuilder = createAccessMethodBuilder(accessMethodFinder);
		call$logBegin$createAccessMethod(type, accessMethodBuilder);
		return createAccessMethod(accessMethodBuilder);
	}

	/**
	 * Access method body: optional invocation count, optional timed data collection, then the
	 * target call inside a catch-all.
	 */
	protected void call$logBegin$createAccessMethod(String type, AccessMethodBuilder accessMethodBuilder) {
		int startIndex = accessMethodBuilder.addLocalVariable("start", BasicType.INT);
		int accumulatorsIndex = accessMethodBuilder.getAccessMethodArgumentIndex("accumulators");
		int accumulatorBaseOffsetIndex = accessMethodBuilder.getAccessMethodArgumentIndex("accumulatorBaseOffset");
		// A negative index means accumulatorBaseOffset was not registered. The count is only
		// emitted when the caller pushed that offset.
		if (accumulatorBaseOffsetIndex >= 0) {
			if (instructionInfo.isInvocationCounterEnabled()) {
				if (!instructionInfo.surveyInstrumented) {
					accessMethodBuilder.append(new ALOAD(accumulatorsIndex));
					accessMethodBuilder.append(iload(accumulatorBaseOffsetIndex, getCallerAccumulatorRelativeOffset(CallerAccumulatorType.INVOCATION_COUNT)));
					accessMethodBuilder.append(incrementCounterInArray());
				}
			}
		}
		if (methodInfo.isDataCollectionEnabled()) {
			if (!instructionInfo.surveyInstrumented) {
				// The clock is stored in the local "start" before the call, so the elapsed time
				// can be added to the time accumulator afterwards.
				accessMethodBuilder.append(fetchLightweightClockTime());
				accessMethodBuilder.append(new ISTORE(startIndex));
				accessMethodBuilder.append(new ALOAD(accumulatorsIndex));
				accessMethodBuilder.append(pushIntConstant(getCalleeAccumulatorOffset(CalleeAccumulatorType.DATA_COLLECTION_COUNT)));
				accessMethodBuilder.append(incrementCounterInArray());
			}
		}
		InstructionHandle startHandle;
		// invocationType is the first target parameter, so its constant is pushed first. The
		// protected range starts at whichever instruction comes first.
		if (type != null) {
			startHandle = accessMethodBuilder.append(new LDC(accessMethodBuilder.addString(type)));
			// Slots 0 and 1 are className and methodName, the first two access method parameters,
			// so the access method has no receiver slot.
			accessMethodBuilder.append(new ALOAD(0)); // className
		} else {
			startHandle = accessMethodBuilder.append(new ALOAD(0)); // className
		}
		accessMethodBuilder.append(new ALOAD(1)); // methodName
		accessMethodBuilder.append(accessMethodBuilder.getInvokeTargetInstruction());
		// On normal return, jump over the handler.
		GOTO goto_ = new GOTO(null);
		accessMethodBuilder.append(goto_);
		InstructionHandle endHandle;
		{
			// exception handler
			InstructionHandle handle = accessMethodBuilder.append(new POP());
			endHandle = handle;
			accessMethodBuilder.addExceptionHandler(startHandle, endHandle, handle, null);
		}
		// over exception handler
		goto_.setTarget(accessMethodBuilder.append(new NOP()));
		// Placed after both paths join, so the time is recorded whether or not the target threw.
		if (methodInfo.isDataCollectionEnabled()) {
			if (!instructionInfo.surveyInstrumented) {
				accessMethodBuilder.append(new ALOAD(accumulatorsIndex));
				accessMethodBuilder.append(pushIntConstant(getCalleeAccumulatorOffset(CalleeAccumulatorType.DATA_COLLECTION_TIME)));
				accessMethodBuilder.append(accumulateLightweightClockInArray(new ILOAD(startIndex)));
			}
		}
		accessMethodBuilder.append(new RETURN());
	}

	protected InstructionList call$logEnd(String className, String methodName, String type, boolean isConditional) {
		InstructionList instructionList = new InstructionList();
		call$logEnd(className, methodName, type, isConditional, instructionList);
		return instructionList;
	}

	/**
	 * Mirrors call$logBegin. With the execution timer, it also passes the start-of-call time
	 * captured earlier, so the end call can charge elapsed time to the caller accumulators.
	 */
	protected void call$logEnd(String className, String methodName, String type, boolean isConditional, InstructionList instructionList) {
		IFGE IFGE = null;
		if (isConditional) {
			IFGE = new IFGE(null);
			instructionList.append(new ILOAD(methodLoggingConditionalLocal())); // conditional
			instructionList.append(IFGE);
		}
		instructionList.append(new LDC(addString(instructionInfo.className))); // className
		instructionList.append(new LDC(addString(instructionInfo.methodName))); // methodName
		if (instructionInfo.isExecutionTimerEnabled()) {
			if (!instructionInfo.surveyInstrumented) {
				instructionList.append(accumulators()); // accumulators
				instructionList.append(pushIntConstant(getCallerAccumulatorBaseOffset())); // accumulatorBaseOffset
				instructionList.append(fetchLightweightStartOfCallTime()); // start
			}
		} else if (instructionInfo.isDataCollectionEnabled()) {
			if (!instructionInfo.surveyInstrumented) {
				instructionList.append(accumulators()); // accumulators
			}
		}
		instructionList.append(call$logEnd$invokeAccessMethod(className, methodName, type));
		if (isConditional) {
			IFGE.setTarget(instructionList.append(new NOP()));
		}
	}

	protected Instruction call$logEnd$invokeAccessMethod(String className, String methodName, String type) {
		AccessMethodFinder accessMethodFinder = call$logEnd$getAccessMethodFinder(className, methodName, type);
		AccessMethod accessMethod = findAccessMethod(accessMethodFinder);
		if (accessMethod == null) {
			accessMethod = call$logEnd$createAccessMethod(type, accessMethodFinder);
		}
		return accessMethod.getInstruction();
	}

	/**
	 * Same layout as the begin finder plus a trailing "start" int. The execution timer takes
	 * precedence over data collection.
	 */
	protected AccessMethodFinder call$logEnd$getAccessMethodFinder(String className, String methodName, String type) {
		AccessMethodFinder accessMethodFinder = createAccessMethodFinder(className, methodName);
		if (type != null) {
			accessMethodFinder.addTargetMethodParameterType("invocationType", ObjectType.STRING, type);
		}
		accessMethodFinder.addAccessMethodParameterType("className", ObjectType.STRING);
		accessMethodFinder.addTargetMethodParameterType("className", ObjectType.STRING);
		accessMethodFinder.addAccessMethodParameterType("methodName", ObjectType.STRING);
		accessMethodFinder.addTargetMethodParameterType("methodName", ObjectType.STRING);
		if (instructionInfo.isExecutionTimerEnabled()) {
			if (!instructionInfo.surveyInstrumented) {
				accessMethodFinder.addAccessMethodParameterType("accumulators", INT_ARRAY_TYPE);
				accessMethodFinder.addAccessMethodParameterType("accumulatorBaseOffset", BasicType.INT);
				accessMethodFinder.addAccessMethodParameterType("start", BasicType.INT);
			}
		} else if (instructionInfo.isDataCollectionEnabled()) {
			if (!instructionInfo.surveyInstrumented) {
				accessMethodFinder.addAccessMethodParameterType("accumulators", INT_ARRAY_TYPE);
			}
		}
		return accessMethodFinder;
	}

	protected AccessMethod call$logEnd$createAccessMethod(String type, AccessMethodFinder accessMethodFinder) {
		AccessMethodBuilder accessMethodBuilder = createAccessMethodBuilder(accessMethodFinder);
		call$logEnd$createAccessMethod(type, accessMethodBuilder);
		return createAccessMethod(accessMethodBuilder);
	}

	/**
	 * Order: data-collection count and clock, guarded target call, data-collection time, then
	 * caller execution time measured from the passed start.
	 */
	protected void call$logEnd$createAccessMethod(String type, AccessMethodBuilder accessMethodBuilder) {
		int startIndex = accessMethodBuilder.addLocalVariable("start", BasicType.INT);
		int accumulatorsIndex = accessMethodBuilder.getAccessMethodArgumentIndex("accumulators");
		int accumulatorBaseOffsetIndex = accessMethodBuilder.getAccessMethodArgumentIndex("accumulatorBaseOffset");
		int startOfCallIndex = accessMethodBuilder.getAccessMethodArgumentIndex("start");
		if (methodInfo.isDataCollectionEnabled()) {
			if (!instructionInfo.surveyInstrumented) {
				accessMethodBuilder.append(fetchLightweightClockTime());
				accessMethodBuilder.append(new ISTORE(startIndex));
				accessMethodBuilder.append(new ALOAD(accumulatorsIndex));
				accessMethodBuilder.append(pushIntConstant(getCalleeAccumulatorOffset(CalleeAccumulatorType.DATA_COLLECTION_COUNT)));
				accessMethodBuilder.append(incrementCounterInArray());
			}
		}
		InstructionHandle startHandle;
		if (type != null) {
			startHandle = accessMethodBuilder.append(new LDC(accessMethodBuilder.addString(type)));
			accessMethodBuilder.append(new ALOAD(0)); // className
		} else {
			startHandle = accessMethodBuilder.append(new ALOAD(0)); // className
		}
		accessMethodBuilder.append(new ALOAD(1)); // methodName
		accessMethodBuilder.append(accessMethodBuilder.getInvokeTargetInstruction());
		GOTO goto_ = new GOTO(null);
		accessMethodBuilder.append(goto_);
		InstructionHandle endHandle;
		{
			// exception handler
			InstructionHandle handle = accessMethodBuilder.append(new POP());
			endHandle = handle;
			accessMethodBuilder.addExceptionHandler(startHandle, endHandle, handle, null);
		}
		// over exception handler
		goto_.setTarget(accessMethodBuilder.append(new NOP()));
		if (methodInfo.isDataCollectionEnabled()) {
			if (!instructionInfo.surveyInstrumented) {
				accessMethodBuilder.append(new ALOAD(accumulatorsIndex));
				accessMethodBuilder.append(pushIntConstant(getCalleeAccumulatorOffset(CalleeAccumulatorType.DATA_COLLECTION_TIME)));
				accessMethodBuilder.append(accumulateLightweightClockInArray(new ILOAD(startIndex)));
			}
		}
		// Execution time needs both accumulatorBaseOffset and start. The finder registers them
		// together, so both indexes are present or both absent.
		if (accumulatorBaseOffsetIndex >= 0) {
			if (startOfCallIndex >= 0) {
				if (!instructionInfo.surveyInstrumented) {
					accessMethodBuilder.append(new ALOAD(accumulatorsIndex));
					accessMethodBuilder.append(iload(accumulatorBaseOffsetIndex, getCallerAccumulatorRelativeOffset(CallerAccumulatorType.EXECUTION_TIME)));
					accessMethodBuilder.append(accumulateLightweightClockInArray(new ILOAD(startOfCallIndex)));
				}
			}
		}
		accessMethodBuilder.append(new RETURN());
	}

	/**
	 * Injects begin/end logging around the current method body. A method already marked with the
	 * same Callee is left untouched.
	 */
	protected void instrumentCallee(CalleeMethodInstrumentationPlan callee) {
		if (diagnostic) {
			trace.log(TraceLevel.DIAGNOSTIC, this, "applyCalleeSide");
		}
		Callee instrument = new Callee(
				callee.getLoggerType(methodInfo.plan),
				callee.getLoggerClassName(methodInfo.plan),
				callee.getLogBeginMethodName(methodInfo.plan),
				callee.getLogEndMethodName(methodInfo.plan),
				callee.getInvocationType(methodInfo.plan));
		if (wasMarkedOnEntry(instrument)) {
			return;
		}
		int captureArgumentIndex = -1;
		if (callee instanceof ArgumentPropagationMethodInstrumentationPlan) {
			captureArgumentIndex = ((ArgumentPropagationMethodInstrumentationPlan) callee).getArgumentIndex(methodInfo.plan);
			// Argument propagation loads the argument with ALOAD, so only reference and array
			// parameters qualify. A primitive is logged and falls back to no capture (-1).
			char argumentTypeCode = TypeUtilities.getTypeCode(methodInfo.signature, captureArgumentIndex);
			if (argumentTypeCode != 'L' && argumentTypeCode != '[') {
				trace.log(TraceLevel.WARNING, this, "ignored", callee);
				captureArgumentIndex = -1;
			}
		}
		// Dynamic mode invokes the logger method directly. The other mode goes through a generated
		// access method.
		if (NGPlannerBasedInstrumenter.USE_DYNAMIC_INSTRUMENTATION) {

			InstructionList prologueInstructionList = methodLogBegin(
					callee.getLoggerClassName(methodInfo.plan),
					callee.getLogBeginMethodName(methodInfo.plan),
					callee.getInvocationType(methodInfo.plan),
					captureArgumentIndex);
			InstructionList epilogueInstructionList = methodLogEnd(
					callee.getLoggerClassName(methodInfo.plan),
					callee.getLogEndMethodName(methodInfo.plan),
					callee.getInvocationType(methodInfo.plan),
					captureArgumentIndex);
			// Built apart from the epilogue so each insertion point gets its own instruction list.
			InstructionList exceptionHandlerInstructionList = methodLogEnd(
					callee.getLoggerClassName(methodInfo.plan),
					callee.getLogEndMethodName(methodInfo.plan),
					callee.getInvocationType(methodInfo.plan),
					captureArgumentIndex);
			methodInfo.inject(prologueInstructionList, epilogueInstructionList, exceptionHandlerInstructionList);
		} else {
			InstructionList prologueInstructionList = method$logBegin(
					callee.getLoggerClassName(methodInfo.plan),
					callee.getLogBeginMethodName(methodInfo.plan),
					callee.getInvocationType(methodInfo.plan),
					captureArgumentIndex);
			InstructionList epilogueInstructionList = method$logEnd(
					callee.getLoggerClassName(methodInfo.plan),
					callee.getLogEndMethodName(methodInfo.plan),
					callee.getInvocationType(methodInfo.plan),
					captureArgumentIndex);
			InstructionList exceptionHandlerInstructionList = method$logEnd(
					callee.getLoggerClassName(methodInfo.plan),
					callee.getLogEndMethodName(methodInfo.plan),
					callee.getInvocationType(methodInfo.plan),
					captureArgumentIndex);
			methodInfo.inject(prologueInstructionList, epilogueInstructionList, exceptionHandlerInstructionList);
		}
		// Marked only after injection, so a later pass on this method returns early at
		// wasMarkedOnEntry.
		markMethodModified(instrument);
	}

	protected InstructionList method$logBegin(String className, String methodName, String type, int argumentCaptureIndex) {
		InstructionList instructionList = new InstructionList();
		method$logBegin(className, methodName, type, argumentCaptureIndex, instructionList);
		return instructionList;
	}

	protected InstructionList methodLogBegin(String className, String methodName, String type, int argumentCaptureIndex) {
		InstructionList instructionList = new InstructionList();
		methodLogBegin(className, methodName, type, argumentCaptureIndex, instructionList);
		return instructionList;
	}

	/**
	 * Stack before methodName is one of these: receiver-or-null plus argument; receiver plus
	 * captured field; receiver alone; or nothing for a static method without capture.
	 */
	protected void method$logBegin(String className, String methodName, String type, int argumentCaptureIndex, InstructionList instructionList) {
		if (argumentCaptureIndex >= 0) {
			// A static method has no receiver, so null takes its place and the argument stays in
			// the second position.
			if (methodInfo.methodGen.isStatic()) {
				instructionList.append(new ACONST_NULL());
			} else {
				instructionList.append(new ALOAD(0));
			}
			instructionList.append(new ALOAD(parmOffset(argumentCaptureIndex))); // argument
			markMethodModified(new ArgumentPropagation(argumentCaptureIndex));
		} else {
			// The captured value is read with GETFIELD on this, so capture is limited to instance
			// methods.
			boolean argumentCapture = !methodInfo.methodGen.isStatic() && isCaptureEnabled();
			if (argumentCapture) {
				instructionList.append(new ALOAD(0)); // callee
				instructionList.append(new ALOAD(0));
				instructionList.append(new GETFIELD(captureFieldIndex())); // captured
				markMethodModified(new ArgumentCapturePropagation());
			} else if (!methodInfo.methodGen.isStatic()) {
				instructionList.append(new ALOAD(0)); // callee
			}
		}
		instructionList.append(new LDC(addString(methodInfo.methodName))); // methodName
		if (methodInfo.isInvocationCounterEnabled()) {
			// Accumulators are omitted when the method already carries a Survey with the same
			// correlation setting.
			Survey instrument = new Survey(methodInfo.surveyPlan.isCorrelationEnabled(methodInfo.plan));
			if (!wasMarkedOnEntry(instrument)) {
				instructionList.append(accumulators()); // accumulators
				instructionList.append(pushIntConstant(getCalleeAccumulatorBaseOffset())); // accumulatorBaseOffset
			}
		} else if (methodInfo.isDataCollectionEnabled()) {
			Survey instrument = new Survey(methodInfo.surveyPlan.isCorrelationEnabled(methodInfo.plan));
			if (!wasMarkedOnEntry(instrument)) {
				instructionList.append(accumulators()); // accumulators
			}
		}
		instructionList.append(method$logBegin$invokeAccessMethod(className, methodName, type, argumentCaptureIndex));
	}

	/**
	 * Pushes arguments for a direct logger call. Unlike method$logBegin, it pushes the type and
	 * className itself, so the order must match the finder's target parameters.
	 */
	protected void methodLogBegin(String className, String methodName, String type, int argumentCaptureIndex, InstructionList instructionList) {
		if (type != null) {
			instructionList.append(new LDC(addString(type))); // type
		}
		if (argumentCaptureIndex >= 0) {
			if (methodInfo.methodGen.isStatic()) {
				instructionList.append(new ACONST_NULL());
			} else {
				instructionList.append(new ALOAD(0));
			}
			instructionList.append(new ALOAD(parmOffset(argumentCaptureIndex))); // argument
			markMethodModified(new ArgumentPropagation(argumentCaptureIndex));
		} else {
			boolean argumentCapture = !methodInfo.methodGen.isStatic() && isCaptureEnabled();
			if (argumentCapture) {
				instructionList.append(new ALOAD(0)); // callee
				instructionList.append(new ALOAD(0));
				instructionList.append(new GETFIELD(captureFieldIndex())); // captured
				markMethodModified(new ArgumentCapturePropagation());
			} else if (!methodInfo.methodGen.isStatic()) {
				instructionList.append(new ALOAD(0)); // callee
			}
		}
		// For instance methods this reports the runtime class of the receiver, which may be a
		// subclass. Static methods always use the constant class name.
		if (dynamicClassName && !methodInfo.methodGen.isStatic()) {
			instructionList.append(new ALOAD(0)); // callee
			instructionList.append(new INVOKEVIRTUAL(addMethodref("java.lang.Object", "getClass", "()Ljava/lang/Class;")));
			instructionList.append(new INVOKEVIRTUAL(addMethodref("java.lang.Class", "getName", "()Ljava/lang/String;")));
		} else {
			instructionList.append(new LDC(addString(getClassName()))); // className
		}
		instructionList.append(new LDC(addString(methodInfo.methodName))); // methodName
		if (methodInfo.isInvocationCounterEnabled()) {
			Survey instrument = new Survey(methodInfo.surveyPlan.isCorrelationEnabled(methodInfo.plan));
			if (!wasMarkedOnEntry(instrument)) {
				instructionList.append(accumulators()); // accumulators
				instructionList.append(pushIntConstant(getCalleeAccumulatorBaseOffset())); // accumulatorBaseOffset
			}
		} else if (methodInfo.isDataCollectionEnabled()) {
			Survey instrument = new Survey(methodInfo.surveyPlan.isCorrelationEnabled(methodInfo.plan));
			if (!wasMarkedOnEntry(instrument)) {
				instructionList.append(accumulators()); // accumulators
			}
		}
		instructionList.append(methodLogBegin$invokeLoggerMethod(className, methodName, type, argumentCaptureIndex));
	}

	protected Instruction method$logBegin$invokeAccessMethod(String className, String methodName, String type, int argumentIndex) {
		AccessMethodFinder accessMethodFinder = method$logBegin$getAccessMethodFinder(className, methodName, type, argumentIndex);
		AccessMethod accessMethod = findAccessMethod(accessMethodFinder);
		if (accessMethod == null) {
			accessMethod = method$logBegin$createAccessMethod(type, argumentIndex, accessMethodFinder);
		}
		return accessMethod.getInstruction();
	}

	/**
	 * The finder is used only to build the target descriptor. The INVOKESTATIC names
	 * className.methodName with that descriptor, so the stack built by methodLogBegin must match
	 * it.
	 */
	protected Instruction methodLogBegin$invokeLoggerMethod(String className, String methodName, String type, int argumentIndex) {
		AccessMethodFinder accessMethodFinder = method$logBegin$getAccessMethodFinder(className, methodName, type, argumentIndex);
		return new INVOKESTATIC(addMethodref(className, methodName, Type.getMethodSignature(accessMethodFinder.getTargetMethodReturnType(), accessMethodFinder.getTargetMethodParameterTypes())));
	}

	private static boolean diagnostic;
	/**
	 * Static, so it applies to every engine instance. Off by default.
	 */
	protected static boolean dynamicClassName = false;
	protected MethodInfo methodInfo;
	protected InstructionInfo instructionInfo;
}
