/*
 * Generates bytecode that calls custom begin and end loggers only when a per-site flag byte in a
 * conditionals array is negative, both around call sites and at method entry and exit. Each of the
 * four halves works in three steps. A method such as call$logBegin pushes arguments at the
 * instrumented site and invokes an access method. The matching getAccessMethodFinder declares the
 * access method's and the logger's parameter lists in push order. The matching createAccessMethod
 * emits the access method's body. The begin access method returns the flag, which the site keeps
 * in a local and passes to the end access method, so end logs exactly when begin did; logger
 * exceptions are swallowed, and optional counters and timings go into an int accumulators array.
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
import org.apache.bcel.generic.BasicType;
import org.apache.bcel.generic.DUP;
import org.apache.bcel.generic.GETFIELD;
import org.apache.bcel.generic.GOTO;
import org.apache.bcel.generic.IFGE;
import org.apache.bcel.generic.ILOAD;
import org.apache.bcel.generic.INVOKEVIRTUAL;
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
 * Engine that turns on conditional logging and emits conditional forms of the call-site and method
 * logging that the base engine drives.
 */
public class NGConditionalInstrumentationEngine extends NGInstrumentationEngine {
	public NGConditionalInstrumentationEngine(InstrumenterContext instrumenterContext) {
		super(instrumenterContext);
	}

	/**
	 * Reports conditional logging as enabled for every class this engine handles.
	 */
	protected boolean isConditionalLoggingEnabled() {
		return true;
	}

	/**
	 * Runs after the class bytes are rewritten. When the context has a class instance handle, it
	 * is linked to the instrumented class's handle. The rewritten bytes are then returned as they
	 * are, and the original bytes are not used.
	 */
	protected byte[] postApply(byte[] classdata, byte[] nclassdata) {
    	ClassInstanceHandle classInstanceHandle = instrumenterContext.getClassInstanceHandle();
    	if (classInstanceHandle != null) {
    		classInstanceHandle.setInstrumentedClassInstanceHandle(instrumenterContext.getInstrumentedClassInstanceHandle());
    	}

	    return nclassdata;
	}

	/**
	 * Refuses fixed-call instrumentation when wasMarkedOnEntry reports this FixedCaller, or when a
	 * survey plan also applies to the site, so a site gets only one of the two. Otherwise the base
	 * class does the work and, on success, the method is also marked with a ConditionalCaller for
	 * the same call and logger.
	 */
	protected boolean instrumentFixedCall(FixedCallerInvokeInstrumentationPlan plan) {
		FixedCaller instrumentation = new FixedCaller(instructionInfo.call, new LoggerDescriptor(LoggerType.CUSTOM, plan.getLoggerClassName(instructionInfo.plan), plan.getLogBeginMethodName(instructionInfo.plan), plan.getLogEndMethodName(instructionInfo.plan), plan.getInvocationType(instructionInfo.plan)));
		if (wasMarkedOnEntry(instrumentation))
			return false;

		// do not allow both survey and fixed call instrumentation, prefer survey instrumentation
		if (instructionInfo.surveyPlan != null)
			return false;

		if (super.instrumentFixedCall(plan)) {
			markMethodModified(new ConditionalCaller(instructionInfo.call,new LoggerDescriptor(LoggerType.CUSTOM, plan.getLoggerClassName(instructionInfo.plan), plan.getLogBeginMethodName(instructionInfo.plan), plan.getLogEndMethodName(instructionInfo.plan), plan.getInvocationType(instructionInfo.plan))));
			return true;
		}

		return false;
	}

	/**
	 * Emits the call-site half of a conditional begin. After the call correlation value, it pushes
	 * the called class and method names, the conditionals array and this site's conditional base
	 * offset, plus the accumulators when counting is on. The order must match the access
	 * parameters in call$logBegin$getAccessMethodFinder, and the returned flag is stored in
	 * callLoggingConditionalLocal for call$logEnd.
	 */
	protected void call$logBegin(String className, String methodName, String type, boolean conditional, InstructionList instructionList) {
		instructionInfo.setCallCorrelationCallField(instructionList);
		// stack: callCorrelation
		instructionList.append(new LDC(addString(instructionInfo.className)));
		// stack: callCorrelation className
		instructionList.append(new LDC(addString(instructionInfo.methodName)));
		// stack: callCorrelation className methodName
		instructionList.append(conditionals());
		// stack: callCorrelation className methodName conditionals
		instructionList.append(pushIntConstant(getCallerConditionalBaseOffset()));
		// stack: callCorrelation className methodName conditionals conditionalBaseOffset
		if (instructionInfo.isInvocationCounterEnabled()) {
			// Invocation counting needs both the array and a base offset so the access method can
			// find this call's counter. Data collection alone needs only the array, because its
			// slots sit at fixed callee offsets.
			instructionList.append(accumulators());
			// stack: callCorrelation className methodName conditionals conditionalBaseOffset accumulators
			instructionList.append(pushIntConstant(getCallerAccumulatorBaseOffset()));
			// stack: callCorrelation className methodName conditionals conditionalBaseOffset accumulators accumulatorBaseOffset
		} else if (instructionInfo.isDataCollectionEnabled()) {
			instructionList.append(accumulators());
			// stack: callCorrelation className methodName conditionals conditionalBaseOffset accumulators
		}
		
		// The access method consumes everything above callCorrelation and leaves the flag byte;
		// after the ISTORE, callCorrelation is still on the stack.
		instructionList.append(call$logBegin$invokeAccessMethod(className, methodName, type));
		// stack: callCorrelation logging
		instructionList.append(new ISTORE(callLoggingConditionalLocal()));
	}

