package com.sydalia.javaperf.instrument;

import com.sydalia.javaperf.runtime.CalleeAccumulatorType;
import com.sydalia.javaperf.runtime.CalleeConditionalType;
import com.sydalia.javaperf.runtime.Instrumentation;

import java.util.Iterator;

/**
 * Per-method state shared by instrumenters: method facts, enabled properties, allocated locals and
 * the code builders for prologue, epilogue and handler.
 */
public interface MethodInstrumenterContext
{

    /**
     * Return the index of the method being instrumented.
     */
    public int getMethodIndex();

    /**
     * Return the name of the class being instrumented.
     */
    public String getClassName();

    /**
     * Return the name of the method being instrumented.
     */
    public String getMethodName();

    /**
     * Return the signature of the method being instrumented.
     */
    public String getSignature();

    /**
     * Return true if the given class name and method name match the class
     * and method being instrumented.
     */
    public boolean matches(String className, String methodName);

    /**
     * Return true if the method was defined with the survey property enabled.
     */
    public boolean isSurveyEnabled();

    /**
     * Return true if the method was defined with the invocation counter
     * property enabled.
     */
    public boolean isInvocationCounterEnabled();

    /**
     * Return true if the method was defined with the execution timer
     * property enabled.
     */
    public boolean isExecutionTimerEnabled();

    /**
     * Return true if the method was defined with the data collection
     * property enabled.
     */
    public boolean isDataCollectionEnabled();

    /**
     * Return true if the method was defined with the conditional logging
     * property enabled.
     */
    public boolean isConditionalLoggingEnabled();

    /**
     * Return true if the method was defined with the over instrumentation
     * protection property enabled.
     */
    public boolean isOverInstrumentationProtectionEnabled();

    /**
     * Return true if the given instrumentation is already being
     * performed.
     */
    public boolean isInstrumented(Instrumentation instrumentation);

    /**
     * Add an instrumentation to the context so that we can ensure that only one copy
     * of each type of instrumentation is performed.
     */
    public void addInstrumentation(Instrumentation instrumentation);

    /**
     * Add a local variable with the given name and type to the method and
     * return its index.
     */
    public int addLocalVariable(String name, String type);

    /**
     * Return the instruction instrumenter context that represents an
     * instruction that invokes the given method.
     */
    public InstructionInstrumenterContext getInvokeInstructionInstrumenterContext(String targetClassName, String targetMethodName, String targetSignature, int invocationCount);

    /**
     * Return an iterator of methods invocation instruction contexts.
     */
    public Iterator getInvokeInstructionInstrumenterContexts();

    /**
     * Return an iterator of methods invocation instruction contexts
     * accepted by the given filter.
     */
    public Iterator getInvokeInstructionInstrumenterContexts(InstructionFilter filter);

    /**
     * Return an iterator of all instruction instrumenter contexts.
     */
    public Iterator getInstructionInstrumenterContexts();

    /**
     * Return an iterator of all instruction instrumenter contexts accepted
     * by the given filter.
     */
    public Iterator getInstructionInstrumenterContexts(InstructionFilter filter);

    /**
     * Return an iterator of all methods invocation instruction contexts for the given
     * method signature.
     */
    public Iterator getInvokeInstructionInstrumenterContexts(String targetClassName, String targetMethodName, String targetSignature);

    /**
     * Return the code builder that adds code that will be executed before
     * any of the instrumented instructions.
     */
    public CodeBuilder getPrologueCodeBuilder();

    /**
     * Return the code builder that adds code that will be executed after
     * all of the of the instrumented instructions.
     */
    public CodeBuilder getEpilogueCodeBuilder();

    /**
     * Return the code builder that adds code that will be executed after
     * a throwable is thrown by the instrumented method.
     */
    public CodeBuilder getExceptionHandlerCodeBuilder();

    /**
     * Return the local variable that will be used to store an exception that
     * is thrown from the instrumented method.
     */
    public int getExceptionLocalVariable();

    /**
     * Return the local variable that will be used to indicate whether a
     * conditional method invocation is being performed.
     */
    public int getConditionalsLocalVariable();

    /**
     * Return the offset associated with the given conditional
     * instrumentation type.
     */
    public int getConditionalOffset(CalleeConditionalType conditionalType);

    /**
     * Return the local variable that will be used for the callee
     * accumulators.
     */
    public int getAccumulatorsLocalVariable();

    /**
     * Return the offset associated with the given callee accumulator type.
     */
    public int getAccumulatorOffset(CalleeAccumulatorType accumulatorType);

    /**
     * Return whether or not the survey has been instrumented for the
     * method.
     */
    public boolean isSurveyInstrumented();

    /**
     * Called to indicate that the method survey has been instrumented.
     */
    public void setSurveyInstrumented();

    /**
     * Return true if the method is static.
     */
    public boolean isStatic();

    /**
     * Return the number of arguments that the method being instrumented
     * contains.
     */
    public int getArgumentCount();

    /**
     * Return an array of the arguments offsets created for the method
     * being instrumented.
     */
    public int[] getArguments();

    /**
     * Return an array of the arguments types for the method
     * being instrumented.
     */
    public String[] getArgumentTypes();

    /**
     * Return the field reference for the class handle field within the
     * Metrics class.
     */
    public int getMetricsClassHandleFieldref();

    /**
     * Commit changes to the underlying class generator.
     */
    public void commit();

    /**
     * Return the local variable to use for storing the return value.
     */
    public int getReturnLocalVariable();

}
