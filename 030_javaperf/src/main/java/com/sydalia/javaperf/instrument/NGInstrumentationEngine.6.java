package com.sydalia.javaperf.instrument;
import com.sydalia.javaperf.instrument.planner.FixedCallerInvokeInstrumentationPlan;
import com.sydalia.javaperf.instrument.planner.InvokePlan;
import com.sydalia.javaperf.instrument.planner.SurveyInvokeInstrumentationPlan;
import com.sydalia.javaperf.runtime.ClassInstanceHandle;
import com.sydalia.javaperf.runtime.InstrumentedClassInstanceHandle;
import com.sydalia.javaperf.trace.TraceLevel;
import org.apache.bcel.Constants;
import org.apache.bcel.generic.AALOAD;
import org.apache.bcel.generic.AASTORE;
import org.apache.bcel.generic.ACONST_NULL;
import org.apache.bcel.generic.ALOAD;
import org.apache.bcel.generic.ANEWARRAY;
import org.apache.bcel.generic.ARRAYLENGTH;
import org.apache.bcel.generic.ASTORE;
import org.apache.bcel.generic.ATHROW;
import org.apache.bcel.generic.BASTORE;
import org.apache.bcel.generic.BranchHandle;
import org.apache.bcel.generic.CHECKCAST;
import org.apache.bcel.generic.DLOAD;
import org.apache.bcel.generic.DSTORE;
import org.apache.bcel.generic.DUP;
import org.apache.bcel.generic.DUP2;
import org.apache.bcel.generic.DUP2_X2;
import org.apache.bcel.generic.FLOAD;
import org.apache.bcel.generic.FSTORE;
import org.apache.bcel.generic.FieldOrMethod;
import org.apache.bcel.generic.GETFIELD;
import org.apache.bcel.generic.GETSTATIC;
import org.apache.bcel.generic.GOTO;
import org.apache.bcel.generic.IFEQ;
import org.apache.bcel.generic.IFNULL;
import org.apache.bcel.generic.ILOAD;
import org.apache.bcel.generic.INVOKESPECIAL;
import org.apache.bcel.generic.INVOKESTATIC;
import org.apache.bcel.generic.INVOKEVIRTUAL;
import org.apache.bcel.generic.IRETURN;
import org.apache.bcel.generic.ISTORE;
import org.apache.bcel.generic.Instruction;
import org.apache.bcel.generic.InstructionHandle;
import org.apache.bcel.generic.InstructionList;
import org.apache.bcel.generic.InvokeInstruction;
import org.apache.bcel.generic.LDC;
import org.apache.bcel.generic.LLOAD;
import org.apache.bcel.generic.LSTORE;
import org.apache.bcel.generic.MULTIANEWARRAY;
import org.apache.bcel.generic.NEW;
import org.apache.bcel.generic.NEWARRAY;
import org.apache.bcel.generic.NOP;
import org.apache.bcel.generic.ObjectType;
import org.apache.bcel.generic.POP;
import org.apache.bcel.generic.PUTFIELD;
import org.apache.bcel.generic.SWAP;
import org.apache.bcel.generic.Type;

public abstract class NGInstrumentationEngine {

    /**
     * <p>
     * Maximum code length of an instrumented method.
     * </p>
     */
    private static int codeLengthLimit = 0xFFFF;

    private static boolean verbose;

    // Class context shared by all methods
    protected final ClassInfo classInfo = new ClassInfo();

    // Context of the method being instrumented
    protected MethodInfo methodInfo;
    protected InstrumenterContext instrumenterContext;

    protected InstrumentedClassInstanceHandle instrumentedClassInstanceHandle;

    private NGPreciseJavaClass pjc;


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

        public void checkcast(String className) {
            // Accepts a field-type descriptor as well as a class name, for example
            // "Ljava/lang/String;" becomes "java/lang/String". Array descriptors starting with "["
            // pass through unchanged.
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

        /**
         * Returns the handle so that it can be used as the target of a later ifeq or ifnull.
         */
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
            append(pushIntConstant(value));
        }