	/**
	 * Declares the begin access method, which returns a byte and takes parameters in the order
	 * call$logBegin pushes them. The target parameters describe the logger: an optional
	 * invocationType constant, then className and methodName. The conditionals array and the
	 * offsets are access-side only, so the logger never receives them.
	 */
	protected AccessMethodFinder call$logBegin$getAccessMethodFinder(String className, String methodName, String type) {
		AccessMethodFinder finder = createAccessMethodFinder(className, methodName);
		finder.setAccessMethodReturnType(BasicType.BYTE);
		// Without an invocation type, the logger takes only the two names.
		if (type != null)
			finder.addTargetMethodParameterType("invocationType", ObjectType.STRING, type);
		finder.addAccessMethodParameterType("className", ObjectType.STRING);
		finder.addTargetMethodParameterType("className", ObjectType.STRING);
		finder.addAccessMethodParameterType("methodName", ObjectType.STRING);
		finder.addTargetMethodParameterType("methodName", ObjectType.STRING);
		finder.addAccessMethodParameterType("conditionals", BYTE_ARRAY_TYPE);
		finder.addAccessMethodParameterType("conditionalBaseOffset", BasicType.INT);
		// These branches must stay in step with those in call$logBegin, or the values pushed and
		// the parameters declared no longer line up.
		if (instructionInfo.isInvocationCounterEnabled()) {
			finder.addAccessMethodParameterType("accumulators", INT_ARRAY_TYPE);
			finder.addAccessMethodParameterType("accumulatorBaseOffset", BasicType.INT);
		} else if (instructionInfo.isDataCollectionEnabled()) {
			finder.addAccessMethodParameterType("accumulators", INT_ARRAY_TYPE);
		}
		return finder;
	}

	/**
	 * Emits the begin access method's body. An argument index below zero means the finder did not
	 * declare that parameter, and each step guarded by such an index is left out.
	 */
	protected void call$logBegin$createAccessMethod(String type, AccessMethodBuilder builder) {
		int conditionals = builder.getAccessMethodArgumentIndex("conditionals");
		int conditionalBaseOffsetLocal = builder.getAccessMethodArgumentIndex("conditionalBaseOffset");
		int accumulatorsLocal = builder.getAccessMethodArgumentIndex("accumulators");
		int accumulatorBaseOffsetLocal = builder.getAccessMethodArgumentIndex("accumulatorBaseOffset");
		
		// One local holds the flag byte for the final return, and the other holds the clock
		// reading taken before the logger call.
		int resultLocal = builder.addLocalVariable("result", BasicType.BYTE);
		int startLocal = builder.addLocalVariable("start", BasicType.INT);
		
		// Call:\d+ invocation count
		if (accumulatorBaseOffsetLocal >= 0) {
			// stack:
			builder.append(new ALOAD(accumulatorsLocal));
			// The counter index is built from the base-offset argument and the INVOCATION_COUNT
			// relative offset. It is incremented before the flag is read, so every pass through
			// the call site counts, even when logging is off.
			builder.append(iload(accumulatorBaseOffsetLocal, getCallerAccumulatorRelativeOffset(CallerAccumulatorType.INVOCATION_COUNT)));
			// stack: accumulators offset
			builder.append(incrementCounterInArray());
			// stack:
		}
		
		// Reads conditionals at conditionalBaseOffset plus the LOGGING relative offset. One copy
		// is kept in resultLocal and the other is tested. A byte of -1 falls through, the logger
		// runs and -1 is returned; a byte of 0 jumps to the return and 0 is returned.
		builder.append(new ALOAD(conditionals));	
		// stack: conditionals
		builder.append(iload(conditionalBaseOffsetLocal, getCallerConditionalRelativeOffset(CallerConditionalType.LOGGING)));
		// stack: conditionals offset
		builder.append(new BALOAD());
		// stack: result
		builder.append(new DUP());
		// stack: result result
		builder.append(new ISTORE(resultLocal));
		// Created without a target because the jump goes forward to the final ILOAD, which is
		// bound once it has been appended.
		IFGE ifge = new IFGE(null);
		builder.append(ifge);
		// stack:

		// Call:\d+ data collection count
		if (methodInfo.isDataCollectionEnabled()) {
			// stack:
			builder.append(fetchLightweightClockTime());
			// stack: startTime
			builder.append(new ISTORE(startLocal));
			// stack:
	
			builder.append(new ALOAD(accumulatorsLocal));
			// stack: accumulators 
			builder.append(pushIntConstant(getCalleeAccumulatorOffset(CalleeAccumulatorType.DATA_COLLECTION_COUNT)));
			// stack: accumulators target
			builder.append(incrementCounterInArray());
			// stack:
		}
		
		// The protected region starts at the first argument push, so a failure while preparing or
		// making the logger call is caught; the clock reading and counter before it lie outside
		// the region.
		InstructionHandle tryBlock = null;
		if (type != null) {
			// The invocation type is a string constant compiled into the access method rather than
			// an argument, so it is pushed with LDC.
			tryBlock = builder.append(new LDC(builder.addString(type)));
			// stack:  invocationType
			builder.append(new ALOAD(builder.getAccessMethodArgumentIndex("className")));
			// stack: invocationType className
		} else {
			tryBlock = builder.append(new ALOAD(builder.getAccessMethodArgumentIndex("className")));
			// stack: className
		}
		// After the names, the stack matches the logger's target parameters exactly, so
		// getInvokeTargetInstruction can call it directly.
		builder.append(new ALOAD(builder.getAccessMethodArgumentIndex("methodName")));
		// stack: [invocationType] className methodName
		builder.append(builder.getInvokeTargetInstruction());
		// stack:
		GOTO gotoEpilogue = new GOTO(null);
		// Normal completion jumps over the handler.
		builder.append(gotoEpilogue);
		// The handler discards the exception and falls through into the same epilogue, so a
		// failing logger never stops the instrumented code. In BCEL, a null catch type catches any
		// Throwable.
		InstructionHandle catchBlock = builder.append(new POP());
		// stack: ex
		builder.addExceptionHandler(tryBlock, catchBlock, catchBlock, null);
		// This NOP is the single join point for the GOTO and the handler's fall-through, placed
		// before the data collection timing.
		gotoEpilogue.setTarget(builder.append(new NOP()));
		
		// Call:\d+ data collection time
		if (methodInfo.isDataCollectionEnabled()) {
			// stack:
			builder.append(new ALOAD(accumulatorsLocal));
			// stack: accumulators
			builder.append(pushIntConstant(getCalleeAccumulatorOffset(CalleeAccumulatorType.DATA_COLLECTION_TIME)));
			// stack: accumulators target
			builder.append(accumulateLightweightClockInArray(new ILOAD(startLocal)));
			// stack:
		}
		
		// Both paths meet here, the skipped one with a flag of zero or more and the logged one,
		// and both return the saved flag byte.
		ifge.setTarget(builder.append(new ILOAD(resultLocal)));
		builder.append(new IRETURN());
	}

