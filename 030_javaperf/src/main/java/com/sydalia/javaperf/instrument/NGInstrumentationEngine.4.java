package com.sydalia.javaperf.instrument;
import com.sydalia.javaperf.instrument.planner.MethodPlan;
import com.sydalia.javaperf.runtime.CalleeConditionalType;
import com.sydalia.javaperf.runtime.CallerConditionalType;
import com.sydalia.javaperf.runtime.Instrumentation;
import com.sydalia.javaperf.runtime.InstrumentationSet;
import com.sydalia.javaperf.runtime.InstrumentedClassInstanceHandle;
import com.sydalia.javaperf.runtime.MetricsClassHandle;
import com.sydalia.javaperf.util.BaseJ64Codec;
import org.apache.bcel.classfile.ConstantValue;
import org.apache.bcel.classfile.Method;
import org.apache.bcel.generic.AASTORE;
import org.apache.bcel.generic.ACONST_NULL;
import org.apache.bcel.generic.ALOAD;
import org.apache.bcel.generic.ANEWARRAY;
import org.apache.bcel.generic.ASTORE;
import org.apache.bcel.generic.BasicType;
import org.apache.bcel.generic.DUP;
import org.apache.bcel.generic.FieldGen;
import org.apache.bcel.generic.GETSTATIC;
import org.apache.bcel.generic.GOTO;
import org.apache.bcel.generic.IADD;
import org.apache.bcel.generic.IFGE;
import org.apache.bcel.generic.IFNONNULL;
import org.apache.bcel.generic.ILOAD;
import org.apache.bcel.generic.INVOKESTATIC;
import org.apache.bcel.generic.ISTORE;
import org.apache.bcel.generic.IfInstruction;
import org.apache.bcel.generic.Instruction;
import org.apache.bcel.generic.InstructionHandle;
import org.apache.bcel.generic.InstructionList;
import org.apache.bcel.generic.LDC;
import org.apache.bcel.generic.LSTORE;
import org.apache.bcel.generic.MONITORENTER;
import org.apache.bcel.generic.MONITOREXIT;
import org.apache.bcel.generic.MethodGen;
import org.apache.bcel.generic.NEWARRAY;
import org.apache.bcel.generic.NOP;
import org.apache.bcel.generic.ObjectType;
import org.apache.bcel.generic.POP;
import org.apache.bcel.generic.PUTSTATIC;
import org.apache.bcel.generic.RETURN;
import org.apache.bcel.generic.Type;

public abstract class NGInstrumentationEngine {
    /**
     * -1 means the entry has not been created yet. Each is filled lazily on first use.
     */
    private int metricsClassHandleFieldref = -1;
    private int fieldsFieldref = -1;
    private int initMethodref = -1;
    protected InstrumenterContext instrumenterContext;
    protected InstrumentedClassInstanceHandle instrumentedClassInstanceHandle;
    private String fieldNamePrefix;
    private String methodNamePrefix;
    private NGPreciseJavaClass pjc;
    protected final ClassInfo classInfo = new ClassInfo();
    protected MethodInfo methodInfo;
    protected InstructionInfo instructionInfo;
    private static boolean useTransientSynthetic;

    protected final InstructionList fetchCalleeConditional(CalleeConditionalType type) {
        return conditionalFetch(getCalleeConditionalOffset(type));
    }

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

    protected final int getCallerConditionalOffset(CallerConditionalType type) {
        return instrumentedClassInstanceHandle.getConditionalOffset(methodInfo.method, instructionInfo.call, type);
    }

    protected final int getCallerConditionalBaseOffset() {
        return instrumentedClassInstanceHandle.getConditionalBaseOffset(methodInfo.method, instructionInfo.call);
    }

    protected final int getCallerConditionalRelativeOffset(CallerConditionalType type) {
        return instrumentedClassInstanceHandle.getConditionalRelativeOffset(type);
    }

    protected final Instruction fetchCallCorrelation() {
        return new ALOAD(getCallCorrelationLocalVariable());
    }