        public void swap() {
            append(new SWAP());
        }

    }


    /**
     * Per-instruction context. Code gathered for the prologue, replacement, epilogue and exception
     * handler is sized against the method limit when injected, and spliced around the instruction
     * by finalCommit.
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

        public int call;

        public int startOfCallLocal;


        InstructionInfo() {}

        InstructionInfo(InstructionHandle instructionHandle, int index) {
            initialize(instructionHandle, index);
        }


        /**
         * Resets per-instruction state so one InstructionInfo can be reused for successive
         * instructions.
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

            // Must be cleared before getOpcode() in the switch below, or a reused object would
            // switch on the previous instruction's opcode.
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
                // The callee lookup below runs with methodName still null. The enclosing method's
                // name is assigned only after getCallee returns.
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

            // Allocation instructions skip the lookup, so call stays -1 for them.
            if (computeCalleeInfo) {
                call = instrumentedClassInstanceHandle.getCallee(methodInfo.method, className, methodName, signature);
                if (resetMethodName) {
                    methodName = newMethodName;
                }
            }
        }


        public void prepare() {
            // Ignored instructions get no invoke plans, so plan, fixedCallerPlan and surveyPlan
            // stay null.
            if (!isIgnored()) {
                loadInvokeInstrumentationPlans();
            }
        }


        public InvokePlan plan;

        public FixedCallerInvokeInstrumentationPlan fixedCallerPlan;

        public SurveyInvokeInstrumentationPlan surveyPlan;

        private boolean surveyInstrumented;

        /**
         * Prepends code to the prologue.
         * 
         * @param instructionList - code to be inserted
         */
        public void inject(InstructionList instructionList) {
            int icodeLength = getCodeLength(instructionList);
            int ncodeLength = prologueCodeLength + icodeLength + epilogueCodeLength + exceptionHandlerCodeLength;
            if (replacementInstructionList != null) {
                ncodeLength += replacementCodeLength + instructionLength;
            }
            // Reserve for storing and reloading the exception local. Only slots 0 to 3 have
            // one-byte forms, and slots above 0xFF need the wide prefix. An unassigned slot (-1)
            // also falls into the smallest case and adds 2.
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

            // The 5 bytes cover the GOTO (3 bytes), the NOP left in the original slot and the
            // trailing NOP target. The check uses >=, so with the 0xFFFF limit the largest
            // accepted total is 65534 bytes. On failure nothing has been added to any list yet.
            if (ncodeLength + 5 + methodInfo.instrumentedCodeLength >= codeLengthLimit) {
                throw new ByteCodeLimitExceededException("codeLength");
            }

            if (instructionList != null) {
                // insert prepends, so code from a later call to this overload runs before prologue
                // code that is already queued.
                getPrologueInstructionList().insert(instructionList);
            }
            prologueCodeLength += icodeLength;

            // Without these flags finalCommit does nothing for this instruction.
            requiresCommit = true;
            methodInfo.requiresCommit = true;
        }

        public void inject(InstructionList beginning, InstructionList end, InstructionList exceptionHandler) {
            inject(beginning, end, exceptionHandler, null);
        }

        /**
         * Any of the four lists may be null and then contributes nothing. A replacement takes the
         * place of the original instruction inside the wrapped sequence.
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
                // The prologue is appended while the epilogue and handler are inserted at the
                // front. Code from the first call therefore runs first before the instruction and
                // last after it, wrapping the code from later calls.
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

        public void finalCommit() {
            // BCEL's append(InstructionList) empties the source list, so the side lists can be
            // spliced in only once. This guard makes repeated calls harmless.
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

            InstructionHandle startCatchInstruction;
            // Copy the replacement, or else the original instruction, into the sides
            if (replacementInstructionList != null) {
                // The caught range starts at the replacement or original instruction, not at the
                // prologue.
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
            // Without this branch, normal flow would fall through into the handler code and
            // rethrow.
            sideInstructionList.append(gotoAfterCatch);

            if (exceptionHandlerInstructionList != null) {
                if (exceptionLocalVariable >= 0) {
                    // The handler entry stores the exception that the JVM pushes onto the operand
                    // stack, so the handler code starts with an empty stack and can reload the
                    // exception for the rethrow.
                    InstructionHandle startCatch = sideInstructionList.append(new ASTORE(exceptionLocalVariable));

                    // Copy the exceptionHandler code into the sides
                    sideInstructionList.append(exceptionHandlerInstructionList);

                    // Rethrow the stored exception
                    sideInstructionList.append(new ALOAD(exceptionLocalVariable));
                    sideInstructionList.append(new ATHROW());

                    // Add an exception handler
                    insertExceptionHandler(startCatchInstruction, startCatch, startCatch, null);
                } else if (exceptionHandlerInstructionList != null && exceptionHandlerInstructionList.size() > 0) {
                    // With no local assigned, the handler code runs with the exception still on
                    // the stack and must leave it there for the ATHROW.
                    InstructionHandle startCatch = sideInstructionList.append(exceptionHandlerInstructionList);
                    sideInstructionList.append(new NOP());
                    sideInstructionList.append(new ATHROW());

                    // Add an exception handler
                    insertExceptionHandler(startCatchInstruction, startCatch, startCatch, null);
                }
            }

            // The trailing NOP gives the GOTO a target that still exists after the handler,
            // whatever follows the sequence.
            gotoAfterCatch.setTarget(sideInstructionList.append(new NOP()));

            InstructionHandle sideInstructionListFirstHandle;

            // Capture the original handle. We'll use it in the exception handler table repair
            sideInstructionListFirstHandle = instructionHandle;

            // Change the original instruction to NOP
            instructionHandle.setInstruction(new NOP());

            // Taken before the append below, because BCEL moves the handles out of
            // sideInstructionList into the method's list and leaves it empty.
            InstructionHandle next = sideInstructionList.getEnd();

            // Insert the instruction list into the original instruction list
            methodInfo.instructionList.append(instructionHandle, sideInstructionList);

            // Fix the exception handlers
            adjustExceptionHandlers(sideInstructionListFirstHandle, next);

            // Fix the code length
            int codeLengthAdjustment =
                    5 + prologueCodeLength + replacementCodeLength + epilogueCodeLength + exceptionHandlerCodeLength;
            if (exceptionLocalVariable <= 3) {
                codeLengthAdjustment += 2;
            } else if (exceptionLocalVariable <= 0xFF) {
                codeLengthAdjustment += 6;
            } else {
                codeLengthAdjustment += 12;
            }
            // If the instruction was replaced, we have to subtract its length to prevent counting it twice
            if (replacementCodeLength > 0) {
                // For example, replacing a 3-byte invoke lowers the adjustment by 2, leaving one
                // byte for the NOP in the original slot.
                codeLengthAdjustment -= instruction.getLength() - 1;
            }

            // Both counters grow. inject() checks its estimates against instrumentedCodeLength, so
            // later injections in the same method see this growth.
            methodInfo.codeLength += codeLengthAdjustment;
            methodInfo.instrumentedCodeLength += codeLengthAdjustment;
        }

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
            // Once a slot is recorded, finalCommit uses the store, handler, reload and rethrow
            // form, and the size estimates grow with the slot's width.
            exceptionLocalVariable = methodInfo.getExceptionLocalVariable();
            return exceptionLocalVariable;
        }

        @Override
        public void commit() {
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
            ClassInstanceHandle classInstanceHandle = instrumenterContext.getClassInstanceHandle(className);
            // A class that the context cannot resolve counts as not assignable.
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
    }
}