	/**
	 * Emits the call-site half of a conditional end. It pushes the called class and method names
	 * and the flag saved by call$logBegin. With execution timing on, it also pushes the
	 * accumulators, the base offset and the start-of-call time; with only data collection on, just
	 * the accumulators.
	 */
	protected void call$logEnd(String className, String methodName, String type, boolean conditional, InstructionList instructionList) {
		instructionList.append(new LDC(addString(instructionInfo.className)));
		// stack: className
		instructionList.append(new LDC(addString(instructionInfo.methodName)));
		// stack: className methodName
		instructionList.append(new ILOAD(callLoggingConditionalLocal()));
		// stack: className methodName conditional
		if (instructionInfo.isExecutionTimerEnabled()) {
			// The timer slot is found through the base offset, and the time is measured from the
			// start of the call.
			instructionList.append(accumulators());
			// stack: className methodName conditional accumulators
			instructionList.append(pushIntConstant(getCallerAccumulatorBaseOffset()));
			// stack: className methodName conditional accumulators accumulatorBaseOffset
			instructionList.append(fetchLightweightStartOfCallTime());
			// stack: className methodName conditional accumulators accumulatorBaseOffset start
		} else if (instructionInfo.isDataCollectionEnabled()) {
			instructionList.append(accumulators());
			// stack: className methodName conditional accumulators
		}

		instructionList.append(call$logEnd$invokeAccessMethod(className, methodName, type));
	}

	/**
	 * Declares the end access method, which returns nothing and takes its parameters in the order
	 * call$logEnd pushes them. The logger parameters are the same as on the begin side, and the
	 * flag arrives as a byte parameter named conditional.
	 */
	protected AccessMethodFinder call$logEnd$getAccessMethodFinder(String className, String methodName, String type) {
		AccessMethodFinder finder = createAccessMethodFinder(className, methodName);
		if (type != null)
			finder.addTargetMethodParameterType("invocationType", ObjectType.STRING, type);
		finder.addAccessMethodParameterType("className", ObjectType.STRING);
		finder.addTargetMethodParameterType("className", ObjectType.STRING);
		finder.addAccessMethodParameterType("methodName", ObjectType.STRING);
		finder.addTargetMethodParameterType("methodName", ObjectType.STRING);
		finder.addAccessMethodParameterType("conditional", BasicType.BYTE);
		// These branches must mirror those in call$logEnd.
		if (instructionInfo.isExecutionTimerEnabled()) {
			finder.addAccessMethodParameterType("accumulators", INT_ARRAY_TYPE);
			finder.addAccessMethodParameterType("accumulatorBaseOffset", BasicType.INT);
			finder.addAccessMethodParameterType("start", BasicType.INT);
		} else if (instructionInfo.isDataCollectionEnabled()) {
			finder.addAccessMethodParameterType("accumulators", INT_ARRAY_TYPE);
		}
		return finder;
	}

