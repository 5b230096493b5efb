/*
 * A method-level plan that stores a method rule, a requested invocation type and a callee planner,
 * and answers its logger type, logger class, begin and end log method names, invocation type and
 * default callee-conditional flags by delegating to that planner with the given method plan.
 * dumpOn renders the resolved values as a "CALLEE-SIDE" block. getInstrumentationPlanClass loads
 * this class's Class object by name on first use and caches it in a static field.
 */
package com.sydalia.javaperf.instrument.planner;

import com.sydalia.javaperf.runtime.CalleeConditionalType;
import com.sydalia.javaperf.runtime.ClientType;
import com.sydalia.javaperf.runtime.LoggerType;

import java.io.PrintWriter;

public class CalleeMethodInstrumentationPlan extends MethodInstrumentationPlan {
    private static final long serialVersionUID = 1L;

    /**
     * Each logger and invocation-type getter calls through this field without a null check; only
     * dumpOn guards against null.
     */
    protected final CalleePlanner calleePlanner;
    protected final MethodRule methodRule;
    /**
     * getInvocationType passes this requested type to the callee planner, and that planner's
     * result is what callers and the dump see.
     */
    protected final String invocationType;

    public CalleeMethodInstrumentationPlan(String invocationType,
                                           MethodRule methodRule,
                                           CalleePlanner calleePlanner,
                                           ClientType clientType) {
        super(clientType);
        this.invocationType = invocationType;
        this.methodRule = methodRule;
        this.calleePlanner = calleePlanner;
    }

    /**
     * The name is fixed, so subclasses also get this class rather than their own; the cache is
     * filled without synchronization.
     */
    @Override
    public Class getInstrumentationPlanClass() {
        return (calleeMethodInstrumentationPlanClass == null) ?
            calleeMethodInstrumentationPlanClass = classForName("com.sydalia.javaperf.instrument.planner.CalleeMethodInstrumentationPlan")
        :   calleeMethodInstrumentationPlanClass;
    }

    /**
     * Identity gives true and null gives false; otherwise the callee planners decide, and rule and
     * invocation type are not compared.
     */
    public boolean matches(CalleeMethodInstrumentationPlan that) {
        if(that == this)
            return true;
        if(that == null)
            return false;
        return calleePlanner.matches(that.calleePlanner);
    }

    public MethodRule getMethodRule() {
        return methodRule;
    }

    public LoggerType getLoggerType(MethodPlan plan) {
        return calleePlanner.getLoggerType(plan);
    }

    public String getLoggerClassName(MethodPlan plan) {
        return calleePlanner.getLoggerClassName(plan);
    }
    public String getLogBeginMethodName(MethodPlan plan) {
        return calleePlanner.getLogBeginMethodName(plan);
    }
    public String getLogEndMethodName(MethodPlan plan) {
        return calleePlanner.getLogEndMethodName(plan);
    }
    public String getInvocationType(MethodPlan methodPlan) {
        return calleePlanner.getInvocationType(methodPlan, invocationType);
    }
    public boolean getDefaultCalleeConditional(MethodPlan plan, CalleeConditionalType calleeConditionalType) {
        return calleePlanner.getDefaultCalleeConditional(plan, calleeConditionalType);
    }
    public CalleePlanner getCalleePlanner() {
        return calleePlanner;
    }

    @Override
    public void dumpOn(MethodPlan methodPlan, PrintWriter out, String indent) {
        String nindent = new StringBuffer().append("  ").append(indent).toString();

        // The opening line is unindented and the closing brace has no newline, so the caller
        // positions and ends the block.
        out.println("\"CALLEE-SIDE\" {");
        if(methodRule != null) {
            out.print(nindent);
            out.print("matches ");
            methodRule.dumpOn(false, out, nindent);
            if(calleePlanner != null) {
                out.print(" from ");
                String className = calleePlanner.getClass().getName();
                // Only the simple name after the last dot is printed.
                out.print(className.substring(className.lastIndexOf(".")+1));
            }
            out.println(";");
        }
        // Skipped when calleePlanner is null, since every value below is looked up through it.
        if(calleePlanner != null) {
            out.print(nindent);
            out.print("loggerClassName = ");
            out.print(getLoggerClassName(methodPlan));
            out.println(";");

            out.print(nindent);
            out.print("logBeginMethodName = ");
            out.print(getLogBeginMethodName(methodPlan));
            out.println(";");

            out.print(nindent);
            out.print("logEndMethodName = ");
            out.print(getLogEndMethodName(methodPlan));
            out.println(";");

            out.print(nindent);
            out.print("invocationType = ");
            String invocationType = getInvocationType(methodPlan);
            out.print(invocationType != null ? invocationType : "<default>");
            out.println(";");

            ClientType clientType = getClientType();
            out.print(nindent);
            out.print("clientType = ");
            // A null client type prints as <default>.
            out.print(clientType != null ? String.valueOf(clientType) : "<default>");
            out.println(";");
        }

        out.print(indent);
        out.print("}");
    }

    /**
     * Rethrows ClassNotFoundException as NoClassDefFoundError with the cause attached, so callers
     * need not declare a checked exception.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        }
        catch(ClassNotFoundException exception) {
            throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(exception);
        }
    }
    static Class calleeMethodInstrumentationPlanClass;
}
