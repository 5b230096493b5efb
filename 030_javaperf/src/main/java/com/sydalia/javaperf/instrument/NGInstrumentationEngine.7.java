package com.sydalia.javaperf.instrument;
import com.sydalia.javaperf.instrument.planner.CalleeMethodInstrumentationPlan;
import com.sydalia.javaperf.instrument.planner.CaptureArgumentMethodInstrumentationPlan;
import com.sydalia.javaperf.instrument.planner.FixedCallerInvokeInstrumentationPlan;
import com.sydalia.javaperf.instrument.planner.FixedCallerMethodInstrumentationPlan;
import com.sydalia.javaperf.instrument.planner.InvokeInstrumentationPlan;
import com.sydalia.javaperf.instrument.planner.InvokePlan;
import com.sydalia.javaperf.instrument.planner.MethodPlan;
import com.sydalia.javaperf.instrument.planner.SurveyInvokeInstrumentationPlan;
import com.sydalia.javaperf.instrument.planner.SurveyMethodInstrumentationPlan;
import com.sydalia.javaperf.runtime.CallerAccumulatorType;
import com.sydalia.javaperf.runtime.CallerConditionalType;
import com.sydalia.javaperf.runtime.InstrumentationSet;
import com.sydalia.javaperf.runtime.InstrumentedClassInstanceHandle;
import com.sydalia.javaperf.runtime.instrumentation.SurveyCaller;
import com.sydalia.javaperf.util.TypeUtilities;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import org.apache.bcel.Constants;
import org.apache.bcel.classfile.Field;
import org.apache.bcel.generic.ALOAD;
import org.apache.bcel.generic.INVOKESTATIC;
import org.apache.bcel.generic.InstructionList;
import org.apache.bcel.generic.InvokeInstruction;
import org.apache.bcel.generic.MethodGen;
import org.apache.bcel.generic.PUTFIELD;
import org.apache.bcel.generic.Type;

public abstract class NGInstrumentationEngine {
	/**
	 * Stays -1 until it is assigned.
	 */
	private int metricsClassHandleFieldref = -1;
	protected InstrumenterContext instrumenterContext;
	protected InstrumentedClassInstanceHandle instrumentedClassInstanceHandle;
	/**
	 * The engine keeps one ClassInfo for the class being rewritten, plus the MethodInfo and
	 * InstructionInfo currently being worked on. Inner contexts read these shared fields, so they
	 * describe whichever method and instruction the engine is on at the moment.
	 */
	private NGPreciseJavaClass pjc;
	protected final ClassInfo classInfo = new ClassInfo();
	protected MethodInfo methodInfo;
	protected InstructionInfo instructionInfo;
	// Lazily resolved plan classes, looked up through class$(String)
	static Class class$com$precise$javaperf$instrument$planner$CalleeMethodInstrumentationPlan;
	static Class class$com$precise$javaperf$instrument$planner$CaptureArgumentMethodInstrumentationPlan;
	static Class class$com$precise$javaperf$instrument$planner$SurveyMethodInstrumentationPlan;
	static Class class$com$precise$javaperf$instrument$planner$FixedCallerMethodInstrumentationPlan;
	static Class class$com$precise$javaperf$instrument$planner$FixedCallerInvokeInstrumentationPlan;
	static Class class$com$precise$javaperf$instrument$planner$SurveyInvokeInstrumentationPlan;

	/**
	 * Per-method state for the method being instrumented. It is reusable: initialize() clears
	 * every field before it binds a new MethodGen.
	 */
	protected final class MethodInfo implements MethodInstrumenterContext {
		public MethodGen methodGen;
		public String methodName;
		public String signature;
		public InstructionList instructionList;
		public final List returnInstructionHandleList = new LinkedList();
		public final List targetInstructionHandleList = new LinkedList();
		public final Map ordinals = new HashMap();
		private InstructionList prologueInstructionList;
		private InstructionList epilogueInstructionList;
		private InstructionList exceptionHandlerInstructionList;
		private int codeLength;
		private int prologueCodeLength;
		private int epilogueCodeLength;
		private int exceptionHandlerCodeLength;
		private int returnInstructionCount;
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
		public int method;
		public InstrumentationSet instrumentationSet;
		public MethodPlan plan;
		public CalleeMethodInstrumentationPlan calleePlan;
		public CaptureArgumentMethodInstrumentationPlan captureArgumentPlan;
		public SurveyMethodInstrumentationPlan surveyPlan;
		public FixedCallerMethodInstrumentationPlan fixedCallerPlan;
		/**
		 * Local slot indexes use -1 to mean not yet allocated. clear() resets them all to -1.
		 */
		private int exceptionLocalVariable = -1;
		private Map invokeInfos = new HashMap();
		private boolean loadedMethodInstrumentationPlans;
		private boolean finalCommitExecuted;
		private boolean requiresCommit;
		private boolean initCalled;
		private ArrayList handlers;

		MethodInfo() {
		}

		MethodInfo(MethodGen mg) {
			initialize(mg);
		}