	/**
	 * Emits the end access method's body. For a negative flag, it times and calls the logger under
	 * a catch-all. Then, outside the condition, it adds the call's execution time, so execution
	 * time is recorded whether or not logging ran.
	 */
	protected void call$logEnd$createAccessMethod(String type, AccessMethodBuilder builder) {
		int conditionalLocal = builder.getAccessMethodArgumentIndex("conditional");
		int accumulatorsLocal = builder.getAccessMethodArgumentIndex("accumulators");
		int accumulatorBaseOffsetLocal = builder.getAccessMethodArgumentIndex("accumulatorBaseOffset");
		int startOfCallLocal = builder.getAccessMethodArgumentIndex("start");
		// stack:
		
		int startLocal = builder.addLocalVariable("start", BasicType.INT);

		// A flag of -1 falls through into logging; a flag of 0 jumps to the NOP ahead of the
		// execution-time step.
		builder.append(new ILOAD(conditionalLocal));
		// stack: conditional
		IFGE ifge = new IFGE(null);
		builder.append(ifge);
		// stack:

		// Call:\d+ data collection count
		if (methodInfo.isDataCollectionEnabled()) {
			// stack:
			builder.append(fetchLightweightClockTime());
			// stack: startTime
			builder.append(new ISTORE(startLocal));
			// stack:

			builder.append(new ALOAD(accumulatorsLocal));
			// stack: accumulators
			builder.append(pushIntConstant(getCalleeAccumulatorOffset(CalleeAccumulatorType.DATA_COLLECTION_COUNT)));
			// stack: accumulators index
			builder.append(incrementCounterInArray());
			// stack:
		}

		// The logger call is guarded as in the begin access method: an exception is popped and
		// execution continues at the epilogue.
		InstructionHandle tryBlock = null;
		if (type != null) {
			tryBlock = builder.append(new LDC(builder.addString(type)));
			// stack: invocationType
			builder.append(new ALOAD(builder.getAccessMethodArgumentIndex("className")));
			// stack: invocationType className
		} else {
			tryBlock = builder.append(new ALOAD(builder.getAccessMethodArgumentIndex("className")));
			// stack: className
		}
		builder.append(new ALOAD(builder.getAccessMethodArgumentIndex("methodName")));
		// stack: [invocationType] className methodName
		builder.append(builder.getInvokeTargetInstruction());
		// stack:
		GOTO gotoEpilogue = new GOTO(null);
		builder.append(gotoEpilogue);
		// The catch-all handler pops the exception, so an end logger that throws cannot disturb
		// the caller's return or its own exception path.
		InstructionHandle catchBlock = builder.append(new POP());
		// stack: ex
		builder.addExceptionHandler(tryBlock, catchBlock, catchBlock, null);
		gotoEpilogue.setTarget(builder.append(new NOP()));

		// Call:\d+ data collection time
		if (methodInfo.isDataCollectionEnabled()) {
			// stack:
			builder.append(new ALOAD(accumulatorsLocal));
			// stack: accumulators 
			builder.append(pushIntConstant(getCalleeAccumulatorOffset(CalleeAccumulatorType.DATA_COLLECTION_TIME)));
			// stack: accumulators target
			builder.append(accumulateLightweightClockInArray(new ILOAD(startLocal)));
			// stack:
		}
		
		// The skip target sits before the execution-time step, so both the skipped and the logged
		// paths reach it.
		ifge.setTarget(builder.append(new NOP()));

		// Call:\d+ execution time
		if (accumulatorBaseOffsetLocal >= 0 && startOfCallLocal >= 0) {
			// stack:
			builder.append(new ALOAD(accumulatorsLocal));
			// stack: accumulators
			builder.append(iload(accumulatorBaseOffsetLocal, getCallerAccumulatorRelativeOffset(CallerAccumulatorType.EXECUTION_TIME)));
			// stack: accumulators target
			builder.append(accumulateLightweightClockInArray(new ILOAD(startOfCallLocal)));
			// stack:
		}

		// The end access method leaves nothing on the caller's stack.
		builder.append(new RETURN());
	}

	/**
	 * Runs the base callee instrumentation, then marks the method as survey-instrumented.
	 */
	protected void instrumentCallee(CalleeMethodInstrumentationPlan plan) {
		// Logging uses a conditional instrumentation
		super.instrumentCallee(plan);
		methodInfo.setSurveyInstrumented();
	}

	/**
	 * Emits the method-entry half. A capture index of zero or more pushes null or this, plus that
	 * parameter. An instance method with capture enabled pushes this and its capture field. Any
	 * other instance method pushes just this, and a static method without a capture index pushes
	 * nothing. Then come the method name, the conditionals array and the optional accumulators,
	 * and the returned flag goes into methodLoggingConditionalLocal.
	 */
	protected void method$logBegin(String className, String methodName, String type, int argumentCaptureIndex, InstructionList instructionList) {
		if (argumentCaptureIndex >= 0) {
			// A static method has no receiver, so null fills the object argument.
			if (methodInfo.methodGen.isStatic())
				instructionList.append(new ACONST_NULL());
			else
				instructionList.append(new ALOAD(0));
			// stack: null or this
			instructionList.append(new ALOAD(parmOffset(argumentCaptureIndex)));
			// stack: [null or this] capture
			markMethodModified(new ArgumentPropagation(argumentCaptureIndex));
		} else if (!methodInfo.methodGen.isStatic() && isCaptureEnabled()) {
			// this is pushed twice: once as the object argument, and once as the receiver for
			// GETFIELD, which replaces it with the capture field's value.
			instructionList.append(new ALOAD(0));
			// stack: this
			instructionList.append(new ALOAD(0));
			// stack: this this
			instructionList.append(new GETFIELD(captureFieldIndex()));
			// stack: this this capture
			markMethodModified(new ArgumentCapturePropagation());			
		} else if (!methodInfo.methodGen.isStatic()) {
			instructionList.append(new ALOAD(0));
			// stack: this
		}
		// stack: this | []
		instructionList.append(new LDC(addString(methodInfo.methodName)));
		// stack: [this] methodName
		instructionList.append(conditionals());
		// stack: [this] methodName conditionals
		if (methodInfo.isInvocationCounterEnabled()) {
			// Unlike the call side, no conditional base offset is pushed, because the access
			// method reads the flag at a fixed callee offset.
			instructionList.append(accumulators());
			instructionList.append(pushIntConstant(getCalleeAccumulatorBaseOffset()));
		} else if (methodInfo.isDataCollectionEnabled()) {
			instructionList.append(accumulators());
		}
		
		instructionList.append(method$logBegin$invokeAccessMethod(className, methodName, type, argumentCaptureIndex));
		// stack: logging
		instructionList.append(new ISTORE(methodLoggingConditionalLocal()));
		// stack:
	}

