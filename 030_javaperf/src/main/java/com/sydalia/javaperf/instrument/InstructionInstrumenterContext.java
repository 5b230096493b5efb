package com.sydalia.javaperf.instrument;

import com.sydalia.javaperf.runtime.CallerAccumulatorType;
import com.sydalia.javaperf.runtime.CallerConditionalType;

/**
 * Gives access to one instruction being instrumented; new code goes into the prologue,
 * replacement, epilogue and exception handler builders.
 */
public interface InstructionInstrumenterContext {
	Opcode getOpcode();

	int getMethodIndex();

	String getClassName();

	boolean isAssignableTo(String name);

	int getDimensions();

	String getMethodName();

	String getSignature();

	boolean matches(String className, String methodName, String signature);

	/**
	 * The prologue code builder receives code placed before the instruction.
	 */
	CodeBuilder getPrologueCodeBuilder();

	CodeBuilder getReplacementCodeBuilder();

	CodeBuilder getEpilogueCodeBuilder();

	/**
	 * Code added here runs with the caught exception stored in getExceptionLocalVariable.
	 */
	CodeBuilder getExceptionHandlerCodeBuilder();

	int getExceptionLocalVariable();

	int getArgumentCount();

	/**
	 * Gives the types of the values the instruction consumes, which storeArguments saves into
	 * locals.
	 */
	String[] getArgumentTypes();

	// Store the instruction's arguments into local variables.
	int[] storeArguments(CodeBuilder code);

	// Load previously stored arguments.
	void loadArguments(int[] variables, CodeBuilder code);

	// Commit any changes that were made to the instruction.
	void commit();

	// Return the index of the callee.
	int getCalleeIndex();

	// Return whether surveys are enabled or not.
	boolean isSurveyEnabled();

	// Return whether method correlation is enabled or not.
	boolean isCorrelationEnabled();

	// Return whether invocation counter is enabled or not.
	boolean isInvocationCounterEnabled();

	// Return whether execution timer is enabled or not.
	boolean isExecutionTimerEnabled();

	// Return whether data collection is enabled or not.
	boolean isDataCollectionEnabled();

	// Return whether conditional logging is enabled or not.
	boolean isConditionalLoggingEnabled();

	// Return whether over instrumentation protection is enabled or not.
	boolean isOverInstrumentationProtectionEnabled();

	// Return the local variable for the array used to store conditional results.
	int getConditionalsLocalVariable();

	// Return the base offset of the conditional results in the array.
	int getConditionalBaseOffset();

	// Return the relative offset for a particular conditional result stored in the array.
	int getConditionalRelativeOffset(CallerConditionalType conditionalType);

	// Return the local variable for the array used to store metric accumulators.
	int getAccumulatorsLocalVariable();

	// Return the base offset of the metric accumulators in the array.
	int getAccumulatorBaseOffset();

	// Return the relative offset for a particular caller accumulator used to capture a metric.
	int getAccumulatorRelativeOffset(CallerAccumulatorType accumulatorType);

	// Return the constant pool fieldref for the caller's metric class handle.
	int getMetricsClassHandleFieldref();

	// Return the local variable used to track the call correlation.
	int getCallCorrelationLocalVariable();

	// Return whether survey instrumentation has already been generated.
	boolean isSurveyInstrumented();

	// Set the value so that all future calls to isSurveyInstrumented return true.
	void setSurveyInstrumented();

	/**
	 * Emits code into the given builder that sets the call correlation field.
	 */
	void setCallCorrelationCallField(CodeBuilder codeBuilder);
}