		/**
		 * clear() must run before the new name and signature are read. Otherwise plans, handle
		 * lists, locals and invoke infos left over from the previous method would survive. The
		 * method index is looked up by name and signature, so overloads get separate indexes.
		 */
		public void initialize(MethodGen mg) {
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

		/**
		 * A null signature acts as a wildcard and matches any overload with this name.
		 */
		public boolean matches(String methodName, String signature) {
			return methodName.equals(this.methodName) && (signature == null || signature.equals(this.signature));
		}

		/**
		 * Returns true only if at least one enabled plan kind exists for this method. All four
		 * lookups always run, so every plan field is refreshed even after an earlier one is found.
		 */
		public boolean loadMethodInstrumentationPlans() {
			// A negative index, including the -1 left by clear(), means the class handle has no
			// entry for this method. In that case no plans are looked up and instrumentationSet is
			// not touched.
			if (method < 0) {
				return false;
			}

			// instrumentationSet is fetched before the method-plan check, so it is set even when
			// the method has no plan.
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

	}

	/**
	 * Per-instruction state for one invoke instruction inside the current method. Invoke plans are
	 * read from the current methodInfo.plan, so method plans must be loaded first.
	 */
	protected class InstructionInfo implements InstructionInstrumenterContext {
		public InvokeInstruction invokeInstruction;

		public String className;

		public int dimensions;

		public String methodName;

		public String signature;

		private String qualifiedName;

		public int call;

		public InvokePlan plan;

		public FixedCallerInvokeInstrumentationPlan fixedCallerPlan;

		public SurveyInvokeInstrumentationPlan surveyPlan;

		private boolean surveyInstrumented;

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
			// Each null argument acts as a wildcard. matches(null, null, null) is always true.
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
			// Built once and cached. Later changes to className, methodName or signature do not
			// change the returned value. Example: className "java.util.List", methodName "size"
			// and signature "()I" give "java.util.List.size()I".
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
			// A negative callee index means this invoke has no callee entry, so no plans are
			// looked up.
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

		/**
		 * A plan that exists but is disabled is treated the same as a missing plan.
		 */
		private InvokeInstrumentationPlan getInvokeInstrumentationPlan(Class invokePlanClass) {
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
			if (surveyPlan == null)
				return false;

			// True if either the invocation counter or the execution timer is on for this invoke.
			return surveyPlan.isInvocationCounterEnabled(plan) || surveyPlan.isExecutionTimerEnabled(plan);
		}

		/**
		 * @see com.sydalia.javaperf.instrument.InstructionInstrumenterContext#isCorrelationEnabled()
		 */
		public boolean isCorrelationEnabled() {
			return methodInfo.isCorrelationEnabled();
		}

		/**
		 * Matches exactly three calls by dotted class name and full descriptor:
		 * Class.newInstance(), Constructor.newInstance(Object[]) and Method.invoke(Object,
		 * Object[]). Any other overload or spelling is not a reflection call.
		 */
		private boolean isReflectionCall() {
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
			// The SurveyCaller is built from the engine's current instructionInfo, not from this
			// instance. Call this only on the instruction being instrumented.
			NGInstrumentationEngine.this.markMethodModified(
					new SurveyCaller(NGInstrumentationEngine.this.instructionInfo.call));
			surveyInstrumented = true;
		}

		/**
		 * @see com.sydalia.javaperf.instrument.InstructionInstrumenterContext#setCallCorrelationCallField(com.sydalia.javaperf.instrument.CodeBuilder)
		 */
		public void setCallCorrelationCallField(CodeBuilder codeBuilder) {
			// Emits the sequence aload(correlation local), push value, putfield
			// CallCorrelation.call:I. Reflection calls store -1 instead of the callee index. This
			// overload and the InstructionList overload must emit the same sequence.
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
			// addInitMethod() is invoked on every call, before the fieldref is read.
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
			// Pops the invoke's operands off the stack into fresh locals and returns their
			// indexes. Index 0 is the receiver and indexes 1..count are the arguments. The loop
			// runs from the last argument down to index 0 because the last argument is on top of
			// the stack. Example: a non-static call with signature (IJ)V gives count 2 and a
			// locals array of length 3. The long is stored first, then the int, then the receiver.
			int result = getArgumentCount();
			int[] locals = new int[result + 1];
			String[] types = getArgumentTypes();
			// For any non-static invoke, slot 0 is forced to an Object type, so the receiver is
			// stored as a reference.
			if (!(invokeInstruction instanceof INVOKESTATIC))
				types[0] = "Ljava/lang/Object;";
			for (int i = result; i >= 0; i--) {
				// Null type entries are skipped, and their slot in the returned array stays 0.
				if (types[i] == null)
					continue;
				int local;
				char c = types[i].charAt(0);
				switch (c) {
				// byte, char and short values are held on the operand stack as ints, so they share
				// an INT local.
				case 'I':
				case 'B':
				case 'C':
				case 'S':
					local = methodInfo.methodGen.addLocalVariable("", Type.INT, null, null).getIndex();
					codeBuilder.istore(local);
					break;
				case 'F':
					local = methodInfo.methodGen.addLocalVariable("", Type.FLOAT, null, null).getIndex();
					codeBuilder.fstore(local);
					break;
				case 'J':
					local = methodInfo.methodGen.addLocalVariable("", Type.LONG, null, null).getIndex();
					codeBuilder.lstore(local);
					break;
				case 'D':
					local = methodInfo.methodGen.addLocalVariable("", Type.DOUBLE, null, null).getIndex();
					codeBuilder.dstore(local);
					break;
				default:
					local = methodInfo.methodGen.addLocalVariable("", Type.OBJECT, null, null).getIndex();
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
			// Pushes the stored values back in ascending order, which rebuilds the original
			// operand order. locals must be the array that storeArguments returned for this same
			// instruction and signature.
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

	/**
	 * Exposes a BCEL Field through the field-instrumenter interface.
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

		/**
		 * Returns the constant-pool index of the field's name. This is not the field's position in
		 * the class.
		 */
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

}