	/**
	 * Declares the method-entry access method, which returns the flag byte; its three receiver and
	 * capture branches mirror method$logBegin. className is a target parameter only, because the
	 * access method builds the class name itself instead of receiving it.
	 */
	protected AccessMethodFinder method$logBegin$getAccessMethodFinder(String className, String methodName, String type, int argumentCaptureIndex) {
		AccessMethodFinder finder = createAccessMethodFinder(className, methodName);
		finder.setAccessMethodReturnType(BasicType.BYTE);
		if (type != null)
			finder.addTargetMethodParameterType("invocationType", ObjectType.STRING, type);
		if (argumentCaptureIndex >= 0) {
			finder.addTargetMethodParameterType("object", ObjectType.OBJECT);
			finder.addAccessMethodParameterType("object", ObjectType.OBJECT);
			finder.addTargetMethodParameterType("capture", ObjectType.OBJECT);
			finder.addAccessMethodParameterType("capture", ObjectType.OBJECT);
		} else if (!methodInfo.methodGen.isStatic() && isCaptureEnabled()) {
			finder.addTargetMethodParameterType("object", ObjectType.OBJECT);
			finder.addAccessMethodParameterType("object", ObjectType.OBJECT);
			finder.addTargetMethodParameterType("capture", ObjectType.OBJECT);
			finder.addAccessMethodParameterType("capture", ObjectType.OBJECT);
		} else if (!methodInfo.methodGen.isStatic()) {
			finder.addTargetMethodParameterType("object", ObjectType.OBJECT);
			finder.addAccessMethodParameterType("object", ObjectType.OBJECT);
		}
		finder.addTargetMethodParameterType("className", ObjectType.STRING);
		finder.addTargetMethodParameterType("methodName", ObjectType.STRING);
		finder.addAccessMethodParameterType("methodName", ObjectType.STRING);
		finder.addAccessMethodParameterType("conditionals", BYTE_ARRAY_TYPE);
		if (methodInfo.isInvocationCounterEnabled()) {
			finder.addAccessMethodParameterType("accumulators", INT_ARRAY_TYPE);
			finder.addAccessMethodParameterType("accumulatorBaseOffset", BasicType.INT);
		} else if (methodInfo.isDataCollectionEnabled()) {
			finder.addAccessMethodParameterType("accumulators", INT_ARRAY_TYPE);
		}
		return finder;
	}

	/**
	 * Same structure as the call-side begin body. Here the flag is read at a constant callee
	 * offset, and the logger gets the optional invocation type, the object, the capture value, a
	 * class name and the method name.
	 */
	protected void method$logBegin$createAccessMethod(String type, int argumentCaptureIndex, AccessMethodBuilder builder) {
		int conditionalsLocal = builder.getAccessMethodArgumentIndex("conditionals");
		int accumulatorsLocal = builder.getAccessMethodArgumentIndex("accumulators");
		int accumulatorBaseOffsetLocal = builder.getAccessMethodArgumentIndex("accumulatorBaseOffset");
		// stack:
		
		int resultLocal = builder.addLocalVariable("result", BasicType.BYTE);
		int startLocal = builder.addLocalVariable("start", BasicType.INT);
		
		// MethodEnter:\d+ invocation count
		if (accumulatorBaseOffsetLocal >= 0) {
			// stack:
			builder.append(new ALOAD(accumulatorsLocal));
			// The entry count is bumped before the flag test, so every entry is counted.
			builder.append(iload(accumulatorBaseOffsetLocal, getCalleeAccumulatorRelativeOffset(CalleeAccumulatorType.INVOCATION_COUNT)));
			// stack: accumulators offset
			builder.append(incrementCounterInArray());
			// stack:
		}

		// Reads conditionals at the callee LOGGING offset, where a negative value means log. The
		// duplicate lets one copy be tested while the other is kept for the return.
		builder.append(new ALOAD(conditionalsLocal));
		// stack: conditionals
		builder.append(pushIntConstant(getCalleeConditionalRelativeOffset(CalleeConditionalType.LOGGING)));
		// stack: conditionals offset
		builder.append(new BALOAD());							// method enter local
		// stack: result
		builder.append(new DUP());
		// stack: result result
		builder.append(new ISTORE(resultLocal));
		IFGE ifge = new IFGE(null);
		builder.append(ifge);
		// stack:
		
		// MethodEnter:\d+ data collection count
		if (methodInfo.isDataCollectionEnabled()) {
			builder.append(fetchLightweightClockTime());
			// stack: startTime
			builder.append(new ISTORE(startLocal));
			// stack:
	
			builder.append(new ALOAD(accumulatorsLocal));
			// stack: accumulators 
			builder.append(pushIntConstant(getCalleeAccumulatorOffset(CalleeAccumulatorType.DATA_COLLECTION_COUNT)));
			// stack: accumulators target
			builder.append(incrementCounterInArray());
			// stack:
		}

		// A NOP opens the protected region because the first real push depends on the branches
		// below and may not be emitted at all.
		InstructionHandle tryBlock = builder.append(new NOP());
		// stack:
		if (type != null)
			builder.append(new LDC(builder.addString(type)));
		if (argumentCaptureIndex >= 0) {
			builder.append(new ALOAD(builder.getAccessMethodArgumentIndex("object")));
			builder.append(new ALOAD(builder.getAccessMethodArgumentIndex("capture")));
		} else if (!methodInfo.methodGen.isStatic() && isCaptureEnabled()) {
			builder.append(new ALOAD(builder.getAccessMethodArgumentIndex("object")));
			builder.append(new ALOAD(builder.getAccessMethodArgumentIndex("capture")));
		} else if (!methodInfo.methodGen.isStatic()) {
			builder.append(new ALOAD(builder.getAccessMethodArgumentIndex("object")));
		}

		// With dynamicClassName on an instance method, the class name comes from
		// getClass().getName(), evaluated at run time on the object in local 0. Otherwise
		// getClassName() is compiled in as a constant.
		if (dynamicClassName && !methodInfo.methodGen.isStatic()) {
			builder.append(new ALOAD(0));
			// stack: this
			builder.append(new INVOKEVIRTUAL(builder.addMethodref("java.lang.Object", "getClass", "()Ljava/lang/Class;")));
			// stack: class
			builder.append(new INVOKEVIRTUAL(builder.addMethodref("java.lang.Class", "getName", "()Ljava/lang/String;")));
			// stack: className
		} else {
			builder.append(new LDC(builder.addString(getClassName())));
		}
		
		builder.append(new ALOAD(builder.getAccessMethodArgumentIndex("methodName")));
		// stack: [[this] className] methodName
		builder.append(builder.getInvokeTargetInstruction());
		// stack:
		GOTO gotoEpilogue = new GOTO(null);
		builder.append(gotoEpilogue);
		// Any exception from the logger or from the name lookup is popped, so method entry
		// continues.
		InstructionHandle catchBlock = builder.append(new POP());
		// stack: exception
		builder.addExceptionHandler(tryBlock, catchBlock, catchBlock, null);
		
		gotoEpilogue.setTarget(builder.append(new NOP()));

		// MethodEnter:\d+ data collection time
		if (methodInfo.isDataCollectionEnabled()) {
			// stack:
			builder.append(new ALOAD(accumulatorsLocal));
			// stack: accumulators
			builder.append(pushIntConstant(getCalleeAccumulatorOffset(CalleeAccumulatorType.DATA_COLLECTION_TIME)));
			// stack: accumulators target
			builder.append(accumulateLightweightClockInArray(new ILOAD(startLocal)));
			// stack:
		}

		// Returns the flag on both the skipped and the logged paths.
		ifge.setTarget(builder.append(new ILOAD(resultLocal)));
		builder.append(new IRETURN());
	}