    // Lazily creates the call correlation local together with its enter/leave code around the method body.
    private final int getCallCorrelationLocalVariable() {
        if (methodInfo.callCorrelationLocal == -1) {
            int callCorrelationConditionalLocal = addLocalVariable("callCorrelationConditional", Type.BYTE);
            methodInfo.callCorrelationLocal = addLocalVariable("callerCorrelation", Type.OBJECT);
            InstructionList prologue = new InstructionList();
            prologue.append(fetchCalleeConditional(CalleeConditionalType.CORRELATION));
            // The fetched conditional is kept in a local so the epilogue tests the same value the
            // prologue saw, and enter and leave stay paired even if the shared conditional changes
            // during the call.
            prologue.append(new DUP());
            prologue.append(new ISTORE(callCorrelationConditionalLocal));
            // A non-negative conditional skips enter. Both branches store into the correlation
            // local, so it is always assigned before any later ALOAD.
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
            InstructionList epilogue = new InstructionList();
            epilogue.append(new ILOAD(callCorrelationConditionalLocal));
            IFGE handlerIFGE = new IFGE(null);
            epilogue.append(handlerIFGE);
            epilogue.append(new ALOAD(methodInfo.callCorrelationLocal));
            // May inject the start-time load into the method the first time it is needed.
            epilogue.append(fetchLightweightStartTime());
            epilogue.append(new INVOKESTATIC(addMethodref("com.sydalia.javaperf.runtime.CallCorrelation", "leave", "(Lcom/sydalia/javaperf/runtime/CallCorrelation;I)V")));
            InstructionHandle handlerNOP = epilogue.append(new NOP());
            handlerIFGE.setTarget(handlerNOP);
            // One InstructionList cannot be placed in two spots, so one of the two epilogue slots
            // gets a copy.
            methodInfo.inject(prologue, epilogue.copy(), epilogue);
        }
        return methodInfo.callCorrelationLocal;
    }

