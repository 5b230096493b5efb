package com.sydalia.javaperf.instrument;
import com.sydalia.javaperf.instrument.planner.CaptureArgumentMethodInstrumentationPlan;
import com.sydalia.javaperf.instrument.planner.SurveyInvokeInstrumentationPlan;
import com.sydalia.javaperf.instrument.planner.SurveyMethodInstrumentationPlan;
import com.sydalia.javaperf.runtime.CalleeAccumulatorType;
import com.sydalia.javaperf.runtime.CallerAccumulatorType;
import com.sydalia.javaperf.runtime.InstrumentedClassInstanceHandle;
import com.sydalia.javaperf.runtime.instrumentation.ArgumentCapture;
import com.sydalia.javaperf.runtime.instrumentation.SurveyCaller;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.javaperf.util.TypeUtilities;
import java.util.Iterator;
import org.apache.bcel.generic.ALOAD;
import org.apache.bcel.generic.ASTORE;
import org.apache.bcel.generic.BALOAD;
import org.apache.bcel.generic.CodeExceptionGen;
import org.apache.bcel.generic.GETSTATIC;
import org.apache.bcel.generic.INVOKESTATIC;
import org.apache.bcel.generic.Instruction;
import org.apache.bcel.generic.InstructionHandle;
import org.apache.bcel.generic.InstructionList;
import org.apache.bcel.generic.LocalVariableGen;
import org.apache.bcel.generic.NOP;
import org.apache.bcel.generic.ObjectType;
import org.apache.bcel.generic.PUTFIELD;
import org.apache.bcel.generic.Type;

public abstract class NGInstrumentationEngine
{
    private int                              metricsClassHandleFieldref = -1;

    private int                              fieldsFieldref             = -1;

    protected InstrumentedClassInstanceHandle instrumentedClassInstanceHandle;

    protected String                         captureFieldName;

    protected final ClassInfo                classInfo                  = new ClassInfo();

    protected MethodInfo                     methodInfo;

    protected InstructionInfo                instructionInfo;

    private static boolean                   diagnostic;

    private static boolean                   verbose;

    protected boolean instrumentSurvey(SurveyInvokeInstrumentationPlan plan)
    {
        // This flag is set once injection is done. instrumentSurveyCorrelation checks the same
        // flag, so an instruction gets at most one of the two kinds of instrumentation.
        if (instructionInfo.surveyInstrumented) return false;
        String classNameCalled = instructionInfo.className;
        String methodNameCalled = instructionInfo.methodName;
        String signatureCalled = instructionInfo.signature;
        // Calls to this class's generated methods and to CallCorrelation are never surveyed;
        // CallCorrelation is what the injected code itself calls.
        if (classNameCalled.equals(classInfo.className)
                && isGeneratedMethodName(methodNameCalled)) return false;
        if (classNameCalled.equals("com.sydalia.javaperf.runtime.CallCorrelation")) return false;

        boolean invocationCounterEnabled = false;
        boolean executionTimerEnabled = false;
        // Counters and timers need a survey plan and a non-negative call index. Otherwise both
        // stay false and only correlation and reflective code can be added.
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

        if (isLightweightClockEnabled() && executionTimerEnabled
            && !instructionInfo.surveyInstrumented)
        {
            // Execution time is added in both the epilogue and the exception handler, so a call
            // that throws is still timed.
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
            // The count is taken in the prologue, before the call, so a call that throws is still
            // counted.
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
            prologue.append(fetchCallCorrelation());
            prologue.append(pushIntConstant(instructionInfo.call));
            prologue.append(new PUTFIELD(addFieldref(
                    "com.sydalia.javaperf.runtime.CallCorrelation", "call", "I")));
        }
        // The reflective code appended here pops the call's own operands, so everything earlier in
        // this prologue must leave the stack as it found it. The correlation store does this: it
        // pushes an object and an int, and PUTFIELD consumes both.
        instrumentSurveyCall(plan, prologue, epilogue, exceptionHandler);
        instructionInfo.inject(prologue, epilogue, exceptionHandler);
        instructionInfo.surveyInstrumented = true;
        methodInfo.addInstrumentation(new SurveyCaller(instructionInfo.call));
        return true;
    }