	/**
	 * Emits the method-exit half. It uses the same receiver and capture pushes as method$logBegin,
	 * then the method name and the flag from methodLoggingConditionalLocal. With execution timing
	 * on, it also pushes the accumulators, the base offset and the method's start time.
	 */
	protected void method$logEnd(String className, String methodName, String type, int argumentCaptureIndex, InstructionList instructionList) {
		if (argumentCaptureIndex >= 0) {
			if (methodInfo.methodGen.isStatic())
				instructionList.append(new ACONST_NULL());
			else
				instructionList.append(new ALOAD(0));
			// stack: null or this
			instructionList.append(new ALOAD(parmOffset(argumentCaptureIndex)));
			// stack: [null or this] capture
			markMethodModified(new ArgumentPropagation(argumentCaptureIndex));
		} else if (!methodInfo.methodGen.isStatic() && isCaptureEnabled()) {
			instructionList.append(new ALOAD(0));
			// stack: this
			instructionList.append(new ALOAD(0));
			// stack: this this
			instructionList.append(new GETFIELD(captureFieldIndex()));
			// stack: this this capture
			markMethodModified(new ArgumentCapturePropagation());			
		} else if (!methodInfo.methodGen.isStatic()) {
			instructionList.append(new ALOAD(0));
			// stack: this
		}
		// stack: this | []
		instructionList.append(new LDC(addString(methodInfo.methodName)));
		// stack: [this] methodName
		instructionList.append(new ILOAD(methodLoggingConditionalLocal()));
		// stack: [this] methodName logging
		if (methodInfo.isExecutionTimerEnabled()) {
			// The method's own start time is used here, where the call side uses the start-of-call
			// time.
			instructionList.append(accumulators());
			// stack: [this] methodName logging accumulators
			instructionList.append(pushIntConstant(getCalleeAccumulatorBaseOffset()));
			// stack: [this] methodName logging accumulators accumulatorBaseOffset
			instructionList.append(fetchLightweightStartTime());
			// stack: [this] methodName logging accumulators accumulatorBaseOffset start
		} else if (methodInfo.isDataCollectionEnabled()) {
			instructionList.append(accumulators());
			// stack: [this] methodName logging accumulators
		}
		
		instructionList.append(method$logEnd$invokeAccessMethod(className, methodName, type, argumentCaptureIndex));
	}