    protected final int methodLoggingConditionalLocal() {
        if (methodInfo.methodLoggingConditionalLocal == -1) {
            MethodPlan mp = classInfo.plan.getMethodPlan(methodInfo.method);
            methodInfo.methodLoggingConditionalLocal = addLocalVariable("methodLoggingConditional", BasicType.BYTE);
            // The local is always allocated, but only a method whose plan has conditional status
            // gets code here that fills it from the LOGGING conditional.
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

    protected final int callLoggingConditionalLocal() {
        if (methodInfo.callLoggingConditionalLocal == -1) {
            methodInfo.callLoggingConditionalLocal = addLocalVariable("callLoggingConditional", BasicType.BYTE);
        }
        return methodInfo.callLoggingConditionalLocal;
    }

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

    protected final ILOAD fetchLightweightStartOfCallTime() {
        // A single slot is shared by every call site in the method. Each call site gets its own
        // clock store, injected once.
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

    protected final InstructionList iload(int index, int offset) {
        // With offset 0 only the load is emitted. For example, iload(3, 5) gives ILOAD 3, push 5,
        // IADD.
        InstructionList load = new InstructionList(new ILOAD(index));
        if (offset != 0) {
            load.append(pushIntConstant(offset));
            load.append(new IADD());
        }
        return load;
    }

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
        if (null != pjc.cg.containsMethod(name, methodGen.getSignature())) {
            return true;
        }
        Method[] meths = pjc.jc.getMethods();
        // Matches on name alone, so any overload of that name in the original class counts as
        // existing.
        for (int i = 0; i < meths.length; i++) {
            if (meths[i].getName().equals(name)) {
                return true;
            }
        }
        return false;
    }

    protected final void addSerialVersionUID() {
        // Added only when a plan exists and the class does not already declare the field.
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

    protected static void assertTrue(boolean shouldBeTrue) {
        if (!shouldBeTrue) {
            throw new RuntimeException("assertion failed");
        }
    }

    protected static void assertNotNull(Object expectNull) {
        if (expectNull == null) {
            // Throws IllegalArgumentException when the argument is null.
            throw new IllegalArgumentException();
        }
    }

    protected String fieldName(String name) {
        // The prefix is fetched once per engine and reused for every generated field name.
        if (fieldNamePrefix == null) {
            fieldNamePrefix = instrumenterContext.getUniqueFieldNamePrefix();
        }
        return new StringBuffer().append(fieldNamePrefix).append(name).toString();
    }

    protected String fieldName(char base, int value) {
        if (fieldNamePrefix == null) {
            fieldNamePrefix = instrumenterContext.getUniqueFieldNamePrefix();
        }
        return new StringBuffer().append(fieldNamePrefix).append(BaseJ64Codec.toJavaIdentifier(base, value)).toString();
    }

    protected String methodName(String name) {
        if (methodNamePrefix == null) {
            methodNamePrefix = instrumenterContext.getUniqueMethodNamePrefix();
        }
        return new StringBuffer().append(methodNamePrefix).append(name).toString();
    }

    protected final boolean isGeneratedMethodName(String methodName) {
        // Needs methodName to have been called first, since that is what sets methodNamePrefix.
        return methodName.startsWith(methodNamePrefix);
    }

    public static final boolean isGeneratedMethodName(String methodName, String methodNamePrefix) {
        return methodName.startsWith(methodNamePrefix);
    }

    protected boolean wasMarkedOnEntry(Instrumentation instrumentation) {
        // Before any mark there is no set, so nothing counts as marked.
        if (methodInfo.instrumentationSet == null) {
            return false;
        }
        return methodInfo.instrumentationSet.contains(instrumentation);
    }

    protected void markMethodModified(Instrumentation instrumentation) {
        if (methodInfo.instrumentationSet == null) {
            methodInfo.instrumentationSet = new InstrumentationSet(instrumentedClassInstanceHandle, methodInfo.method);
        }
        methodInfo.instrumentationSet.add(instrumentation);
        setChanged();
        // Flags the method so its changes are committed.
        methodInfo.requiresCommit = true;
    }

    protected void addInitMethod() {
        // Injected at most once per method. Nothing is injected when no init can be made, such as
        // for an interface.
        if (methodInfo.initCalled) return;
        methodInfo.initCalled = true;
        int initMethodref = initMethodref();
        if (initMethodref < 0) return;
        InstructionList prologue = new InstructionList();
        prologue.append(new GETSTATIC(metricsClassHandleFieldref()));
        // Fast path without the lock: init runs only while the handle field is still null, and
        // init checks it again under the lock.
        IFNONNULL ifnonnull = new IFNONNULL((InstructionHandle)null);
        prologue.append(ifnonnull);
        prologue.append(new INVOKESTATIC(initMethodref));
        ifnonnull.setTarget(prologue.append(new NOP()));
        methodInfo.inject(prologue, null, null);
    }

    // Generates the static init method that allocates the metrics arrays and registers the class handle once.
    private int initMethodref() {
        if (initMethodref >= 0) return initMethodref;
        // Drops any init generated earlier, so the one built below is the only one with that name
        // and signature.
        pjc.removeMethodGen(methodName("init"), "()V");
        InstrumentedClassInstanceHandle instrumentedClassInstanceHandle = instrumenterContext.getInstrumentedClassInstanceHandle(true);
        // A -1 result is not cached, so later calls repeat this lookup, including the removal
        // above.
        if (instrumentedClassInstanceHandle == null) return -1;
        if (instrumentedClassInstanceHandle.getClassInstanceHandle().isInterface()) return -1;
        String className = getClassName();
        // private static, optionally transient
        int trans = 10;
        // 10 is private static (2 + 8). 138 adds transient (128).
        if (useTransientSynthetic) trans = 138;
        addField(fieldName("m"), "Lcom/sydalia/javaperf/runtime/MetricsClassHandle;", trans);
        addField(fieldName("f"), "[Ljava/lang/Object;", trans);
        InstructionList il = new InstructionList();
        int methodCount = instrumentedClassInstanceHandle.getMethodCount();
        InstructionHandle lockEnterStart = il.append(new GETSTATIC(addFieldref("com.sydalia.javaperf.runtime.MetricsClassHandle", "lock", "Ljava/lang/Object;")));
        il.append(new MONITORENTER());
        // Second null check, made under the lock, so that concurrent first calls register the
        // class only once. This call also sets the cached metricsClassHandleFieldref field that
        // the PUTSTATIC after register uses directly.
        InstructionHandle registerStart = il.append(new GETSTATIC(metricsClassHandleFieldref()));
        IFNONNULL skipRegister = new IFNONNULL((InstructionHandle)null);
        il.append(skipRegister);
        il.append(pushIntConstant(MetricsClassHandle.getFieldCount(instrumentedClassInstanceHandle)));
        // Each DUP below keeps the Object[] on the operand stack, so after the loop that same
        // array is still there to become the first argument to register.
        il.append(new ANEWARRAY(addClass("java/lang/Object")));
        il.append(new DUP());
        il.append(new PUTSTATIC(fieldsFieldref()));
        il.append(new DUP());
        il.append(pushIntConstant(MetricsClassHandle.getClassFieldOffset(instrumentedClassInstanceHandle)));
        il.append(new LDC(addString(className)));
        il.append(new INVOKESTATIC(addMethodref("java.lang.Class", "forName", "(Ljava/lang/String;)Ljava/lang/Class;")));
        il.append(new AASTORE());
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
        String data = MetricsClassHandle.toByteString(instrumentedClassInstanceHandle);
        // A null data string is passed to register as a null argument.
        if (data == null) {
            il.append(new ACONST_NULL());
        }
        else {
            il.append(new LDC(addString(data)));
        }
        il.append(new INVOKESTATIC(addMethodref("com.sydalia.javaperf.runtime.MetricsClassHandle", "register", "([Ljava/lang/Object;Ljava/lang/String;)Lcom/sydalia/javaperf/runtime/MetricsClassHandle;")));
        il.append(new PUTSTATIC(metricsClassHandleFieldref));
        // Both paths reach here with the lock still held: the skip taken when another thread
        // already registered, and the fall-through after register. The lock is reloaded because
        // the entered reference was not kept in a local.
        skipRegister.setTarget(il.append(new GETSTATIC(addFieldref("com.sydalia.javaperf.runtime.MetricsClassHandle", "lock", "Ljava/lang/Object;"))));
        il.append(new MONITOREXIT());
        il.append(new RETURN());
        // Handler for failures after the lock is taken. It discards the exception, releases the
        // lock and returns, leaving the handle field null so a later entry calls init again.
        InstructionHandle catchMonitorExit = il.append(new POP());
        il.append(new GETSTATIC(addFieldref("com.sydalia.javaperf.runtime.MetricsClassHandle", "lock", "Ljava/lang/Object;")));
        il.append(new MONITOREXIT());
        il.append(new RETURN());
        // Handler for failures around entering the lock. The exception is dropped and init returns
        // without registering.
        InstructionHandle catchLockEnter = il.append(new POP());
        il.append(new RETURN());
        // 26 is private static final (2 + 8 + 16).
        MethodGen methodGen = new MethodGen(26, Type.VOID, new Type[0], new String[0], methodName("init"), getClassName(), il, getConstantPoolGen());
        methodGen.addExceptionHandler(registerStart, catchMonitorExit, catchMonitorExit, (ObjectType)null);
        methodGen.addExceptionHandler(lockEnterStart, catchLockEnter, catchLockEnter, (ObjectType)null);
        methodGen.setMaxStack();
        methodGen.setMaxLocals();
        getClassGen().addMethod(methodGen.getMethod());
        initMethodref = addMethodref(getClassName(), methodName("init"), "()V");
        return initMethodref;
    }

    protected INVOKESTATIC currentTimeMillis() {
        int methodref = addMethodref("java.lang.System", "currentTimeMillis", "()J");
        return new INVOKESTATIC(methodref);
    }

    protected InstructionList currentTimeMillis(int localVariable) {
        int methodref = addMethodref("java.lang.System", "currentTimeMillis", "()J");
        InstructionList instructionList = new InstructionList();
        instructionList.append(new INVOKESTATIC(methodref));
        // LSTORE writes a long, so the given local must have two free slots.
        instructionList.append(new LSTORE(localVariable));
        return instructionList;
    }

    /**
     * If ifInstruction is true, do thenInstructionList. Otherwise do
     * elseInstructionList.
     */
    protected InstructionList ifThenElse(IfInstruction ifInstruction, InstructionList thenInstructionList, InstructionList elseInstructionList) {
        // Layout: the branch, then the else code as fall-through, a GOTO past the then code, the
        // then code, and a closing NOP that the GOTO targets. A true condition jumps to the then
        // code.
        InstructionList instructionList = new InstructionList(ifInstruction);
        instructionList.append(elseInstructionList);
        GOTO gotoInstruction = new GOTO(null);
        instructionList.append(gotoInstruction);
        // The then list must not be empty, because its first handle is the branch target.
        ifInstruction.setTarget(thenInstructionList.getStart());
        // Appending moves the instructions out of the passed lists, so callers must not reuse
        // them.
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

    protected InstructionList tryCatch(InstructionList tryInstructionList, InstructionList catchInstructionList) {
        InstructionList instructionList = new InstructionList();
        instructionList.append(tryInstructionList);
        GOTO gotoInstruction = new GOTO(null);
        instructionList.append(gotoInstruction);
        // The catch code starts with the thrown exception on the stack, which is why
        // tryCatchIgnore's handler is a single POP.
        InstructionHandle catchInstructionHandle = instructionList.append(catchInstructionList);
        // The normal path jumps over the catch code to this closing NOP.
        gotoInstruction.setTarget(instructionList.append(new NOP()));
        insertHandler(instructionList.getStart(), catchInstructionHandle);
        return instructionList;
    }

    protected InstructionList tryCatchIgnore(Instruction tryInstruction) {
        return tryCatch(new InstructionList(tryInstruction), new InstructionList(new POP()));
    }
}
