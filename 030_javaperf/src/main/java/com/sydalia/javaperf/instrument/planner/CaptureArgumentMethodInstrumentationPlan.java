/*
 * Records which argument position a method's capture should take, together with the method rule
 * that produced it, and prints both with the client type under a "CAPTURE-ARGUMENT" heading.
 * Matching compares argument positions only.
 */
package com.sydalia.javaperf.instrument.planner;

import com.sydalia.javaperf.runtime.ClientType;

import java.io.PrintWriter;

/**
 *  Capture method argument instrumentation plan.
 *
 */
public final class CaptureArgumentMethodInstrumentationPlan extends MethodInstrumentationPlan {
    private static final long serialVersionUID = 1;

    private final MethodRule methodRule;
    private final int argumentIndex;

    public CaptureArgumentMethodInstrumentationPlan(MethodRule methodRule, int argumentIndex, ClientType clientType) {
        super(clientType);
        this.argumentIndex = argumentIndex;
        this.methodRule = methodRule;
    }

    /**
     * Compares only argumentIndex, so plans from different rules or client types still match. For
     * example, two plans built with index 1 match even if their rules differ. A null argument
     * gives false.
     */
    public final boolean matches(CaptureArgumentMethodInstrumentationPlan that) {
        if (that == this) {
            return true;
        }

        if (that == null) {
            return false;
        }

        return (this.argumentIndex == that.argumentIndex);
    }

    public final MethodRule getMethodRule() {
        return methodRule;
    }

    /**
     * The methodPlan argument is not used; the index fixed at construction is returned for every
     * method.
     */
    public final int getArgumentIndex(MethodPlan methodPlan) {
        return argumentIndex;
    }

    public void dumpOn(MethodPlan methodPlan, PrintWriter out, String indent) {
        String nindent = new StringBuffer().append("  ").append(indent).toString();

        out.println("\"CAPTURE-ARGUMENT\" {");

        // The "matches" line is written only when a rule was supplied, since the constructor
        // accepts a null rule.
        if (methodRule != null) {
            out.print(nindent);
            out.print("matches ");
            methodRule.dumpOn(false, out, nindent);
            out.print(";\n");
        }

        out.print(nindent);
        out.print("argumentIndex = ");
        out.print(argumentIndex);
        out.println(";");

        ClientType clientType = getClientType();
        out.print(nindent);
        out.print("clientType = ");
        out.print((clientType != null) ? String.valueOf(clientType) : "<default>");
        out.println(";");

        out.print(indent);
        out.print("}");
    }
}