	/**
	 * Mirrors the entry finder, with three differences: no return type, a byte conditional
	 * parameter in place of the conditionals array, and a start time when execution timing is on.
	 */
	protected AccessMethodFinder method$logEnd$getAccessMethodFinder(String className, String methodName, String type, int argumentCaptureIndex) {
		AccessMethodFinder finder = createAccessMethodFinder(className, methodName);
		if (type != null)
			finder.addTargetMethodParameterType("invocationType", ObjectType.STRING, type);
		if (argumentCaptureIndex >= 0) {
			finder.addTargetMethodParameterType("object", ObjectType.OBJECT);
			finder.addAccessMethodParameterType("object", ObjectType.OBJECT);
			finder.addTargetMethodParameterType("capture", ObjectType.OBJECT);
			finder.addAccessMethodParameterType("capture", ObjectType.OBJECT);
		} else if (!methodInfo.methodGen.isStatic() && isCaptureEnabled()) {
			finder.addTargetMethodParameterType("object", ObjectType.OBJECT);
			finder.addAccessMethodParameterType("object", ObjectType.OBJECT);
			finder.addTargetMethodParameterType("capture", ObjectType.OBJECT);
			finder.addAccessMethodParameterType("capture", ObjectType.OBJECT);
		} else if (!methodInfo.methodGen.isStatic()) {
			finder.addTargetMethodParameterType("object", ObjectType.OBJECT);
			finder.addAccessMethodParameterType("object", ObjectType.OBJECT);
		}
		finder.addTargetMethodParameterType("className", ObjectType.STRING);
		finder.addTargetMethodParameterType("methodName", ObjectType.STRING);
		finder.addAccessMethodParameterType("methodName", ObjectType.STRING);
		finder.addAccessMethodParameterType("conditional", BasicType.BYTE);
		if (methodInfo.isExecutionTimerEnabled()) {
			finder.addAccessMethodParameterType("accumulators", INT_ARRAY_TYPE);
			finder.addAccessMethodParameterType("accumulatorBaseOffset", BasicType.INT);
			finder.addAccessMethodParameterType("start", BasicType.INT);
		} else if (methodInfo.isDataCollectionEnabled()) {
			finder.addAccessMethodParameterType("accumulators", INT_ARRAY_TYPE);
		}
		return finder;
	}

	/**
	 * Method-exit body. For a negative flag only, it calls the logger under a catch-all. Then it
	 * adds the method's execution time at its relative callee slot, whether or not logging ran.
	 */
	protected void method$logEnd$createAccessMethod(String type, int argumentCaptureIndex, AccessMethodBuilder builder) {
		// stack: conditional accumulators accumulatorBaseOffset? start
		int conditionalLocal = builder.getAccessMethodArgumentIndex("conditional");
		int accumulatorsLocal = builder.getAccessMethodArgumentIndex("accumulators");
		int accumulatorBaseOffsetLocal = builder.getAccessMethodArgumentIndex("accumulatorBaseOffset");
		int startOfCalleeLocal = builder.getAccessMethodArgumentIndex("start");
		// stack:
		
		int startLocal = builder.addLocalVariable("start", BasicType.INT);

		// A flag of zero or more jumps to the NOP before the execution-time step.
		builder.append(new ILOAD(conditionalLocal));
		// stack: conditional
		IFGE ifge = new IFGE(null);
		// stack:
		builder.append(ifge);
		
		// MethodEnter:\d+ data collection count
		if (methodInfo.isDataCollectionEnabled()) {
			// stack:
			builder.append(fetchLightweightClockTime());
			// stack: startTime
			builder.append(new ISTORE(startLocal));
			// stack:
	
			builder.append(new ALOAD(accumulatorsLocal));
			// stack: accumulators 
			builder.append(pushIntConstant(getCalleeAccumulatorOffset(CalleeAccumulatorType.DATA_COLLECTION_COUNT)));
			// stack: accumulators target
			builder.append(incrementCounterInArray());
			// stack:
		}

		// As on entry, a NOP opens the protected region ahead of the optional pushes.
		InstructionHandle tryBlock = builder.append(new NOP());
		// stack:
		if (type != null)
			builder.append(new LDC(builder.addString(type)));
		if (argumentCaptureIndex >= 0) {
			builder.append(new ALOAD(builder.getAccessMethodArgumentIndex("object")));
			builder.append(new ALOAD(builder.getAccessMethodArgumentIndex("capture")));
		} else if (!methodInfo.methodGen.isStatic() && isCaptureEnabled()) {
			builder.append(new ALOAD(builder.getAccessMethodArgumentIndex("object")));
			builder.append(new ALOAD(builder.getAccessMethodArgumentIndex("capture")));
		} else if (!methodInfo.methodGen.isStatic()) {
			builder.append(new ALOAD(builder.getAccessMethodArgumentIndex("object")));
		}
		if (dynamicClassName && !methodInfo.methodGen.isStatic()) {
			builder.append(new ALOAD(0));
			// stack: this
			builder.append(new INVOKEVIRTUAL(builder.addMethodref("java.lang.Object", "getClass", "()Ljava/lang/Class;")));
			// stack: class
			builder.append(new INVOKEVIRTUAL(builder.addMethodref("java.lang.Class", "getName", "()Ljava/lang/String;")));
			// stack: className
		} else {
			builder.append(new LDC(builder.addString(getClassName())));
		}

		builder.append(new ALOAD(builder.getAccessMethodArgumentIndex("methodName")));
		// stack: [[this] className] methodName
		builder.append(builder.getInvokeTargetInstruction());
		// stack:
		GOTO gotoEpilogue = new GOTO(null);
		builder.append(gotoEpilogue);
		// Swallowing the exception keeps method exit going whether the method returns normally or
		// throws.
		InstructionHandle catchBlock = builder.append(new POP());
		// stack: exception
		builder.addExceptionHandler(tryBlock, catchBlock, catchBlock, null);
		gotoEpilogue.setTarget(builder.append(new NOP()));

		// MethodEnter:\d+ data collection time
		if (methodInfo.isDataCollectionEnabled()) {
			// stack:
			builder.append(new ALOAD(accumulatorsLocal));
			// stack: accumulators 
			builder.append(pushIntConstant(getCalleeAccumulatorOffset(CalleeAccumulatorType.DATA_COLLECTION_TIME)));
			// stack: accumulators target
			builder.append(accumulateLightweightClockInArray(new ILOAD(startLocal)));
			// stack:
		}

		// Join point for the skipped path; everything after it runs on both paths.
		ifge.setTarget(builder.append(new NOP()));
		
		// MethodEnter:\d+ execution time
		if (accumulatorBaseOffsetLocal >= 0 && startOfCalleeLocal >= 0) {
			// stack:
			builder.append(new ALOAD(accumulatorsLocal));
			// stack: accumulators 
			builder.append(iload(accumulatorBaseOffsetLocal, getCalleeAccumulatorRelativeOffset(CalleeAccumulatorType.EXECUTION_TIME)));
			// stack: accumulators target
			builder.append(accumulateLightweightClockInArray(new ILOAD(startOfCalleeLocal)));
			// stack:
		}
		
		// Execution time has been added by now on both paths, so returning here ends the exit
		// logging.
		builder.append(new RETURN());
	}

