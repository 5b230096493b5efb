/*
 * Rewrites one class's bytecode with BCEL so that its methods and call sites feed counters,
 * timers, loggers and call correlation, as planner plans describe. apply parses the bytes and
 * prepares a MethodInfo per method: it verifies handlers, rewrites conditional branches and
 * unwraps instance synchronization. It then runs the instrument methods, which only queue
 * prologue, epilogue, handler and replacement code on MethodInfo and on per-instruction
 * InstructionInfo objects, and finalCommit later splices that code in and rebuilds the handler
 * table. Most helpers read the current methodInfo and instructionInfo fields, so getMethodInfo and
 * getInstructionInfo must select them first. Size estimates throw ByteCodeLimitExceededException,
 * which apply catches per method.
 */
package com.sydalia.javaperf.instrument;

import com.sydalia.javaperf.instrument.planner.ArgumentPropagationMethodInstrumentationPlan;
import com.sydalia.javaperf.instrument.planner.CalleeMethodInstrumentationPlan;
import com.sydalia.javaperf.instrument.planner.CaptureArgumentClassInstrumentationPlan;
import com.sydalia.javaperf.instrument.planner.CaptureArgumentMethodInstrumentationPlan;
import com.sydalia.javaperf.instrument.planner.ClassInstrumentationPlan;
import com.sydalia.javaperf.instrument.planner.ClassPlan;
import com.sydalia.javaperf.instrument.planner.FixedCallerInvokeInstrumentationPlan;
import com.sydalia.javaperf.instrument.planner.FixedCallerMethodInstrumentationPlan;
import com.sydalia.javaperf.instrument.planner.InvokeInstrumentationPlan;
import com.sydalia.javaperf.instrument.planner.InvokePlan;
import com.sydalia.javaperf.instrument.planner.MethodInstrumentationPlan;
import com.sydalia.javaperf.instrument.planner.MethodPlan;
import com.sydalia.javaperf.instrument.planner.NGPlannerBasedInstrumenter;
import com.sydalia.javaperf.instrument.planner.SerialVersionUIDClassInstrumentationPlan;
import com.sydalia.javaperf.instrument.planner.SurveyInvokeInstrumentationPlan;
import com.sydalia.javaperf.instrument.planner.SurveyMethodInstrumentationPlan;
import com.sydalia.javaperf.runtime.CalleeAccumulatorType;
import com.sydalia.javaperf.runtime.CalleeConditionalType;
import com.sydalia.javaperf.runtime.CallerAccumulatorType;
import com.sydalia.javaperf.runtime.CallerConditionalType;
import com.sydalia.javaperf.runtime.ClassInstanceHandle;
import com.sydalia.javaperf.runtime.Instrumentation;
import com.sydalia.javaperf.runtime.InstrumentationSet;
import com.sydalia.javaperf.runtime.InstrumentedClassInstanceHandle;
import com.sydalia.javaperf.runtime.LoggerDescriptor;
import com.sydalia.javaperf.runtime.LoggerType;
import com.sydalia.javaperf.runtime.MetricsClassHandle;
import com.sydalia.javaperf.runtime.instrumentation.ArgumentCapture;
import com.sydalia.javaperf.runtime.instrumentation.ArgumentCapturePropagation;
import com.sydalia.javaperf.runtime.instrumentation.ArgumentPropagation;
import com.sydalia.javaperf.runtime.instrumentation.Callee;
import com.sydalia.javaperf.runtime.instrumentation.FixedCaller;
import com.sydalia.javaperf.runtime.instrumentation.Survey;
import com.sydalia.javaperf.runtime.instrumentation.SurveyCaller;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.javaperf.trace.TraceListener;
import com.sydalia.javaperf.util.BaseJ64Codec;
import com.sydalia.javaperf.util.Configuration;
import com.sydalia.javaperf.util.ConfigurationListener;
import com.sydalia.javaperf.util.SystemConfiguration;
import com.sydalia.javaperf.util.TypeUtilities;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import org.apache.bcel.Constants;
import org.apache.bcel.classfile.Attribute;
import org.apache.bcel.classfile.ConstantPool;
import org.apache.bcel.classfile.ConstantValue;
import org.apache.bcel.classfile.Field;
import org.apache.bcel.classfile.Method;
import org.apache.bcel.generic.AALOAD;
import org.apache.bcel.generic.AASTORE;
import org.apache.bcel.generic.ACONST_NULL;
import org.apache.bcel.generic.ALOAD;
import org.apache.bcel.generic.ANEWARRAY;
import org.apache.bcel.generic.ARRAYLENGTH;
import org.apache.bcel.generic.ASTORE;
import org.apache.bcel.generic.ATHROW;
import org.apache.bcel.generic.BALOAD;
import org.apache.bcel.generic.BASTORE;
import org.apache.bcel.generic.BIPUSH;
import org.apache.bcel.generic.BasicType;
import org.apache.bcel.generic.BranchHandle;
import org.apache.bcel.generic.CHECKCAST;
import org.apache.bcel.generic.ClassGen;
import org.apache.bcel.generic.CodeExceptionGen;
import org.apache.bcel.generic.ConstantPoolGen;
import org.apache.bcel.generic.DLOAD;
import org.apache.bcel.generic.DSTORE;
import org.apache.bcel.generic.DUP2;
import org.apache.bcel.generic.DUP2_X2;
import org.apache.bcel.generic.DUP;
import org.apache.bcel.generic.FLOAD;
import org.apache.bcel.generic.FSTORE;
import org.apache.bcel.generic.FieldGen;
import org.apache.bcel.generic.FieldOrMethod;
import org.apache.bcel.generic.GETFIELD;
import org.apache.bcel.generic.GETSTATIC;
import org.apache.bcel.generic.GOTO;
import org.apache.bcel.generic.GOTO_W;
import org.apache.bcel.generic.GotoInstruction;
import org.apache.bcel.generic.IADD;
import org.apache.bcel.generic.IALOAD;
import org.apache.bcel.generic.IASTORE;
import org.apache.bcel.generic.ICONST;
import org.apache.bcel.generic.IFEQ;
import org.apache.bcel.generic.IFGE;
import org.apache.bcel.generic.IFNONNULL;
import org.apache.bcel.generic.IFNULL;
import org.apache.bcel.generic.ILOAD;
import org.apache.bcel.generic.INVOKESPECIAL;
import org.apache.bcel.generic.INVOKESTATIC;
import org.apache.bcel.generic.INVOKEVIRTUAL;
import org.apache.bcel.generic.IRETURN;
import org.apache.bcel.generic.ISTORE;
import org.apache.bcel.generic.ISUB;
import org.apache.bcel.generic.IfInstruction;
import org.apache.bcel.generic.Instruction;
import org.apache.bcel.generic.InstructionHandle;
import org.apache.bcel.generic.InstructionList;
import org.apache.bcel.generic.InvokeInstruction;
import org.apache.bcel.generic.JSR;
import org.apache.bcel.generic.JSR_W;
import org.apache.bcel.generic.LDC;
import org.apache.bcel.generic.LLOAD;
import org.apache.bcel.generic.LSTORE;
import org.apache.bcel.generic.LocalVariableGen;
import org.apache.bcel.generic.MONITORENTER;
import org.apache.bcel.generic.MONITOREXIT;
import org.apache.bcel.generic.MULTIANEWARRAY;
import org.apache.bcel.generic.MethodGen;
import org.apache.bcel.generic.NEW;
import org.apache.bcel.generic.NEWARRAY;
import org.apache.bcel.generic.NOP;
import org.apache.bcel.generic.ObjectType;
import org.apache.bcel.generic.POP;
import org.apache.bcel.generic.PUTFIELD;
import org.apache.bcel.generic.PUTSTATIC;
import org.apache.bcel.generic.RETURN;
import org.apache.bcel.generic.ReturnInstruction;
import org.apache.bcel.generic.SIPUSH;
import org.apache.bcel.generic.SWAP;
import org.apache.bcel.generic.Type;

/**
 * Abstract. The hooks isConditionalLoggingEnabled, isOverInstrumentationProtectionEnabled and
 * postApply default to off or pass-through here. Per-class state (pjc, classInfo, methodInfos, the
 * access method manager) is replaced on each apply, so an instance works on one class at a time.
 * Generated fields and methods carry the prefixes supplied by the instrumenter context, and
 * isGeneratedMethodName uses the method prefix to keep the engine out of its own output.
 */
public abstract class NGInstrumentationEngine {
	/**
	 * Descriptor type of the int[] accumulators argument that access methods take. The counters
	 * they update are slots in the per-method int array that the generated init method allocates.
	 */
	public static final Type INT_ARRAY_TYPE = ObjectType.getType("[I");

	/**
	 * Emits the code placed before a call site, which calls the logger's begin method through a
	 * generated access method. The values pushed here must follow the order in which
	 * call$logBegin$getAccessMethodFinder declares access-method parameters: class name, method
	 * name, then accumulators and base offset when present. className and methodName name the
	 * logger target, while the strings pushed are the called method's own names taken from
	 * instructionInfo.
	 */
	protected void call$logBegin(String className, String methodName, String type, boolean isConditional, InstructionList instructionList) {
		IFGE IFGE = null;
		// With conditional logging the whole sequence is guarded by the method's logging flag.
		// IFGE jumps to the closing NOP when the byte is zero or positive, so only a negative flag
		// runs the logger.
		if (isConditional) {
			IFGE = new IFGE(null);
			instructionList.append(new ILOAD(methodLoggingConditionalLocal())); // conditional
			instructionList.append(IFGE);
		}
		instructionList.append(new LDC(addString(instructionInfo.className))); // className
		instructionList.append(new LDC(addString(instructionInfo.methodName))); // methodName
		// The invocation counter takes precedence over data collection. When it is on,
		// accumulators and base offset are both passed, and the data collection steps inside the
		// access method use the same accumulators argument. A call site already
		// survey-instrumented passes neither, and its access method then has no counting to do.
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
		// The returned instruction invokes an access method that is looked up by the finder's
		// description, so call sites with the same description reuse one generated method. The
		// per-site base offset is therefore passed at run time rather than built into that method.
		instructionList.append(call$logBegin$invokeAccessMethod(className, methodName, type));
		if (isConditional) {
			// The IFGE target is set only now, after the invoke, so a skipped guard also bypasses
			// the argument pushes and leaves the operand stack unchanged.
			IFGE.setTarget(instructionList.append(new NOP()));
		}
	}