    protected boolean instrumentSurveyCorrelation(
            SurveyMethodInstrumentationPlan plan)
    {
        if (instructionInfo.surveyInstrumented
                || !methodInfo.surveyPlan.isCorrelationEnabled(methodInfo.plan)) return false;

        String classNameCalled = instructionInfo.className;
        String methodNameCalled = instructionInfo.methodName;
        String signatureCalled = instructionInfo.signature;
        // Correlation alone needs a resolved class, method and signature. Without them nothing is
        // injected and false is returned.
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
            // Only a prologue is injected here, and unlike instrumentSurvey no SurveyCaller is
            // recorded for the method.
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
        String classNameCalled = instructionInfo.className;
        String methodNameCalled = instructionInfo.methodName;
        String signatureCalled = instructionInfo.signature;
        if ("java.lang.Class".equals(classNameCalled)
            && "newInstance".equals(methodNameCalled)
            && "()Ljava/lang/Object;".equals(signatureCalled))
        {
            // The prologue runs with the call's operands already on the stack. The Class is popped
            // into a local, handed to CallCorrelation.newInstance, and pushed back for the
            // original call.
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

            // The same close sequence goes into the epilogue and the exception handler, so
            // postInvoke gets the metric whether the reflective call returns or throws.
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
            // Operands come off the stack top first: the Object[] arguments, then the Constructor.
            // Both are pushed back in their original order after the metric is stored, so the
            // original call still finds them.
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
            // The call's operands are popped in reverse push order (arguments, receiver, then the
            // Method), passed to CallCorrelation.invoke, and pushed back once the metric is
            // stored, so Method.invoke sees its stack unchanged.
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

    protected final boolean isCaptureEnabled()
    {
        return classInfo.captureArgumentPlan != null;
    }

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
        // The emitted code loads slot 0 as this and stores into an instance field, so static
        // methods are skipped. An argument already marked for this method is not captured twice.
        if (methodInfo.methodGen.isStatic()
                || wasMarkedOnEntry(instrumentation))
        {
            return;
        }

        // The type code is the descriptor character for that argument: 'L' is an object and '[' an
        // array. Primitives cannot be loaded with ALOAD or stored in the Object-typed capture
        // field.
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

        // Insert, not append, so the capture runs before any other epilogue code.
        methodInfo.getEpilogueInstructionList().insert(emitCaptureArgument(plan));
        markMethodModified(instrumentation);
    }

    private InstructionList emitCaptureArgument(CaptureArgumentMethodInstrumentationPlan plan)
    {
        if (diagnostic)
        {
            trace.log(TraceLevel.DIAGNOSTIC, this, "emitCaptureArgument");
        }

        // Pushes this, then the argument, so PUTFIELD stores the argument into this instance's
        // capture field.
        InstructionList il = new InstructionList(new ALOAD(0));
        il.append(new ALOAD(
                parmOffset(plan.getArgumentIndex(methodInfo.plan))));
        il.append(new PUTFIELD(captureFieldIndex()));

        return il;
    }

    /**
     * 130 = 0x0002 (private) + 0x0080 (transient). The field is typed Object, so any reference
     * argument fits.
     */
    protected final int captureFieldIndex()
    {
        // private transient
        return addField(captureFieldName, "Ljava/lang/Object;",
                130);
    }

    protected final void appendExceptionHandler(
            InstructionHandle sif,
            InstructionHandle eif,
            InstructionHandle icf,
            ObjectType ect)
    {
        // Appended entries come after every handler already in the list.
        methodInfo.handlers.add(new CodeExceptionGen(sif, eif, icf, ect));
    }

    protected final void insertExceptionHandler(
            InstructionHandle sif,
            InstructionHandle eif,
            InstructionHandle icf,
            ObjectType ect)
    {
        // Index 0 places the entry ahead of all existing handlers. The JVM uses the first matching
        // entry of an exception table, so order decides which handler wins where ranges overlap.
        methodInfo.handlers
                .add(0, new CodeExceptionGen(sif, eif, icf, ect));
    }

    protected final void adjustExceptionHandlers(
            InstructionHandle eif,
            InstructionHandle ini)
    {
        for (Iterator<CodeExceptionGen> i = methodInfo.handlers.iterator(); i
                .hasNext();)
        {
            CodeExceptionGen ceg = i.next();
            // A handler whose protected range ends at eif is moved to end at ini.
            if (eif == ceg.getEndPC())
            {
                // Return leaves this handler and every later one in the list unadjusted, not just
                // the current one.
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

    protected final int addLocalVariable(String name, Type type)
    {
        LocalVariableGen lvg =
                methodInfo.methodGen.addLocalVariable(name, type, null, null);
        int r = lvg.getIndex();
        return r;
    }

    protected final InstructionList fetchMetricsClassHandle()
    {
        addInitMethod();
        InstructionList instructionList = new InstructionList();
        instructionList
                .append(new GETSTATIC(metricsClassHandleFieldref()));
        return instructionList;
    }

    protected final int metricsClassHandleFieldref()
    {
        // -1 means the ref has not been added yet. Constant pool indices start at 1, so the first
        // call adds the ref and later calls reuse it.
        if (metricsClassHandleFieldref < 0)
            metricsClassHandleFieldref =
                addFieldref(getClassName(), fieldName("m"),
                        "Lcom/sydalia/javaperf/runtime/MetricsClassHandle;");
        return metricsClassHandleFieldref;
    }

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
        // A negative method index yields a lone NOP: no array is loaded, and no field ref or local
        // is created.
        if (methodInfo.method < 0) return new InstructionList(new NOP());
        // -1 means this method has no local yet. The GETSTATIC/ASTORE pair is injected into the
        // method prologue once, so every later use costs a single ALOAD.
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
     * Same lazy setup as accumulators(), but returns the local's slot, or -1 for a negative method
     * index.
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

    protected final InstructionList accumulatorFetchForUpdate(int accumulator)
    {
        InstructionList instructionList = new InstructionList();
        instructionList.append(accumulators());
        // Leaves the array and the index on the stack for the update appended after this list.
        instructionList.append(pushIntConstant(accumulator));
        return instructionList;
    }

    protected final int getCalleeAccumulatorOffset(CalleeAccumulatorType accumulator)
    {
        return instrumentedClassInstanceHandle.getAccumulatorOffset(methodInfo.method, accumulator);
    }

    protected final int getCalleeAccumulatorBaseOffset()
    {
        return instrumentedClassInstanceHandle.getAccumulatorBaseOffset(methodInfo.method);
    }

    protected final int getCalleeAccumulatorRelativeOffset(CalleeAccumulatorType accumulator)
    {
        return instrumentedClassInstanceHandle.getAccumulatorRelativeOffset(accumulator);
    }

    protected final int getCallerAccumulatorOffset(CallerAccumulatorType accumulator)
    {
        // Caller offsets depend on the current call site index as well as the method. Callee
        // offsets depend on the method only, and relative offsets are the same for every method.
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
        // A negative method index yields a NOP, with no byte array loaded.
        if (methodInfo.method < 0) return new NOP();
        // Same one-time prologue load as accumulators(), but for a byte[] field named with 'A'.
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

    protected final InstructionList conditionalFetch(int index)
    {
        // The guard is repeated here so BALOAD is never emitted without an array reference beneath
        // the index.
        if (methodInfo.method < 0) return new InstructionList(new NOP());

        InstructionList instructionList = new InstructionList();
        instructionList.append(conditionals());
        instructionList.append(pushIntConstant(index));
        // BALOAD sign-extends the byte to an int.
        instructionList.append(new BALOAD());
        return instructionList;
    }
}
