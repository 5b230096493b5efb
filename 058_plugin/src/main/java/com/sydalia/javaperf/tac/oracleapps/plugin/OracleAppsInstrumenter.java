/*
 * Plans and injects bytecode instrumentation into a fixed set of forms servlet classes so that a
 * logger class is called at points of request handling and runform process handling.
 * updateClassPlan selects ListenerServlet, RunformProcess, RunformSession and ConnectionException
 * by names built from configurable package prefixes, attaches the shared class plan to each, and
 * adds an argument propagation plan to ListenerServlet's service and doPost. instrument then sends
 * each matching class to per-method routines, each of which finds a method by name and descriptor,
 * skips it if it already carries the Custom ORCA marker, pushes values on the operand stack, calls
 * a static method on loggerClassName, then marks and commits. Some fields are widened to public so
 * that injected getfield instructions can read them. Planning and instrumenting read the same
 * prefix fields, so changing a prefix between the two phases makes them disagree.
 */
package com.sydalia.javaperf.tac.oracleapps.plugin;

import com.sydalia.javaperf.instrument.ClassInstrumenterContext;
import com.sydalia.javaperf.instrument.CodeBuilder;
import com.sydalia.javaperf.instrument.FieldInstrumenterContext;
import com.sydalia.javaperf.instrument.InstructionInstrumenterContext;
import com.sydalia.javaperf.instrument.InstrumentConfiguration;
import com.sydalia.javaperf.instrument.InstrumenterContext;
import com.sydalia.javaperf.instrument.MethodInstrumenterContext;
import com.sydalia.javaperf.instrument.Phase1ClassInstrumenter;
import com.sydalia.javaperf.instrument.planner.ArgumentPropagationMethodInstrumentationPlan;
import com.sydalia.javaperf.instrument.planner.CalleePlanner;
import com.sydalia.javaperf.instrument.planner.ClassInstrumenterClassInstrumentationPlan;
import com.sydalia.javaperf.instrument.planner.MethodPlan;
import com.sydalia.javaperf.instrument.planner.Planner;
import com.sydalia.javaperf.runtime.ClassInstanceHandle;
import com.sydalia.javaperf.runtime.ClientType;
import com.sydalia.javaperf.runtime.LoggerType;
import com.sydalia.javaperf.runtime.instrumentation.Custom;
import com.sydalia.javaperf.tac.config.OAConfigurationManager;
import com.sydalia.javaperf.tac.oracleapps.interfaces.OAManagerFactory;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.javaperf.util.Configuration;
import com.sydalia.javaperf.util.StringBufferWriter;

import java.io.PrintWriter;

public class OracleAppsInstrumenter extends CalleePlanner implements Phase1ClassInstrumenter, Planner {


    private static final long serialVersionUID = 1L;

    /** Public access. */
    private static final int PUBLIC_ACCESS_LEVEL = 1;

    /** Private access. */
    private static final int PRIVATE_ACCESS_LEVEL = 2;

    /**
     * The instance field initializers below (package prefixes and the two plans) have already run
     * when this body starts, because Java runs them right after the superclass constructor. The
     * logger fields set here are not declared in this class, so they are inherited state that the
     * inherited planner logic can read.
     */
    public OracleAppsInstrumenter() {
        if (trace.isTraceLevelEnabled(TraceLevel.DEBUG)) {
            trace.log(TraceLevel.DEBUG, this, "<init>");
        }

        loggerClassName = "com.sydalia.javaperf.tac.oracleapps.OracleAppsLogger";
        logBeginMethodName = "loggerBeginHttp";
        logEndMethodName = "loggerEndHttp";

        try {

            // Any Throwable, including errors from loading the configuration classes, is caught
            // and leaves the instrumenter disabled rather than failing construction.
            enabled = OAConfigurationManager.getInstance().tacOracleAppsEnabled();
        } catch (Throwable t) {
            trace.log(TraceLevel.ERROR, this, "***unexpected", t);
            trace.log(TraceLevel.ERROR, this, "***Unable to read Oracle Apps configuration, disabling OracleAppsInstrumenter");
            enabled = false;
        }
        if (trace.isTraceLevelEnabled(TraceLevel.DEBUG)) {
            trace.log(TraceLevel.DEBUG, this, "***name_value", new Object[]{"enabled", enabled});
        }

        try {
            // The returned manager is discarded, and any Exception from the factory is swallowed,
            // so construction still succeeds if this call fails.
            OAManagerFactory.getOAManager();
        } catch (Exception e) {
            // failures are ignored here
        }

    }

