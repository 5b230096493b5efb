package com.sydalia.javaperf.instrument;
import com.sydalia.javaperf.instrument.planner.CaptureArgumentClassInstrumentationPlan;
import com.sydalia.javaperf.instrument.planner.ClassInstrumentationPlan;
import com.sydalia.javaperf.instrument.planner.ClassPlan;
import com.sydalia.javaperf.instrument.planner.MethodPlan;
import com.sydalia.javaperf.instrument.planner.SerialVersionUIDClassInstrumentationPlan;
import com.sydalia.javaperf.instrument.planner.SurveyMethodInstrumentationPlan;
import com.sydalia.javaperf.runtime.CalleeAccumulatorType;
import com.sydalia.javaperf.runtime.CalleeConditionalType;
import com.sydalia.javaperf.runtime.Instrumentation;
import com.sydalia.javaperf.runtime.InstrumentationSet;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.javaperf.util.TypeUtilities;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import org.apache.bcel.classfile.Field;
import org.apache.bcel.generic.ClassGen;
import org.apache.bcel.generic.ConstantPoolGen;
import org.apache.bcel.generic.Instruction;
import org.apache.bcel.generic.InstructionHandle;
import org.apache.bcel.generic.InstructionList;
import org.apache.bcel.generic.MethodGen;
import org.apache.bcel.generic.Type;

public abstract class NGInstrumentationEngine {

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

		/**
		 * The single ClassInfo instance is reused for each class. Plans and the loaded flag are
		 * reset here so a previous class's plans never apply to this one.
		 */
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