	/**
	 * Instruments one call instruction with survey logging at most once. Calls to this class's
	 * generated methods and to the CallCorrelation runtime class are left alone.
	 * instrumentSurveyCall fills the prologue, epilogue and exception-handler lists, which are
	 * injected around the call. The site is then flagged, and the method is marked with
	 * SurveyCaller and ConditionalCaller.
	 */
	protected boolean instrumentSurvey(SurveyInvokeInstrumentationPlan plan) {
		if (instructionInfo.isSurveyInstrumented())
			return false;
		
		String classNameCalled = instructionInfo.className;
		String methodNameCalled = instructionInfo.methodName;
		String signatureCalled = instructionInfo.signature;

		// Don't instrument calls to methods generated in this class
		if (classNameCalled.equals(classInfo.className) && isGeneratedMethodName(methodNameCalled))
			return false;

		// Don't profile our runtime code
		if (classNameCalled.equals("com.sydalia.javaperf.runtime.CallCorrelation"))
			return false;

		boolean invocationCounterEnabled = false;
		boolean executionTimerEnabled = false;
		if (instructionInfo.surveyPlan != null && instructionInfo.call >= 0) {
			invocationCounterEnabled = instructionInfo.surveyPlan.isInvocationCounterEnabled(instructionInfo.plan);
			executionTimerEnabled = instructionInfo.surveyPlan.isExecutionTimerEnabled(instructionInfo.plan);
		}

		InstructionList prologue = new InstructionList();
		InstructionList epilogue = new InstructionList();
		InstructionList exceptionHandler = new InstructionList();
		
		instrumentSurveyCall(plan, prologue, epilogue, exceptionHandler);
		
		// Injection happens only after instrumentSurveyCall has filled all three lists.
		instructionInfo.inject(prologue, epilogue, exceptionHandler);
		// Flagging the site makes any later instrumentSurvey call for it return false at the top.
		instructionInfo.setSurveyInstrumented();
		markMethodModified(new SurveyCaller(instructionInfo.call));
		markMethodModified(new ConditionalCaller(instructionInfo.call, new LoggerDescriptor(LoggerType.CUSTOM, plan.getLoggerClassName(instructionInfo.plan), plan.getLogBeginMethodName(instructionInfo.plan), plan.getLogEndMethodName(instructionInfo.plan), plan.getInvocationType(instructionInfo.plan))));
		return true;
	}

	/**
	 * Wraps the base survey code. The conditional begin goes first in the prologue, so its flag
	 * local is set before the call. The conditional end is appended after the base code in both
	 * the normal epilogue and the exception handler, so either exit logs end exactly when begin
	 * logged. Always returns true.
	 */
	protected boolean instrumentSurveyCall(SurveyInvokeInstrumentationPlan plan, InstructionList prologue, InstructionList epilogue, InstructionList exceptionHandler) {
		prologue.append(call$logBegin(plan.getLoggerClassName(instructionInfo.plan), plan.getLogBeginMethodName(instructionInfo.plan), plan.getInvocationType(instructionInfo.plan), true));

		super.instrumentSurveyCall(plan, prologue, epilogue, exceptionHandler);

		epilogue.append(call$logEnd(plan.getLoggerClassName(instructionInfo.plan), plan.getLogEndMethodName(instructionInfo.plan), plan.getInvocationType(instructionInfo.plan), true));

		exceptionHandler.append(call$logEnd(plan.getLoggerClassName(instructionInfo.plan), plan.getLogEndMethodName(instructionInfo.plan), plan.getInvocationType(instructionInfo.plan), true));
		return true;
	}

	/* trace management */

	private static final Trace trace = Trace.getInstance(NGFixedInstrumentationEngine.class);
	/**
	 * Cached trace levels, refreshed by the listener below whenever the trace settings change.
	 */
	private static boolean debug = trace.isTraceLevelEnabled(TraceLevel.DEBUG);
	private static boolean diagnostic = trace.isTraceLevelEnabled(TraceLevel.DIAGNOSTIC);

	static {
		// Keeps debug and diagnostic current without querying the trace on every use.
		trace.addTraceListener(new TraceListener() {
			public void traceChanged(Trace trace) {
				debug = trace.isTraceLevelEnabled(TraceLevel.DEBUG);
				diagnostic = trace.isTraceLevelEnabled(TraceLevel.DIAGNOSTIC);
				
			}
		});
	}
	
}