    /**
     * Set the logger class name.
     */
    public void setLoggerClassName(String loggerClassName) {
        // A null name falls back to the same logger class the constructor installs, and
        // surrounding whitespace is stripped. Every invokestatic emitted later uses this name with
        // dots turned into slashes.
        if (loggerClassName != null) {
            loggerClassName = loggerClassName.trim();
        } else {
            loggerClassName = "com.sydalia.javaperf.tac.oracleapps.OracleAppsLogger";
        }
        this.loggerClassName = loggerClassName;
        if (trace.isTraceLevelEnabled(TraceLevel.DEBUG)) {
            trace.log(TraceLevel.DEBUG, this, "***name_value", new Object[]{"loggerClassName", this.loggerClassName});
        }
    }

    /**
     * Set the servlet package.
     */
    public void setServletPackage(String servletPackage) {
        // Null becomes the empty string, so class names are then compared without a prefix, for
        // example plain "ListenerServlet". The prefix is concatenated directly with simple class
        // names, so a non-empty value needs its trailing dot, as in the default
        // "oracle.forms.servlet.".
        if (servletPackage != null) {
            servletPackage = servletPackage.trim();
        } else {
            servletPackage = "";
        }
        this.servletPackage = servletPackage;
    }

    /**
     * Set the Oracle apps package.
     */
    public void setOracleAppsPackage(String oaPackage) {
        // Same null and trim rule as setServletPackage. This prefix is used both for dotted
        // class-name matching and, with dots turned into slashes, for the owner types in emitted
        // field and method descriptors.
        if (oaPackage != null) {
            this.oracleAppsPackage = oaPackage.trim();
        } else {
            this.oracleAppsPackage = "";
        }
    }