		/**
		 * Returns true when at least one of the two class plans is present and enabled. A disabled
		 * plan is stored as null.
		 */
		public boolean loadClassInstrumentationPlans() {
			boolean loaded = false;
			// The plan class is looked up by name once and cached in the static field for later
			// calls.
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

		/**
		 * Two null names match each other, and a null name never matches a non-null one.
		 */
		public boolean matches(String className) {
			return (this.className == className) || (this.className != null && this.className.equals(className));
		}

		public Iterator getMethodInstrumenterContexts() {
			return new MethodGenIterator();
		}

		/**
		 * Linear search on exact name and signature that returns the first match. A null method
		 * array counts as empty, and no match returns null.
		 */
		public MethodInstrumenterContext getMethodInstrumenterContext(String methodName, String signature) {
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


		/**
		 * Marks the class as changed so the new superclass is kept.
		 */
		public void setSuperClass(String superClassName) {
			classGen.setSuperclassName(superClassName);
			changed = true;
		}


		/**
		 * The shared stream is reset first so bytes from the previously dumped instruction do not
		 * mix into this one. Because the stream is shared, calls must not interleave.
		 */
		public Opcode toOpcode(Instruction instruction) {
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

	private int metricsClassHandleFieldref = -1;

	protected InstrumenterContext instrumenterContext;
	private NGPreciseJavaClass pjc;
	protected final ClassInfo classInfo = new ClassInfo();

	// Cached plan classes, resolved on first use
	static Class class$com$precise$javaperf$instrument$planner$CaptureArgumentClassInstrumentationPlan;
	static Class class$com$precise$javaperf$instrument$planner$SerialVersionUIDClassInstrumentationPlan;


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

		public void setAccessFlag(int accessFlags) {
			pjc.setFieldAcessLevel(field.getName(), 1);
		}

		public void commit() {
			System.out.println("TO IMPLEMENT");
		}
	}

	protected final class MethodInfo implements MethodInstrumenterContext {
		public MethodGen methodGen;
		public String methodName;
		public String signature;
		public int method;
		public InstrumentationSet instrumentationSet;
		public MethodPlan plan;
		public SurveyMethodInstrumentationPlan surveyPlan;

		/**
		 * Sums instruction byte lengths. A method with no instruction list has length 0.
		 */
		private int getCodeLength(InstructionList il) {
			if (il == null) return 0;
			int length = 0;
			for (Iterator i = il.iterator(); i.hasNext(); ) {
				length += ((InstructionHandle)i.next()).getInstruction().getLength();
			}
			return length;
		}

		public boolean isIgnored() {
			return instrumenterContext.getIgnoreFilter().matches(classInfo.className, methodName, signature, instrumenterContext);
		}

		/**
		 * Without a survey plan every survey feature reports disabled. Otherwise the method plan
		 * decides each one.
		 */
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
			if(surveyPlan == null) {
				return false;
			}
			return surveyPlan.isDataCollectionCounterEnabled(plan) || surveyPlan.isDataCollectionTimerEnabled(plan);
		}

		public final List returnInstructionHandleList = new LinkedList();
		public final List targetInstructionHandleList = new LinkedList();
		public final Map ordinals = new HashMap();
		public final Map ordinalToName = new HashMap();
		private InstructionList prologueInstructionList;
		private InstructionList epilogueInstructionList;
		private InstructionList exceptionHandlerInstructionList;
		private int codeLength;
		private int prologueCodeLength;
		private int epilogueCodeLength;
		private int exceptionHandlerCodeLength;
		private int returnInstructionCount;
		private int instrumentedCodeLength;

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


		/**
		 * A method counts as changed only once at least one instrumentation has been recorded.
		 */
		public boolean isChanged() {
			return instrumentationSet != null && instrumentationSet.size() > 0;
		}

		private Map instructionInfos = new HashMap();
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
			markMethodModified(instrumentation);
		}

		public int addLocalVariable(String name, String signature) {
			return addLocalVariable(name, Type.getType(signature));
		}

		/**
		 * Returns the slot index of the newly added local.
		 */
		public int addLocalVariable(String name, Type type) {
			return this.methodGen.addLocalVariable(name, type, null, null).getIndex();
		}

		/**
		 * Ordinal is zero-based among invokes of the given callee in instruction order: 0 is the
		 * first match and 2 is the third. A negative ordinal, or one past the last match, yields
		 * null and logs invoke_not_found.
		 */
		public InstructionInstrumenterContext getInvokeInstructionInstrumenterContext(String className, String methodName, String signature, int ordinal) {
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

		/**
		 * Methods without code, such as abstract or native ones, have a null instruction list and
		 * yield an empty iterator.
		 */
		public Iterator getInvokeInstructionInstrumenterContexts() {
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

		/**
		 * Created on first request. Later calls before commit return the same builder, so code
		 * accumulates.
		 */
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

		/**
		 * Allocated once per method on first use; -1 means not yet allocated.
		 */
		public int getExceptionLocalVariable() {
			if(exceptionLocalVariable == -1) {
				exceptionLocalVariable = addLocalVariable("exception", "Ljava/lang/Throwable;");
			}
			return exceptionLocalVariable;
		}

		public int getReturnLocalVariable() {
			if(returnLocalVariable == -1) {
				returnLocalVariable = addLocalVariable("return", this.methodGen.getReturnType());
			}
			return returnLocalVariable;
		}

		/**
		 * Builders are dropped in finally so that even a failed inject cannot apply the same code
		 * again on a later commit. The next get*CodeBuilder call starts a fresh builder.
		 */
		public void commit() {
			try {
				inject(prologue, epilogue, exceptionHandler);
			} finally {
				prologue = null;
				epilogue = null;
				exceptionHandler = null;
			}
		}

		public InstructionInstrumenterContext getInstructionInstrumenterContext(InstructionHandle instruction) {
			return getInstructionInfo(instruction, this.getOrdinal(instruction));
		}

		/**
		 * Returns -1 for an instruction with no recorded ordinal.
		 */
		private int getOrdinal(InstructionHandle instruction) {
			int ordinal = -1;
			Integer ordinalInteger = (Integer)ordinals.get(instruction);
			if(ordinalInteger != null) {
				ordinal = ordinalInteger.intValue();
			}
			return ordinal;
		}

		private int exceptionLocalVariable = -1;
		private Map invokeInfos = new HashMap();
		private boolean loadedMethodInstrumentationPlans;
		private boolean finalCommitExecuted;
		private boolean requiresCommit;
		private boolean initCalled;
		private boolean jikesOptimized;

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

		/**
		 * addInitMethod runs before the fieldref is read, on every call.
		 */
		public int getMetricsClassHandleFieldref() {
			addInitMethod();
			return metricsClassHandleFieldref();
		}

		public int getArgumentCount() {
			return TypeUtilities.getArgumentCount(signature);
		}

		public int[] getArguments() {
			// One extra entry for the receiver position, so the loop visits getArgumentCount()+1
			// entries.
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

	private class MethodGenIterator implements Iterator {
		private Iterator iterator;
		private MethodGen methodGen;

		MethodGenIterator() {
			iterator = Arrays.asList(pjc.methodGens).iterator();
		}

		/**
		 * Looks ahead and caches the next eligible method, so repeated hasNext() calls do not skip
		 * entries.
		 */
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
			// Clearing the cache makes the following hasNext()/next() advance to the next method.
			methodGen = null;
			return rc;
		}

		/**
		 * Skips methods whose names carry the unique generated-method prefix, so injected helpers
		 * are never instrumented again. Also skips methods for which getMethodInfo returns null.
		 */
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

}
