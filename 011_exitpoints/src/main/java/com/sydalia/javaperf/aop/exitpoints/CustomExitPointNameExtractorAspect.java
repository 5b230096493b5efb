package com.sydalia.javaperf.aop.exitpoints;

import com.sydalia.javaperf.runtime.MetricsClassHandle;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

import java.util.Stack;

/**
 * A simple aspect that extracts the name of
 * exit point based on some pattern mask, when an exit point can
 * not be detected by instrumentation. While <code>CustomExitPointAspect</code>
 * lets you add all the information in one definition, this aspect
 * let's you add the correlation between the exit point and
 * a correlation value. The extracted name is stored against either one of
 * the incoming parameters of the method or its return value.
 */
public class CustomExitPointNameExtractorAspect extends
        AbstractCustomExitPointAspect {
    /**
     * The class literal is built through a cached Class.forName lookup; the static field is filled
     * on first use and reused afterwards.
     */
    private static final Trace trace = Trace.getInstance(CustomExitPointNameExtractorAspect.nameExtractorAspectClass == null
            ? (nameExtractorAspectClass = classForName("com.sydalia.javaperf.aop.exitpoints.CustomExitPointNameExtractorAspect"))
            : CustomExitPointNameExtractorAspect.nameExtractorAspectClass);

    protected NamePattern namePattern;

    private static final Object doPostInvokeFlag = new Object();

    private int correlationArgument;

    /**
     * Each thread keeps its own stack with one entry per active call, so nested or recursive calls
     * on the same thread don't share the deferral decision.
     */
    private ThreadLocal postInvokeStack = new ThreadLocal() {
        protected synchronized Object initialValue() {
            return new Stack();
        }
    };

    private boolean doPostInvoke = false;
    private boolean doThisTemplateArg = false;

    /**
     * Creates a new instance of CustomExitPointNameExtractorAspect
     * 
     * @param name
     *            the name of the aspect
     * @param namePattern
     *            the name pattern.
     * @param correlationArgument
     *            the index of the correlation parameter used to extract the
     *            name, or -1 for the return value.
     */
    public CustomExitPointNameExtractorAspect(String name, String namePattern,
                                              int correlationArgument) {
        super(name);
        this.namePattern = new NamePattern(namePattern);
        this.correlationArgument = correlationArgument;
        // Extraction must wait for post invoke when the return value is the correlation key or
        // when the pattern reads the return object; this holds for every call of this aspect.
        this.doPostInvoke = correlationArgument == -1
                || this.namePattern.hasReturnObjExpr();
        // Argument index 0 stands for "this", so a pattern using it cannot be evaluated before a
        // constructor has run.
        this.doThisTemplateArg = this.namePattern.getPatternArguments()
                .contains(new Integer(0));
    }

    /**
     * Preinvoke - extracts the name, or defers the extraction to post invoke.
     * 
     * @param handle
     *            a MetricsClassHandle
     * @param method
     *            Method
     * @param arguments
     *            Object[]
     * @throws Exception
     *             if there is any error
     */
    public void preinvoke(MetricsClassHandle handle, int method,
                          Object[] arguments) throws Exception {
        // A marker is pushed on every call, even when extraction happens now, so that each
        // postinvoke's pop stays balanced with this push.
        push();
        if (!isDoPostInvoke()) {
            // In a constructor "this" is not usable until the call returns, so only this call is
            // deferred by swapping its marker for the flag; other calls stay unaffected.
            if ("<init>".equals(getMethodName(handle, method))
                    && (this.correlationArgument == 0 || this.doThisTemplateArg)) {

                trace.log(
                        TraceLevel.DEBUG,
                        "Encountered name extraction using \"this\" "
                                + "correlation argument" + "or pattern argument on "
                                + "constructor call. Falling back to name extraction "
                                + "on post invoke");
                indicateDoPostInvoke();
            } else {

                doNameExtraction(handle, method, arguments, null);
            }
        }
    }

    /**
     * Post Invoke. Perform name extraction if did not do in preinvoke.
     * 
     * @param handle
     *            a MetricsClassHandle object
     * @param method
     *            this method
     * @param arguments
     *            the method arguments
     * @param returnValue
     *            the return value
     * @return the return value
     * @throws Exception
     *             if any problem occurs
     */
    public Object postinvoke(MetricsClassHandle handle, int method,
                             Object[] arguments, Object returnValue) throws Exception {
        // True either for all calls (set in the constructor) or only for this call when preinvoke
        // deferred it.
        if (isDoPostInvoke()) {
            doNameExtraction(handle, method, arguments, returnValue);
        }
        // Pops the marker pushed in preinvoke; it must run on every path or the next call would
        // read a stale entry.
        pop();
        return returnValue;
    }

    /**
     * Post Invoke after an exception, extracts the name without a return value.
     * 
     * @param handle
     *            a MetricsClassHandle object
     * @param method
     *            this method
     * @param arguments
     *            the method arguments
     * @param cause
     *            the method cause
     * @throws Exception
     *             if any problem occurs
     */
    public void postinvoke(MetricsClassHandle handle, int method,
                           Object[] arguments, Throwable cause) throws Exception {
        // With the return value as key there is nothing to correlate after an exception, so only a
        // warning is logged.
        if (this.correlationArgument == -1) {
            trace.log(TraceLevel.WARNING,
                    "Using return value as correlation "
                            + "argument was configured but " + "exception was thrown.");
        } else if (isDoPostInvoke()) {
            // Deferred extraction that needs no return value can still run; a pattern that reads
            // the return object receives null here.
            doNameExtraction(handle, method, arguments, null);
        }
        pop();
    }

    private void doNameExtraction(MetricsClassHandle handle, int method,
                                  Object[] arguments, Object returnValue) {
        // Valid indexes run from -1 (return value) to arguments.length - 1; e.g. with 2 arguments,
        // 0 and 1 are accepted and 2 is rejected.
        if (this.correlationArgument >= -1
                && this.correlationArgument <= arguments.length - 1) {
            // A null key cannot be correlated, so nothing is stored and the exit point keeps no
            // extracted name.
            if (this.correlationArgument == -1 && returnValue == null) {
                trace.log(TraceLevel.ERROR,
                        "Got return value correlation argument, "
                                + "but method return object is null : " + this.name);
            } else if (this.correlationArgument != -1
                    && arguments[this.correlationArgument] == null) {
                trace.log(TraceLevel.ERROR,
                        "Correlation argument is null : " + this.name);
            } else {
                String exitName = buildExitPointName(namePattern, handle, method,
                        arguments, returnValue);
                trace.log(TraceLevel.DEBUG, "Extracted: " + exitName);
                if (this.correlationArgument == -1) {
                    // The key is the object itself; a later lookup on the same object finds this
                    // name.
                    exitPointNameCorrelation.put(returnValue, exitName);
                } else {
                    exitPointNameCorrelation.put(
                            arguments[this.correlationArgument], exitName);
                }
            }
        } else {
            trace
                    .log(TraceLevel.ERROR, "Correlation argument index : "
                            + this.correlationArgument
                            + " exceeds arguments"
                            + " range "
                            + (arguments.length - 1)
                            + " dumping exit point name : "
                            + this.name);
        }
    }

    private void push() {
        ((Stack) postInvokeStack.get()).push(null);
    }

    private void pop() {
        ((Stack) postInvokeStack.get()).pop();
    }

    /**
     * Replaces the current call's null marker with the shared flag; isDoPostInvoke compares by
     * identity.
     */
    private void indicateDoPostInvoke() {
        // replace the current call's marker with the post invoke flag
        pop();
        ((Stack) postInvokeStack.get()).push(doPostInvokeFlag);
    }

    private boolean isDoPostInvoke() {
        return this.doPostInvoke
                || ((Stack) postInvokeStack.get()).peek() == doPostInvokeFlag;
    }
    static Class nameExtractorAspectClass;

    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            // Turns the checked exception into an Error so it can be thrown from a static
            // initializer, keeping the cause.
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }
}