    /**
     * Set the Oracle apps net package.
     */
    public void setOracleAppsNetPackage(String oaNetPackage) {
        // Same null and trim rule. The prefix only feeds the ConnectionException class name and
        // the sendError descriptor.
        if (oaNetPackage != null) {
            this.oracleAppsNetPackage = oaNetPackage.trim();
        } else {
            this.oracleAppsNetPackage = "";
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setConfiguration(Configuration configuration) {
        configurationChanged(configuration);
    }

    /**
     * reset() runs before the new configuration is applied. A Configuration that is not an
     * InstrumentConfiguration is passed on as null, and loadLoggerConfiguration has no body here,
     * so null does no harm. Because the variable's static type is InstrumentConfiguration, the
     * call below resolves to the more specific overload instead of recursing into this method.
     */
    public void configurationChanged(Configuration configuration) {
        reset();

        InstrumentConfiguration instrumentConfiguration = null;

        if (configuration instanceof InstrumentConfiguration) {
            instrumentConfiguration = (InstrumentConfiguration) configuration;
        }

        this.configurationChanged(instrumentConfiguration);
    }

    public void configurationChanged(InstrumentConfiguration configuration) {
        loadLoggerConfiguration(configuration);
    }

    protected void loadLoggerConfiguration(InstrumentConfiguration configuration) {

    }

    /**
     * Only methods named "call" use the custom logger type. Every other planned method, whatever
     * its class, is treated as a servlet entry.
     */
    public LoggerType getLoggerType(MethodPlan plan) {
        if (plan.getMethodName().equals("call")) {
            return LoggerType.CUSTOM;
        }
        return LoggerType.SERVLET;

    }

    ;

    /**
     * The "call" test mirrors getLoggerType, so a method that is logged as CUSTOM also gets the
     * custom begin and end names. Any other method gets the inherited choice.
     */
    public String getLogBeginMethodName(MethodPlan plan) {
        if (plan.getMethodName().equals("call")) {
            return "loggerBeginCustom";
        }
        return super.getLogBeginMethodName(plan);
    }

    public String getLogEndMethodName(MethodPlan plan) {
        if (plan.getMethodName().equals("call")) {
            return "loggerEndCustom";
        }
        return super.getLogEndMethodName(plan);
    }

    /**
     * Compares the dotted class name with each prefix plus simple name; with the defaults,
     * "oracle.forms.servlet.ListenerServlet" matches the first branch. It returns true only when
     * one of the four classes matched and a plan was attached. For ListenerServlet, service and
     * doPost with the (HttpServletRequest, HttpServletResponse)V descriptor also get the argument
     * propagation plan. A method that is not found is skipped without error.
     */
    public boolean updateClassPlan(InstrumenterContext context, ClassInstanceHandle classInstanceHandle) {
        final String className = context.getClassName();
        if (trace.isTraceLevelEnabled(TraceLevel.VERBOSE)) {
            trace.log(TraceLevel.VERBOSE, this, "***updateClassPlan called for " + className);
        }
        if ((servletPackage + "ListenerServlet").equals(className)) {
            context.getClassPlan(true).addClassInstrumentationPlan(classInstrumenterClassInstrumentationPlan);

            MethodPlan methodPlan = context.getClassPlan(true).getMethodPlan("service", "(Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;)V");
            if (methodPlan != null) {
                methodPlan.addMethodInstrumentationPlan(argumentPropagationMethodInstrumentationPlan, true);
            }

            methodPlan = context.getClassPlan(true).getMethodPlan("doPost", "(Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;)V");
            if (methodPlan != null) {
                methodPlan.addMethodInstrumentationPlan(argumentPropagationMethodInstrumentationPlan, true);
            }
            return true;
        }
        if ((oracleAppsPackage + "RunformProcess").equals(className)) {
            context.getClassPlan(true).addClassInstrumentationPlan(classInstrumenterClassInstrumentationPlan);
            return true;
        }

        if ((oracleAppsPackage + "RunformSession").equals(className)) {
            context.getClassPlan(true).addClassInstrumentationPlan(classInstrumenterClassInstrumentationPlan);
            return true;
        }
        if ((oracleAppsNetPackage + "ConnectionException").equals(className)) {
            context.getClassPlan(true).addClassInstrumentationPlan(classInstrumenterClassInstrumentationPlan);
            return true;
        }

        return false;
    }

    /**
     * ListenerServlet is tested with its own if, and the other three classes form an else-if
     * chain, so at most one of them is handled per call. The match strings must equal those used
     * in updateClassPlan, or a planned class is not instrumented.
     */
    public void instrument(ClassInstrumenterContext context) {
        if (trace.isTraceLevelEnabled(TraceLevel.DEBUG)) {
            trace.log(TraceLevel.DEBUG, this, "instrument");
        }
        if (context.matches((servletPackage + "ListenerServlet"))) {
            if (trace.isTraceLevelEnabled(TraceLevel.VERBOSE)) {
                trace.log(TraceLevel.VERBOSE, this, "***Adding instrumentation for ListenerServlet");
            }
            instrumentListenerServlet(context);
            if (trace.isTraceLevelEnabled(TraceLevel.VERBOSE)) {
                trace.log(TraceLevel.VERBOSE, this, "***Finished Adding instrumentation for ListenerServlet");
            }

        }

        if (context.matches((oracleAppsPackage + "RunformProcess"))) {
            if (trace.isTraceLevelEnabled(TraceLevel.VERBOSE)) {
                trace.log(TraceLevel.VERBOSE, this, "***Adding instrumentation for RunformProcess");
            }
            instrumentRunformProcess(context);
        } else if (context.matches((oracleAppsPackage + "RunformSession"))) {
            if (trace.isTraceLevelEnabled(TraceLevel.VERBOSE)) {
                trace.log(TraceLevel.VERBOSE, this, "***Adding instrumentation for RunformSession");
            }
            instrumentRunformSession(context);

        } else if (context.matches((oracleAppsNetPackage + "ConnectionException"))) {
            if (trace.isTraceLevelEnabled(TraceLevel.VERBOSE)) {
                trace.log(TraceLevel.VERBOSE, this, "***Adding instrumentation for testing");
            }
            instrumentConnectionException(context);
            if (trace.isTraceLevelEnabled(TraceLevel.VERBOSE)) {
                trace.log(TraceLevel.VERBOSE, this, "***Finished Adding instrumentation for testing");
            }
        }
    }

    /**
     * Instruments sendDataFromRunform, sendError and resendDataFromRunform of ListenerServlet.
     */
    private void instrumentListenerServlet(ClassInstrumenterContext context) {
        instrumentListenerServlet$sendDataFromRunform(context);
        instrumentListenerServlet$sendError(context);
        instrumentListenerServlet$resendDataFromRunform(context);
    }

    /**
     * The descriptor builds the RunformSession owner from oracleAppsPackage with slashes, for
     * example "(Ljavax/servlet/http/HttpServletResponse;Loracle/forms/servlet/RunformSession;)V"
     * with the defaults. If the method is missing or already marked ORCA, nothing is changed,
     * which keeps repeated passes from injecting twice.
     */
    private void instrumentListenerServlet$resendDataFromRunform(ClassInstrumenterContext context) {
        final String methodName = "resendDataFromRunform";
        final String methodSignature = "(Ljavax/servlet/http/HttpServletResponse;L" + oracleAppsPackage.replace('.', '/') + "RunformSession;)V";

        final MethodInstrumenterContext method = getMethodInstrumenterContext(context, methodName, methodSignature);

        if (method == null) {
            return;
        }
        if (method.isInstrumented(new Custom("ORCA"))) {
            return;
        }
        if (trace.isTraceLevelEnabled(TraceLevel.DEBUG)) {
            trace.log(TraceLevel.DEBUG, this, "***Adding instrumentation for ListenerServlet::resendDataFromRunform()");
        }

        // The hook attaches to occurrence index 0 of the RunformSession.getLastResponse()[B call
        // inside the method, not to method entry or exit. If there is no such call, the method is
        // left unmarked and uncommitted.
        final InstructionInstrumenterContext invoke = method.getInvokeInstructionInstrumenterContext(oracleAppsPackage.replace('.', '/') + "RunformSession", "getLastResponse", "()[B", 0);
        if (trace.isTraceLevelEnabled(TraceLevel.DEBUG)) {
            trace.log(TraceLevel.DEBUG, this, "***Adding instrumentation for ListenerServlet::resendDataFromRunform() " + invoke);
        }
        if (invoke == null) {
            return;
        }
        CodeBuilder epilogue = invoke.getEpilogueCodeBuilder();

        // The stack after getLastResponse is [arr]. dup gives [arr, arr], aload 0 gives [arr, arr,
        // this], swap gives [arr, this, arr], and the (Object, byte[]) logger call consumes the
        // top two, leaving the original [arr] for the code that follows.
        epilogue.dup();
        epilogue.aload(0);
        epilogue.swap();
        epilogue.invokestatic(loggerClassName.replace('.', '/'), "resendDataFromRunform", "(Ljava/lang/Object;[B)V");
        // The instruction-level edit is committed first, then the method is marked ORCA and
        // committed. The routines that only use method-level builders skip this first commit.
        invoke.commit();
        if (trace.isTraceLevelEnabled(TraceLevel.DEBUG)) {
            trace.log(TraceLevel.DEBUG, this, "***invoke.commit()");
        }
        method.addInstrumentation(new Custom("ORCA"));
        if (trace.isTraceLevelEnabled(TraceLevel.DEBUG)) {
            trace.log(TraceLevel.DEBUG, this, "***addInstrumentation(new Custom(ORCA))");
        }
        method.commit();
        if (trace.isTraceLevelEnabled(TraceLevel.DEBUG)) {
            trace.log(TraceLevel.DEBUG, this, "***method.commit()");
        }

    }

    /**
     * Follows the same pattern as resendDataFromRunform, but hooks occurrence index 0 of
     * ConnectionException.getBytes()[B. The owner comes from oracleAppsNetPackage rather than
     * oracleAppsPackage.
     */
    private void instrumentListenerServlet$sendError(ClassInstrumenterContext context) {

        final String methodName = "sendError";
        final String methodSignature = "(L" + oracleAppsNetPackage.replace('.', '/') + "ConnectionException;Ljavax/servlet/http/HttpServletResponse;)V";

        final MethodInstrumenterContext method = getMethodInstrumenterContext(context, methodName, methodSignature);

        if (method == null) {
            return;
        }
        if (method.isInstrumented(new Custom("ORCA"))) {
            return;
        }
        if (trace.isTraceLevelEnabled(TraceLevel.DEBUG)) {
            trace.log(TraceLevel.DEBUG, this, "***Adding instrumentation for ListenerServlet::sendError()");
        }

        final InstructionInstrumenterContext invoke = method.getInvokeInstructionInstrumenterContext(oracleAppsNetPackage.replace('.', '/') + "ConnectionException", "getBytes", "()[B", 0);
        if (trace.isTraceLevelEnabled(TraceLevel.DEBUG)) {
            trace.log(TraceLevel.DEBUG, this, "***Adding instrumentation for ListenerServlet::sendError() " + invoke);
        }
        if (invoke == null) {
            return;
        }
        CodeBuilder epilogue = invoke.getEpilogueCodeBuilder();

        // The stack goes [bytes] to [bytes, bytes] to [bytes, bytes, this] to [bytes, this,
        // bytes]. The logger consumes (this, bytes) and the original byte array stays on the stack
        // for the instrumented code.
        epilogue.dup();
        epilogue.aload(0);
        epilogue.swap();
        if (trace.isTraceLevelEnabled(TraceLevel.DEBUG)) {
            trace.log(TraceLevel.DEBUG, this, "***getfield(mErrorType)");
        }
        epilogue.invokestatic(loggerClassName.replace('.', '/'), "sendError", "(Ljava/lang/Object;[B)V");
        invoke.commit();
        if (trace.isTraceLevelEnabled(TraceLevel.DEBUG)) {
            trace.log(TraceLevel.DEBUG, this, "***invoke.commit()");
        }
        method.addInstrumentation(new Custom("ORCA"));
        if (trace.isTraceLevelEnabled(TraceLevel.DEBUG)) {
            trace.log(TraceLevel.DEBUG, this, "***addInstrumentation(new Custom(ORCA))");
        }
        method.commit();
        if (trace.isTraceLevelEnabled(TraceLevel.DEBUG)) {
            trace.log(TraceLevel.DEBUG, this, "***method.commit()");
        }

    }

    /**
     * This descriptor takes its RunformSession owner from servletPackage, while the getfield
     * instructions below use oracleAppsPackage. The two match only while both prefixes are equal,
     * as the defaults are.
     */
    private void instrumentListenerServlet$sendDataFromRunform(ClassInstrumenterContext context) {
        final String methodName = "sendDataFromRunform";
        final String methodSignature = "(Ljavax/servlet/http/HttpServletResponse;L" + servletPackage.replace('.', '/') + "RunformSession;I)V";

        final MethodInstrumenterContext method = getMethodInstrumenterContext(context, methodName, methodSignature);

        if (method == null) {
            return;
        }
        if (method.isInstrumented(new Custom("ORCA"))) {
            return;
        }
        if (trace.isTraceLevelEnabled(TraceLevel.DEBUG)) {
            trace.log(TraceLevel.DEBUG, this, "***Adding instrumentation for ListenerServlet::sendDataFromRunform()");
        }
        // In an instance method with descriptor (Response, RunformSession, I), slot 0 is this,
        // slot 2 is the session and slot 3 the int argument. Stack trace: aload 2 gives [s], dup
        // gives [s, s], getfield mRunform gives [s, proc], getfield mPID gives [s, pid], iload 3
        // gives [s, pid, n]. The (Object, I, I) call then consumes all three at method entry.
        final CodeBuilder prologue = method.getPrologueCodeBuilder();
        prologue.aload(2);
        prologue.dup();
        // This read of RunformSession.mRunform from ListenerServlet relies on
        // instrumentRunformSession widening mRunform to public. The same holds for mPID through
        // instrumentRunformProcess.
        prologue.getfield(oracleAppsPackage.replace('.', '/') + "RunformSession", "mRunform", "L" + oracleAppsPackage.replace('.', '/') + "RunformProcess;");
        if (trace.isTraceLevelEnabled(TraceLevel.DEBUG)) {
            trace.log(TraceLevel.DEBUG, this, "***getField(mRunform)");
        }
        prologue.getfield(oracleAppsPackage.replace('.', '/') + "RunformProcess", "mPID", "I");
        if (trace.isTraceLevelEnabled(TraceLevel.DEBUG)) {
            trace.log(TraceLevel.DEBUG, this, "***getField(mPID)");
        }
        prologue.iload(3);
        prologue.invokestatic(loggerClassName.replace('.', '/'), "sendDataFromRunform", "(Ljava/lang/Object;II)V");
        method.addInstrumentation(new Custom("ORCA"));
        if (trace.isTraceLevelEnabled(TraceLevel.DEBUG)) {
            trace.log(TraceLevel.DEBUG, this, "***addInstrumentation(new Custom(ORCA))");
        }
        method.commit();
        if (trace.isTraceLevelEnabled(TraceLevel.DEBUG)) {
            trace.log(TraceLevel.DEBUG, this, "***commit()");
        }

    }

    /**
     * The two method hooks run first, and then mRunform is made public so that the getfield
     * emitted into ListenerServlet can read it.
     */
    private void instrumentRunformSession(ClassInstrumenterContext context) {
        instrumentRunformSession$get(context);
        instrumentRunformSession$stop(context);
        instrumentAccessLevel(context, "mRunform", PUBLIC_ACCESS_LEVEL);
    }

    private void instrumentRunformSession$stop(ClassInstrumenterContext context) {
        final String methodName = "stop";
        final String methodSignature = "(Ljavax/servlet/http/HttpServletRequest;)V";
        final MethodInstrumenterContext method = getMethodInstrumenterContext(context, methodName, methodSignature);

        if (method == null) {
            return;
        }
        if (method.isInstrumented(new Custom("ORCA"))) {
            return;
        }

        if (trace.isTraceLevelEnabled(TraceLevel.DEBUG)) {
            trace.log(TraceLevel.DEBUG, this, "***Adding instrumentation for RunformSession::stop()");
        }

        // The code is added to the method epilogue and passes only the session (slot 0, this) to
        // the logger's stop(Object).
        final CodeBuilder epilogue = method.getEpilogueCodeBuilder();
        epilogue.aload(0);
        epilogue.invokestatic(loggerClassName.replace('.', '/'), "stop", "(Ljava/lang/Object;)V");
        if (trace.isTraceLevelEnabled(TraceLevel.DEBUG)) {
            trace.log(TraceLevel.DEBUG, this, "***stop(RunformSession)");
        }
        method.addInstrumentation(new Custom("ORCA"));
        if (trace.isTraceLevelEnabled(TraceLevel.DEBUG)) {
            trace.log(TraceLevel.DEBUG, this, "***addInstrumentation(new Custom(ORCA))");
        }
        method.commit();
        if (trace.isTraceLevelEnabled(TraceLevel.DEBUG)) {
            trace.log(TraceLevel.DEBUG, this, "***commit()");
        }
    }

    /**
     * Matches get by its full eight-argument descriptor, whose return type is RunformSession under
     * servletPackage. A different overload is not found and is only logged as an error.
     */
    private void instrumentRunformSession$get(ClassInstrumenterContext context) {

        final String methodName = "get";
        final String methodSignature = "(Ljava/lang/String;[Ljava/lang/String;Ljava/lang/String;Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/ServletContext;IZI)L" + servletPackage.replace('.', '/') + "RunformSession;";
        final MethodInstrumenterContext method = getMethodInstrumenterContext(context, methodName, methodSignature);

        if (method == null) {
            return;
        }
        if (method.isInstrumented(new Custom("ORCA"))) {
            return;
        }

        if (trace.isTraceLevelEnabled(TraceLevel.DEBUG)) {
            trace.log(TraceLevel.DEBUG, this, "***Adding instrumentation for RunformSession::get()");
        }

        final CodeBuilder epilogue = method.getEpilogueCodeBuilder();

        // The slot holding the returned session is used twice. Stack: [s], then [s, s], then
        // getfield mClientIP gives [s, ip], aload gives [s, ip, s], and getfield mClientHost gives
        // [s, ip, host], which matches the logger signature (Object, String, String).
        epilogue.aload(method.getReturnLocalVariable());
        epilogue.dup();
        epilogue.getfield(oracleAppsPackage.replace('.', '/') + "RunformSession", "mClientIP", "Ljava/lang/String;");
        if (trace.isTraceLevelEnabled(TraceLevel.DEBUG)) {
            trace.log(TraceLevel.DEBUG, this, "***getfield(mClientIP)");
        }
        epilogue.aload(method.getReturnLocalVariable());
        if (trace.isTraceLevelEnabled(TraceLevel.DEBUG)) {
            trace.log(TraceLevel.DEBUG, this, "***aload(0)");
        }
        epilogue.getfield(oracleAppsPackage.replace('.', '/') + "RunformSession", "mClientHost", "Ljava/lang/String;");
        if (trace.isTraceLevelEnabled(TraceLevel.DEBUG)) {
            trace.log(TraceLevel.DEBUG, this, "***getfield(mClientHost)");
        }
        epilogue.invokestatic(loggerClassName.replace('.', '/'), "get", "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;)V");
        method.addInstrumentation(new Custom("ORCA"));
        if (trace.isTraceLevelEnabled(TraceLevel.DEBUG)) {
            trace.log(TraceLevel.DEBUG, this, "***addInstrumentation(new Custom(ORCA))");
        }
        method.commit();
        if (trace.isTraceLevelEnabled(TraceLevel.DEBUG)) {
            trace.log(TraceLevel.DEBUG, this, "***commit()");
        }
    }

    /**
     * connect and dataToRunform are hooked before mPID is widened to public. The ListenerServlet
     * prologue reads that field through RunformSession.mRunform.
     */
    private void instrumentRunformProcess(ClassInstrumenterContext context) {
        instrumentRunformProcess$connect(context);
        instrumentRunformProcess$dataToRunform(context);
        instrumentAccessLevel(context, "mPID", PUBLIC_ACCESS_LEVEL);
    }

    private void instrumentRunformProcess$dataToRunform(ClassInstrumenterContext context) {
        final String methodName = "dataToRunform";
        final String methodSignature = "(Ljava/io/InputStream;ILjavax/servlet/ServletContext;)V";
        final MethodInstrumenterContext method = getMethodInstrumenterContext(context, methodName, methodSignature);

        if (method == null) {
            return;
        }
        if (method.isInstrumented(new Custom("ORCA"))) {
            return;
        }

        if (trace.isTraceLevelEnabled(TraceLevel.DEBUG)) {
            trace.log(TraceLevel.DEBUG, this, "***Adding instrumentation for RunformProcess::dataToRunform()");
        }

        // Stack: aload 0 gives [this], dup gives [this, this], getfield mPID gives [this, pid].
        // The logger's (Object, I) dataToRunform consumes both when the method exits.
        final CodeBuilder epilogue = method.getEpilogueCodeBuilder();

        epilogue.aload(0);
        epilogue.dup();
        epilogue.getfield(oracleAppsPackage.replace('.', '/') + "RunformProcess", "mPID", "I");
        epilogue.invokestatic(loggerClassName.replace('.', '/'), "dataToRunform", "(Ljava/lang/Object;I)V");
        if (trace.isTraceLevelEnabled(TraceLevel.DEBUG)) {
            trace.log(TraceLevel.DEBUG, this, "***dataToRunform(RunformProcess, mPID)");
        }
        method.addInstrumentation(new Custom("ORCA"));
        if (trace.isTraceLevelEnabled(TraceLevel.DEBUG)) {
            trace.log(TraceLevel.DEBUG, this, "***addInstrumentation(new Custom(ORCA))");
        }
        method.commit();
        if (trace.isTraceLevelEnabled(TraceLevel.DEBUG)) {
            trace.log(TraceLevel.DEBUG, this, "***commit()");
        }
    }

    private void instrumentRunformProcess$connect(ClassInstrumenterContext context) {
        final String methodName = "connect";
        final String methodSignature = "()V";
        final MethodInstrumenterContext method = getMethodInstrumenterContext(context, methodName, methodSignature);

        if (method == null) {
            return;
        }
        if (method.isInstrumented(new Custom("ORCA"))) {
            return;
        }

        if (trace.isTraceLevelEnabled(TraceLevel.DEBUG)) {
            trace.log(TraceLevel.DEBUG, this, "***Adding instrumentation for RunformProcess::connect()");
        }

        // Same stack shape as dataToRunform: [this, pid] is passed to the logger's connect(Object,
        // I) in the epilogue of the no-argument connect method.
        final CodeBuilder epilogue = method.getEpilogueCodeBuilder();

        epilogue.aload(0);
        epilogue.dup();
        epilogue.getfield(oracleAppsPackage.replace('.', '/') + "RunformProcess", "mPID", "I");
        epilogue.invokestatic(loggerClassName.replace('.', '/'), "connect", "(Ljava/lang/Object;I)V");
        if (trace.isTraceLevelEnabled(TraceLevel.DEBUG)) {
            trace.log(TraceLevel.DEBUG, this, "***connect(RunformProcess, mPID)");
        }
        method.addInstrumentation(new Custom("ORCA"));
        if (trace.isTraceLevelEnabled(TraceLevel.DEBUG)) {
            trace.log(TraceLevel.DEBUG, this, "***addInstrumentation(new Custom(ORCA))");
        }
        method.commit();
        if (trace.isTraceLevelEnabled(TraceLevel.DEBUG)) {
            trace.log(TraceLevel.DEBUG, this, "***commit()");
        }
    }


    /**
     * No method of ConnectionException is hooked. Only its mErrorType field is made public.
     */
    private void instrumentConnectionException(ClassInstrumenterContext context) {

        instrumentAccessLevel(context, "mErrorType", PUBLIC_ACCESS_LEVEL);
    }


    /**
     * Override the access level of a field; the field is always made public.
     *
     * @param context     the instrumenter context.
     * @param fieldName   the field name.
     * @param accessLevel requested access level.
     */
    private void instrumentAccessLevel(final ClassInstrumenterContext context, String fieldName, int accessLevel) {

        // This message is logged at DEBUG without the level check used elsewhere. The lookup is by
        // field name only, with no type descriptor.
        trace.log(TraceLevel.DEBUG, this, "@@@ fieldName: " + fieldName);
        final FieldInstrumenterContext field = context.getFieldInstrumenterContext(fieldName);
        field.setAccessFlag(PUBLIC_ACCESS_LEVEL);
    }


    /**
     * Get method instrumenter context and log error if not found.
     */
    private MethodInstrumenterContext getMethodInstrumenterContext(ClassInstrumenterContext context, String methodName, String methodSignature) {

        // A null result is logged at ERROR with the method name and descriptor as arguments. Every
        // caller treats null as "skip this hook" and returns without touching the class.
        MethodInstrumenterContext method = context.getMethodInstrumenterContext(methodName, methodSignature);
        if (method == null) {
            trace.log(TraceLevel.ERROR, this, "***method_not_found", new Object[]{methodName, methodSignature});
        }
        return method;
    }


    public String toString() {

        StringBufferWriter out = new StringBufferWriter();
        dumpOn(out, "");
        return out.toString();
    }


    /**
     * The dump is written through a StringBufferWriter built on the caller's buffer, with the
     * given indent applied to the closing brace and two more spaces applied to each field line.
     */
    public String toString(StringBuffer stringBuffer, String indent) {

        StringBufferWriter out = new StringBufferWriter(stringBuffer);
        dumpOn(out, indent);
        return out.toString();
    }


    public void dumpOn(PrintWriter out) {

        dumpOn(out, "");
    }


    /**
     * Prints the simple class name. If the name has no dot, lastIndexOf returns -1 and
     * substring(0) keeps the whole name. Each field is printed on its own line at the deeper
     * indent, and the closing brace is printed without a newline so that callers can continue the
     * line.
     */
    public void dumpOn(PrintWriter out, String indent) {

        final String nindent = "  " + indent;
        final String className = getClass().getName();
        out.print(className.substring(className.lastIndexOf(".") + 1));
        out.println(" {");
        out.print(nindent);
        out.print("enabled = ");
        out.print(enabled);
        out.println(";");
        out.print(nindent);
        out.print("oracleApsPackage = \"");
        out.print(oracleAppsPackage);
        out.println("\";");
        out.print(nindent);
        out.print("servletPackage = \"");
        out.print(servletPackage);
        out.println("\";");
        out.print(nindent);
        out.print("loggerClassName = ");
        out.print(loggerClassName);
        out.println(";");
        out.print(nindent);
        out.print("logBeginMethodName = ");
        out.print(logBeginMethodName);
        out.println(";");
        out.print(nindent);
        out.print("logEndMethodName = ");
        out.print(logEndMethodName);
        out.println(";");
        out.print(indent);
        out.print("}");
    }

    /**
     * Both plans are created once per instance with this as their owner and are shared by every
     * class and method they are attached to in updateClassPlan. The ORCA tag on the propagation
     * plan matches the Custom marker used by the method hooks.
     */
    private final ClassInstrumenterClassInstrumentationPlan classInstrumenterClassInstrumentationPlan = new ClassInstrumenterClassInstrumentationPlan(this, ClientType.CONFIGURATION);

    private final ArgumentPropagationMethodInstrumentationPlan argumentPropagationMethodInstrumentationPlan = new ArgumentPropagationMethodInstrumentationPlan(0, "ORCA", null, this, ClientType.CONFIGURATION);


    /**
     * Servlet package
     */
    private String servletPackage = "oracle.forms.servlet.";

    /**
     * Oracle Apps package
     */
    private String oracleAppsPackage = "oracle.forms.servlet.";

    /**
     * Oracle Apps Net package
     */
    private String oracleAppsNetPackage = "oracle.forms.net.";

    /**
     * Static initializers run in textual order, so oracleAppsInstrumenterClass is still null here.
     * classForName loads the class and caches it in that field, and the next declaration has no
     * initializer that would overwrite it.
     */
    private static Trace trace = Trace.getInstance(OracleAppsInstrumenter.oracleAppsInstrumenterClass == null ? OracleAppsInstrumenter.oracleAppsInstrumenterClass = classForName("com.sydalia.javaperf.tac.oracleapps.plugin.OracleAppsInstrumenter") : OracleAppsInstrumenter.oracleAppsInstrumenterClass);
    static Class oracleAppsInstrumenterClass;

    /**
     * A ClassNotFoundException is rewrapped as NoClassDefFoundError with the original as its
     * cause. Any Throwable is then rethrown unchanged through sneakyThrow, so this method never
     * declares a checked exception.
     */
    static Class classForName(String x0) {
        try {
            try {
                return Class.forName(x0);
            } catch (ClassNotFoundException x1) {
                throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(x1);
            }
        } catch (Throwable x) {
            throw sneakyThrow(x);
        }
    }

    /**
     * The cast to T is erased at runtime, so the throwable, checked or not, is thrown as is. The
     * method never returns normally, and its RuntimeException return type only lets callers write
     * "throw sneakyThrow(x)".
     */
    private static <T extends Throwable>
    RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }
}