	/**
	 * Returns the invoke of a matching access method and creates that method on the first request.
	 * Creation reads the same finder that the lookup used, which is why the finder is passed along
	 * rather than rebuilt.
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
	 * Describes the access method in two parameter lists. Target parameters are what the logger
	 * method receives; access parameters are what the instrumented code pushes. invocationType is
	 * a target parameter with a fixed value, so the access method loads it as a constant and call
	 * sites never push it. The finder is the engine's single shared instance, cleared by
	 * createAccessMethodFinder, so it must be used up before another finder is requested.
	 */
	protected AccessMethodFinder call$logBegin$getAccessMethodFinder(String className, String methodName, String type) {
		AccessMethodFinder accessMethodFinder = createAccessMethodFinder(className, methodName);
		if (type != null) {
			accessMethodFinder.addTargetMethodParameterType("invocationType", ObjectType.STRING, type);
		}
		accessMethodFinder.addAccessMethodParameterType("className", ObjectType.STRING);
		accessMethodFinder.addTargetMethodParameterType("className", ObjectType.STRING);
		accessMethodFinder.addAccessMethodParameterType("methodName", ObjectType.STRING);
		accessMethodFinder.addTargetMethodParameterType("methodName", ObjectType.STRING);
		// The accumulator parameters are added under exactly the conditions call$logBegin uses to
		// push them. The two must stay in step, or the access method's argument slots stop
		// matching the pushed values.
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
	 * Builds the begin access method: the invocation count, then the logger call wrapped in a
	 * catch-all and timed with the lightweight clock, then the data collection time. Argument
	 * indexes come back negative for parameters the finder did not declare, and each step checks
	 * for the parameter it needs.
	 */
	protected void call$logBegin$createAccessMethod(String type, AccessMethodBuilder accessMethodBuilder) {
		int startIndex = accessMethodBuilder.addLocalVariable("start", BasicType.INT);
		int accumulatorsIndex = accessMethodBuilder.getAccessMethodArgumentIndex("accumulators");
		int accumulatorBaseOffsetIndex = accessMethodBuilder.getAccessMethodArgumentIndex("accumulatorBaseOffset");
		if (accumulatorBaseOffsetIndex >= 0) {
			if (instructionInfo.isInvocationCounterEnabled()) {
				if (!instructionInfo.surveyInstrumented) {
					accessMethodBuilder.append(new ALOAD(accumulatorsIndex));
					// Adds INVOCATION_COUNT's relative offset to the base offset argument at run
					// time. With a base of 20 and a relative offset of 1, accumulators[21] is
					// incremented.
					accessMethodBuilder.append(iload(accumulatorBaseOffsetIndex, getCallerAccumulatorRelativeOffset(CallerAccumulatorType.INVOCATION_COUNT)));
					accessMethodBuilder.append(incrementCounterInArray());
				}
			}
		}
		// Data collection counts how often the logger is entered and, further down, how long the
		// logger call takes, from the clock reading stored in start to the point after the
		// handler.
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
		// startHandle marks the first instruction of the protected range, so the constant
		// invocationType load, when present, lies inside it. Locals 0 and 1 are the class name and
		// method name arguments. They are the first access parameters because invocationType is
		// never an access parameter.
		if (type != null) {
			startHandle = accessMethodBuilder.append(new LDC(accessMethodBuilder.addString(type)));
			accessMethodBuilder.append(new ALOAD(0)); // className
		} else {
			startHandle = accessMethodBuilder.append(new ALOAD(0)); // className
		}
		accessMethodBuilder.append(new ALOAD(1)); // methodName
		accessMethodBuilder.append(accessMethodBuilder.getInvokeTargetInstruction());
		// The jump skips the handler on the normal path. The handler's POP discards the thrown
		// object, so a failing logger never propagates into the instrumented method.
		GOTO goto_ = new GOTO(null);
		accessMethodBuilder.append(goto_);
		InstructionHandle endHandle;
		{
			// exception handler
			InstructionHandle handle = accessMethodBuilder.append(new POP());
			endHandle = handle;
			// A null catch type catches any throwable. The protected range runs from startHandle
			// up to the handler.
			accessMethodBuilder.addExceptionHandler(startHandle, endHandle, handle, null);
		}
		// over exception handler
		goto_.setTarget(accessMethodBuilder.append(new NOP()));
		// Adds clock minus start to DATA_COLLECTION_TIME; for example, start 4000 and clock 4030
		// add 30. Both the normal path and the exception path reach this point.
		if (methodInfo.isDataCollectionEnabled()) {
			if (!instructionInfo.surveyInstrumented) {
				accessMethodBuilder.append(new ALOAD(accumulatorsIndex));
				accessMethodBuilder.append(pushIntConstant(getCalleeAccumulatorOffset(CalleeAccumulatorType.DATA_COLLECTION_TIME)));
				accessMethodBuilder.append(accumulateLightweightClockInArray(new ILOAD(startIndex)));
			}
		}
		// Access methods return void, so the call site's operand stack is back to its earlier
		// state once the invoke completes.
		accessMethodBuilder.append(new RETURN());
	}

	/**
	 * Wrapper that returns the end-of-call code as a fresh list. instrumentFixedCall builds one
	 * for the epilogue and another for the exception handler, because each list is spliced only
	 * once.
	 */
	protected InstructionList call$logEnd(String className, String methodName, String type, boolean isConditional) {
		InstructionList instructionList = new InstructionList();
		call$logEnd(className, methodName, type, isConditional, instructionList);
		return instructionList;
	}

	/**
	 * Emits the code placed after a call site, or in its exception handler, which calls the
	 * logger's end method. With the execution timer on, it also passes the start-of-call clock
	 * value, read from the local that fetchLightweightStartOfCallTime stores just before the call.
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
				// The first use for this call site also inserts the clock store at the front of
				// the site's prologue. The start value is therefore taken after the call's
				// operands are on the stack and right before the call.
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
	 * Same as the begin finder, except that the execution timer adds a start parameter. It carries
	 * the clock value taken before the call.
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
	 * Builds the end access method: the data collection count, the guarded logger call, the data
	 * collection time, and finally the call's execution time. Execution time is accumulated after
	 * the logger returns, so the logger's own time falls inside the measured interval.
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
		// Both the base offset and the start argument must be present; the finder declares them
		// together only when the execution timer is on. With start 1000 and a clock of 1250, the
		// EXECUTION_TIME slot grows by 250.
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
	 * Applies a callee plan to the current method body: a begin call in the prologue, and an end
	 * call on every return and in the catch-all handler. Nothing is done when a matching Callee
	 * mark is already in the method's instrumentation set.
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
		// -1 means no argument is propagated. An argument index is kept only when the planned
		// parameter is an object or an array, since the logger receives it as an Object; a
		// primitive is reported with a warning and dropped.
		int captureArgumentIndex = -1;
		if (callee instanceof ArgumentPropagationMethodInstrumentationPlan) {
			captureArgumentIndex = ((ArgumentPropagationMethodInstrumentationPlan) callee).getArgumentIndex(methodInfo.plan);
			char argumentTypeCode = TypeUtilities.getTypeCode(methodInfo.signature, captureArgumentIndex);
			if (argumentTypeCode != 'L' && argumentTypeCode != '[') {
				trace.log(TraceLevel.WARNING, this, "ignored", callee);
				captureArgumentIndex = -1;
			}
		}
		// With dynamic instrumentation the logger is called directly with INVOKESTATIC. Otherwise
		// each call goes through a generated access method that also updates accumulators and
		// swallows logger exceptions. Both branches build three separate lists because the
		// prologue, epilogue and handler are each spliced independently.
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
			InstructionList exceptionHandlerInstructionList = methodLogEnd(
					callee.getLoggerClassName(methodInfo.plan),
					callee.getLogEndMethodName(methodInfo.plan),
					callee.getInvocationType(methodInfo.plan),
					captureArgumentIndex);
			// Through MethodInfo.inject the prologue is appended after earlier prologue code,
			// while the epilogue and handler are inserted before earlier ones, so instrumentation
			// injected earlier wraps this one.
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
		// The Callee mark is recorded in the method's instrumentation set and stops a second
		// application.
		markMethodModified(instrument);
	}

	/**
	 * Wrapper returning a fresh list for the access-method flavor of the begin call.
	 */
	protected InstructionList method$logBegin(String className, String methodName, String type, int argumentCaptureIndex) {
		InstructionList instructionList = new InstructionList();
		method$logBegin(className, methodName, type, argumentCaptureIndex, instructionList);
		return instructionList;
	}

	/**
	 * Wrapper returning a fresh list for the direct flavor of the begin call.
	 */
	protected InstructionList methodLogBegin(String className, String methodName, String type, int argumentCaptureIndex) {
		InstructionList instructionList = new InstructionList();
		methodLogBegin(className, methodName, type, argumentCaptureIndex, instructionList);
		return instructionList;
	}

	/**
	 * Pushes the arguments for the begin access method in the order
	 * method$logBegin$getAccessMethodFinder declares them: receiver, captured value when any,
	 * method name, then accumulators. Static methods push no receiver, except with argument
	 * propagation, where null stands in for it so the argument list keeps the same shape. The
	 * class name is not pushed; the access method loads it as a constant.
	 */
	protected void method$logBegin(String className, String methodName, String type, int argumentCaptureIndex, InstructionList instructionList) {
		if (argumentCaptureIndex >= 0) {
			if (methodInfo.methodGen.isStatic()) {
				instructionList.append(new ACONST_NULL());
			} else {
				instructionList.append(new ALOAD(0));
			}
			instructionList.append(new ALOAD(parmOffset(argumentCaptureIndex))); // argument
			// Each emission marks ArgumentPropagation for this index in the method's
			// instrumentation set.
			markMethodModified(new ArgumentPropagation(argumentCaptureIndex));
		} else {
			// Without propagation, an instance method of a class with a capture plan passes the
			// value last stored in its capture field, which emitCaptureArgument writes on return.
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
		// A method already marked with its Survey gets no accumulator arguments, so the access
		// method built for it skips its counters. instrumentSurvey runs before instrumentCallee in
		// instrumentMethod and sets that mark.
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
		instructionList.append(method$logBegin$invokeAccessMethod(className, methodName, type, argumentCaptureIndex));
	}

	/**
	 * Direct flavor: pushes the logger's own arguments and calls it with INVOKESTATIC, with no
	 * access method and no catch-all. invocationType goes first as a constant. The class name is
	 * the constant instrumented class name or, when dynamicClassName is set and the method is an
	 * instance method, the run-time class of this.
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
		// getClass().getName() on this yields the subclass name when an inherited method runs on a
		// subclass instance. Static methods always use the constant name.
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
	 * Builds the logger's descriptor from the finder's target parameter list, the same list the
	 * access-method flavor uses, and calls the logger directly.
	 */
	protected Instruction methodLogBegin$invokeLoggerMethod(String className, String methodName, String type, int argumentIndex) {
		AccessMethodFinder accessMethodFinder = method$logBegin$getAccessMethodFinder(className, methodName, type, argumentIndex);
		return new INVOKESTATIC(addMethodref(className, methodName, Type.getMethodSignature(accessMethodFinder.getTargetMethodReturnType(), accessMethodFinder.getTargetMethodParameterTypes())));
	}

	/**
	 * Refreshed from the trace level by the static initializer and its trace listener. It guards
	 * the diagnostic trace calls.
	 */
	private static boolean diagnostic;
	/**
	 * Set by configurationChanged when the class name property equals dynamic. It makes instance
	 * methods report their run-time class name.
	 */
	protected static boolean dynamicClassName = false;
	/**
	 * The method being instrumented. getMethodInfo and apply's commit loop set it, and most
	 * emission helpers read it, so it must point at the right method before any of them run.
	 */
	protected MethodInfo methodInfo;
	/**
	 * The call site or instruction being instrumented. getInstructionInfo sets it, and the
	 * call-site helpers read its call index and plans.
	 */
	protected InstructionInfo instructionInfo;
    /**
     * Class handle from the instrumenter context, set at the start of apply. It maps methods and
     * call sites to indexes and to offsets in the accumulator and conditional arrays.
     */
    protected InstrumentedClassInstanceHandle instrumentedClassInstanceHandle;

    /**
     * Describes the callee begin access method. The receiver and capture values are both target
     * and access parameters. className is only a target parameter, because the access method loads
     * it as a constant, and methodName is both. The order of these calls fixes the access method's
     * argument slots and must match the pushes in method$logBegin.
     */
    protected AccessMethodFinder method$logBegin$getAccessMethodFinder(String className, String methodName,
            String invocationType, int argumentCaptureIndex) {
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

        if (methodInfo.isInvocationCounterEnabled()) {
            Survey instrumentation = new Survey(methodInfo.surveyPlan.isCorrelationEnabled(methodInfo.plan));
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

    protected AccessMethod method$logBegin$createAccessMethod(String invocationType, int argumentCaptureIndex,
                                                              AccessMethodFinder accessMethodFinder) {
        AccessMethodBuilder accessMethodBuilder = createAccessMethodBuilder(accessMethodFinder);

        method$logBegin$createAccessMethod(invocationType, argumentCaptureIndex, accessMethodBuilder);

        return createAccessMethod(accessMethodBuilder);
    }

    /**
     * Builds the callee begin access method: the invocation count, the data collection count with
     * a clock reading, the logger call inside a catch-all, then the data collection time. The data
     * collection steps depend only on an accumulators argument being present, which both
     * accumulator branches of the finder supply.
     */
    protected void method$logBegin$createAccessMethod(String invocationType, int argumentCaptureIndex, AccessMethodBuilder accessMethodBuilder) {

        //
        // generate local variables.
        //
        int startLocalVariable = accessMethodBuilder.addLocalVariable("start", BasicType.INT);
        int accumulatorsIndex = accessMethodBuilder.getAccessMethodArgumentIndex("accumulators");
        int baseOffsetIndex = accessMethodBuilder.getAccessMethodArgumentIndex("accumulatorBaseOffset");

        // With a base of 40 and a relative offset of 0, accumulators[40] is incremented. The base
        // is an argument, so one access method can serve every method with the same description.
        if (baseOffsetIndex >= 0) {
            // accumulators[baseOffset + INVOCATION_COUNT] += 1
            accessMethodBuilder.append(new ALOAD(accumulatorsIndex));
            accessMethodBuilder.append(iload(baseOffsetIndex, getCalleeAccumulatorRelativeOffset(CalleeAccumulatorType.INVOCATION_COUNT)));
            accessMethodBuilder.append(incrementCounterInArray());
        }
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
        // Local 0 here is the access method's first argument, the receiver, which comes first in
        // the finder for instance methods.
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
        // The normal path jumps over the handler. The handler drops the throwable, so a logger
        // failure still reaches the data collection time below but never reaches the instrumented
        // method.
        GOTO gotoEnd = new GOTO(null);
        accessMethodBuilder.append(gotoEnd); // goto end
        // catch the exception.
        InstructionHandle catchHandler = accessMethodBuilder.append(new POP());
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
     * Wrapper returning a fresh list for the access-method flavor of the end call.
     */
    protected InstructionList method$logEnd(String className, String methodName, String invocationType, int argumentCaptureIndex) {
        InstructionList il = new InstructionList();
        method$logEnd(className, methodName, invocationType, argumentCaptureIndex, il);
        return il;
    }

    /**
     * Wrapper returning a fresh list for the direct flavor of the end call.
     */
    protected InstructionList methodLogEnd(String className, String methodName, String invocationType, int argumentCaptureIndex) {
        InstructionList il = new InstructionList();
        methodLogEnd(className, methodName, invocationType, argumentCaptureIndex, il);
        return il;
    }

    /**
     * Pushes the arguments for the callee end access method in the order of
     * method$logEnd$getAccessMethodFinder. With the execution timer on, the method's entry clock
     * value is passed as start. The first call of fetchLightweightStartTime appends the clock
     * store to the method prologue.
     */
    protected void method$logEnd(String className, String methodName, String invocationType, int argumentCaptureIndex, InstructionList il) {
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

        il.append(new LDC(addString(methodInfo.methodName)));

        // Survey-marked methods pass no accumulators, as in method$logBegin, and the access method
        // then skips both its counters and the execution time.
        if (methodInfo.isExecutionTimerEnabled()) {
            if (!wasMarkedOnEntry(new Survey(methodInfo.surveyPlan.isCorrelationEnabled(methodInfo.plan)))) {
                il.append(accumulators());
                il.append(pushIntConstant(getCalleeAccumulatorBaseOffset()));
                il.append(fetchLightweightStartTime());
            }
        } else if (methodInfo.isDataCollectionEnabled()) {
            if (!wasMarkedOnEntry(new Survey(methodInfo.surveyPlan.isCorrelationEnabled(methodInfo.plan)))) {
                il.append(accumulators());
            }
        }

        //
        // calls a specialized static accessor method.
        //
        il.append(method$logEnd$invokeAccessMethod(className, methodName, invocationType, argumentCaptureIndex));
    }

    /**
     * Direct flavor of the end call, mirroring methodLogBegin: the invocationType constant,
     * receiver and capture values, the class name, the method name, then INVOKESTATIC on the
     * logger.
     */
    protected void methodLogEnd(String className, String methodName, String invocationType, int argumentCaptureIndex, InstructionList il) {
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

        // As in methodLogBegin, a method already marked with its Survey gets no accumulators.
        if (methodInfo.isExecutionTimerEnabled()) {
            if (!wasMarkedOnEntry(new Survey(methodInfo.surveyPlan.isCorrelationEnabled(methodInfo.plan)))) {
                il.append(accumulators());
                il.append(pushIntConstant(getCalleeAccumulatorBaseOffset()));
                il.append(fetchLightweightStartTime());
            }
        } else if (methodInfo.isDataCollectionEnabled()) {
            if (!wasMarkedOnEntry(new Survey(methodInfo.surveyPlan.isCorrelationEnabled(methodInfo.plan)))) {
                il.append(accumulators());
            }
        }

        //
        // calls a specialized static logger method.
        //
        il.append(methodLogEnd$invokeLoggerMethod(className, methodName, invocationType, argumentCaptureIndex));
    }

    /**
     * Looks up or creates the end access method, as method$logBegin$invokeAccessMethod does for
     * the begin call.
     */
    protected Instruction method$logEnd$invokeAccessMethod(String className, String methodName, String invocationType, int argumentCaptureIndex) {

        AccessMethodFinder accessMethodFinder = method$logEnd$getAccessMethodFinder(className, methodName, invocationType, argumentCaptureIndex);
        AccessMethod accessMethodInstruction = findAccessMethod(accessMethodFinder);
        if (accessMethodInstruction == null) {
            accessMethodInstruction = method$logEnd$createAccessMethod(invocationType, argumentCaptureIndex, accessMethodFinder);
        }
        return accessMethodInstruction.getInstruction();
    }

    /**
     * Calls the logger's end method directly, with the descriptor derived from the finder's target
     * parameters.
     */
    protected Instruction methodLogEnd$invokeLoggerMethod(String className, String methodName, String invocationType, int argumentCaptureIndex) {

        AccessMethodFinder accessMethodFinder = method$logEnd$getAccessMethodFinder(className, methodName, invocationType, argumentCaptureIndex);
        return new INVOKESTATIC(addMethodref(className, methodName, Type.getMethodSignature(accessMethodFinder.getTargetMethodReturnType(), accessMethodFinder.getTargetMethodParameterTypes())));
    }

    /**
     * Describes the callee end access method. It is like the begin finder, except that the
     * execution timer adds accumulatorBaseOffset and start, the method-entry clock value.
     */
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

        if (methodInfo.isExecutionTimerEnabled()) {
            if (!wasMarkedOnEntry(new Survey(methodInfo.surveyPlan.isCorrelationEnabled(methodInfo.plan)))) {
                accessMethodFinder.addAccessMethodParameterType("accumulators", INT_ARRAY_TYPE);
                accessMethodFinder.addAccessMethodParameterType("accumulatorBaseOffset", BasicType.INT);
                accessMethodFinder.addAccessMethodParameterType("start", BasicType.INT);
            }
        }
        else if (methodInfo.isDataCollectionEnabled()) {
            if (!wasMarkedOnEntry(new Survey(methodInfo.surveyPlan.isCorrelationEnabled(methodInfo.plan)))) {
                accessMethodFinder.addAccessMethodParameterType("accumulators", INT_ARRAY_TYPE);
            }
        }
        return accessMethodFinder;
    }

    protected AccessMethod method$logEnd$createAccessMethod(String invocationType, int argumentCaptureIndex,
                                                                 AccessMethodFinder accessMethodFinder) {
        AccessMethodBuilder accessMethodBuilder = createAccessMethodBuilder(accessMethodFinder);

        method$logEnd$createAccessMethod(invocationType, argumentCaptureIndex, accessMethodBuilder);

        return createAccessMethod(accessMethodBuilder);
    }

    /**
     * Builds the callee end access method: the data collection count, the guarded logger call, the
     * data collection time, then the method's execution time from its entry clock. Execution time
     * is added after the logger has run, so it includes the logger's own cost.
     */
    protected void method$logEnd$createAccessMethod(String invocationType, int argumentCaptureIndex, AccessMethodBuilder accessMethodBuilder) {

        //
        // generate local variables.
        //
        int startLocalVariable = accessMethodBuilder.addLocalVariable("start", BasicType.INT);
        int accumulatorsIndex = accessMethodBuilder.getAccessMethodArgumentIndex("accumulators");
        int baseOffsetIndex = accessMethodBuilder.getAccessMethodArgumentIndex("accumulatorBaseOffset");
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
        accessMethodBuilder.addExceptionHandler(beginTry, catchHandler, catchHandler, null);
        gotoEnd.setTarget(accessMethodBuilder.append(new NOP()));

        if (accumulatorsIndex >= 0) {
            accessMethodBuilder.append(new ALOAD(accumulatorsIndex));
            accessMethodBuilder.append(pushIntConstant(getCalleeAccumulatorOffset(CalleeAccumulatorType.DATA_COLLECTION_TIME)));
            accessMethodBuilder.append(accumulateLightweightClockInArray(new ILOAD(startLocalVariable)));
        }

        // Example: base 40, a relative offset of 1 for EXECUTION_TIME, start 7000 and clock 7400
        // add 400 to accumulators[41]. The finder declares both arguments together, and only with
        // the execution timer.
        if (baseOffsetIndex >= 0 && startIndex >= 0) {
            // accumulators[baseOffset + EXECUTION_TIME] += clock - start
            accessMethodBuilder.append(new ALOAD(accumulatorsIndex));
            accessMethodBuilder.append(iload(baseOffsetIndex, getCalleeAccumulatorRelativeOffset(CalleeAccumulatorType.EXECUTION_TIME)));
            accessMethodBuilder.append(accumulateLightweightClockInArray(new ILOAD(startIndex)));
        }

        // return
        accessMethodBuilder.append(new RETURN());
    }

    /**
     * Applies a method survey: it counts invocations at entry, accumulates execution time on every
     * return and on exceptions, and sets up call correlation. Returns false without changes when
     * Survey is already marked or when the method is one of the engine's generated methods.
     */
    protected boolean instrumentSurvey(SurveyMethodInstrumentationPlan plan) {
        if (diagnostic) {
            trace.log(TraceLevel.DIAGNOSTIC, this, "applySurvey");
        }
        Survey instrumentation = new Survey(plan.isCorrelationEnabled(methodInfo.plan));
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
        // Timing needs the lightweight clock. The update is added both to the epilogue, which is
        // copied before each return, and to the exception handler, so time is counted however the
        // method exits. fetchLightweightStartTime supplies the entry value.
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

        // Called for its effect: the first call creates the correlation local and injects the
        // enter and leave code around the method.
        if (correlation) {
            fetchCallCorrelation();
        }

        // After inject, the Survey mark turns further calls into no-ops. surveyInstrumented is
        // checked by this method before adding counters or timing.
        methodInfo.inject(prologue, epilogue, exception);
        markMethodModified(instrumentation);
        methodInfo.surveyInstrumented = true;
        return true;
    }
    /**
     * Cached constant pool index of the generated MetricsClassHandle static field; -1 until first
     * requested.
     */
    private int                              metricsClassHandleFieldref = -1;

    /**
     * Cached constant pool index of the generated Object[] field that the init method fills; -1
     * until first requested.
     */
    private int                              fieldsFieldref             = -1;

    /**
     * Name of the instance field that captureFieldIndex adds and that captured arguments are
     * written into.
     */
    protected String                         captureFieldName;

    /**
     * Per-class context handed to class instrumenters. apply reinitializes it for each class.
     */
    protected final ClassInfo                classInfo                  = new ClassInfo();

    /**
     * Refreshed from the trace level together with debug and diagnostic.
     */
    private static boolean                   verbose;

    /**
     * Applies a survey plan to the current call site. It counts calls before the site, times the
     * call on normal and exceptional exit, records the call index in the correlation object, and
     * wraps the three reflective call forms. Calls into this class's generated methods and into
     * CallCorrelation are skipped.
     */
    protected boolean instrumentSurvey(SurveyInvokeInstrumentationPlan plan)
    {
        if (instructionInfo.surveyInstrumented) return false;
        String classNameCalled = instructionInfo.className;
        String methodNameCalled = instructionInfo.methodName;
        String signatureCalled = instructionInfo.signature;
        if (classNameCalled.equals(classInfo.className)
                && isGeneratedMethodName(methodNameCalled)) return false;
        if (classNameCalled.equals("com.sydalia.javaperf.runtime.CallCorrelation")) return false;

        boolean invocationCounterEnabled = false;
        boolean executionTimerEnabled = false;
        // Counting and timing are enabled only for call sites the class handle knows (call >= 0)
        // and that carry an invoke survey plan.
        if (instructionInfo.surveyPlan != null
                && instructionInfo.call >= 0
                && !instructionInfo.surveyInstrumented)
        {
            invocationCounterEnabled =
                    instructionInfo.surveyPlan
                            .isInvocationCounterEnabled(instructionInfo.plan);
            executionTimerEnabled =
                    instructionInfo.surveyPlan
                            .isExecutionTimerEnabled(instructionInfo.plan);
        }

        InstructionList prologue = new InstructionList();
        InstructionList epilogue = new InstructionList();
        InstructionList exceptionHandler = new InstructionList();

        // The epilogue and handler add the time elapsed since the start-of-call clock into this
        // site's EXECUTION_TIME slot. The first fetchLightweightStartOfCallTime inserts the clock
        // store at the front of the site's prologue, before everything appended below.
        if (isLightweightClockEnabled() && executionTimerEnabled
            && !instructionInfo.surveyInstrumented)
        {
            epilogue.append(
                    accumulatorFetchForUpdate(instrumentedClassInstanceHandle
                            .getAccumulatorOffset(methodInfo.method, instructionInfo.call,
                                    CallerAccumulatorType.EXECUTION_TIME)));
            epilogue.append(
                    accumulateLightweightClockInArray(
                            fetchLightweightStartOfCallTime()));
            exceptionHandler.append(
                    accumulatorFetchForUpdate(instrumentedClassInstanceHandle
                            .getAccumulatorOffset(methodInfo.method, instructionInfo.call,
                                    CallerAccumulatorType.EXECUTION_TIME)));
            exceptionHandler.append(
                    accumulateLightweightClockInArray(
                            fetchLightweightStartOfCallTime()));
        }
        if (invocationCounterEnabled && !instructionInfo.surveyInstrumented)
        {
            prologue.append(
                    accumulatorFetchForUpdate(instrumentedClassInstanceHandle
                            .getAccumulatorOffset(methodInfo.method, instructionInfo.call,
                                    CallerAccumulatorType.INVOCATION_COUNT)));
            prologue.append(incrementCounterInArray());
        }
        // record the call site index in the current call correlation
        if (methodInfo.surveyPlan.isCorrelationEnabled(methodInfo.plan)
            && !instructionInfo.surveyInstrumented)
        {
            // Writes the call index into the call field of the method's CallCorrelation object
            // before the call. The correlation local and its enter and leave code are created on
            // first use.
            prologue.append(fetchCallCorrelation());
            prologue.append(pushIntConstant(instructionInfo.call));
            prologue.append(new PUTFIELD(addFieldref(
                    "com.sydalia.javaperf.runtime.CallCorrelation", "call", "I")));
        }
        // The reflection wrapper is appended last, so its stores and reloads sit directly before
        // the call. The counting code ahead of it leaves the operand stack as it found it.
        instrumentSurveyCall(plan, prologue, epilogue, exceptionHandler);
        // InstructionInfo.inject appends this prologue and inserts the epilogue and handler ahead
        // of any code queued earlier for the site.
        instructionInfo.inject(prologue, epilogue, exceptionHandler);
        instructionInfo.surveyInstrumented = true;
        methodInfo.addInstrumentation(new SurveyCaller(instructionInfo.call));
        return true;
    }

    /**
     * For call sites in a correlated method that get no invoke survey, records only the call index
     * before the call. Returns false when the instruction has no class, method or signature
     * recorded, when it calls a generated method of this class, and when it calls CallCorrelation.
     */
    protected boolean instrumentSurveyCorrelation(
            SurveyMethodInstrumentationPlan plan)
    {
        if (instructionInfo.surveyInstrumented
                || !methodInfo.surveyPlan.isCorrelationEnabled(methodInfo.plan)) return false;

        String classNameCalled = instructionInfo.className;
        String methodNameCalled = instructionInfo.methodName;
        String signatureCalled = instructionInfo.signature;
        if (classNameCalled != null && methodNameCalled != null
            && signatureCalled != null)
        {
            if (classNameCalled.equals(classInfo.className)
                    && isGeneratedMethodName(methodNameCalled)) return false;
            if (classNameCalled.equals("com.sydalia.javaperf.runtime.CallCorrelation")) return false;
            InstructionList prologue = new InstructionList();
            prologue.append(fetchCallCorrelation());
            prologue.append(pushIntConstant(instructionInfo.call));
            prologue.append(new PUTFIELD(addFieldref(
                    "com.sydalia.javaperf.runtime.CallCorrelation", "call", "I")));
            // Only a prologue is queued. surveyInstrumented then stops a second pass from writing
            // the index twice.
            instructionInfo.inject(prologue, null, null);
            instructionInfo.surveyInstrumented = true;
            return true;
        }
        return false;
    }

    // Reflective calls (Class.newInstance, Constructor.newInstance,
    // Method.invoke) are routed through CallCorrelation around the call.
    protected boolean instrumentSurveyCall(
            SurveyInvokeInstrumentationPlan plan,
            InstructionList prologue,
            InstructionList epilogue,
            InstructionList exceptionHandler)
    {
        // For each of the three reflective forms, the prologue pops the call's operands into
        // method locals. It then calls a CallCorrelation helper with the class handle, method
        // index, call index and those operands, keeps the returned metric in
        // reflectionClosureLocal, and reloads the operands so the call sees an unchanged stack.
        // The epilogue and handler pass that metric and the start-of-call clock to postInvoke.
        // Returns false for any other call.
        String classNameCalled = instructionInfo.className;
        String methodNameCalled = instructionInfo.methodName;
        String signatureCalled = instructionInfo.signature;
        if ("java.lang.Class".equals(classNameCalled)
            && "newInstance".equals(methodNameCalled)
            && "()Ljava/lang/Object;".equals(signatureCalled))
        {
            // The stack before the call is [Class]; the Class is saved here and reloaded after the
            // helper call.
            prologue.append(new ASTORE(reflectionTargetLocal()));
            prologue.append(new GETSTATIC(metricsClassHandleFieldref()));
            prologue.append(pushIntConstant(methodInfo.method));
            prologue.append(pushIntConstant(instructionInfo.call));
            prologue.append(new ALOAD(reflectionTargetLocal()));
            prologue
                    .append(new INVOKESTATIC(
                            addMethodref(
                                    "com.sydalia.javaperf.runtime.CallCorrelation",
                                    "newInstance",
                                    "(Lcom/sydalia/javaperf/runtime/MetricsClassHandle;IILjava/lang/Class;)Lcom/sydalia/javaperf/runtime/CallCorrelationMetric;")));
            prologue.append(new ASTORE(reflectionClosureLocal()));
            prologue.append(new ALOAD(reflectionTargetLocal()));

            epilogue.append(new ALOAD(reflectionClosureLocal()));
            epilogue.append(fetchLightweightStartOfCallTime());
            epilogue.append(new INVOKESTATIC(addMethodref(
                    "com.sydalia.javaperf.runtime.CallCorrelation", "postInvoke",
                    "(Lcom/sydalia/javaperf/runtime/CallCorrelationMetric;I)V")));

            exceptionHandler.append(new ALOAD(reflectionClosureLocal()));
            exceptionHandler.append(fetchLightweightStartOfCallTime());
            exceptionHandler.append(new INVOKESTATIC(addMethodref(
                    "com.sydalia.javaperf.runtime.CallCorrelation", "postInvoke",
                    "(Lcom/sydalia/javaperf/runtime/CallCorrelationMetric;I)V")));

            return true;
        }
        else if ("java.lang.reflect.Constructor".equals(classNameCalled)
            && "newInstance".equals(methodNameCalled)
            && "([Ljava/lang/Object;)Ljava/lang/Object;".equals(signatureCalled))
        {
            // The stack is [Constructor, Object[]], and the top value, the arguments, is stored
            // first.
            prologue.append(new ASTORE(reflectionArgumentsLocal()));
            prologue.append(new ASTORE(reflectionTargetLocal()));
            prologue.append(new GETSTATIC(metricsClassHandleFieldref()));
            prologue.append(pushIntConstant(methodInfo.method));
            prologue.append(pushIntConstant(instructionInfo.call));
            prologue.append(new ALOAD(reflectionTargetLocal()));

            prologue.append(new ALOAD(reflectionArgumentsLocal()));

            prologue
                    .append(new INVOKESTATIC(
                            addMethodref(
                                    "com.sydalia.javaperf.runtime.CallCorrelation",
                                    "newInstance",
                                    "(Lcom/sydalia/javaperf/runtime/MetricsClassHandle;IILjava/lang/reflect/Constructor;[Ljava/lang/Object;)Lcom/sydalia/javaperf/runtime/CallCorrelationMetric;")));
            prologue.append(new ASTORE(reflectionClosureLocal()));

            prologue.append(new ALOAD(reflectionTargetLocal()));

            prologue.append(new ALOAD(reflectionArgumentsLocal()));

            epilogue.append(new ALOAD(reflectionClosureLocal()));
            epilogue.append(fetchLightweightStartOfCallTime());
            epilogue.append(new INVOKESTATIC(addMethodref(
                    "com.sydalia.javaperf.runtime.CallCorrelation", "postInvoke",
                    "(Lcom/sydalia/javaperf/runtime/CallCorrelationMetric;I)V")));
            exceptionHandler.append(new ALOAD(reflectionClosureLocal()));
            exceptionHandler.append(fetchLightweightStartOfCallTime());
            exceptionHandler.append(new INVOKESTATIC(addMethodref(
                    "com.sydalia.javaperf.runtime.CallCorrelation", "postInvoke",
                    "(Lcom/sydalia/javaperf/runtime/CallCorrelationMetric;I)V")));
            return true;
        }
        else if ("java.lang.reflect.Method".equals(classNameCalled)
            && "invoke".equals(methodNameCalled)
            && "(Ljava/lang/Object;[Ljava/lang/Object;)Ljava/lang/Object;".equals(signatureCalled))
        {
            // The stack is [Method, target, Object[]]. The three stores pop them top first, and
            // the three loads after the helper rebuild the same order.
            prologue.append(new ASTORE(reflectionArgumentsLocal()));
            prologue.append(new ASTORE(reflectionObjectLocal()));
            prologue.append(new ASTORE(reflectionTargetLocal()));
            prologue.append(new GETSTATIC(metricsClassHandleFieldref()));
            prologue.append(pushIntConstant(methodInfo.method));
            prologue.append(pushIntConstant(instructionInfo.call));
            prologue.append(new ALOAD(reflectionTargetLocal()));

            // object is null if a static method is being called
            prologue.append(new ALOAD(reflectionObjectLocal()));

            prologue.append(new ALOAD(reflectionArgumentsLocal()));

            prologue.append(new INVOKESTATIC(addMethodref(
                    "com.sydalia.javaperf.runtime.CallCorrelation",
                    "invoke",
                    "(Lcom/sydalia/javaperf/runtime/MetricsClassHandle;IILjava/lang/reflect/Method;Ljava/lang/Object;[Ljava/lang/Object;)Lcom/sydalia/javaperf/runtime/CallCorrelationMetric;")));
            prologue.append(new ASTORE(reflectionClosureLocal()));
            prologue.append(new ALOAD(reflectionTargetLocal()));
            prologue.append(new ALOAD(reflectionObjectLocal()));
            prologue.append(new ALOAD(reflectionArgumentsLocal()));

            epilogue.append(new ALOAD(reflectionClosureLocal()));
            epilogue.append(fetchLightweightStartOfCallTime());
            epilogue.append(new INVOKESTATIC(addMethodref(
                    "com.sydalia.javaperf.runtime.CallCorrelation", "postInvoke",
                    "(Lcom/sydalia/javaperf/runtime/CallCorrelationMetric;I)V")));
            exceptionHandler.append(new ALOAD(reflectionClosureLocal()));
            exceptionHandler.append(fetchLightweightStartOfCallTime());
            exceptionHandler.append(new INVOKESTATIC(addMethodref(
                    "com.sydalia.javaperf.runtime.CallCorrelation", "postInvoke",
                    "(Lcom/sydalia/javaperf/runtime/CallCorrelationMetric;I)V")));
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Capture is a class-level switch: in a class with an enabled capture plan, the callee loggers
     * of its instance methods receive the captured value.
     */
    protected final boolean isCaptureEnabled()
    {
        return classInfo.captureArgumentPlan != null;
    }

    /**
     * Queues a store of the planned argument into the class's capture field on every normal return
     * of an instance method. Static methods are skipped because there is no instance to store
     * into, and primitive arguments are skipped with a warning.
     */
    protected void instrumentCaptureArgument(
            CaptureArgumentMethodInstrumentationPlan plan)
    {
        if (diagnostic)
        {
            trace
                    .log(TraceLevel.DIAGNOSTIC, this,
                            "applyCaptureArgument");
        }

        ArgumentCapture instrumentation =
                new ArgumentCapture(plan.getArgumentIndex(methodInfo.plan));
        if (methodInfo.methodGen.isStatic()
                || wasMarkedOnEntry(instrumentation))
        {
            return;
        }

        char type =
                TypeUtilities.getTypeCode(
                        methodInfo.signature,
                        plan.getArgumentIndex(methodInfo.plan));

        // only object and array arguments can be captured
        if (type != 'L' && type != '[')
        {
            trace.log(TraceLevel.WARNING, this, "ignored", plan);
            return;
        }

        // The store is inserted at the front of the epilogue list. Epilogue code injected later is
        // inserted ahead of it and so runs before the field is updated.
        methodInfo.getEpilogueInstructionList().insert(emitCaptureArgument(plan));
        markMethodModified(instrumentation);
    }

    /**
     * Builds this.capture = argument: ALOAD 0, the argument's slot from parmOffset, then PUTFIELD
     * on the capture field.
     */
    private InstructionList emitCaptureArgument(CaptureArgumentMethodInstrumentationPlan plan)
    {
        if (diagnostic)
        {
            trace.log(TraceLevel.DIAGNOSTIC, this, "emitCaptureArgument");
        }

        InstructionList il = new InstructionList(new ALOAD(0));
        il.append(new ALOAD(
                parmOffset(plan.getArgumentIndex(methodInfo.plan))));
        il.append(new PUTFIELD(captureFieldIndex()));

        return il;
    }

    /**
     * Adds the capture field on first use and returns its fieldref. Later calls find the field and
     * only return the fieldref.
     */
    protected final int captureFieldIndex()
    {
        // private transient
        return addField(captureFieldName, "Ljava/lang/Object;",
                130);
    }

    /**
     * Appends to the handler list, so the new entry is searched after all existing ones.
     * finalCommit uses it for the method-wide catch-all, so the class's own handlers keep
     * priority.
     */
    protected final void appendExceptionHandler(
            InstructionHandle sif,
            InstructionHandle eif,
            InstructionHandle icf,
            ObjectType ect)
    {
        methodInfo.handlers.add(new CodeExceptionGen(sif, eif, icf, ect));
    }

    /**
     * Inserts at the front of the handler list, so this entry is found before any pre-existing
     * handler covering the same code. Call-site handlers use it to see exceptions from their own
     * instruction first.
     */
    protected final void insertExceptionHandler(
            InstructionHandle sif,
            InstructionHandle eif,
            InstructionHandle icf,
            ObjectType ect)
    {
        methodInfo.handlers
                .add(0, new CodeExceptionGen(sif, eif, icf, ect));
    }

    /**
     * Moves to ini the end of every handler whose end is eif, the handle that code was just
     * spliced after. Ends in methodInfo.handlers are exclusive at this stage, and finalCommit
     * converts them back to inclusive. For a method flagged by setJikesOptimized, when both
     * handles print as nop, the method returns at that handler without changing it or any later
     * one.
     */
    protected final void adjustExceptionHandlers(
            InstructionHandle eif,
            InstructionHandle ini)
    {
        for (Iterator<CodeExceptionGen> i = methodInfo.handlers.iterator(); i
                .hasNext();)
        {
            CodeExceptionGen ceg = i.next();
            if (eif == ceg.getEndPC())
            {
                if (methodInfo.isJikesOptimized()
                    && eif.toString().indexOf("nop") >= 0
                    && ceg.getEndPC().toString().indexOf("nop") >= 0)
                {
                    if (verbose)
                    {
                        trace
                                .log(TraceLevel.VERBOSE,
                                        new StringBuffer()
                                                .append(
                                                        "Not adjusting exception handler to account for jikes like optimization in ")
                                                .append(classInfo.className)
                                                .append(".")
                                                .append(methodInfo.methodGen.getName())
                                                .toString());
                    }
                    return;
                }
                else
                {
                    ceg.setEndPC(ini);
                }
            }
        }
    }

    /**
     * Allocates a fresh local slot with no scope range. BCEL gives long and double types two
     * slots.
     */
    protected final int addLocalVariable(String name, Type type)
    {
        LocalVariableGen lvg =
                methodInfo.methodGen.addLocalVariable(name, type, null, null);
        int r = lvg.getIndex();
        return r;
    }

    /**
     * Pushes the class's MetricsClassHandle, after making sure the method prologue calls the init
     * method while the field is still null.
     */
    protected final InstructionList fetchMetricsClassHandle()
    {
        addInitMethod();
        InstructionList instructionList = new InstructionList();
        instructionList
                .append(new GETSTATIC(metricsClassHandleFieldref()));
        return instructionList;
    }

    /**
     * Resolves the fieldref to the prefixed m field lazily. initMethodref declares the field
     * itself.
     */
    protected final int metricsClassHandleFieldref()
    {
        if (metricsClassHandleFieldref < 0)
            metricsClassHandleFieldref =
                addFieldref(getClassName(), fieldName("m"),
                        "Lcom/sydalia/javaperf/runtime/MetricsClassHandle;");
        return metricsClassHandleFieldref;
    }

    /**
     * Fieldref for the prefixed f field, the Object[] that the init method allocates and passes to
     * register.
     */
    private int fieldsFieldref()
    {
        if (fieldsFieldref < 0)
            fieldsFieldref =
                addFieldref(getClassName(), fieldName("f"),
                        "[Ljava/lang/Object;");
        return fieldsFieldref;
    }

    // Loads the method's accumulator array, caching it in a local on first use.
    protected final InstructionList accumulators()
    {
        // Methods the class handle does not know get a NOP, so nothing is pushed for them.
        if (methodInfo.method < 0) return new InstructionList(new NOP());
        // On first use per method: declare the fieldref to the method's int[] field (prefix 'a'
        // plus the method index), allocate a local, queue the init check, then append GETSTATIC
        // and ASTORE to the prologue. All prologue code runs before the body, so the local is set
        // before any epilogue or handler reads it.
        if (methodInfo.accumulatorsLocal == -1)
        {
            String name = fieldName('a', methodInfo.method);
            int fieldref =
                    addFieldref(methodInfo.methodGen.getClassName(), name,
                            "[I");
            methodInfo.accumulatorsLocal =
                    addLocalVariable("accumulators", Type.OBJECT);
            addInitMethod();
            InstructionList prologue = new InstructionList();
            prologue.append(new GETSTATIC(fieldref));
            prologue.append(new ASTORE(methodInfo.accumulatorsLocal));
            methodInfo.inject(prologue, null, null);
        }
        return new InstructionList(new ALOAD(methodInfo.accumulatorsLocal));
    }

    /**
     * Same as accumulators(), but returns the local's slot, or -1 for an unknown method, for
     * context users that emit their own loads.
     */
    private int accumulatorsLocal()
    {
        if (methodInfo.method < 0) return -1;
        if (methodInfo.accumulatorsLocal == -1)
        {
            String name = fieldName('a', methodInfo.method);
            int fieldref =
                    addFieldref(methodInfo.methodGen.getClassName(), name,
                            "[I");
            methodInfo.accumulatorsLocal =
                    addLocalVariable("accumulators", Type.OBJECT);
            addInitMethod();
            InstructionList prologue = new InstructionList();
            prologue.append(new GETSTATIC(fieldref));
            prologue.append(new ASTORE(methodInfo.accumulatorsLocal));
            methodInfo.inject(prologue, null, null);
        }
        return methodInfo.accumulatorsLocal;
    }

    /**
     * Leaves [accumulators, index] on the stack, the input expected by incrementCounterInArray and
     * accumulateLightweightClockInArray.
     */
    protected final InstructionList accumulatorFetchForUpdate(int accumulator)
    {
        InstructionList instructionList = new InstructionList();
        instructionList.append(accumulators());
        instructionList.append(pushIntConstant(accumulator));
        return instructionList;
    }

    /**
     * Absolute slot of a callee accumulator for the current method, as the survey code uses it
     * directly.
     */
    protected final int getCalleeAccumulatorOffset(CalleeAccumulatorType accumulator)
    {
        return instrumentedClassInstanceHandle.getAccumulatorOffset(methodInfo.method, accumulator);
    }

    /**
     * Base of the current method's accumulators. The access methods add the relative offset to it
     * at run time.
     */
    protected final int getCalleeAccumulatorBaseOffset()
    {
        return instrumentedClassInstanceHandle.getAccumulatorBaseOffset(methodInfo.method);
    }

    protected final int getCalleeAccumulatorRelativeOffset(CalleeAccumulatorType accumulator)
    {
        return instrumentedClassInstanceHandle.getAccumulatorRelativeOffset(accumulator);
    }

    /**
     * Caller accumulators are addressed by the current method and by the call index of the current
     * instruction.
     */
    protected final int getCallerAccumulatorOffset(CallerAccumulatorType accumulator)
    {
        return instrumentedClassInstanceHandle.getAccumulatorOffset(methodInfo.method, instructionInfo.call, accumulator);
    }

    protected final int getCallerAccumulatorBaseOffset()
    {
        return instrumentedClassInstanceHandle.getAccumulatorBaseOffset(methodInfo.method, instructionInfo.call);
    }

    protected final int getCallerAccumulatorRelativeOffset(CallerAccumulatorType accumulator)
    {
        return instrumentedClassInstanceHandle.getAccumulatorRelativeOffset(accumulator);
    }

    // Loads the method's conditional flag array, caching it in a local on first use.
    protected final Instruction conditionals()
    {
        // Conditionals are per-method byte flags held in a static byte[] field named with prefix
        // 'A'. Unknown methods get a NOP and push nothing.
        if (methodInfo.method < 0) return new NOP();
        if (methodInfo.conditionalsLocal == -1)
        {
            String name = fieldName('A', methodInfo.method);
            int fieldref =
                    addFieldref(methodInfo.methodGen.getClassName(), name,
                            "[B");
            methodInfo.conditionalsLocal =
                    addLocalVariable("conditionals", Type.OBJECT);
            addInitMethod();
            InstructionList prologue = new InstructionList();
            prologue.append(new GETSTATIC(fieldref));
            prologue.append(new ASTORE(methodInfo.conditionalsLocal));
            methodInfo.inject(prologue, null, null);
        }
        return new ALOAD(methodInfo.conditionalsLocal);
    }

    /**
     * Slot variant of conditionals(); -1 for unknown methods.
     */
    private final int conditionalsLocal()
    {
        if (methodInfo.method < 0) return -1;
        if (methodInfo.conditionalsLocal == -1)
        {
            String name = fieldName('A', methodInfo.method);
            int fieldref =
                    addFieldref(methodInfo.methodGen.getClassName(), name,
                            "[B");
            methodInfo.conditionalsLocal =
                    addLocalVariable("conditionals", Type.OBJECT);
            addInitMethod();
            InstructionList prologue = new InstructionList();
            prologue.append(new GETSTATIC(fieldref));
            prologue.append(new ASTORE(methodInfo.conditionalsLocal));
            methodInfo.inject(prologue, null, null);
        }
        return methodInfo.conditionalsLocal;
    }

    /**
     * Pushes conditionals[index]. BALOAD sign-extends, so a stored -1 arrives as -1 and falls
     * through the IFGE guards the callers emit.
     */
    protected final InstructionList conditionalFetch(int index)
    {
        if (methodInfo.method < 0) return new InstructionList(new NOP());

        InstructionList instructionList = new InstructionList();
        instructionList.append(conditionals());
        instructionList.append(pushIntConstant(index));
        instructionList.append(new BALOAD());
        return instructionList;
    }
    /**
     * Cached methodref to the generated init method; -1 until generated.
     */
    private int initMethodref = -1;
    /**
     * Supplies the class plan, the class handles and the unique field and method name prefixes.
     */
    protected InstrumenterContext instrumenterContext;
    /**
     * Fetched lazily from the instrumenter context when the first generated field is named.
     */
    private String fieldNamePrefix;
    /**
     * Set at the start of apply, and otherwise fetched lazily by methodName.
     */
    private String methodNamePrefix;
    /**
     * The parsed class being rewritten. pjc.cg and pjc.cpg are its ClassGen and constant pool, and
     * it produces the final class bytes.
     */
    private NGPreciseJavaClass pjc;
    /**
     * When set, initMethodref declares its two static fields with the alternative flag value
     * instead of the default one.
     */
    private static boolean useTransientSynthetic;

    /**
     * Pushes the current method's conditional flag of the given type.
     */
    protected final InstructionList fetchCalleeConditional(CalleeConditionalType type) {
        return conditionalFetch(getCalleeConditionalOffset(type));
    }

    /**
     * Pushes the current call site's conditional flag of the given type.
     */
    protected final InstructionList fetchCallerConditional(CallerConditionalType type) {
        return conditionalFetch(getCallerConditionalOffset(type));
    }

    protected final int getCalleeConditionalOffset(CalleeConditionalType type) {
        return instrumentedClassInstanceHandle.getConditionalOffset(methodInfo.method, type);
    }

    protected final int getCalleeConditionalBaseOffset(CalleeConditionalType type) {
        return instrumentedClassInstanceHandle.getConditionalBaseOffset(methodInfo.method);
    }

    protected final int getCalleeConditionalRelativeOffset(CalleeConditionalType type) {
        return instrumentedClassInstanceHandle.getConditionalRelativeOffset(type);
    }

    /**
     * Caller conditionals are addressed by the method index and the current instruction's call
     * index.
     */
    protected final int getCallerConditionalOffset(CallerConditionalType type) {
        return instrumentedClassInstanceHandle.getConditionalOffset(methodInfo.method, instructionInfo.call, type);
    }

    protected final int getCallerConditionalBaseOffset() {
        return instrumentedClassInstanceHandle.getConditionalBaseOffset(methodInfo.method, instructionInfo.call);
    }

    protected final int getCallerConditionalRelativeOffset(CallerConditionalType type) {
        return instrumentedClassInstanceHandle.getConditionalRelativeOffset(type);
    }

    /**
     * Loads the method's CallCorrelation object; the local and its enter and leave code are
     * created on first use.
     */
    protected final Instruction fetchCallCorrelation() {
        return new ALOAD(getCallCorrelationLocalVariable());
    }

    // Lazily creates the call correlation local together with its enter/leave code around the method body.
    private final int getCallCorrelationLocalVariable() {
        // The prologue reads the CORRELATION flag and keeps a copy in its own byte local. When the
        // flag is negative it calls CallCorrelation.enter with the class handle and the method
        // index; otherwise it stores nullCallCorrelation, so the local always holds an object.
        // With flag -1 enter runs; with 0 the null object is stored and the epilogue skips leave.
        if (methodInfo.callCorrelationLocal == -1) {
            int callCorrelationConditionalLocal = addLocalVariable("callCorrelationConditional", Type.BYTE);
            methodInfo.callCorrelationLocal = addLocalVariable("callerCorrelation", Type.OBJECT);
            InstructionList prologue = new InstructionList();
            prologue.append(fetchCalleeConditional(CalleeConditionalType.CORRELATION));
            prologue.append(new DUP());
            prologue.append(new ISTORE(callCorrelationConditionalLocal));
            IFGE prologueIFGE = new IFGE(null);
            prologue.append(prologueIFGE);
            prologue.append(new GETSTATIC(metricsClassHandleFieldref()));
            prologue.append(pushIntConstant(methodInfo.method));
            prologue.append(new INVOKESTATIC(addMethodref("com.sydalia.javaperf.runtime.CallCorrelation",
                    "enter", "(Lcom/sydalia/javaperf/runtime/MetricsClassHandle;I)Lcom/sydalia/javaperf/runtime/CallCorrelation;")));
            prologue.append(new ASTORE(methodInfo.callCorrelationLocal));
            GOTO prologueGOTO = new GOTO(null);
            prologue.append(prologueGOTO);
            InstructionHandle nullInstruction = prologue.append(new GETSTATIC(addFieldref(
                    "com.sydalia.javaperf.runtime.CallCorrelation", "nullCallCorrelation", "Lcom/sydalia/javaperf/runtime/CallCorrelation;")));
            prologueIFGE.setTarget(nullInstruction);
            prologue.append(new ASTORE(methodInfo.callCorrelationLocal));
            InstructionHandle prologueNOP = prologue.append(new NOP());
            prologueGOTO.setTarget(prologueNOP);
            // The epilogue tests the saved flag rather than the array, so enter and leave stay
            // paired even if the flag changes while the method runs. leave receives the
            // correlation and the method's entry clock.
            InstructionList epilogue = new InstructionList();
            epilogue.append(new ILOAD(callCorrelationConditionalLocal));
            IFGE handlerIFGE = new IFGE(null);
            epilogue.append(handlerIFGE);
            epilogue.append(new ALOAD(methodInfo.callCorrelationLocal));
            epilogue.append(fetchLightweightStartTime());
            epilogue.append(new INVOKESTATIC(addMethodref("com.sydalia.javaperf.runtime.CallCorrelation", "leave", "(Lcom/sydalia/javaperf/runtime/CallCorrelation;I)V")));
            InstructionHandle handlerNOP = epilogue.append(new NOP());
            handlerIFGE.setTarget(handlerNOP);
            // A copy goes into the return epilogue and the list itself into the exception handler,
            // since each list is spliced once.
            methodInfo.inject(prologue, epilogue.copy(), epilogue);
        }
        return methodInfo.callCorrelationLocal;
    }

    /**
     * Allocates the per-method logging flag local on first use. The LOGGING conditional is loaded
     * into it in the prologue only when the method plan reports a conditional status.
     */
    protected final int methodLoggingConditionalLocal() {
        if (methodInfo.methodLoggingConditionalLocal == -1) {
            MethodPlan mp = classInfo.plan.getMethodPlan(methodInfo.method);
            methodInfo.methodLoggingConditionalLocal = addLocalVariable("methodLoggingConditional", BasicType.BYTE);
            if (mp != null && mp.getConditionalStatus()) {
                {
                    InstructionList prologueInstructionList = new InstructionList();
                    prologueInstructionList.append(fetchCalleeConditional(CalleeConditionalType.LOGGING));
                    prologueInstructionList.append(new ISTORE(methodInfo.methodLoggingConditionalLocal));
                    methodInfo.inject(prologueInstructionList, null, null);
                }
            }
        }
        return methodInfo.methodLoggingConditionalLocal;
    }

    /**
     * Only allocates the call logging flag local; callers store into it themselves.
     */
    protected final int callLoggingConditionalLocal() {
        if (methodInfo.callLoggingConditionalLocal == -1) {
            methodInfo.callLoggingConditionalLocal = addLocalVariable("callLoggingConditional", BasicType.BYTE);
        }
        return methodInfo.callLoggingConditionalLocal;
    }

    /**
     * Entry clock for the method. The first request allocates a local and appends the clock store
     * to the method prologue, so the value is taken once at entry and reused by every exit path.
     */
    protected final ILOAD fetchLightweightStartTime() {
        if (methodInfo.startLocal == -1) {
            methodInfo.startLocal = addLocalVariable("start", BasicType.INT);
            InstructionList load = new InstructionList();
            load.append(fetchLightweightClockTime());
            load.append(new ISTORE(methodInfo.startLocal));
            methodInfo.inject(load);
        }
        return new ILOAD(methodInfo.startLocal);
    }

    /**
     * One startOfCall slot serves every call site in the method. Each site stores the clock at the
     * very front of its own prologue, because InstructionInfo.inject inserts, right before its
     * call, and reads it back in its epilogue or handler.
     */
    protected final ILOAD fetchLightweightStartOfCallTime() {
        if (methodInfo.startOfCallLocal == -1) {
            methodInfo.startOfCallLocal = addLocalVariable("startOfCall", BasicType.INT);
        }
        if (instructionInfo.startOfCallLocal == -1) {
            instructionInfo.startOfCallLocal = methodInfo.startOfCallLocal;
            InstructionList load = new InstructionList();
            load.append(fetchLightweightClockTime());
            load.append(new ISTORE(instructionInfo.startOfCallLocal));
            instructionInfo.inject(load);
        }
        return new ILOAD(instructionInfo.startOfCallLocal);
    }

    /**
     * Pushes local[index] + offset and skips the add for offset 0. With local 8 holding 30 and
     * offset 2, the result is 32.
     */
    protected final InstructionList iload(int index, int offset) {
        InstructionList load = new InstructionList(new ILOAD(index));
        if (offset != 0) {
            load.append(pushIntConstant(offset));
            load.append(new IADD());
        }
        return load;
    }

    /**
     * Reflection locals are allocated once per method and reused by every reflective call site,
     * each of which overwrites them just before its call.
     */
    protected final int reflectionTargetLocal() {
        if (methodInfo.reflectionTargetLocal == -1) {
            methodInfo.reflectionTargetLocal = addLocalVariable("reflectionTarget", ObjectType.OBJECT);
        }
        return methodInfo.reflectionTargetLocal;
    }

    protected final int reflectionObjectLocal() {
        if (methodInfo.reflectionObjectLocal == -1) {
            methodInfo.reflectionObjectLocal = addLocalVariable("reflectionObject", ObjectType.OBJECT);
        }
        return methodInfo.reflectionObjectLocal;
    }

    protected final int reflectionArgumentsLocal() {
        if (methodInfo.reflectionArgumentsLocal == -1) {
            methodInfo.reflectionArgumentsLocal = addLocalVariable("reflectionArguments", ObjectType.OBJECT);
        }
        return methodInfo.reflectionArgumentsLocal;
    }

    protected final int reflectionClosureLocal() {
        if (methodInfo.reflectionClosureLocal == -1) {
            methodInfo.reflectionClosureLocal = addLocalVariable("reflectionClosure", ObjectType.OBJECT);
        }
        return methodInfo.reflectionClosureLocal;
    }

    /**
     * True if a method with the same name and signature was generated, or the
     * original class has any method with the same name.
     */
    protected boolean methodExists(MethodGen methodGen) {
        String name = methodGen.getName();
        // The generated-method check includes the descriptor, but the scan of the parsed class
        // below matches names only, so any overload counts.
        if (null != pjc.cg.containsMethod(name, methodGen.getSignature())) {
            return true;
        }
        Method[] meths = pjc.jc.getMethods();
        for (int i = 0; i < meths.length; i++) {
            if (meths[i].getName().equals(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds a serialVersionUID constant only when the class plan asks for one and the class does
     * not already declare the field. The ConstantValue attribute's length of 2 is the size of the
     * constant pool index it holds, here the long entry added from the plan.
     */
    protected final void addSerialVersionUID() {
        if (classInfo.serialVersionUIDPlan != null && findField("serialVersionUID") == null) {
            // private static final
            FieldGen fieldGen = new FieldGen(
                    26,
                    Type.LONG,
                    "serialVersionUID",
                    getConstantPoolGen());
            fieldGen.addAttribute(new ConstantValue(
                    addUtf8("ConstantValue"),
                    2,
                    addLong(classInfo.serialVersionUIDPlan.getSerialVersionUID(classInfo.plan)),
                    getConstantPool()));
            getClassGen().addField(fieldGen.getField());
        }
    }

    /**
     * Throws RuntimeException on a false condition. prepare uses it to check that a handler end
     * has a following instruction.
     */
    protected static void assertTrue(boolean shouldBeTrue) {
        if (!shouldBeTrue) {
            throw new RuntimeException("assertion failed");
        }
    }

    /**
     * Throws IllegalArgumentException when given null.
     */
    protected static void assertNotNull(Object expectNull) {
        if (expectNull == null) {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Generated field names are the context's unique prefix plus the given name. The prefix is
     * fetched lazily, so it exists before the first field is named.
     */
    protected String fieldName(String name) {
        if (fieldNamePrefix == null) {
            fieldNamePrefix = instrumenterContext.getUniqueFieldNamePrefix();
        }
        return new StringBuffer().append(fieldNamePrefix).append(name).toString();
    }

    /**
     * Per-method fields are named from a base character and an index that BaseJ64Codec turns into
     * identifier characters. 'a' names accumulator arrays and 'A' names conditional arrays.
     */
    protected String fieldName(char base, int value) {
        if (fieldNamePrefix == null) {
            fieldNamePrefix = instrumenterContext.getUniqueFieldNamePrefix();
        }
        return new StringBuffer().append(fieldNamePrefix).append(BaseJ64Codec.toJavaIdentifier(base, value)).toString();
    }

    /**
     * Generated method names use the context's method prefix, the same prefix
     * isGeneratedMethodName tests for.
     */
    protected String methodName(String name) {
        if (methodNamePrefix == null) {
            methodNamePrefix = instrumenterContext.getUniqueMethodNamePrefix();
        }
        return new StringBuffer().append(methodNamePrefix).append(name).toString();
    }

    /**
     * Relies on methodNamePrefix, which apply sets before any method is examined.
     */
    protected final boolean isGeneratedMethodName(String methodName) {
        return methodName.startsWith(methodNamePrefix);
    }

    /**
     * Static form used by MethodGenIterator, which fetches the prefix from the context itself.
     */
    public static final boolean isGeneratedMethodName(String methodName, String methodNamePrefix) {
        return methodName.startsWith(methodNamePrefix);
    }

    /**
     * Checks the method's instrumentation set. loadMethodInstrumentationPlans fills it from the
     * class handle and markMethodModified extends it, so it also reports marks added earlier in
     * this run.
     */
    protected boolean wasMarkedOnEntry(Instrumentation instrumentation) {
        if (methodInfo.instrumentationSet == null) {
            return false;
        }
        return methodInfo.instrumentationSet.contains(instrumentation);
    }

    /**
     * Records an instrumentation, creating the set on first use, and flags both the class and the
     * method as changed so that finalCommit rewrites the method.
     */
    protected void markMethodModified(Instrumentation instrumentation) {
        if (methodInfo.instrumentationSet == null) {
            methodInfo.instrumentationSet = new InstrumentationSet(instrumentedClassInstanceHandle, methodInfo.method);
        }
        methodInfo.instrumentationSet.add(instrumentation);
        setChanged();
        methodInfo.requiresCommit = true;
    }

    /**
     * Queues, once per method, a prologue check that calls the generated init method while the
     * metrics handle field is still null. Interfaces and classes without a handle get no init
     * method, and then nothing is queued.
     */
    protected void addInitMethod() {
        if (methodInfo.initCalled) return;
        methodInfo.initCalled = true;
        int initMethodref = initMethodref();
        if (initMethodref < 0) return;
        InstructionList prologue = new InstructionList();
        prologue.append(new GETSTATIC(metricsClassHandleFieldref()));
        IFNONNULL ifnonnull = new IFNONNULL((InstructionHandle)null);
        prologue.append(ifnonnull);
        prologue.append(new INVOKESTATIC(initMethodref));
        ifnonnull.setTarget(prologue.append(new NOP()));
        methodInfo.inject(prologue, null, null);
    }

    // Generates the static init method that allocates the metrics arrays and registers the class handle once.
    private int initMethodref() {
        if (initMethodref >= 0) return initMethodref;
        pjc.removeMethodGen(methodName("init"), "()V");
        InstrumentedClassInstanceHandle instrumentedClassInstanceHandle = instrumenterContext.getInstrumentedClassInstanceHandle(true);
        if (instrumentedClassInstanceHandle == null) return -1;
        if (instrumentedClassInstanceHandle.getClassInstanceHandle().isInterface()) return -1;
        String className = getClassName();
        // private static, optionally transient
        int trans = 10;
        if (useTransientSynthetic) trans = 138;
        addField(fieldName("m"), "Lcom/sydalia/javaperf/runtime/MetricsClassHandle;", trans);
        addField(fieldName("f"), "[Ljava/lang/Object;", trans);
        InstructionList il = new InstructionList();
        int methodCount = instrumentedClassInstanceHandle.getMethodCount();
        InstructionHandle lockEnterStart = il.append(new GETSTATIC(addFieldref("com.sydalia.javaperf.runtime.MetricsClassHandle", "lock", "Ljava/lang/Object;")));
        il.append(new MONITORENTER());
        InstructionHandle registerStart = il.append(new GETSTATIC(metricsClassHandleFieldref()));
        IFNONNULL skipRegister = new IFNONNULL((InstructionHandle)null);
        il.append(skipRegister);
        // The fields array stays on the stack for the whole build. Each AASTORE pops one copy, and
        // the DUP before it supplies the next.
        il.append(pushIntConstant(MetricsClassHandle.getFieldCount(instrumentedClassInstanceHandle)));
        il.append(new ANEWARRAY(addClass("java/lang/Object")));
        // The array is stored in the f field and, at the class field offset, receives the Class
        // object that Class.forName returns for className.
        il.append(new DUP());
        il.append(new PUTSTATIC(fieldsFieldref()));
        il.append(new DUP());
        il.append(pushIntConstant(MetricsClassHandle.getClassFieldOffset(instrumentedClassInstanceHandle)));
        il.append(new LDC(addString(className)));
        il.append(new INVOKESTATIC(addMethodref("java.lang.Class", "forName", "(Ljava/lang/String;)Ljava/lang/Class;")));
        il.append(new AASTORE());
        // Per method: with [f] on the stack, DUP, push the slot offset and the length, and
        // NEWARRAY gives [f, f, off, arr]. DUP and PUTSTATIC keep one array reference in the
        // static field, and AASTORE puts the other into f, leaving [f] again.
        for (int method = 0; method < methodCount; method++) {
            classInfo.plan.getMethodPlan(method);
            String corrleationConditionalFieldName = fieldName('A', method);
            int conditionalFieldref = addField(corrleationConditionalFieldName, "[B", 10);
            String accumulatorFieldName = fieldName('a', method);
            int accumulatorFieldref = addField(accumulatorFieldName, "[I", 10);
            il.append(new DUP());
            il.append(pushIntConstant(MetricsClassHandle.getConditionalsFieldOffset(instrumentedClassInstanceHandle, method)));
            il.append(pushIntConstant(instrumentedClassInstanceHandle.getConditionalCount(method)));
            il.append(new NEWARRAY(BasicType.BYTE));
            il.append(new DUP());
            il.append(new PUTSTATIC(conditionalFieldref));
            il.append(new AASTORE());
            il.append(new DUP());
            il.append(pushIntConstant(MetricsClassHandle.getAccumulatorsFieldOffset(instrumentedClassInstanceHandle, method)));
            il.append(pushIntConstant(instrumentedClassInstanceHandle.getAccumulatorCount(method)));
            il.append(new NEWARRAY(BasicType.INT));
            il.append(new DUP());
            il.append(new PUTSTATIC(accumulatorFieldref));
            il.append(new AASTORE());
        }
        // The serialized handle is passed as a string constant, or as null when toByteString
        // yields none.
        String data = MetricsClassHandle.toByteString(instrumentedClassInstanceHandle);
        if (data == null) {
            il.append(new ACONST_NULL());
        }
        else {
            il.append(new LDC(addString(data)));
        }
        // register consumes [f, data] and returns the handle, which is stored in m. The skip
        // branch also arrives with an empty stack, so both paths meet at the monitor release.
        il.append(new INVOKESTATIC(addMethodref("com.sydalia.javaperf.runtime.MetricsClassHandle", "register", "([Ljava/lang/Object;Ljava/lang/String;)Lcom/sydalia/javaperf/runtime/MetricsClassHandle;")));
        il.append(new PUTSTATIC(metricsClassHandleFieldref));
        skipRegister.setTarget(il.append(new GETSTATIC(addFieldref("com.sydalia.javaperf.runtime.MetricsClassHandle", "lock", "Ljava/lang/Object;"))));
        il.append(new MONITOREXIT());
        il.append(new RETURN());
        // Handler for the register section: drop the throwable, release the lock and return. A
        // failure thus leaves m null, and the next entry to an instrumented method calls init
        // again.
        InstructionHandle catchMonitorExit = il.append(new POP());
        il.append(new GETSTATIC(addFieldref("com.sydalia.javaperf.runtime.MetricsClassHandle", "lock", "Ljava/lang/Object;")));
        il.append(new MONITOREXIT());
        il.append(new RETURN());
        // Handler for the lock acquisition: drop the throwable and return without touching the
        // lock.
        InstructionHandle catchLockEnter = il.append(new POP());
        il.append(new RETURN());
        MethodGen methodGen = new MethodGen(26, Type.VOID, new Type[0], new String[0], methodName("init"), getClassName(), il, getConstantPoolGen());
        // The inner range is listed first, so failures while the lock is held are handled by the
        // releasing handler. The outer range also covers the lock enter.
        methodGen.addExceptionHandler(registerStart, catchMonitorExit, catchMonitorExit, (ObjectType)null);
        methodGen.addExceptionHandler(lockEnterStart, catchLockEnter, catchLockEnter, (ObjectType)null);
        methodGen.setMaxStack();
        methodGen.setMaxLocals();
        getClassGen().addMethod(methodGen.getMethod());
        initMethodref = addMethodref(getClassName(), methodName("init"), "()V");
        return initMethodref;
    }

    /**
     * Pushes System.currentTimeMillis() as a long.
     */
    protected INVOKESTATIC currentTimeMillis() {
        int methodref = addMethodref("java.lang.System", "currentTimeMillis", "()J");
        return new INVOKESTATIC(methodref);
    }

    /**
     * Stores currentTimeMillis into a long local, which takes two slots.
     */
    protected InstructionList currentTimeMillis(int localVariable) {
        int methodref = addMethodref("java.lang.System", "currentTimeMillis", "()J");
        InstructionList instructionList = new InstructionList();
        instructionList.append(new INVOKESTATIC(methodref));
        instructionList.append(new LSTORE(localVariable));
        return instructionList;
    }

    /**
     * If ifInstruction is true, do thenInstructionList. Otherwise do
     * elseInstructionList.
     */
    protected InstructionList ifThenElse(IfInstruction ifInstruction, InstructionList thenInstructionList, InstructionList elseInstructionList) {
        // Layout: the if instruction, the else block, a goto to the end, the then block, and an
        // end NOP. The branch jumps to the then block, so the else block is the fall-through path.
        InstructionList instructionList = new InstructionList(ifInstruction);
        instructionList.append(elseInstructionList);
        GOTO gotoInstruction = new GOTO(null);
        instructionList.append(gotoInstruction);
        ifInstruction.setTarget(thenInstructionList.getStart());
        instructionList.append(thenInstructionList);
        gotoInstruction.setTarget(instructionList.append(new NOP()));
        return instructionList;
    }

    /**
     * If ifInstruction is true, do thenInstructionList.
     */
    protected InstructionList ifThen(IfInstruction ifInstruction, InstructionList thenInstructionList) {
        return ifThenElse(ifInstruction, thenInstructionList, new InstructionList());
    }

    /**
     * Layout: try code, a goto to the end, catch code, and an end NOP. The handler entry ends at
     * the catch start, which stays exclusive in methodInfo.handlers until finalCommit, so it
     * covers the try code and the goto.
     */
    protected InstructionList tryCatch(InstructionList tryInstructionList, InstructionList catchInstructionList) {
        InstructionList instructionList = new InstructionList();
        instructionList.append(tryInstructionList);
        GOTO gotoInstruction = new GOTO(null);
        instructionList.append(gotoInstruction);
        InstructionHandle catchInstructionHandle = instructionList.append(catchInstructionList);
        gotoInstruction.setTarget(instructionList.append(new NOP()));
        insertHandler(instructionList.getStart(), catchInstructionHandle);
        return instructionList;
    }

    /**
     * Runs one instruction, with any throwable dropped by the catch's POP.
     */
    protected InstructionList tryCatchIgnore(Instruction tryInstruction) {
        return tryCatch(new InstructionList(tryInstruction), new InstructionList(new POP()));
    }
    /**
     * Created by configurationChanged from a configured class name. When it allows recording,
     * finalCommit stores each method's instrumentation set as a method attribute.
     */
    private static TestCoordinator testCoordinator;
    /**
     * Created for each class in apply; it finds or builds the generated access methods in that
     * class.
     */
    private AccessMethodManager accessMethodManager;
    /**
     * Single reusable finder, cleared by createAccessMethodFinder on every request.
     */
    protected final AccessMethodFinder accessMethodFinder = new AccessMethodFinder();
    /**
     * runtime.Clock.time is the lightweight clock the runtime reads too.
     */
    private String lightweightClockClassName = "com.sydalia.javaperf.runtime.Clock";
    /**
     * Cached fieldref to the clock class's static int time field.
     */
    private int lightweightClockTimeFieldref = -1;

    /**
     * Whether prepare rewrites conditional branches so they reach their target through GOTO_W.
     */
    private static boolean fixUpBranches = true;
    /**
     * Verification level for the class's own handlers: <strict> or <loose> enable the checks, and
     * any other value disables them.
     */
    private static String verifier = "<strict>";
    /**
     * Upper bound on the estimated method code length; reaching it throws
     * ByteCodeLimitExceededException.
     */
    private static int codeLengthLimit = 65535;
    /**
     * When set, a method with a handler that starts at a JSR placed after the handler fails
     * verification and is not instrumented.
     */
    private static boolean ignoreJikes = false;

    /** can be accessed from subclass */
    protected void insertHandler(final InstructionHandle tryInstructionHandle, final InstructionHandle catchInstructionHandle) {
        // Catch-all entry inserted at the front of the list; its end is the catch handle,
        // exclusive until finalCommit.
        methodInfo.handlers.add(0, new CodeExceptionGen(tryInstructionHandle, catchInstructionHandle, catchInstructionHandle, (ObjectType) null));
    }

    /** can be accessed from subclass */
    protected Instruction pushIntConstant(final int value) {
        // Picks the shortest encoding: 3 becomes ICONST, 100 BIPUSH, 200 SIPUSH, and 40000 an LDC
        // of a pooled int.
        if (value >= -1 && value <= 5) {
            return new ICONST(value);
        }
        // NOTE: BIPUSH lets you load a byte *signed*
        if (value <= 127 && value >= -128) {
            return new BIPUSH((byte) value);
        }
        if (value <= 32767 && value >= -32768) {
            return new SIPUSH((short) value);
        }
        return new LDC(addInteger(value));
    }

    /** can be accessed from subclass */
    protected Instruction loadLocal(final int offset, final Type t) {
        // BCEL type codes
        switch (t.getType()) {
            // Long, float, double and the two reference kinds get their own load instructions;
            // everything else, including the int-like types, uses ILOAD.
            case 11:
                return new LLOAD(offset);
            case 6:
                return new FLOAD(offset);
            case 7:
                return new DLOAD(offset);
            case 13:
            case 14:
                return new ALOAD(offset);
            default:
                return new ILOAD(offset);
        }
    }

    /** can be accessed from subclass */
    protected Instruction saveReturnValueFromStack(final Type returnType, final int returnValueIndex) {
        // The five int-like codes share ISTORE. Any other type, such as void, gives a NOP, so
        // nothing is saved.
        switch (returnType.getType()) {
            case 8:
            case 5:
            case 9:
            case 4:
            case 10:
                return new ISTORE(returnValueIndex);
            case 11:
                return new LSTORE(returnValueIndex);
            case 6:
                return new FSTORE(returnValueIndex);
            case 7:
                return new DSTORE(returnValueIndex);
            case 13:
            case 14:
                return new ASTORE(returnValueIndex);
            default:
                return new NOP();
        }
    }

    /** can be accessed from subclass */
    protected Instruction restoreReturnValueToStack(final Type returnType, final int returnValueIndex) {
        // Mirror of saveReturnValueFromStack: it reloads what that method stored, and gives a NOP
        // where nothing was stored.
        switch (returnType.getType()) {
            case 8:
            case 5:
            case 9:
            case 4:
            case 10:
                return new ILOAD(returnValueIndex);
            case 11:
                return new LLOAD(returnValueIndex);
            case 6:
                return new FLOAD(returnValueIndex);
            case 7:
                return new DLOAD(returnValueIndex);
            case 13:
            case 14:
                return new ALOAD(returnValueIndex);
            default:
                return new NOP();
        }
    }

    /** can be accessed from subclass */
    protected int parmOffset(final int index) {
        // The slot of an argument is 0 for static methods or 1 past this otherwise, plus the sizes
        // of the earlier arguments. For an instance method taking (long, Object), argument 1 is at
        // 1 + 2 = 3.
        if (diagnostic) {
            trace.log(TraceLevel.DIAGNOSTIC, this, "parmOffset index=" + index);
        }
        int offset = methodInfo.methodGen.isStatic() ? 0 : 1;
        for (int i = 0; i < index; ++i) {
            offset += methodInfo.methodGen.getArgumentType(i).getSize();
        }
        if (diagnostic) {
            trace.log(TraceLevel.DIAGNOSTIC, this, "offset=" + offset);
        }
        return offset;
    }

    /** can be accessed from subclass */
    public String getClassName() {
        // The class name comes from the instrumenter context, not from the parsed bytes.
        return instrumenterContext.getClassName();
    }

    /** can be accessed from subclass */
    protected ClassGen getClassGen() {
        return pjc.cg;
    }

    /** can be accessed from subclass */
    protected ConstantPoolGen getConstantPoolGen() {
        return pjc.cpg;
    }

    /** can be accessed from subclass */
    protected ConstantPool getConstantPool() {
        return getConstantPoolGen().getConstantPool();
    }

    /** can be accessed from subclass */
    protected void setChanged() {
        pjc.setChanged();
    }

    /** can be accessed from subclass */
    protected int addField(final String fieldName, final String type, final int accessFlags) {
        final ConstantPoolGen constantPoolGen = getConstantPoolGen();
        if (findField(fieldName) == null) {
            final FieldGen fieldGen = new FieldGen(accessFlags, Type.getType(type), fieldName, constantPoolGen);
            final Field field = fieldGen.getField();
            getClassGen().addField(field);
            setChanged();
        }
        return constantPoolGen.addFieldref(getClassName(), fieldName, type);
    }

    /** can be accessed from subclass */
    protected Field findField(final String fieldName) {
        // Linear scan by name only; a null name or a class without fields gives null.
        if (fieldName == null) {
            return null;
        }
        final Field[] fields = getClassGen().getFields();
        final int length = fields != null ? fields.length : 0;
        for (int field = 0; field < length; ++field) {
            final Field candidate = fields[field];
            if (candidate == null) {
                continue;
            }
            if (fieldName.equals(candidate.getName())) {
                return candidate;
            }
        }
        return null;
    }

    /** can be accessed from subclass */
    protected int addClass(final String className) {
        return getConstantPoolGen().addClass(className);
    }

    /** can be accessed from subclass */
    protected int addFieldref(final String className, final String fieldName, final String type) {
        return getConstantPoolGen().addFieldref(className, fieldName, type);
    }

    /** can be accessed from subclass */
    protected int addInteger(final int value) {
        return getConstantPoolGen().addInteger(value);
    }

    /** can be accessed from subclass */
    protected int addLong(final long value) {
        return getConstantPoolGen().addLong(value);
    }

    /** can be accessed from subclass */
    protected int addMethodref(final String className, final String methodName, final String signature) {
        return getConstantPoolGen().addMethodref(className, methodName, signature);
    }

    /** can be accessed from subclass */
    protected int addString(final String string) {
        return getConstantPoolGen().addString(string);
    }

    /** can be accessed from subclass */
    protected int addUtf8(final String string) {
        return getConstantPoolGen().addUtf8(string);
    }


    /**
     * Counts descriptor arguments by walking from after '(' to ')': arrays skip their '[' prefixes
     * and object types run to ';'. For "(I[Ljava/lang/String;J)V" the count is 3.
     */
    protected static int getArgumentCount(final String signature) {
        int start, end;
        char ch;
        start = 1;
        int count = 0;
        while ((ch = signature.charAt(start)) != ')') {
            end = start;
            count += 1;
            while (ch == '[') {
                ch = signature.charAt(++end);
            }
            if (ch == 'L') {
                do {
                    ch = signature.charAt(++end);
                } while (ch != ';');
            }
            start = end + 1;
        }
        return count;
    }

    /** can be accessed from subclass */
    protected final AccessMethodFinder createAccessMethodFinder(final String className, final String methodName) {
        // Clears and retargets the engine's shared finder. Any finder obtained earlier is the same
        // object and is overwritten.
        accessMethodFinder.clear();
        accessMethodFinder.setTargetClassName(className);
        accessMethodFinder.setTargetMethodName(methodName);
        return accessMethodFinder;
    }

    /** can be accessed from subclass */
    protected final AccessMethod findAccessMethod(final AccessMethodFinder accessMethodFinder) {
        // Delegates to the manager created in apply for the current class.
        return accessMethodManager.findAccessMethod(accessMethodFinder);
    }

    /** can be accessed from subclass */
    protected final AccessMethodBuilder createAccessMethodBuilder(final AccessMethodFinder accessMethodFinder) {
        return accessMethodManager.createAccessMethodBuilder(accessMethodFinder);
    }

    /** can be accessed from subclass */
    protected final AccessMethod createAccessMethod(final AccessMethodBuilder accessMethodBuilder) {
        return accessMethodManager.createAccessMethod(accessMethodBuilder);
    }

    /**
     * Increment an entry in an int array.
     *
     * <p/> Expected input : ary index
     * <br> Expected output: (nothing)
     *
     * @return instruction list
     */
    protected final InstructionList incrementCounterInArray() {
        // Adds one to array[index] and consumes both values. Invocation counts and data collection
        // counts use it.
        final InstructionList instructionList = new InstructionList();
        // ary idx ary idx
        instructionList.append(new DUP2());
        // ary idx val
        instructionList.append(new IALOAD());
        // ary idx val 1
        instructionList.append(new ICONST(1));
        // ary idx val++
        instructionList.append(new IADD());
        // (empty)
        instructionList.append(new IASTORE());
        return instructionList;
    }

    /**
     * Increment an entry in an int array and copy the incremented value.
     *
     * <p/> Expected input : ary index
     * <br> Expected output: (nothing)
     *
     * @return instruction list
     */
    protected final InstructionList incrementCounterInArrayAndCopy(final int tmpLocal) {
        // Same increment, but the new value is also stored in tmpLocal; for example, 41 becomes 42
        // in the array and in the local.
        final InstructionList instructionList = new InstructionList();
        // ary idx ary idx
        instructionList.append(new DUP2());
        // ary idx val
        instructionList.append(new IALOAD());
        // ary idx val 1
        instructionList.append(new ICONST(1));
        // ary idx val++
        instructionList.append(new IADD());
        // ary idx val++ val++
        instructionList.append(new DUP());
        // ary idx val++
        instructionList.append(new ISTORE(tmpLocal));
        // (empty)
        instructionList.append(new IASTORE());
        return instructionList;
    }

    protected final InstructionList accumulateLightweightClockInArray(final ILOAD fetchStartTime) {
        // Adds clock minus start to array[index]. With 500 stored, clock 1300 and start 1100, the
        // slot becomes 700. Int subtraction gives the right elapsed value even when the clock
        // wraps around, as long as the interval fits in an int.
        final InstructionList instructionList = new InstructionList();
        // ary idx ary idx
        instructionList.append(new DUP2());
        // ary idx val
        instructionList.append(new IALOAD());
        // ary idx val now
        instructionList.append(fetchLightweightClockTime());
        // ary idx val now start
        instructionList.append(fetchStartTime);
        // ary idx val elapsed
        instructionList.append(new ISUB());
        // ary idx accum
        instructionList.append(new IADD());
        instructionList.append(new IASTORE());
        return instructionList;
    }

    /**
     * Set the name of a class whose static int field "time" provides the lightweight clock time.
     *
     * @param lightweightClockClassName name of the lightweight clock class
     */
    public final void setLightweightClockClassName(final String lightweightClockClassName) {
        // A null name turns lightweight clock timing off, which isLightweightClockEnabled reports.
        this.lightweightClockClassName = lightweightClockClassName;
    }

    /**
     * Test for a lightweight clock.
     *
     * @return true if a lightweight clock is defined, false otherwise
     */
    protected final boolean isLightweightClockEnabled() {
        return lightweightClockClassName != null;
    }

    /**
     * Return an {@link GETSTATIC} for a lightweight clock time.
     *
     * <p/> Expected output: <i>lightweight clock time</i>
     *
     * @return an {@link GETSTATIC} for a lightweight clock time
     */
    protected final Instruction fetchLightweightClockTime() {
        // The fieldref is cached on first use, so the clock class must be set before any timing
        // code is emitted.
        if (lightweightClockTimeFieldref == -1) {
            lightweightClockTimeFieldref = addFieldref(lightweightClockClassName, "time", "I");
        }
        return new GETSTATIC(lightweightClockTimeFieldref);
    }

    /**
     * A DataOutputStream whose target is itself, so Instruction.dump writes opcode and operand
     * bytes into a growable buffer. getOpcode looks up the matching Opcode from those bytes, and
     * reset rewinds the buffer for reuse.
     */
    private final static class OpcodeOutputStream extends DataOutputStream {
        OpcodeOutputStream() {
            super(null);
            out = this;
        }

        public void reset() {
            length = 0;
        }

        public void write(final int b) {
            final int nlength = length + 1;
            // Grows to exactly the needed size, with no headroom.
            if (nlength > bytes.length) {
                grow(nlength);
            }
            bytes[length] = (byte) b;
            length = nlength;
        }

        public void write(final byte[] bytes) {
            write(bytes, 0, bytes.length);
        }

        public void write(final byte[] bytes, final int offset, final int length) {
            final int nlength = this.length + length;
            if (nlength > this.bytes.length) {
                grow(nlength);
            }
            System.arraycopy(bytes, offset, this.bytes, this.length, length);
            this.length = nlength;
        }

        private void grow(final int nlength) {
            final byte[] nbytes = new byte[nlength];
            System.arraycopy(bytes, 0, nbytes, 0, length);
            bytes = nbytes;
        }

        public Opcode getOpcode() {
            return Opcode.findByBytes(bytes, 0, length);
        }

        /**
         * The buffer starts at 8 bytes.
         */
        public byte[] bytes = new byte[8];
        public int length;
    }

    /**
     * Lazily walks a method's instructions and yields an instruction context for each invoke
     * accepted either by a filter or by class, method and descriptor, where null means any.
     * hasNext looks ahead and holds the match in filtered; next returns it and clears it. Each
     * returned context also becomes the engine's current instructionInfo.
     */
    private class InvokeInstructionIterator implements Iterator {
        private final InstructionList instructionList;
        private final InstructionFilter filter;
        private String className;
        private String methodName;
        private String signature;

        private InstructionHandle current;
        private InstructionHandle filtered;

        InvokeInstructionIterator(final InstructionList instructionList, final InstructionFilter filter) {
            this.instructionList = instructionList;
            this.filter = filter;
            current = instructionList.getStart();
        }

        InvokeInstructionIterator(final InstructionList instructionList, final String className, final String methodName, final String signature) {
            this.instructionList = instructionList;
            // Slashes become dots, so internal names compare with the dotted names BCEL returns.
            this.className = className.replace('/', '.');
            this.methodName = methodName;
            this.signature = signature;
            this.filter = null;
            current = instructionList.getStart();
        }

        public boolean hasNext() {
            if (filtered == null) {
                if (!next0()) {
                    return false;
                }
            }
            return true;
        }

        public Object next() {
            if (filtered == null) {
                if (!next0()) {
                    throw new NoSuchElementException();
                }
            }
            try {
                // The finally clears the held match even if building the context throws, so the
                // iterator still moves on.
                return methodInfo.getInstructionInstrumenterContext(filtered);
            } finally {
                filtered = null;
            }
        }

        private boolean next0() {
            while (filtered == null && current != null) {
                final InstructionHandle candidateHandle = current;
                final Instruction candidate = candidateHandle.getInstruction();
                current = current.getNext();
                if (!(candidate instanceof InvokeInstruction)) {
                    continue;
                }
                final InvokeInstruction candidate0 = (InvokeInstruction) candidate;
                boolean accepted;
                if (filter != null) {
                    accepted = filter.accept(classInfo.toOpcode(candidate0), instrumenterContext, methodInfo, candidate0.getClassName(pjc.cpg), candidate0.getMethodName(pjc.cpg), candidate0.getSignature(pjc.cpg));
                } else {
                    accepted =
                            (className == null || candidate0.getClassName(pjc.cpg).equals(className)) &&
                                    (methodName == null || candidate0.getMethodName(pjc.cpg).equals(methodName)) &&
                                    (signature == null || candidate0.getSignature(pjc.cpg).equals(signature));
                }
                if (!accepted) {
                    continue;
                }
                filtered = candidateHandle;
            }
            return filtered != null;
        }

        public void remove() {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Walks every instruction lazily. Without a filter, every instruction is returned. With one,
     * the opcode must pass acceptOpcode and then a kind-specific accept that receives the operand
     * the instruction names. Opcodes without a case here are skipped.
     */
    private class InstructionIterator implements Iterator {
        private final InstructionList instructionList;
        private final InstructionFilter filter;

        private InstructionHandle current;
        private InstructionHandle filtered;

        InstructionIterator(final InstructionList instructionList, final InstructionFilter filter) {
            this.instructionList = instructionList;
            this.filter = filter;
            current = instructionList.getStart();
        }

        public boolean hasNext() {
            if (filtered == null) {
                if (!next0()) {
                    return false;
                }
            }
            return true;
        }

        public Object next() {
            if (filtered == null) {
                if (!next0()) {
                    throw new NoSuchElementException();
                }
            }
            try {
                return methodInfo.getInstructionInstrumenterContext(filtered);
            } finally {
                filtered = null;
            }
        }

        private boolean next0() {
            while (filtered == null && current != null) {
                final InstructionHandle candidateHandle = current;
                final Instruction candidate = candidateHandle.getInstruction();
                current = current.getNext();
                final Opcode opcode = classInfo.toOpcode(candidate);
                if (filter == null) {
                    filtered = candidateHandle;
                    continue;
                }
                if (!filter.acceptOpcode(opcode)) {
                    continue;
                }
                // JVM opcode values
                switch (opcode.opcode) {
                    // Invoke opcodes: the filter receives the invoked class, name and descriptor.
                    case 182:
                    case 183:
                    case 184:
                    case 185:
                        final FieldOrMethod candidate0 = (FieldOrMethod) candidate;
                        if (!filter.accept(opcode, instrumenterContext, methodInfo, candidate0.getClassName(pjc.cpg), candidate0.getName(pjc.cpg), candidate0.getSignature(pjc.cpg))) {
                            continue;
                        }
                        break;
                    // Object creation: the filter receives the created class.
                    case 187:
                        final NEW candidate1 = (NEW) candidate;
                        if (!filter.accept(opcode, instrumenterContext, methodInfo, candidate1.getLoadClassType(pjc.cpg).getClassName())) {
                            continue;
                        }
                        break;
                    // Array allocations: the filter receives the element or array type as text.
                    case 188:
                        final NEWARRAY candidate2 = (NEWARRAY) candidate;
                        if (!filter.accept(opcode, instrumenterContext, methodInfo, candidate2.getType().toString())) {
                            continue;
                        }
                        break;
                    case 189:
                        final ANEWARRAY candidate3 = (ANEWARRAY) candidate;
                        if (!filter.accept(opcode, instrumenterContext, methodInfo, candidate3.getType(pjc.cpg).toString())) {
                            continue;
                        }
                        break;
                    case 197:
                        final MULTIANEWARRAY candidate4 = (MULTIANEWARRAY) candidate;
                        if (!filter.accept(opcode, instrumenterContext, methodInfo, candidate4.getType(pjc.cpg).toString())) {
                            continue;
                        }
                        break;
                    // This case is accepted on the opcode test alone, which has already passed
                    // above.
                    case 191:
                        if (!filter.acceptOpcode(opcode)) {
                            continue;
                        }
                        break;
                    // This case is passed to the filter without operand details.
                    case 42:
                        if (!filter.accept(opcode, instrumenterContext, methodInfo)) {
                            continue;
                        }
                        break;
                    default:
                        continue;
                }
                filtered = candidateHandle;
            }
            return filtered != null;
        }

        public void remove() {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Default coordinator, selected with <default>; it always allows recording.
     */
    public static class TestCoordinator {
        public boolean isInstrumentationSetRecordingEnabled() {
            return true;
        }
    }

    /**
     * Reloads the engine's settings from the system configuration. It runs once at class load and
     * again on every configuration change. The test coordinator is replaced only when the
     * configured class differs from the current coordinator's class, and any failure is logged
     * rather than thrown.
     */
    private static void configurationChanged() {
        try {
            final SystemConfiguration systemConfiguration = SystemConfiguration.getInstance();
            codeLengthLimit = systemConfiguration.getInteger("indepth.j2ee.instrument.codeLengthLimit", 65535);
            fixUpBranches = systemConfiguration.getBoolean("indepth.j2ee.instrument.fixUpBranches", true);
            verifier = systemConfiguration.getProperty("indepth.j2ee.instrument.verifier", "<strict>");
            ignoreJikes = systemConfiguration.getBoolean("indepth.j2ee.instrument.ignoreJikes", false);
            // property selects a "dynamic" instead of the "static" class name
            dynamicClassName = "dynamic".equals(SystemConfiguration.getInstance().getProperty("indepth.j2ee.instrument.classname", "static"));
            final String testCoordinatorClassName = systemConfiguration.getProperty("indepth.j2ee.instrument.NGInstrumentationEngine.testCoordinator");
            Class testCoordinatorClass = null;
            if ("<default>".equals(testCoordinatorClassName)) {
                // special magic value to use NGInstrumentationEngine.TestCoordinator
                testCoordinatorClass = TestCoordinator.class;
            } else if (testCoordinatorClassName != null) {
                try {
                    testCoordinatorClass = Class.forName(testCoordinatorClassName);
                } catch (final Throwable ignored) {
                    trace.log(TraceLevel.DEBUG, "ignored", ignored);
                }
            }
            if (testCoordinatorClass != null && (testCoordinator == null || !testCoordinatorClass.equals(testCoordinator.getClass()))) {
                try {
                    // locate the test coordinator's default constructor
                    final Constructor constructor = testCoordinatorClass.getConstructor(new Class[0]);
                    testCoordinator = (TestCoordinator) constructor.newInstance(new Object[0]);
                } catch (final Throwable unexpected) {
                    trace.log(TraceLevel.ERROR, "unexpected", unexpected);
                }
            }
        } catch (final Throwable unexpected) {
            trace.log(TraceLevel.ERROR, "unexpected", unexpected);
        }
    }


    // CodeBuilder backed by an InstructionList; constant pool entries are added to the instrumented class.
    private class InstructionListAdapter extends InstructionList
            implements CodeBuilder {

        InstructionListAdapter() {}

        public void aconst_null() {
            append(new ACONST_NULL());
        }

        public void aload(int i) {
            append(new ALOAD(i));
        }

        public void anewarray(String className) {
            append(new ANEWARRAY(pjc.cpg.addClass(className)));
        }

        public void aastore() {
            append(new AASTORE());
        }

        public void aaload() {
            append(new AALOAD());
        }

        public void arraylength() {
            append(new ARRAYLENGTH());
        }

        public void astore(int i) {
            append(new ASTORE(i));
        }

        public void bastore() {
            append(new BASTORE());
        }

        /**
         * Also accepts the descriptor form: "Ljava/lang/String;" is reduced to "java/lang/String"
         * before the class is pooled.
         */
        public void checkcast(String className) {
            if (className.startsWith("L") && className.endsWith(";")) {
                className = className.substring(1, className.length() - 1);
            }
            append(new CHECKCAST(pjc.cpg.addClass(className)));
        }

        public void dload(int i) {
            append(new DLOAD(i));
        }

        public void dstore(int i) {
            append(new DSTORE(i));
        }

        public void dup() {
            append(new DUP());
        }

        public void dup2() {
            append(new DUP2());
        }

        public void dup2_x2() {
            append(new DUP2_X2());
        }

        public void fload(int i) {
            append(new FLOAD(i));
        }

        public void fstore(int i) {
            append(new FSTORE(i));
        }

        public void getfield(String className, String name, String signature) {
            append(new GETFIELD(pjc.cpg.addFieldref(className, name, signature)));
        }

        public void putfield(String className, String name, String signature) {
            append(new PUTFIELD(pjc.cpg.addFieldref(className, name, signature)));
        }

        public void getstatic(String className, String name, String signature) {
            append(new GETSTATIC(pjc.cpg.addFieldref(className, name, signature)));
        }

        public void getstatic(int fieldref) {
            append(new GETSTATIC(fieldref));
        }

        public BranchHandle ifeq(InstructionHandle target) {
            return append(new IFEQ(target));
        }

        public BranchHandle ifnull(InstructionHandle target) {
            return append(new IFNULL(target));
        }

        public void invokespecial(String className, String name, String signature) {
            append(new INVOKESPECIAL(pjc.cpg.addMethodref(className, name, signature)));
        }

        public void invokestatic(String className, String name, String signature) {
            append(new INVOKESTATIC(pjc.cpg.addMethodref(className, name, signature)));
        }

        public void invokevirtual(String className, String name, String signature) {
            append(new INVOKEVIRTUAL(pjc.cpg.addMethodref(className, name, signature)));
        }

        public void iload(int i) {
            append(new ILOAD(i));
        }

        public void istore(int i) {
            append(new ISTORE(i));
        }

        public void ireturn() {
            append(new IRETURN());
        }

        public void lload(int i) {
            append(new LLOAD(i));
        }

        public void lstore(int i) {
            append(new LSTORE(i));
        }

        public void _new(String className) {
            append(new NEW(pjc.cpg.addClass(className)));
        }

        public void nop() {
            append(new NOP());
        }

        public InstructionHandle nopWithReturnHandle() {
            return append(new NOP());
        }

        public void pop() {
            append(new POP());
        }

        public void push(String value) {
            append(new LDC(pjc.cpg.addString(value)));
        }

        public void push(int value) {
            // Uses the shortest int push encoding.
            append(pushIntConstant(value));
        }

        public void swap() {
            append(new SWAP());
        }

    }


    /**
     * Per-instruction state: the code queued before, after, instead of and around one instruction,
     * with byte lengths kept for size checks. finalCommit splices the pieces in at the
     * instruction. The CodeBuilder adapters let outside instrumenters queue code, which commit
     * then injects.
     */
    protected class InstructionInfo implements InstructionInstrumenterContext {
        public InstructionHandle instructionHandle;
        public Instruction instruction;
        private InstructionList prologueInstructionList;
        private InstructionList epilogueInstructionList;
        private InstructionList replacementInstructionList;
        private InstructionList exceptionHandlerInstructionList;
        private int instructionLength;
        private int prologueCodeLength;
        private int epilogueCodeLength;
        private int exceptionHandlerCodeLength;
        private int replacementCodeLength;
        private int exceptionLocalVariable;
        private InstructionListAdapter prologue;
        private InstructionListAdapter epilogue;
        private InstructionListAdapter replacement;
        private InstructionListAdapter exceptionHandler;
        private boolean finalCommitExecuted;

        private boolean requiresCommit;

        private Opcode opcode;

        public InvokeInstruction invokeInstruction;

        public String className;

        public int dimensions;

        public String methodName;

        public String signature;

        private String qualifiedName;

        /**
         * Index of the callee in the class handle, or -1 for instructions without a known callee.
         */
        public int call;

        /**
         * The shared startOfCall slot once this site has stored its start time; -1 before that.
         */
        public int startOfCallLocal;


        InstructionInfo() {}

        InstructionInfo(InstructionHandle instructionHandle, int index) {
            initialize(instructionHandle, index);
        }


        /**
         * Resets every field and re-reads the instruction. Invokes record their target, and
         * allocation instructions record their type and keep call at -1. A monitor entry is looked
         * up against the enclosing class with methodName still null, and only after the lookup
         * does methodName become the enclosing method's name.
         */
        public void initialize(InstructionHandle instructionHandle, int index) {
            this.instructionHandle = instructionHandle;
            instruction = instructionHandle.getInstruction();
            call = -1;
            plan = null;
            fixedCallerPlan = null;
            surveyPlan = null;
            startOfCallLocal = -1;
            surveyInstrumented = false;
            prologueInstructionList = null;
            replacementInstructionList = null;
            epilogueInstructionList = null;
            exceptionHandlerInstructionList = null;
            instructionLength = instruction.getLength();
            prologueCodeLength = 0;
            epilogueCodeLength = 0;
            exceptionHandlerCodeLength = 0;
            replacementCodeLength = 0;
            exceptionLocalVariable = -1;
            finalCommitExecuted = false;

            opcode = null;

            className = null;
            methodName = null;
            signature = null;
            if (instruction instanceof InvokeInstruction) {
                invokeInstruction = (InvokeInstruction) instruction;
            }

            boolean computeCalleeInfo = true;
            String newMethodName = null;
            boolean resetMethodName = false;
            switch (getOpcode().opcode) {
                case Constants.INVOKESPECIAL:
                case Constants.INVOKESTATIC:
                case Constants.INVOKEVIRTUAL:
                case Constants.INVOKEINTERFACE:
                    FieldOrMethod fieldOrMethod = (FieldOrMethod) instruction;
                    className = fieldOrMethod.getClassName(pjc.cpg);
                    methodName = invokeInstruction.getMethodName(classInfo.constantPoolGen);
                    signature = invokeInstruction.getSignature(classInfo.constantPoolGen);
                    break;
                case Constants.NEW:
                    NEW newInstruction = (NEW)instruction;
                    ObjectType objectType = newInstruction.getLoadClassType(pjc.cpg);
                        className = objectType.getClassName();
                        computeCalleeInfo = false;
                    break;
                case Constants.NEWARRAY:
                    NEWARRAY newArray = (NEWARRAY)instruction;
                    Type newArrayType = newArray.getType();
                        className = newArrayType.toString();
                    // Single-dimension allocations record 1; MULTIANEWARRAY records its own count.
                    dimensions = 1;
                    computeCalleeInfo = false;
                    break;
                case Constants.ANEWARRAY:
                    ANEWARRAY anewArray = (ANEWARRAY)instruction;
                    Type anewArrayType = anewArray.getType(pjc.cpg);
                        className = anewArrayType.toString();
                    dimensions = 1;
                    computeCalleeInfo = false;
                    break;
                case Constants.MULTIANEWARRAY:
                    MULTIANEWARRAY multiArray = (MULTIANEWARRAY) instruction;
                    Type multiArrayType = multiArray.getType(pjc.cpg);
                        className = multiArrayType.toString();
                    dimensions = multiArray.getDimensions();
                    computeCalleeInfo = false;
                    break;
                case Constants.MONITORENTER:
                    // A monitor entry is looked up as a call to the enclosing method
                    className = methodInfo.getClassName();
                    newMethodName = methodInfo.methodName;
                    signature = methodInfo.signature;
                    resetMethodName = true;
                    break;
                default:
                    break;
            }

            qualifiedName = null;

            if (computeCalleeInfo) {
                call = instrumentedClassInstanceHandle.getCallee(methodInfo.method, className, methodName, signature);
                if (resetMethodName) {
                    methodName = newMethodName;
                }
            }
        }


        public void prepare() {
            // Plans are loaded only for instructions the ignore filter does not match.
            if (!isIgnored()) {
                loadInvokeInstrumentationPlans();
            }
        }


        public InvokePlan plan;

        public FixedCallerInvokeInstrumentationPlan fixedCallerPlan;

        public SurveyInvokeInstrumentationPlan surveyPlan;

        /**
         * Set once survey code has been queued for this site; later survey passes then return
         * early.
         */
        private boolean surveyInstrumented;

        /**
         * Prepends code to the prologue.
         * 
         * @param instructionList - code to be inserted
         */
        public void inject(InstructionList instructionList) {
            // The estimate covers every queued piece plus this one, the replacement and the
            // instruction itself when replaced, 2, 6 or 12 bytes for the exception local's store
            // and load depending on its slot, and 5 more for the jump around the handler. For
            // example, prologue 10, new code 8, epilogue 6, no handler and local -1 give 26, plus
            // 5 is 31, which must stay below codeLengthLimit once the method's current estimate is
            // added.
            int icodeLength = getCodeLength(instructionList);
            int ncodeLength = prologueCodeLength + icodeLength + epilogueCodeLength + exceptionHandlerCodeLength;
            if (replacementInstructionList != null) {
                ncodeLength += replacementCodeLength + instructionLength;
            }
            if (exceptionLocalVariable <= 3) {
                ncodeLength += 2;
            } else if (exceptionLocalVariable <= 0xFF) {
                ncodeLength += 6;
            } else {
                ncodeLength += 12;
            }

            if (verbose) {
                trace.log(TraceLevel.VERBOSE, this, "code_length_estimate", new Object[] { "prologue",
                        new Integer(prologueCodeLength), new Integer(icodeLength), "epilogue",
                        new Integer(epilogueCodeLength), "handler", new Integer(exceptionHandlerCodeLength),
                        "estimate", new Integer(ncodeLength + 5) });
            }

            if (ncodeLength + 5 + methodInfo.instrumentedCodeLength >= codeLengthLimit) {
                throw new ByteCodeLimitExceededException("codeLength");
            }

            // Unlike the three-list inject, this inserts at the front of the prologue, which is
            // how start-of-call clock stores end up first.
            if (instructionList != null) {
                getPrologueInstructionList().insert(instructionList);
            }
            prologueCodeLength += icodeLength;

            requiresCommit = true;
            methodInfo.requiresCommit = true;
        }

        public void inject(InstructionList beginning, InstructionList end, InstructionList exceptionHandler) {
            inject(beginning, end, exceptionHandler, null);
        }

        /**
         * Queues code around the instruction. Beginnings are appended to the prologue and
         * replacement code is appended, while endings and handler code are inserted before earlier
         * pieces, so the first code injected ends up outermost. The size check runs before
         * anything changes, so an overflow leaves the queues intact.
         */
        public void inject(InstructionList icodeBeginning, InstructionList icodeEnd, InstructionList icodeException,
                InstructionList icodeReplacement) {
            int beginningCodeLength = getCodeLength(icodeBeginning);
            int replacementCodeLength = getCodeLength(icodeReplacement);
            int betweenCodeLength = getCodeLength(icodeEnd);
            int exceptionCodeLength = getCodeLength(icodeException);

            int ncodeLength = prologueCodeLength + 
                    beginningCodeLength + 
                            epilogueCodeLength + betweenCodeLength + exceptionHandlerCodeLength + exceptionCodeLength;
            if (replacementInstructionList != null || icodeReplacement != null) {
                // A replacement adds its own length but removes the length of the instruction it
                // replaces.
                ncodeLength += this.replacementCodeLength + replacementCodeLength - instructionLength;
            }
            if (exceptionLocalVariable <= 3) {
                ncodeLength += 2;
            } else if (exceptionLocalVariable <= 0xFF) {
                ncodeLength += 6;
            } else {
                ncodeLength += 12;
            }

            if (verbose) {
                trace.log(TraceLevel.VERBOSE, this, "code_length_estimate", new Object[] { "prologue",
                        new Integer(prologueCodeLength), new Integer(beginningCodeLength), "epilogue",
                        new Integer(epilogueCodeLength), new Integer(betweenCodeLength), "handler",
                        new Integer(exceptionHandlerCodeLength), new Integer(exceptionCodeLength), "replacement",
                        new Integer(this.replacementCodeLength), new Integer(replacementCodeLength), "estimate",
                        new Integer(ncodeLength + 5) });
            }


            if (ncodeLength + 5 + methodInfo.instrumentedCodeLength >= codeLengthLimit) {
                throw new ByteCodeLimitExceededException("codeLength");
            }

            if (icodeBeginning != null) {
                getPrologueInstructionList().append(icodeBeginning);
            }
            prologueCodeLength += beginningCodeLength;

            if (icodeReplacement != null) {
                getReplacementInstructionList().append(icodeReplacement);
            }
            this.replacementCodeLength += replacementCodeLength;

            if (icodeEnd != null) {
                getEpilogueInstructionList().insert(icodeEnd);
            }
            epilogueCodeLength += betweenCodeLength;

            if (icodeException != null) {
                getExceptionHandlerInstructionList().insert(icodeException);
            }
            exceptionHandlerCodeLength += exceptionCodeLength;

            requiresCommit = true;
            methodInfo.requiresCommit = true;
        }

        /**
         * Splices the queued code once, in this order: prologue, replacement or the instruction
         * itself, epilogue, a jump over the handler, the handler, then a NOP target. The
         * instruction's handle becomes a NOP and the new list is appended after it, so branches
         * and handler ranges that point at the handle stay valid and now lead into the prologue.
         */
        public void finalCommit() {
            if (finalCommitExecuted || !requiresCommit) {
                return;
            }
            finalCommitExecuted = true;

            /*
             * Order of instructions: prologue, replacement or original instruction, epilogue, branch past the
             * exception handler, exception handler.
             */

            InstructionList sideInstructionList = new InstructionList();

            // Copy the prologue code into the sides
            if (prologueInstructionList != null) {
                sideInstructionList.append(prologueInstructionList);
            }

            // startCatchInstruction is the first handle of the replacement or of the copied
            // instruction. The site handler covers from there up to the handler, so the prologue
            // lies outside it.
            InstructionHandle startCatchInstruction;
            // Copy the replacement, or else the original instruction, into the sides
            if (replacementInstructionList != null) {
                startCatchInstruction = sideInstructionList.append(replacementInstructionList);
            } else {
                startCatchInstruction = sideInstructionList.append(instruction);
            }

            // Copy the epilogue code into the sides
            if (epilogueInstructionList != null) {
                sideInstructionList.append(epilogueInstructionList);
            }

            // Always create a branch past the exception handler.
            GOTO gotoAfterCatch = new GOTO(null);
            sideInstructionList.append(gotoAfterCatch);

            if (exceptionHandlerInstructionList != null) {
                // With an exception local, the throwable is saved, the handler code runs, and the
                // same throwable is rethrown.
                if (exceptionLocalVariable >= 0) {
                    InstructionHandle startCatch = sideInstructionList.append(new ASTORE(exceptionLocalVariable));

                    // Copy the exceptionHandler code into the sides
                    sideInstructionList.append(exceptionHandlerInstructionList);

                    // Rethrow the stored exception
                    sideInstructionList.append(new ALOAD(exceptionLocalVariable));
                    sideInstructionList.append(new ATHROW());

                    // Add an exception handler
                    insertExceptionHandler(startCatchInstruction, startCatch, startCatch, null);
                } else if (exceptionHandlerInstructionList != null && exceptionHandlerInstructionList.size() > 0) {
                    InstructionHandle startCatch = sideInstructionList.append(exceptionHandlerInstructionList);
                    sideInstructionList.append(new NOP());
                    sideInstructionList.append(new ATHROW());

                    // Add an exception handler
                    insertExceptionHandler(startCatchInstruction, startCatch, startCatch, null);
                }
            }

            // The GOTO lands on the closing NOP, the last handle of the spliced list.
            gotoAfterCatch.setTarget(sideInstructionList.append(new NOP()));

            InstructionHandle sideInstructionListFirstHandle;

            // Capture the original handle. We'll use it in the exception handler table repair
            sideInstructionListFirstHandle = instructionHandle;

            // Change the original instruction to NOP
            instructionHandle.setInstruction(new NOP());

            // next is the closing NOP. Once the list is appended after the instruction's handle,
            // handlers whose exclusive end was that handle are moved to it.
            InstructionHandle next = sideInstructionList.getEnd();

            // Insert the instruction list into the original instruction list
            methodInfo.instructionList.append(instructionHandle, sideInstructionList);

            // Fix the exception handlers
            adjustExceptionHandlers(sideInstructionListFirstHandle, next);

            // Fix the code length
            int codeLengthAdjustment =
                    5 + prologueCodeLength + replacementCodeLength + epilogueCodeLength + exceptionHandlerCodeLength;
            // Uses the same exception local allowance as the estimates: 2 bytes up to slot 3, 6 up
            // to 255, otherwise 12.
            if (exceptionLocalVariable <= 3) {
                codeLengthAdjustment += 2;
            } else if (exceptionLocalVariable <= 0xFF) {
                codeLengthAdjustment += 6;
            } else {
                codeLengthAdjustment += 12;
            }
            // If the instruction was replaced, we have to subtract its length to prevent counting it twice
            if (replacementCodeLength > 0) {
                codeLengthAdjustment -= instruction.getLength() - 1;
            }

            // Both the method's code length and its running estimate grow, so later size checks
            // for the method include this site.
            methodInfo.codeLength += codeLengthAdjustment;
            methodInfo.instrumentedCodeLength += codeLengthAdjustment;
        }

        /**
         * Each queue is created on first use and stays null for pieces that were never injected.
         */
        protected InstructionList getPrologueInstructionList() {
            if (prologueInstructionList == null) {
                prologueInstructionList = new InstructionList();
            }
            return prologueInstructionList;
        }

        protected InstructionList getReplacementInstructionList() {
            if (replacementInstructionList == null) {
                replacementInstructionList = new InstructionList();
            }
            return replacementInstructionList;
        }

        protected InstructionList getEpilogueInstructionList() {
            if (epilogueInstructionList == null) {
                epilogueInstructionList = new InstructionList();
            }
            return epilogueInstructionList;
        }

        protected InstructionList getExceptionHandlerInstructionList() {
            if (exceptionHandlerInstructionList == null) {
                exceptionHandlerInstructionList = new InstructionList();
            }
            return exceptionHandlerInstructionList;
        }

        @Override
        public int getMethodIndex() {
            return methodInfo.method;
        }

        @Override
        public CodeBuilder getPrologueCodeBuilder() {
            if (prologue == null) {
                prologue = new InstructionListAdapter();
            }
            return prologue;
        }

        @Override
        public CodeBuilder getReplacementCodeBuilder() {
            if (replacement == null) {
                replacement = new InstructionListAdapter();
            }
            return replacement;
        }

        @Override
        public CodeBuilder getEpilogueCodeBuilder() {
            if (epilogue == null) {
                epilogue = new InstructionListAdapter();
            }
            return epilogue;
        }

        @Override
        public CodeBuilder getExceptionHandlerCodeBuilder() {
            if (exceptionHandler == null)
                exceptionHandler = new InstructionListAdapter();
            return exceptionHandler;
        }

        @Override
        public int getExceptionLocalVariable() {
            // Shares the method's exception local. Once it has been requested, finalCommit uses
            // the save-and-rethrow handler form for this site.
            exceptionLocalVariable = methodInfo.getExceptionLocalVariable();
            return exceptionLocalVariable;
        }

        @Override
        public void commit() {
            // Injects whatever the adapters hold, with null adapters contributing nothing, and
            // drops them even when the size check throws.
            try {
                inject(prologue, epilogue, exceptionHandler, replacement);
            } finally {
                prologue = null;
                epilogue = null;
                replacement = null;
                exceptionHandler = null;
            }
        }


        public boolean isAssignableTo(String to) {
            // Asks the context for the class handle of this instruction's class; unknown classes
            // are treated as not assignable.
            ClassInstanceHandle classInstanceHandle = instrumenterContext.getClassInstanceHandle(className);
            if (classInstanceHandle == null) {
                return false;
            }
            return classInstanceHandle.isAssignableTo(to);
        }

        public Opcode getOpcode() {
            if (opcode == null) {
                opcode = classInfo.toOpcode(instruction);
            }
            return opcode;
        }

        public String getClassName() {
            return className;
        }

		/**
		 * @see com.sydalia.javaperf.instrument.InstructionInstrumenterContext#getDimensions()
		 */
		public int getDimensions() {
			return this.dimensions;
		}

		/**
		 * @see com.sydalia.javaperf.instrument.InstructionInstrumenterContext#getMethodName()
		 */
		public String getMethodName() {
			return this.methodName;
		}

		/**
		 * @see com.sydalia.javaperf.instrument.InstructionInstrumenterContext#getSignature()
		 */
		public String getSignature() {
			return this.signature;
		}

		/**
		 * @see com.sydalia.javaperf.instrument.InstructionInstrumenterContext#matches(java.lang.String,
		 *      java.lang.String, java.lang.String)
		 */
		public boolean matches(String className, String name, String signature) {
			// Null arguments match anything, so matches(null, "run", null) accepts any call named
			// run.
			if (className != null && !className.equals(getClassName()))
				return false;
			if (name != null && !name.equals(getMethodName()))
				return false;
			if (signature != null && !signature.equals(getSignature()))
				return false;
			return true;
		}

		/**
		 * @see com.sydalia.javaperf.instrument.InstructionInstrumenterContext#getQualifiedMethodName()
		 */
		public String getQualifiedMethodName() {
			// Built once; for example, java.lang.String.length()I.
			if (qualifiedName == null) {
				StringBuffer buffer = new StringBuffer();
				buffer.append(className).append(".").append(methodName).append(signature);
				qualifiedName = buffer.toString();
			}
			return qualifiedName;
		}

		/**
		 * @see com.sydalia.javaperf.instrument.InstructionInstrumenterContext#loadInvokeInstrumentationPlans()
		 */
		public boolean loadInvokeInstrumentationPlans() {
			// Loads the invoke plan for this call site and its enabled fixed-caller and survey
			// plans, and returns true when at least one is present. Call sites unknown to the
			// class handle, or in methods without a plan, get none.
			if (call < 0)
				return false;

			MethodPlan methodPlan = methodInfo.plan;
			if (methodPlan == null)
				return false;

			plan = methodPlan.getInvokePlan(this.className, this.methodName, this.signature, false);
			if (plan == null)
				return false;
			boolean result = false;
			fixedCallerPlan = (FixedCallerInvokeInstrumentationPlan) getInvokeInstrumentationPlan(
					class$com$precise$javaperf$instrument$planner$FixedCallerInvokeInstrumentationPlan == null ? class$com$precise$javaperf$instrument$planner$FixedCallerInvokeInstrumentationPlan = class$(
							"com.sydalia.javaperf.instrument.planner.FixedCallerInvokeInstrumentationPlan")
							: class$com$precise$javaperf$instrument$planner$FixedCallerInvokeInstrumentationPlan);
			result = result || fixedCallerPlan != null;

			surveyPlan = (SurveyInvokeInstrumentationPlan) getInvokeInstrumentationPlan(
					class$com$precise$javaperf$instrument$planner$SurveyInvokeInstrumentationPlan == null ? class$com$precise$javaperf$instrument$planner$SurveyInvokeInstrumentationPlan = class$(
							"com.sydalia.javaperf.instrument.planner.SurveyInvokeInstrumentationPlan")
							: class$com$precise$javaperf$instrument$planner$SurveyInvokeInstrumentationPlan);
			result = result || surveyPlan != null;

			return result;
		}

		private InvokeInstrumentationPlan getInvokeInstrumentationPlan(Class invokePlanClass) {
			// Disabled plans are treated as absent.
			InvokeInstrumentationPlan invokePlan = plan.getInvokeInstrumentationPlan(invokePlanClass);
			if (invokePlan != null && invokePlan.isEnabled())
				return invokePlan;
			return null;
		}

		/**
		 * @see com.sydalia.javaperf.instrument.InstructionInstrumenterContext#isIgnored()
		 */
		public boolean isIgnored() {
			return instrumenterContext.getIgnoreFilter().matches(classInfo.className, methodInfo.methodName,
					methodInfo.signature, className, methodName, signature, instrumenterContext);
		}

		/**
		 * @see com.sydalia.javaperf.instrument.InstructionInstrumenterContext#isSurveyEnabled()
		 */
		public boolean isSurveyEnabled() {
			// True when the site's survey plan counts or times calls.
			if (surveyPlan == null)
				return false;

			return surveyPlan.isInvocationCounterEnabled(plan) || surveyPlan.isExecutionTimerEnabled(plan);
		}

		/**
		 * @see com.sydalia.javaperf.instrument.InstructionInstrumenterContext#isCorrelationEnabled()
		 */
		public boolean isCorrelationEnabled() {
			return methodInfo.isCorrelationEnabled();
		}

		private boolean isReflectionCall() {
			// Recognizes the three reflective forms that instrumentSurveyCall wraps, by exact
			// class, name and descriptor.
			if ("java.lang.Class".equals(className) && "newInstance".equals(methodName)
					&& "()Ljava/lang/Object;".equals(signature))
				return true;
			if ("java.lang.reflect.Constructor".equals(className) && "newInstance".equals(methodName)
					&& "([Ljava/lang/Object;)Ljava/lang/Object;".equals(signature))
				return true;
			if ("java.lang.reflect.Method".equals(className) && "invoke".equals(methodName)
					&& "(Ljava/lang/Object;[Ljava/lang/Object;)Ljava/lang/Object;".equals(signature))
				return true;
			return false;
		}

		/**
		 * @see com.sydalia.javaperf.instrument.InstructionInstrumenterContext#isInvocationCounterEnabled()
		 */
		public boolean isInvocationCounterEnabled() {
			if (surveyPlan == null)
				return false;

			return surveyPlan.isInvocationCounterEnabled(plan);
		}

		/**
		 * @see com.sydalia.javaperf.instrument.InstructionInstrumenterContext#isExecutionTimerEnabled()
		 */
		public boolean isExecutionTimerEnabled() {
			if (surveyPlan == null)
				return false;

			return surveyPlan.isExecutionTimerEnabled(plan);
		}

		/**
		 * @see com.sydalia.javaperf.instrument.InstructionInstrumenterContext#isDataCollectionEnabled()
		 */
		public boolean isDataCollectionEnabled() {
			return methodInfo.isDataCollectionEnabled();
		}

		/**
		 * @see com.sydalia.javaperf.instrument.InstructionInstrumenterContext#isConditionalLoggingEnabled()
		 */
		public boolean isConditionalLoggingEnabled() {
			return NGInstrumentationEngine.this.isConditionalLoggingEnabled();
		}

		/**
		 * @see com.sydalia.javaperf.instrument.InstructionInstrumenterContext#isOverInstrumentationProtectionEnabled()
		 */
		public boolean isOverInstrumentationProtectionEnabled() {
			return NGInstrumentationEngine.this.isOverInstrumentationProtectionEnabled();
		}

		/**
		 * @see com.sydalia.javaperf.instrument.InstructionInstrumenterContext#getCalleeIndex()
		 */
		public int getCalleeIndex() {
			return call;
		}

		/**
		 * @see com.sydalia.javaperf.instrument.InstructionInstrumenterContext#getCallCorrelationLocalVariable()
		 */
		public int getCallCorrelationLocalVariable() {
			return NGInstrumentationEngine.this.getCallCorrelationLocalVariable();
		}

		/**
		 * @see com.sydalia.javaperf.instrument.InstructionInstrumenterContext#isSurveyInstrumented()
		 */
		public boolean isSurveyInstrumented() {
			return surveyInstrumented;
		}

		/**
		 * @see com.sydalia.javaperf.instrument.InstructionInstrumenterContext#setSurveyInstrumented()
		 */
		public void setSurveyInstrumented() {
			NGInstrumentationEngine.this.markMethodModified(
					new SurveyCaller(NGInstrumentationEngine.this.instructionInfo.call));
			surveyInstrumented = true;
		}

		/**
		 * @see com.sydalia.javaperf.instrument.InstructionInstrumenterContext#setCallCorrelationCallField(com.sydalia.javaperf.instrument.CodeBuilder)
		 */
		public void setCallCorrelationCallField(CodeBuilder codeBuilder) {
			// Emits correlation.call = index when correlation is on; reflective sites write -1
			// instead of their index.
			if (isCorrelationEnabled()) {
				codeBuilder.aload(getCallCorrelationLocalVariable());
				codeBuilder.push(isReflectionCall() ? -1 : call);
				codeBuilder.putfield("com.sydalia.javaperf.runtime.CallCorrelation", "call", "I");
			}
		}

		/**
		 * @see com.sydalia.javaperf.instrument.InstructionInstrumenterContext#setCallCorrelationCallField(org.apache.bcel.generic.InstructionList)
		 */
		public void setCallCorrelationCallField(InstructionList instructionList) {
			if (isCorrelationEnabled()) {
				instructionList.append(new ALOAD(getCallCorrelationLocalVariable()));
				instructionList.append(pushIntConstant(isReflectionCall() ? -1 : call));
				instructionList.append(new PUTFIELD(addFieldref("com.sydalia.javaperf.runtime.CallCorrelation", "call",
						"I")));
			}
		}

		/**
		 * @see com.sydalia.javaperf.instrument.InstructionInstrumenterContext#getConditionalsLocalVariable()
		 */
		public int getConditionalsLocalVariable() {
			return conditionalsLocal();
		}

		/**
		 * @see com.sydalia.javaperf.instrument.InstructionInstrumenterContext#getConditionalBaseOffset()
		 */
		public int getConditionalBaseOffset() {
			return getCallerConditionalBaseOffset();
		}

		/**
		 * @see com.sydalia.javaperf.instrument.InstructionInstrumenterContext#getConditionalRelativeOffset(com.sydalia.javaperf.runtime.CallerConditionalType)
		 */
		public int getConditionalRelativeOffset(CallerConditionalType type) {
			return getCallerConditionalRelativeOffset(type);
		}

		/**
		 * @see com.sydalia.javaperf.instrument.InstructionInstrumenterContext#getAccumulatorsLocalVariable()
		 */
		public int getAccumulatorsLocalVariable() {
			return accumulatorsLocal();
		}

		/**
		 * @see com.sydalia.javaperf.instrument.InstructionInstrumenterContext#getAccumulatorBaseOffset()
		 */
		public int getAccumulatorBaseOffset() {
			return getCallerAccumulatorBaseOffset();
		}

		/**
		 * @see com.sydalia.javaperf.instrument.InstructionInstrumenterContext#getAccumulatorRelativeOffset(com.sydalia.javaperf.runtime.CallerAccumulatorType)
		 */
		public int getAccumulatorRelativeOffset(CallerAccumulatorType type) {
			return getCallerAccumulatorRelativeOffset(type);
		}

		/**
		 * @see com.sydalia.javaperf.instrument.InstructionInstrumenterContext#getMetricsClassHandleFieldref()
		 */
		public int getMetricsClassHandleFieldref() {
			// Queues the init check in the method prologue before handing out the fieldref, so
			// code using it runs after that check.
			addInitMethod();
			return NGInstrumentationEngine.this.metricsClassHandleFieldref();
		}

		/**
		 * @see com.sydalia.javaperf.instrument.InstructionInstrumenterContext#getArgumentCount()
		 */
		public int getArgumentCount() {
			return TypeUtilities.getArgumentCount(signature);
		}

		/**
		 * @see com.sydalia.javaperf.instrument.InstructionInstrumenterContext#getArgumentTypes()
		 */
		public String[] getArgumentTypes() {
			return TypeUtilities.getArgumentTypes(signature);
		}

		/**
		 * @see com.sydalia.javaperf.instrument.InstructionInstrumenterContext#storeArguments(com.sydalia.javaperf.instrument.CodeBuilder)
		 */
		public int[] storeArguments(CodeBuilder codeBuilder) {
			// Pops the call's operands into new locals, last argument first because it is on top.
			// Entry 0 stands for the receiver: non-static invokes force its type to Object, and
			// null entries are skipped. For a virtual foo(int, long), the stack [receiver, i, l]
			// is stored as l, then i, then receiver.
			int result = getArgumentCount();
			int[] locals = new int[result + 1];
			String[] types = getArgumentTypes();
			if (!(invokeInstruction instanceof INVOKESTATIC))
				types[0] = "Ljava/lang/Object;";
			for (int i = result; i >= 0; i--) {
				if (types[i] == null)
					continue;
				int local;
				char c = types[i].charAt(0);
				switch (c) {
				case 'I':
				case 'B':
				case 'C':
				case 'S':
					local = methodInfo.methodGen.addLocalVariable("argument" + i, Type.INT, null, null).getIndex();
					codeBuilder.istore(local);
					break;
				case 'F':
					local = methodInfo.methodGen.addLocalVariable("argument" + i, Type.FLOAT, null, null).getIndex();
					codeBuilder.fstore(local);
					break;
				case 'J':
					local = methodInfo.methodGen.addLocalVariable("argument" + i, Type.LONG, null, null).getIndex();
					codeBuilder.lstore(local);
					break;
				case 'D':
					local = methodInfo.methodGen.addLocalVariable("argument" + i, Type.DOUBLE, null, null).getIndex();
					codeBuilder.dstore(local);
					break;
				default:
					local = methodInfo.methodGen.addLocalVariable("argument" + i, Type.OBJECT, null, null).getIndex();
					codeBuilder.astore(local);
				}
				locals[i] = local;
			}
			return locals;
		}

		/**
		 * @see com.sydalia.javaperf.instrument.InstructionInstrumenterContext#loadArguments(int[],
		 *      com.sydalia.javaperf.instrument.CodeBuilder)
		 */
		public void loadArguments(int[] locals, CodeBuilder codeBuilder) {
			// Pushes the stored values back in order 0 to count, rebuilding the operand stack that
			// storeArguments consumed.
			int result = getArgumentCount();
			String[] types = getArgumentTypes();
			if (!(invokeInstruction instanceof INVOKESTATIC))
				types[0] = "Ljava/lang/Object;";
			for (int i = 0; i <= result; i++) {
				if (types[i] == null)
					continue;
				char c = types[i].charAt(0);
				switch (c) {
				case 'I':
				case 'B':
				case 'C':
				case 'S':
					codeBuilder.iload(locals[i]);
					break;
				case 'J':
					codeBuilder.lload(locals[i]);
					break;
				case 'F':
					codeBuilder.fload(locals[i]);
					break;
				case 'D':
					codeBuilder.dload(locals[i]);
					break;
				case '[':
				case 'L':
					codeBuilder.aload(locals[i]);
					break;
				}
			}
		}
    }
	// Lazily resolved plan classes, looked up through class$(String)
	static Class class$com$precise$javaperf$instrument$planner$CalleeMethodInstrumentationPlan;
	static Class class$com$precise$javaperf$instrument$planner$CaptureArgumentMethodInstrumentationPlan;
	static Class class$com$precise$javaperf$instrument$planner$SurveyMethodInstrumentationPlan;
	static Class class$com$precise$javaperf$instrument$planner$FixedCallerMethodInstrumentationPlan;
	static Class class$com$precise$javaperf$instrument$planner$FixedCallerInvokeInstrumentationPlan;
	static Class class$com$precise$javaperf$instrument$planner$SurveyInvokeInstrumentationPlan;

	/**
	 * Per-method state: the handles of returns and of call and monitor instructions found by
	 * prepare, and the queued prologue, epilogue and handler code with their lengths. It also
	 * holds lazily allocated locals (-1 until used), the plans, and the handler list, kept with
	 * exclusive ends until finalCommit.
	 */
	protected final class MethodInfo implements MethodInstrumenterContext {
		public MethodGen methodGen;
		public String methodName;
		public String signature;
		public InstructionList instructionList;
		/**
		 * Every return instruction; finalCommit puts a copy of the epilogue before each one.
		 */
		public final List returnInstructionHandleList = new LinkedList();
		/**
		 * Invokes, monitor entries and exits, and the monitor entry added for a synchronized
		 * method; instrumentMethod visits each.
		 */
		public final List targetInstructionHandleList = new LinkedList();
		/**
		 * Maps each monitor entry handle to its ordinal: 1, 2, ... in code order, and 0 for the
		 * entry added for a synchronized method.
		 */
		public final Map ordinals = new HashMap();
		private InstructionList prologueInstructionList;
		private InstructionList epilogueInstructionList;
		private InstructionList exceptionHandlerInstructionList;
		/**
		 * Byte length of the method code, grown by branch rewrites, the synchronized prologue and
		 * each committed site.
		 */
		private int codeLength;
		private int prologueCodeLength;
		private int epilogueCodeLength;
		private int exceptionHandlerCodeLength;
		private int returnInstructionCount;
		/**
		 * Running estimate of the instrumented length, checked against codeLengthLimit.
		 */
		private int instrumentedCodeLength;
		private List instructionInfoList = new LinkedList();
		private int startLocal;
		private int accumulatorsLocal;
		private int conditionalsLocal;
		private int callCorrelationLocal;
		private int methodLoggingConditionalLocal;
		private int callLoggingConditionalLocal;
		private int startOfCallLocal;
		private int reflectionTargetLocal;
		private int reflectionObjectLocal;
		private int reflectionArgumentsLocal;
		private int reflectionClosureLocal;
		private int returnLocalVariable;
		private int monitorEnterStartLocal;
		private boolean surveyInstrumented;
		private InstructionListAdapter prologue;
		private InstructionListAdapter epilogue;
		private InstructionListAdapter exceptionHandler;
		/**
		 * Index of the method in the class handle; -1 when the handle does not know it.
		 */
		public int method;
		/**
		 * Instrumentations recorded for the method: loaded from the class handle and extended by
		 * markMethodModified.
		 */
		public InstrumentationSet instrumentationSet;
		public MethodPlan plan;
		public CalleeMethodInstrumentationPlan calleePlan;
		public CaptureArgumentMethodInstrumentationPlan captureArgumentPlan;
		public SurveyMethodInstrumentationPlan surveyPlan;
		public FixedCallerMethodInstrumentationPlan fixedCallerPlan;
		private int exceptionLocalVariable = -1;
		private Map invokeInfos = new HashMap();
		private boolean loadedMethodInstrumentationPlans;
		private boolean finalCommitExecuted;
		private boolean requiresCommit;
		private boolean initCalled;
		/**
		 * Working copy of the exception handlers, with exclusive end handles.
		 */
		private ArrayList handlers;

		MethodInfo() {
		}

		MethodInfo(MethodGen mg) {
			initialize(mg);
		}

		public void initialize(MethodGen mg) {
			// Clears the previous method's state and looks the method up in the class handle.
			clear();
			this.methodGen = mg;
			this.methodName = mg.getName();
			this.signature = mg.getSignature();
			this.method = instrumentedClassInstanceHandle.getMethod(methodName, signature);
		}

		private void clear() {
			this.method = -1;
			this.plan = null;
			this.calleePlan = null;
			this.captureArgumentPlan = null;
			this.surveyPlan = null;
			this.fixedCallerPlan = null;
			this.methodGen = null;
			this.methodName = null;
			this.signature = null;
			this.prologueInstructionList = null;
			this.epilogueInstructionList = null;
			this.exceptionHandlerInstructionList = null;
			this.returnInstructionHandleList.clear();
			this.targetInstructionHandleList.clear();
			this.ordinals.clear();
			this.accumulatorsLocal = -1;
			this.conditionalsLocal = -1;
			this.methodLoggingConditionalLocal = -1;
			this.callLoggingConditionalLocal = -1;
			this.startLocal = -1;
			this.reflectionClosureLocal = -1;
			this.reflectionTargetLocal = -1;
			this.reflectionObjectLocal = -1;
			this.reflectionArgumentsLocal = -1;
			this.returnLocalVariable = -1;
			this.callCorrelationLocal = -1;
			this.initCalled = false;
			this.instrumentationSet = null;
			this.startOfCallLocal = -1;
			this.codeLength = 0;
			this.prologueCodeLength = 0;
			this.epilogueCodeLength = 0;
			this.exceptionHandlerCodeLength = 0;
			this.returnInstructionCount = 0;
			this.instrumentedCodeLength = 0;
			this.prologue = null;
			this.epilogue = null;
			this.exceptionHandler = null;
			this.exceptionLocalVariable = -1;
			this.invokeInfos.clear();
			this.instructionInfoList.clear();
			this.loadedMethodInstrumentationPlans = false;
			this.finalCommitExecuted = false;
			this.requiresCommit = false;
			this.surveyInstrumented = false;
			this.monitorEnterStartLocal = -1;
		}

		public boolean matches(String methodName) {
			return methodName.equals(this.methodName);
		}

		public boolean matches(String methodName, String signature) {
			// A null signature matches any overload.
			return methodName.equals(this.methodName) && (signature == null || signature.equals(this.signature));
		}

		public boolean loadMethodInstrumentationPlans() {
			// Loads the method plan, its enabled sub-plans and the method's existing
			// instrumentation set. Returns true when any of the four plans is present; unknown
			// methods and methods without a plan return false.
			if (method < 0) {
				return false;
			}

			instrumentationSet = instrumentedClassInstanceHandle.getInstrumentationSet(method);

			plan = classInfo.plan.getMethodPlan(methodName, signature);
			if (plan == null) {
				return false;
			}

			boolean result = false;
			calleePlan = (CalleeMethodInstrumentationPlan) getMethodInstrumentationPlan(
					class$com$precise$javaperf$instrument$planner$CalleeMethodInstrumentationPlan == null ? class$com$precise$javaperf$instrument$planner$CalleeMethodInstrumentationPlan = class$(
							"com.sydalia.javaperf.instrument.planner.CalleeMethodInstrumentationPlan")
							: class$com$precise$javaperf$instrument$planner$CalleeMethodInstrumentationPlan);

			result = result || calleePlan != null;

			captureArgumentPlan = (CaptureArgumentMethodInstrumentationPlan) getMethodInstrumentationPlan(
					class$com$precise$javaperf$instrument$planner$CaptureArgumentMethodInstrumentationPlan == null ? class$com$precise$javaperf$instrument$planner$CaptureArgumentMethodInstrumentationPlan = class$(
							"com.sydalia.javaperf.instrument.planner.CaptureArgumentMethodInstrumentationPlan")
							: class$com$precise$javaperf$instrument$planner$CaptureArgumentMethodInstrumentationPlan);

			result = result || captureArgumentPlan != null;

			surveyPlan = (SurveyMethodInstrumentationPlan) getMethodInstrumentationPlan(
					class$com$precise$javaperf$instrument$planner$SurveyMethodInstrumentationPlan == null ? class$com$precise$javaperf$instrument$planner$SurveyMethodInstrumentationPlan = class$(
							"com.sydalia.javaperf.instrument.planner.SurveyMethodInstrumentationPlan")
							: class$com$precise$javaperf$instrument$planner$SurveyMethodInstrumentationPlan);

			result = result || surveyPlan != null;

			fixedCallerPlan = (FixedCallerMethodInstrumentationPlan) getMethodInstrumentationPlan(
					class$com$precise$javaperf$instrument$planner$FixedCallerMethodInstrumentationPlan == null ? class$com$precise$javaperf$instrument$planner$FixedCallerMethodInstrumentationPlan = class$(
							"com.sydalia.javaperf.instrument.planner.FixedCallerMethodInstrumentationPlan")
							: class$com$precise$javaperf$instrument$planner$FixedCallerMethodInstrumentationPlan);

			result = result || fixedCallerPlan != null;

			return result;
		}
        public final Map ordinalToName = new HashMap();
                
        private boolean jikesOptimized;
        
        private MethodInstrumentationPlan getMethodInstrumentationPlan(final Class type) {
            final MethodInstrumentationPlan candidate = this.plan.getMethodInstrumentationPlan(type);
            if (null != candidate && 
                candidate.isEnabled()) {
                return candidate;
            }
            
            return null;
        }
        
        private boolean verify(final CodeExceptionGen exceptionHandlerGen) {
            // <strict> and <loose> both run the two checks; any other setting skips verification.
            int level = 0;
            
            if ("<loose>".equals(NGInstrumentationEngine.verifier)) {
               level = 1;
            } else if ("<strict>".equals(NGInstrumentationEngine.verifier)) {
               level = 2;
            }
            
            if (level >= 1 && !verifyStartLessThanEnd(exceptionHandlerGen)) {
                return false;
            }
            
            if (level >= 1 && !verifyJikesOptimization(exceptionHandlerGen)) {
                return false;
            }
            
            return true;
        }
        
        private boolean verifyStartLessThanEnd(final CodeExceptionGen exceptionHandlerGen) {
            // Rejects a handler whose start lies after its end.
            if (exceptionHandlerGen.getStartPC().getPosition() > exceptionHandlerGen.getEndPC().getPosition()) {
                NGInstrumentationEngine.trace.log(TraceLevel.WARNING, this, "verifier.exception.handler.invalid StartPC > EndPC", new Object[] {NGInstrumentationEngine.this.classInfo.className, this.methodGen.getName(), this.methodGen.getSignature(), "start.gt.end", "start", new Integer(exceptionHandlerGen.getStartPC().getPosition()), "end", new Integer(exceptionHandlerGen.getEndPC().getPosition()), "handler", new Integer(exceptionHandlerGen.getHandlerPC().getPosition())});
                return false;
            }
            
            return true;
        }
        
        private boolean verifyJikesOptimization(final CodeExceptionGen exceptionHandlerGen) {
            // Only handlers placed before the code they protect are examined. If that code starts
            // with a JSR, ignoreJikes rejects the method. Otherwise a range of one instruction
            // flags the method, a flag that adjustExceptionHandlers checks.
            if (exceptionHandlerGen.getStartPC().getPosition() <= exceptionHandlerGen.getHandlerPC().getPosition()) {
                return true;
            }

            final Instruction instruction = exceptionHandlerGen.getStartPC().getInstruction();
            if (instruction instanceof JSR || instruction instanceof JSR_W) {
                
                if (NGInstrumentationEngine.ignoreJikes) {
                    NGInstrumentationEngine.trace.log(TraceLevel.WARNING, this, "verifier.exception.handler.invalid Instruction is JSR", new Object[] {NGInstrumentationEngine.this.classInfo.className, this.methodGen.getName(), this.methodGen.getSignature(), "jikes.optimization"});
                    return false;
                } else if (exceptionHandlerGen.getEndPC().getPosition() == exceptionHandlerGen.getStartPC().getPosition()) {
                    if (NGInstrumentationEngine.verbose) {
                        NGInstrumentationEngine.trace.log(TraceLevel.VERBOSE, new StringBuffer().append("Found jikes like optimization in ").append(NGInstrumentationEngine.this.classInfo.className).append(".").append(this.methodGen.getName()).toString());
                    }

                    setJikesOptimized(true);
                }
            }
            
            return true;
        }
        
        public boolean isJikesOptimized() {
            return this.jikesOptimized;
        }
        
        public void setJikesOptimized(final boolean flag) {
            this.jikesOptimized = flag;
        }
        
        private String decodeInstructionOperand(final Instruction instruction) {
            // Names the object a monitor entry locks, from the instruction that produced it. A
            // field access gives FIELD_ plus the field name, an invoke returning an object gives
            // TYPE_ plus the return class with slashes as underscores, an invoke returning a
            // primitive gives its class name, and anything else gives TYPE_java_lang_Object. For
            // example, a call with descriptor ()Ljava/util/List; gives TYPE_java_util_List.
            String clazz = "java_lang_Object";
            String method = "synchronized";
            String sig    = "java.lang.Object";
            String objectName = new StringBuffer().append("TYPE_").append(clazz).toString();
            
            if (instruction instanceof FieldOrMethod) {
                final FieldOrMethod fieldOrMethod = (FieldOrMethod) instruction;
                final ConstantPoolGen constantPoolGen = NGInstrumentationEngine.this.getConstantPoolGen();
                                                                
                method = fieldOrMethod.getName(constantPoolGen);
                clazz  = fieldOrMethod.getClassName(constantPoolGen);
                sig    = fieldOrMethod.getSignature(constantPoolGen);
                                                                
                if (instruction instanceof InvokeInstruction) {
                    final int start = sig.indexOf(")L");
                    
                    if (-1 == start) {
                        objectName = clazz;
                    } else {
                        sig = sig.substring(start + 2);
                        final int end = sig.indexOf(";");
                        
                        if (-1 != end) {
                            sig = sig.substring(0, end);
                        }
                        
                        objectName = new StringBuffer().append("TYPE_").append(sig.replace('/','_')).toString();
                    }
                } else {
                    objectName = new StringBuffer().append("FIELD_").append(method).toString();
                }
            }
            
            return objectName;
        }

	/**
	 * Readies the method for instrumentation. It verifies and copies the handlers, walks the code
	 * once to record returns, call and monitor sites and the code length, rewrites conditional
	 * branches, loads the plans, and turns an instance synchronized method into explicit monitor
	 * code. Returns false only when a handler fails verification.
	 */
	public boolean prepare() {
            // Any exception handler failing verification aborts preparation; the others get an exclusive end.
            final CodeExceptionGen[] original = this.methodGen.getExceptionHandlers();
            
            this.handlers = new ArrayList();
            
            for (int i = 0; i < original.length; i++) {
                if (!verify(original[i])) {
                    return false;
                } else {
                    // Ends become exclusive, the handle after the last protected one, for the rest
                    // of the run; finalCommit converts them back with getPrev. A handler ending at
                    // the last instruction has no next handle and fails the assertion.
                    final InstructionHandle exclusive = original[i].getEndPC().getNext();
                    assertTrue(null != exclusive);
                    original[i].setEndPC(exclusive);
                    handlers.add(original[i]);
                }
            }
                                    
            this.codeLength = 0;
            this.instructionList = this.methodGen.getInstructionList();
            if (null != this.instructionList) {
                int monitorEnterOrdinal = 1;
                final Iterator instructionIterator = this.instructionList.iterator();
                int instructionCount = 0;
                final List instStack = new LinkedList();
                while (instructionIterator.hasNext()) {
                    final InstructionHandle instructionHandle = (InstructionHandle) instructionIterator.next();
                    final Instruction instruction = instructionHandle.getInstruction();
                    instStack.add(instruction);
                    this.codeLength += instruction.getLength();
                    
                    if (instruction instanceof ReturnInstruction) {
                        this.returnInstructionHandleList.add(instructionHandle);
                    } else if (instruction instanceof InvokeInstruction) {
			this.targetInstructionHandleList.add(instructionHandle);
                    } else if (instruction instanceof MONITORENTER) {
                        this.targetInstructionHandleList.add(instructionHandle);
                        // The instruction three before the monitor entry names the lock. For
                        // aload_0, getfield lock, dup, astore_1, monitorenter it is the getfield,
                        // giving FIELD_lock.
                        final int listItem = instructionCount - 3;

                        this.ordinals.put(instructionHandle, new Integer(monitorEnterOrdinal++));

                        final Instruction myInst = (Instruction)instStack.get(listItem);
                        final String objectName = decodeInstructionOperand(myInst);

                        this.ordinalToName.put(instructionHandle, objectName);
                    } else if (instruction instanceof MONITOREXIT) {
			this.targetInstructionHandleList.add(instructionHandle);
                    } else if (NGInstrumentationEngine.fixUpBranches && instruction instanceof IfInstruction) {
                        final IfInstruction ifInstruction = (IfInstruction) instruction;
                        boolean fix = false;
                        final InstructionHandle target = ifInstruction.getTarget();
                        final InstructionHandle nextInstruction = instructionHandle.getNext();
                        final InstructionHandle afterNextInstruction = (null != nextInstruction) ? nextInstruction.getNext() : null;

                        if (null != target &&
                            target.getPosition() < instructionHandle.getPosition()) {
                            // Branch backward always require fix up.
                            fix = true;
                        } else if (null != nextInstruction && nextInstruction.getInstruction() instanceof GotoInstruction) {
                            // We apply a valid idiom because each branch targets the next 
                            // instruction after the Goto.
                            if (afterNextInstruction != target) {
                                fix = true;
                            }
                        } else {
                            fix = true;
                        }

                        if (fix) {
                            final GOTO_W replacement = new GOTO_W(target);
                            final IfInstruction negated = ifInstruction.negate();

                            negated.setTarget(nextInstruction);
                            instructionHandle.setInstruction(negated);
                            this.instructionList.append(instructionHandle, replacement);

			    // The negated branch has the same length as before, so only the GOTO_W's bytes are
			    // added.
			    this.codeLength += replacement.getLength();
                        }
			}
                    instructionCount++;
		}
		
		
		// The estimate starts from the code as prepared, before any injection.
		this.instrumentedCodeLength = this.codeLength;

		this.returnInstructionCount = this.returnInstructionHandleList.size();
                instStack.clear();
            }
											
            this.loadedMethodInstrumentationPlans = loadMethodInstrumentationPlans(); 

            // Non-static synchronized methods are converted to synchronized blocks.

            if (null != this.instructionList) {
                // Only instance methods are rewritten. The synchronized flag is cleared, ALOAD 0
                // and MONITORENTER go at the start of the code, and MONITOREXIT is queued as
                // epilogue and handler code. Because it is injected here first, the release ends
                // up after all epilogue code injected later.
                final boolean rewriteMethod = !this.methodGen.isStatic();

                if (this.methodGen.isSynchronized()) {
                    if (rewriteMethod) {
                        this.methodGen.setAccessFlags(this.methodGen.getAccessFlags()&~Constants.ACC_SYNCHRONIZED);
                        final String clazzName = getClassName();

                        final InstructionList sprologue = new InstructionList();

                        if (this.methodGen.isStatic()) {
                            sprologue.append(new LDC(NGInstrumentationEngine.this.addString(clazzName)));
                            sprologue.append(new INVOKESTATIC(NGInstrumentationEngine.this.addMethodref("java.lang.Class","forName","(Ljava/lang/String;)Ljava/lang/Class;")));
                        } else {
                            sprologue.append(new ALOAD(0));
                        }

                        final InstructionHandle monitorenter = sprologue.append(new MONITORENTER());
                        this.codeLength += getCodeLength(sprologue);
                        this.instructionList.insert(sprologue);

                        final InstructionList sepilogue = new InstructionList();

                        if (this.methodGen.isStatic()) {
                            sepilogue.append(new LDC(NGInstrumentationEngine.this.addString(clazzName)));
                            sepilogue.append(new INVOKESTATIC(NGInstrumentationEngine.this.addMethodref("java.lang.Class","forName","(Ljava/lang/String;)Ljava/lang/Class;")));
                        } else {                            
                            sepilogue.append(new ALOAD(0));
                        }

                        sepilogue.append(new MONITOREXIT());
                        final InstructionList shandler = new InstructionList();

                        if (this.methodGen.isStatic()) {
                            shandler.append(new LDC(NGInstrumentationEngine.this.addString(clazzName)));
                            shandler.append(new INVOKESTATIC(NGInstrumentationEngine.this.addMethodref("java.lang.Class","forName","(Ljava/lang/String;)Ljava/lang/Class;")));
                        } else {                            
                            shandler.append(new ALOAD(0));
                        }
                        
                        shandler.append(new MONITOREXIT());
                        inject(null, sepilogue, shandler);

                        // The added monitor entry becomes the first target, with ordinal 0, so
                        // instrumenters see it like any other monitor entry.
                        this.targetInstructionHandleList.add(0, monitorenter);

                        this.ordinals.put(monitorenter, new Integer(0));
                    }
                }
            }
                            
            return true;
	}
	
	public void inject(final InstructionList nprologueInstructionList) {
		// Appends prologue code after checking the size estimate. The estimate counts the
		// prologue, the new code, the 1-byte start NOP, the body, and per return 4 bytes plus the
		// epilogue, plus the handler, its 5-byte jump and the exception local's store and load.
		// For example, 0 + 10 + 1 + 100 + 2 × (4 + 8) = 135 for 10 new bytes, a 100-byte body and
		// 2 returns with an 8-byte epilogue.
		final int nprologueCodeLength = getCodeLength(nprologueInstructionList);
				
		int ninstrumentedCodeLength = 
			this.prologueCodeLength + nprologueCodeLength + 1 + this.codeLength + 
			(this.returnInstructionCount * (4 + this.epilogueCodeLength));
				
		if (0 < this.exceptionHandlerCodeLength) {
			ninstrumentedCodeLength += (5 + this.exceptionHandlerCodeLength);
                        
                        if (-1 != this.exceptionLocalVariable) {
                            if (this.exceptionLocalVariable <= Constants.MAX_BYTE) {
                                if (this.exceptionLocalVariable <= 3) {
                                    ninstrumentedCodeLength += 2;
                                } else {
                                    ninstrumentedCodeLength += 6;
                                }
                            } else {
                                ninstrumentedCodeLength += 12;
                            }
                        }
		}

		if (ninstrumentedCodeLength >= NGInstrumentationEngine.codeLengthLimit) {
			throw new ByteCodeLimitExceededException("codeLength");
		}
						
		if (null != nprologueInstructionList) {
			getPrologueInstructionList().append(nprologueInstructionList);
		}
				
		this.prologueCodeLength += nprologueCodeLength;
                
		this.instrumentedCodeLength = ninstrumentedCodeLength;
	}
		
	public void inject(final InstructionList nprologueInstructionList, final InstructionList nepilogueInstructionList, final InstructionList nexceptionHandlerInstructionList) {
		// Three-list form: the prologue is appended, while the epilogue and handler are inserted
		// before earlier ones, so the first injection wraps the later ones. Per return it counts 1
		// byte plus both epilogues. The estimate is checked before any list changes.
		final int nprologueCodeLength = getCodeLength(nprologueInstructionList);
		final int nepilogueCodeLength = getCodeLength(nepilogueInstructionList);
		final int nexceptionHandlerCodeLength = getCodeLength(nexceptionHandlerInstructionList);
								
		int ninstrumentedCodeLength = 
			this.prologueCodeLength + nprologueCodeLength + 1 + this.codeLength + 
			(this.returnInstructionCount * (1 + this.epilogueCodeLength + nepilogueCodeLength));

		if (0 < (this.exceptionHandlerCodeLength + nexceptionHandlerCodeLength)) {
			ninstrumentedCodeLength += (5 + this.exceptionHandlerCodeLength + nexceptionHandlerCodeLength);

                        if (-1 != this.exceptionLocalVariable) {
                            if (this.exceptionLocalVariable <= Constants.MAX_BYTE) {
                                if (this.exceptionLocalVariable <= 3) {
                                    ninstrumentedCodeLength += 2;
                                } else {
                                    ninstrumentedCodeLength += 6;
                                }
                            } else {
                                ninstrumentedCodeLength += 12;
                            }
                        }
		}
			
		if (NGInstrumentationEngine.verbose) {
                    NGInstrumentationEngine.trace.log(TraceLevel.VERBOSE, this, "code_length_estimate", new Object[] { "code", new Integer(this.codeLength), "prologue", new Integer(this.prologueCodeLength) , new Integer(nprologueCodeLength), "return", new Integer(this.returnInstructionCount), "epilogue", new Integer(this.epilogueCodeLength), new Integer(nepilogueCodeLength), "handler", new Integer(this.exceptionHandlerCodeLength), new Integer(nexceptionHandlerCodeLength), "estimate", new Integer(ninstrumentedCodeLength) });
		}

		if (ninstrumentedCodeLength >= NGInstrumentationEngine.codeLengthLimit) {
			throw new ByteCodeLimitExceededException("codeLength");
		}
						
		if (null != nprologueInstructionList) {
			getPrologueInstructionList().append(nprologueInstructionList);
		}
				
		this.prologueCodeLength += nprologueCodeLength;
				
		if (null != nepilogueInstructionList) {
			getEpilogueInstructionList().insert(nepilogueInstructionList); // Force the code to be applied in order
		}
				
		this.epilogueCodeLength += nepilogueCodeLength;
				
		if (null != nexceptionHandlerInstructionList) {
			getExceptionHandlerInstructionList().insert(nexceptionHandlerInstructionList); // Force the code to be applied in order
		}
	
		this.exceptionHandlerCodeLength += nexceptionHandlerCodeLength;
				
		this.instrumentedCodeLength = ninstrumentedCodeLength;
	}
		
        /**
         * Writes the queued code into the method once. It commits each instruction site, puts an
         * epilogue copy before each return, places the prologue ahead of a start NOP, and appends
         * the catch-all handler. It then rebuilds the handler table with inclusive ends, records
         * the instrumentation set, and hands the MethodGen back to pjc.
         */
        public void finalCommit() {
            if (this.finalCommitExecuted) {
                return;
            }

            if (!this.requiresCommit) {
                return;
            }

            this.finalCommitExecuted = true;

            if (null == this.instructionList) {
                if (NGInstrumentationEngine.debug) {
                    NGInstrumentationEngine.trace.log(TraceLevel.DEBUG, this, "instructionList is null in finalCommit()", new Object[] { this.methodName, this.signature });
                }

                return;
            }

            // Call sites are spliced first, so their code is in place before returns are
            // rewritten.
            for (final Iterator instructionInfoIterator = this.instructionInfoList.iterator(); instructionInfoIterator.hasNext();) {
                final InstructionInfo instructionInfo = (InstructionInfo) instructionInfoIterator.next();

                instructionInfo.finalCommit();
            }

            if (null != this.epilogueInstructionList) {
                // Each return becomes a NOP followed by its own epilogue copy and the return
                // itself, so branches to the return run the epilogue. When a return local exists,
                // the return value is stored before the epilogue and reloaded after it.
                for (final Iterator returnHandleIterator = this.returnInstructionHandleList.iterator(); returnHandleIterator.hasNext();) {
                    final InstructionHandle instructionHandle = (InstructionHandle) returnHandleIterator.next();
                    final Instruction instruction = instructionHandle.getInstruction();
                    instructionHandle.setInstruction(new NOP());

                    final InstructionList epilogueInstructionListCopy = this.epilogueInstructionList.copy();

                    if (0 <= this.returnLocalVariable) {
                        final Type type = ((ReturnInstruction) instruction).getType();

                        epilogueInstructionListCopy.insert(NGInstrumentationEngine.this.saveReturnValueFromStack(type, this.returnLocalVariable));
                        epilogueInstructionListCopy.append(NGInstrumentationEngine.this.restoreReturnValueToStack(type, this.returnLocalVariable));
                    }
                    epilogueInstructionListCopy.append(instruction);

                    final InstructionHandle next = epilogueInstructionListCopy.getEnd();
                    this.instructionList.append(instructionHandle, epilogueInstructionListCopy);
                    NGInstrumentationEngine.this.adjustExceptionHandlers(instructionHandle, next);
                }
            }

            // The start NOP goes in before the prologue is placed ahead of it, so the catch-all
            // range starts after the prologue and covers the body and all spliced code.
            final InstructionHandle startTry = this.instructionList.insert(new NOP());

            if (null != this.prologueInstructionList) {
                this.instructionList.insert(this.prologueInstructionList);
            }

            if (null != this.exceptionHandlerInstructionList) {
                if (0 > this.exceptionLocalVariable) {
                    this.exceptionLocalVariable = addLocalVariable("exception", "Ljava/lang/Throwable;"); 
                }

                // The catch-all is appended last, so the class's own handlers, matched first, keep
                // their exceptions. It stores the throwable, runs the handler code, and rethrows
                // the same object.
                final InstructionHandle catcher = this.instructionList.append(new ASTORE(this.exceptionLocalVariable));
                this.instructionList.append(this.exceptionHandlerInstructionList);
                this.instructionList.append(new ALOAD(this.exceptionLocalVariable));
                this.instructionList.append(new ATHROW());
                NGInstrumentationEngine.this.appendExceptionHandler(startTry, catcher, catcher, null);
            }

            // The handler table is rebuilt from the working list, turning each exclusive end back
            // into the inclusive end that BCEL stores.
            this.methodGen.removeExceptionHandlers();

            final CodeExceptionGen[] cegs = (CodeExceptionGen[]) this.handlers.toArray(new CodeExceptionGen[0]);
            for (int i = 0; i < cegs.length; i++) {
                final CodeExceptionGen ceg = cegs[i];
                final InstructionHandle inclusive = ceg.getEndPC().getPrev();
                
                this.methodGen.addExceptionHandler(ceg.getStartPC(), inclusive, ceg.getHandlerPC(), ceg.getCatchType());
            }

            // With a coordinator that allows recording, the instrumentation set replaces any
            // earlier attribute of the same name on the method.
            if (null != NGInstrumentationEngine.testCoordinator &&
                NGInstrumentationEngine.testCoordinator.isInstrumentationSetRecordingEnabled() &&
                null != this.instrumentationSet &&
                0 < this.instrumentationSet.size()) {
                Attribute preciseInstr = 
                    NGInstrumentationEngine.this.pjc.findAttribute("PreciseInstr", this.methodGen.getAttributes());

                if (null != preciseInstr) {
                    this.methodGen.removeAttribute(preciseInstr);
                }

                preciseInstr = NGInstrumentationEngine.this.pjc.createAttribute("PreciseInstr",this.instrumentationSet.toByteArray());

                if (null != preciseInstr) {
                    this.methodGen.addAttribute(preciseInstr);
                }
            }

            this.methodGen.setInstructionList(this.instructionList);

            if (NGInstrumentationEngine.verbose) {
                NGInstrumentationEngine.trace.log(TraceLevel.VERBOSE, this, "code_length_estimate", new Object[] { "estimate", new Integer(this.instrumentedCodeLength), "actual", new Integer(getCodeLength(this.instructionList)) });
            }

            // The audit map receives the method index and set only when apply was given a map; the
            // class handle is updated at the same time.
            if (null != this.instrumentationSet && null != NGInstrumentationEngine.this.outputAudit) {
                NGInstrumentationEngine.this.instrumentedClassInstanceHandle.setInstrumentationSet(this.method, this.instrumentationSet);
                NGInstrumentationEngine.this.outputAudit.put(new Integer(this.method), this.instrumentationSet);
            }

            if (NGInstrumentationEngine.debug) {
                NGInstrumentationEngine.trace.log(TraceLevel.DEBUG, this, "code_length", new Object[] { this.methodName, this.signature, new Integer(this.codeLength), new Integer(this.prologueCodeLength), new Integer(this.epilogueCodeLength), new Integer(this.exceptionHandlerCodeLength), new Integer(this.instrumentedCodeLength) });
            }

            NGInstrumentationEngine.this.pjc.instrument(this.methodGen);
	}


		public boolean isIgnored() {
			// Asks the context's ignore filter about this class, method and signature.
			return instrumenterContext.getIgnoreFilter().matches(classInfo.className, methodName, signature, instrumenterContext);
		}

		public boolean isSurveyEnabled() {
			if(surveyPlan == null) {
				return false;
			}
			return surveyPlan.isInvocationCounterEnabled(plan) || surveyPlan.isExecutionTimerEnabled(plan);
		}

		public boolean isInvocationCounterEnabled() {
			if(surveyPlan == null) {
				return false;
			}
			return surveyPlan.isInvocationCounterEnabled(plan);
		}

		public boolean isExecutionTimerEnabled() {
			if(surveyPlan == null) {
				return false;
			}
			return surveyPlan.isExecutionTimerEnabled(plan);
		}

		public boolean isCorrelationEnabled() {
			if(surveyPlan == null) {
				return false;
			}
			return surveyPlan.isCorrelationEnabled(plan);
		}

		public boolean isDataCollectionEnabled() {
			// Data collection is on when the survey plan enables its counter or its timer.
			if(surveyPlan == null) {
				return false;
			}
			return surveyPlan.isDataCollectionCounterEnabled(plan) || surveyPlan.isDataCollectionTimerEnabled(plan);
		}

		protected InstructionList getPrologueInstructionList() {
			if (prologueInstructionList == null) {
				prologueInstructionList = new InstructionList();
			}
			return prologueInstructionList;
		}

		protected InstructionList getEpilogueInstructionList() {
			if (epilogueInstructionList == null) {
				epilogueInstructionList = new InstructionList();
			}
			return epilogueInstructionList;
		}

		protected InstructionList getExceptionHandlerInstructionList() {
			if (exceptionHandlerInstructionList == null) {
				exceptionHandlerInstructionList = new InstructionList();
			}
			return exceptionHandlerInstructionList;
		}


		public boolean isChanged() {
			// Changed means at least one instrumentation is recorded, including those loaded from
			// the class handle.
			return instrumentationSet != null && instrumentationSet.size() > 0;
		}

		private Map instructionInfos = new HashMap();


		public boolean isSurveyInstrumented() {
			return surveyInstrumented;
		}

		public void setSurveyInstrumented() {
			this.surveyInstrumented = true;
		}

		public int getMethodIndex() {
			return method;
		}

		public String getClassName() {
			return classInfo.className;
		}

		public String getMethodName() {
			return this.methodGen.getName();
		}


		public String getSignature() {
			return this.methodGen.getSignature();
		}

		public boolean isConditionalLoggingEnabled() {
			return NGInstrumentationEngine.this.isConditionalLoggingEnabled();
		}

		public boolean isOverInstrumentationProtectionEnabled() {
			return NGInstrumentationEngine.this.isOverInstrumentationProtectionEnabled();
		}

		public boolean isInstrumented(Instrumentation instrumentation) {
			return instrumentationSet != null && instrumentationSet.contains(instrumentation);
		}

		public void addInstrumentation(Instrumentation instrumentation) {
			// Goes through markMethodModified, so the change flags are set as well.
			markMethodModified(instrumentation);
		}

		public int addLocalVariable(String name, String signature) {
			return addLocalVariable(name, Type.getType(signature));
		}

		public int addLocalVariable(String name, Type type) {
			return this.methodGen.addLocalVariable(name, type, null, null).getIndex();
		}

		public InstructionInstrumenterContext getInvokeInstructionInstrumenterContext(String className, String methodName, String signature, int ordinal) {
			// Returns the ordinal-th call to the given callee, counting from 0, or null with an
			// error logged when there are fewer. Walking the iterator makes each visited site the
			// engine's current instruction.
			Iterator invokesForSpecifiedCallee = getInvokeInstructionInstrumenterContexts(className, methodName, signature);
			InstructionInstrumenterContext iii = null;
			while(invokesForSpecifiedCallee.hasNext() && ordinal >= 0 && iii == null) {
				InstructionInstrumenterContext toCheck = (InstructionInstrumenterContext) invokesForSpecifiedCallee.next();
				if(ordinal == 0) {
					iii = toCheck;
				}
				ordinal--;
			}
			if(iii == null) {
				trace.log(TraceLevel.ERROR, this, "invoke_not_found", new Object[]{className, methodName, signature});
			}
			return iii;
		}

		public Iterator getInvokeInstructionInstrumenterContexts() {
			// Empty when the method has no code, as for abstract or native methods.
			InstructionList instructionList = this.methodGen.getInstructionList();
			if (instructionList == null) {
				return Collections.EMPTY_LIST.iterator();
			} else {
				return new InvokeInstructionIterator(instructionList, null);
			}
		}

		public Iterator getInvokeInstructionInstrumenterContexts(InstructionFilter filter) {
			InstructionList instructionList = this.methodGen.getInstructionList();
			if (instructionList == null) {
				return Collections.EMPTY_LIST.iterator();
			} else {
				return new InvokeInstructionIterator(instructionList, filter);
			}
		}

		public Iterator getInstructionInstrumenterContexts() {
			InstructionList instructionList = this.methodGen.getInstructionList();
			if (instructionList == null) {
				return Collections.EMPTY_LIST.iterator();
			} else {
				return new InstructionIterator(instructionList, null);
			}
		}

		public Iterator getInstructionInstrumenterContexts(InstructionFilter filter) {
			InstructionList instructionList = this.methodGen.getInstructionList();
			if (instructionList == null) {
				return Collections.EMPTY_LIST.iterator();
			} else {
				return new InstructionIterator(instructionList, filter);
			}
		}

		public Iterator getInvokeInstructionInstrumenterContexts(String targetClassName, String targetMethodName, String targetMethodSignature) {
			InstructionList instructionList = this.methodGen.getInstructionList();
			if (instructionList == null) {
				return Collections.EMPTY_LIST.iterator();
			} else {
				return new InvokeInstructionIterator(instructionList, targetClassName, targetMethodName, targetMethodSignature);
			}
		}

		public CodeBuilder getPrologueCodeBuilder() {
			if(prologue == null) {
				prologue = new InstructionListAdapter();
			}
			return prologue;
		}

		public CodeBuilder getEpilogueCodeBuilder() {
			if(epilogue == null) {
				epilogue = new InstructionListAdapter();
			}
			return epilogue;
		}

		public CodeBuilder getExceptionHandlerCodeBuilder() {
			if(exceptionHandler == null) {
				exceptionHandler = new InstructionListAdapter();
			}
			return exceptionHandler;
		}

		public int getExceptionLocalVariable() {
			// The exception local is shared by every site that asks for one and by the catch-all.
			if(exceptionLocalVariable == -1) {
				exceptionLocalVariable = addLocalVariable("exception", "Ljava/lang/Throwable;");
			}
			return exceptionLocalVariable;
		}

		public int getReturnLocalVariable() {
			// The return local has the method's return type. Once it is allocated, finalCommit
			// saves and restores the return value around each epilogue.
			if(returnLocalVariable == -1) {
				returnLocalVariable = addLocalVariable("return", this.methodGen.getReturnType());
			}
			return returnLocalVariable;
		}

		public void commit() {
			// Injects the adapters' code and clears them even if the size check throws.
			try {
				inject(prologue, epilogue, exceptionHandler);
			} finally {
				prologue = null;
				epilogue = null;
				exceptionHandler = null;
			}
		}

		public InstructionInstrumenterContext getInstructionInstrumenterContext(InstructionHandle instruction) {
			// Monitor entries carry their ordinal; every other instruction gets -1.
			return getInstructionInfo(instruction, this.getOrdinal(instruction));
		}

		private int getOrdinal(InstructionHandle instruction) {
			int ordinal = -1;
			Integer ordinalInteger = (Integer)ordinals.get(instruction);
			if(ordinalInteger != null) {
				ordinal = ordinalInteger.intValue();
			}
			return ordinal;
		}

		public int getConditionalsLocalVariable() {
			return conditionalsLocal();
		}

		public int getConditionalOffset(CalleeConditionalType calleeConditionalType) {
			return getCalleeConditionalOffset(calleeConditionalType);
		}

		public int getAccumulatorsLocalVariable() {
			return accumulatorsLocal();
		}

		public int getAccumulatorOffset(CalleeAccumulatorType calleeAccumulatorType) {
			return getCalleeAccumulatorOffset(calleeAccumulatorType);
		}

		public boolean isStatic() {
			return this.methodGen.isStatic();
		}

		public int getMetricsClassHandleFieldref() {
			addInitMethod();
			return metricsClassHandleFieldref();
		}

		public int getArgumentCount() {
			return TypeUtilities.getArgumentCount(signature);
		}

		public int[] getArguments() {
			// Local slot of each argument, with entry 0 for the receiver. For an instance method
			// taking (long, int), the types are [Object, J, I] and the slots [0, 1, 3], since a
			// long takes two. Null type entries are skipped and keep 0.
			int siz = getArgumentCount()+1;
			int res[] = new int[siz];
			int cnt = 0;
			String compStr[] = getArgumentTypes();
			if(isStatic() == false) {
				compStr[0] = "Ljava/lang/Object;";
			}
			// Long and double arguments take two local slots
			for (int c = 0; c <= siz - 1; c++)
				if(compStr[c] != null)
				{
					char chr = compStr[c].charAt(0);
					switch(chr)
					{
					case 68: // 'D'
					case 74: // 'J'
						res[c] = cnt;
						cnt += 2;
						break;

					default:
						res[c] = cnt;
						cnt++;
						break;
					}
				}

			return res;
		}

		public String[] getArgumentTypes() {
			return TypeUtilities.getArgumentTypes(signature);
		}
    }

	/**
	 * Field context handed to class instrumenters; it reads through to the BCEL Field.
	 */
	protected class FieldInfo implements FieldInstrumenterContext {
		protected Field field;

		FieldInfo(Field field) {
			this.field = field;
		}

		public int getAccessFlag() {
			return field.getAccessFlags();
		}

		public String getClassName() {
			return null;
		}

		public int getFieldIndex() {
			return field.getNameIndex();
		}

		public String getFieldName() {
			return field.getName();
		}

		public String getSignature() {
			return field.getSignature();
		}

		public boolean isStatic() {
			return field.isStatic();
		}

		public void setAccessFlag(int accessFlag) {
			pjc.setFieldAcessLevel(field.getName(), Constants.ACC_PUBLIC);
		}

		public void commit() {
			System.out.println("TO IMPLEMENT");
		}
    }
        /**
         * Audit map from apply: the method index mapped to the instrumentation set for each
         * changed method.
         */
        private Map outputAudit;
    /**
     * Refreshed from the trace level like verbose.
     */
    private static boolean debug;

	/**
	 * Class-level context for class instrumenters: the ClassGen, its constant pool, the class plan
	 * and the enabled class plans. apply reinitializes it for each class.
	 */
	protected final class ClassInfo implements ClassInstrumenterContext {
		public ClassGen classGen;
		public String className;
		public ConstantPoolGen constantPoolGen;
		public ClassPlan plan;
		public CaptureArgumentClassInstrumentationPlan captureArgumentPlan;
		public SerialVersionUIDClassInstrumentationPlan serialVersionUIDPlan;
		public boolean loadedClassInstrumentationPlans;
		private boolean changed;

		private ClassInfo() {}

		public void initialize(ClassGen classGen) {
			// Clear anything specific to previous class parsed.
			captureArgumentPlan = null;
			serialVersionUIDPlan = null;
			loadedClassInstrumentationPlans = false;
			this.classGen = classGen;
			constantPoolGen = classGen.getConstantPool();
			className = classGen.getClassName();
			plan = instrumenterContext.getClassPlan();
			loadedClassInstrumentationPlans = false;
		}

		public boolean loadClassInstrumentationPlans() {
			// Loads the enabled capture-argument and serialVersionUID plans; returns true when
			// either is present.
			boolean loaded = false;
			captureArgumentPlan = (CaptureArgumentClassInstrumentationPlan)getClassInstrumentationPlan(class$com$precise$javaperf$instrument$planner$CaptureArgumentClassInstrumentationPlan == null? class$com$precise$javaperf$instrument$planner$CaptureArgumentClassInstrumentationPlan = class$("com.sydalia.javaperf.instrument.planner.CaptureArgumentClassInstrumentationPlan") : class$com$precise$javaperf$instrument$planner$CaptureArgumentClassInstrumentationPlan);
			loaded |= captureArgumentPlan != null;
			serialVersionUIDPlan = (SerialVersionUIDClassInstrumentationPlan)getClassInstrumentationPlan(class$com$precise$javaperf$instrument$planner$SerialVersionUIDClassInstrumentationPlan == null? class$com$precise$javaperf$instrument$planner$SerialVersionUIDClassInstrumentationPlan = class$("com.sydalia.javaperf.instrument.planner.SerialVersionUIDClassInstrumentationPlan") : class$com$precise$javaperf$instrument$planner$SerialVersionUIDClassInstrumentationPlan);
			loaded |= serialVersionUIDPlan != null;
			loadedClassInstrumentationPlans = loaded;
			return loaded;
		}

		private ClassInstrumentationPlan getClassInstrumentationPlan(Class c) {
			ClassInstrumentationPlan cip = plan.getClassInstrumentationPlan(c);
			if (cip != null) {
				cip = cip.isEnabled()? cip : null;
			}
			return cip;
		}


		public InstrumenterContext getInstrumenterContext() {
			return NGInstrumentationEngine.this.instrumenterContext;
		}

		public boolean matches(String className) {
			// Equal names match, and so do two nulls.
			return (this.className == className) || (this.className != null && this.className.equals(className));
		}

		public Iterator getMethodInstrumenterContexts() {
			return new MethodGenIterator();
		}

		public MethodInstrumenterContext getMethodInstrumenterContext(String methodName, String signature) {
			// Linear search by name and descriptor. Returns null when no method matches or when
			// getMethodInfo rejects it.
			final int methodGenLength = pjc.methodGens != null? pjc.methodGens.length : 0;
			for (int m=0; m<methodGenLength; m++) {
				MethodGen methodGen = pjc.methodGens[m];
				if (methodGen.getName().equals(methodName) && methodGen.getSignature().equals(signature)) {
					return getMethodInfo(methodGen);
				}
			}
			return null;
		}

		public FieldInstrumenterContext getFieldInstrumenterContext(String fieldName) {
			return new FieldInfo(pjc.findField(fieldName));
		}


		private OpcodeOutputStream opcode = new OpcodeOutputStream();


		public void setSuperClass(String superClassName) {
			// Changes the superclass and sets changed, which apply turns into setChanged after the
			// instrumenters run.
			classGen.setSuperclassName(superClassName);
			changed = true;
		}


		public Opcode toOpcode(Instruction instruction) {
			// Reuses one buffer per class context, so a result is valid only until the next call;
			// dump writes the opcode and its operands.
			opcode.reset();
			try {
				instruction.dump(opcode);
			} catch (IOException e) {
				// This should never happen
				trace.log(TraceLevel.ERROR, NGInstrumentationEngine.this, "unexpected", e);
			}
			return opcode.getOpcode();
		}


	}

	// Cached plan classes, resolved on first use
	static Class class$com$precise$javaperf$instrument$planner$CaptureArgumentClassInstrumentationPlan;
	static Class class$com$precise$javaperf$instrument$planner$SerialVersionUIDClassInstrumentationPlan;

	/**
	 * Iterates the class's methods as contexts, skipping generated methods and methods that
	 * getMethodInfo rejects. Looking at a method prepares it and makes it the current method.
	 */
	private class MethodGenIterator implements Iterator {
		private Iterator iterator;
		private MethodGen methodGen;

		MethodGenIterator() {
			iterator = Arrays.asList(pjc.methodGens).iterator();
		}

		public boolean hasNext() {
			if (methodGen == null) {
				methodGen = next0();
			}
			return methodGen != null;
		}

		public Object next() {
			if (methodGen == null) {
				methodGen = next0();
				if (methodGen == null) {
					throw new NoSuchElementException();
				}
			}
			MethodInstrumenterContext rc = getMethodInfo(methodGen);
			methodGen = null;
			return rc;
		}

		private MethodGen next0() {
			MethodGen next = null;
			while (iterator.hasNext() && next == null) {
				final MethodGen candidate = (MethodGen)iterator.next();
				final String methodName = candidate.getName();
				final boolean generatedMethodName = NGInstrumentationEngine.isGeneratedMethodName(methodName, instrumenterContext.getUniqueMethodNamePrefix());
				if (!generatedMethodName && getMethodInfo(candidate) != null) {
					next = candidate;
				}
			}
			return next;
		}

		public void remove() {
			throw new UnsupportedOperationException();
		}
	}

	protected static int getCodeLength(InstructionList il) {
		// Sum of the instructions' lengths; null counts as 0.
		if (il == null) return 0;
		int length = 0;
		for (Iterator i = il.iterator(); i.hasNext(); ) {
			length += ((InstructionHandle)i.next()).getInstruction().getLength();
		}
		return length;
	}

	/**
	 * JVM descriptor for byte[], the type of the conditionals parameter.
	 */
	public static final Type BYTE_ARRAY_TYPE = ObjectType.getType("[B");

	/**
	 * Trace shared by all instances; its levels drive the verbose, debug and diagnostic flags.
	 */
	private static final Trace trace = Trace.getInstance(NGInstrumentationEngine.class);

	/**
	 * Class instrumenters enabled for the class, run by apply in the order they were enabled.
	 */
	private final List classInstrumenters = new ArrayList();

	/**
	 * Class attributes to add by name, replacing any attribute of that name.
	 */
	private final Map classAttributes = new HashMap();

	/**
	 * One prepared MethodInfo per method, or null for a method whose handlers fail verification
	 * or that the class handle does not know.
	 */
	private final Map methodInfos = new LinkedHashMap();

	/**
	 * The context supplies plans, class handles and name prefixes for every class this engine
	 * rewrites.
	 */
	protected NGInstrumentationEngine(InstrumenterContext instrumenterContext) {
		this.instrumenterContext = instrumenterContext;
	}

	public void enableClassInstrumenter(ClassInstrumenter classInstrumenter) {
		// Phase1ClassInstrumenter instances run before the planned instrumentation, all others
		// after it.
		classInstrumenters.add(classInstrumenter);
	}

	public void enableClassAttribute(String name, byte[] value) {
		// Added to the class after instrumentation, replacing an attribute of the same name.
		classAttributes.put(name, value);
	}

	/**
	 * Off here; the conditional engines turn it on.
	 */
	protected boolean isConditionalLoggingEnabled() {
		return false;
	}

	/**
	 * Off here; the over-instrumentation protection engine turns it on.
	 */
	protected boolean isOverInstrumentationProtectionEnabled() {
		return false;
	}

	/**
	 * Wrapper returning the begin code as a fresh list.
	 */
	protected InstructionList call$logBegin(String className, String methodName, String type, boolean isConditional) {
		InstructionList instructionList = new InstructionList();
		call$logBegin(className, methodName, type, isConditional, instructionList);
		return instructionList;
	}

	/**
	 * Wraps the current call site with the plan's logger begin and end calls. A call site already
	 * marked with the same FixedCaller is left alone.
	 */
	protected boolean instrumentFixedCall(FixedCallerInvokeInstrumentationPlan plan) {
		String loggerClassName = plan.getLoggerClassName(instructionInfo.plan);
		String logBeginMethodName = plan.getLogBeginMethodName(instructionInfo.plan);
		String logEndMethodName = plan.getLogEndMethodName(instructionInfo.plan);
		String invocationType = plan.getInvocationType(instructionInfo.plan);
		FixedCaller instrumentation = new FixedCaller(instructionInfo.call, new LoggerDescriptor(LoggerType.CUSTOM, loggerClassName, logBeginMethodName, logEndMethodName, invocationType));
		if (wasMarkedOnEntry(instrumentation)) {
			return false;
		}
		// The same conditional setting guards the begin, the end and the handler code, and each
		// gets its own list.
		boolean conditional = isConditionalLoggingEnabled();
		instructionInfo.inject(call$logBegin(loggerClassName, logBeginMethodName, invocationType, conditional),
				call$logEnd(loggerClassName, logEndMethodName, invocationType, conditional),
				call$logEnd(loggerClassName, logEndMethodName, invocationType, conditional));
		markMethodModified(instrumentation);
		return true;
	}

	/**
	 * Returns the method's MethodInfo, prepared once, and makes it the current method.
	 */
	protected MethodInfo getMethodInfo(MethodGen methodGen) {
		// Rejected methods are cached as null too, so they are prepared only once. On a later call
		// for a rejected method, methodInfo is left as it was.
		if (!methodInfos.containsKey(methodGen)) {
			MethodInfo info = new MethodInfo(methodGen);
			methodInfo = info;
			if (info.method < 0 || !info.prepare()) {
				info = null;
			}
			methodInfos.put(methodGen, info);
		}
		MethodInfo info = (MethodInfo) methodInfos.get(methodGen);
		if (info != null) {
			methodInfo = info;
		}
		return info;
	}

	/**
	 * Returns the current method's InstructionInfo for the handle, built once, and makes it the
	 * current instruction.
	 */
	protected InstructionInfo getInstructionInfo(InstructionHandle instructionHandle, int index) {
		// Infos are cached per handle and listed in creation order, which is the order finalCommit
		// commits them in.
		InstructionInfo info = (InstructionInfo) methodInfo.invokeInfos.get(instructionHandle);
		if (info == null) {
			info = new InstructionInfo(instructionHandle, index);
			methodInfo.invokeInfos.put(instructionHandle, info);
			methodInfo.instructionInfoList.add(info);
		}
		instructionInfo = info;
		return info;
	}

	/**
	 * Instruments the class as its plans say: phase 1 class instrumenters, then the planned class,
	 * method and call site instrumentation, then the other class instrumenters. outputAudit gets
	 * each changed method's index and instrumentation set.
	 */
	public byte[] apply(byte[] classdata, Map outputAudit) throws Exception {
		// The class handle, method prefix and access method manager are set before anything reads
		// them. The manager works on the ClassGen, so access methods are added to this class.
		this.outputAudit = outputAudit;
		pjc = new NGPreciseJavaClass(classdata, instrumenterContext);
		instrumentedClassInstanceHandle = instrumenterContext.getInstrumentedClassInstanceHandle(true);
		methodNamePrefix = instrumenterContext.getUniqueMethodNamePrefix();
		accessMethodManager = new AccessMethodManager(pjc.cg, methodNamePrefix);
		methodInfos.clear();
		classInfo.initialize(pjc.cg);
		for (Iterator i = classInstrumenters.iterator(); i.hasNext(); ) {
			ClassInstrumenter classInstrumenter = (ClassInstrumenter) i.next();
			if (classInstrumenter instanceof Phase1ClassInstrumenter) {
				classInstrumenter.instrument(classInfo);
			}
		}
		if (classInfo.plan != null) {
			if (classInfo.loadClassInstrumentationPlans() && classInfo.serialVersionUIDPlan != null) {
				addSerialVersionUID();
				setChanged();
			}
			MethodGen[] methodGens = pjc.methodGens;
			// Skipped: generated methods, methods the handle does not know or whose handlers fail
			// verification, methods without plans, and ignored methods. A size overflow only stops
			// the rest of that method's instrumentation; its earlier injections are still
			// committed.
			for (int m = 0; m < methodGens.length; m++) {
				if (isGeneratedMethodName(methodGens[m].getName())
						|| getMethodInfo(methodGens[m]) == null || !methodInfo.loadedMethodInstrumentationPlans
						|| methodInfo.isIgnored()) {
					continue;
				}
				try {
					instrumentMethod();
				} catch (ByteCodeLimitExceededException tooLong) {
					trace.log(TraceLevel.WARNING, this, "code_length_limit", new Object[] { getClassName(), methodInfo.methodName, methodInfo.signature });
				}
			}
		}
		for (Iterator i = classInstrumenters.iterator(); i.hasNext(); ) {
			ClassInstrumenter classInstrumenter = (ClassInstrumenter) i.next();
			if (!(classInstrumenter instanceof Phase1ClassInstrumenter)) {
				classInstrumenter.instrument(classInfo);
			}
		}
		// Every prepared method is committed, including ones changed only by class instrumenters.
		for (Iterator i = methodInfos.values().iterator(); i.hasNext(); ) {
			methodInfo = (MethodInfo) i.next();
			if (methodInfo != null) {
				methodInfo.finalCommit();
			}
		}
		if (classInfo.changed) {
			setChanged();
		}
		// Attributes are written after the methods are final.
		for (Iterator i = classAttributes.entrySet().iterator(); i.hasNext(); ) {
			Map.Entry entry = (Map.Entry) i.next();
			Attribute attribute = pjc.findAttribute((String) entry.getKey(), getClassGen().getAttributes());
			if (attribute != null) {
				getClassGen().removeAttribute(attribute);
			}
			getClassGen().addAttribute(pjc.createAttribute((String) entry.getKey(), (byte[]) entry.getValue()));
			setChanged();
		}
		// postApply receives both the incoming and the rewritten bytes.
		return postApply(classdata, pjc.toClassFileFmt());
	}

	/**
	 * Applies the current method's plans: capture, survey and callee on the body, then fixed
	 * caller and survey on each call site.
	 */
	private void instrumentMethod() {
		// Order matters: the Survey mark set by instrumentSurvey stops the callee code from
		// passing accumulators, and the capture store is queued before the callee epilogue.
		if (methodInfo.captureArgumentPlan != null) {
			instrumentCaptureArgument(methodInfo.captureArgumentPlan);
		}
		if (methodInfo.surveyPlan != null) {
			instrumentSurvey(methodInfo.surveyPlan);
		}
		if (methodInfo.calleePlan != null) {
			instrumentCallee(methodInfo.calleePlan);
		}
		MethodInfo current = methodInfo;
		// Walks a snapshot of the target list. For each site, methodInfo is reset to this method
		// before its instruction info is made current and prepared.
		for (Iterator i = new ArrayList(current.targetInstructionHandleList).iterator(); i.hasNext(); ) {
			methodInfo = current;
			current.getInstructionInstrumenterContext((InstructionHandle) i.next());
			instructionInfo.prepare();
			if (instructionInfo.fixedCallerPlan != null) {
				instrumentFixedCall(instructionInfo.fixedCallerPlan);
			}
			// An invoke survey needs a method survey too. Without an invoke survey plan, surveyed
			// methods still record the call index at plain invokes.
			if (instructionInfo.surveyPlan != null && current.surveyPlan != null) {
				instrumentSurvey(instructionInfo.surveyPlan);
			} else if (current.surveyPlan != null && instructionInfo.instruction instanceof InvokeInstruction) {
				instrumentSurveyCorrelation(current.surveyPlan);
			}
		}
	}

	/**
	 * Hook for engines that link handles once the class is rewritten; returns the new bytes.
	 */
	protected byte[] postApply(byte[] classdata, byte[] nclassdata) {
		// Returns the rewritten bytes unchanged here.
		return nclassdata;
	}

	static Class class$(String className) {
		// Loads a plan class by name and turns ClassNotFoundException into NoClassDefFoundError,
		// keeping the cause.
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
		}
	}

	static {
		// Trace flags and configuration are read once at class load and refreshed by the listeners
		// afterwards.
		verbose = trace.isTraceLevelEnabled(TraceLevel.VERBOSE);
		debug = trace.isTraceLevelEnabled(TraceLevel.DEBUG);
		diagnostic = trace.isTraceLevelEnabled(TraceLevel.DIAGNOSTIC);
		trace.addTraceListener(new TraceListener() {
			public void traceChanged(Trace trace) {
				verbose = trace.isTraceLevelEnabled(TraceLevel.VERBOSE);
				debug = trace.isTraceLevelEnabled(TraceLevel.DEBUG);
				diagnostic = trace.isTraceLevelEnabled(TraceLevel.DIAGNOSTIC);
			}
		});
		SystemConfiguration.getInstance().addConfigurationListener(new ConfigurationListener() {
			public void configurationChanged(Configuration configuration) {
				NGInstrumentationEngine.configurationChanged();
			}
		});
		configurationChanged();
	}
}
