/*
 * Wraps a ClassInstrumenter as a class plan. Hashing and equality are delegated to the wrapped
 * instrumenter, and the plan prints the instrumenter's own dump nested under a
 * "CLASS-INSTRUMENTER" heading.
 */
package com.sydalia.javaperf.instrument.planner;

import com.sydalia.javaperf.instrument.ClassInstrumenter;
import com.sydalia.javaperf.runtime.ClientType;

import java.io.PrintWriter;

/**
 *  Class instrumenter instrumentation plan.
 *
 */
public final class ClassInstrumenterClassInstrumentationPlan extends ClassInstrumentationPlan {
    private static final long serialVersionUID = 1;

    private ClassInstrumenter classInstrumenter;

    /**
     * The instrumenter should be non-null, because hashCode, equals and dumpOn all dereference it
     * without a check.
     */
    public ClassInstrumenterClassInstrumentationPlan(ClassInstrumenter pclassInstrumenter, ClientType clientType) {
        super(clientType);
        classInstrumenter = pclassInstrumenter;
    }

    public int hashCode() {
        return classInstrumenter.hashCode();
    }

    /**
     * Sends objects of this type to the typed overload; any other type falls back to the inherited
     * equals.
     */
    public boolean equals(Object that) {
        if (that instanceof ClassInstrumenterClassInstrumentationPlan) {
            return equals((ClassInstrumenterClassInstrumentationPlan)that);
        }

        return super.equals(that);
    }

    public boolean equals(ClassInstrumenterClassInstrumentationPlan that) {
        if (that == this) {
            return true;
        }

        if (that == null) {
            return false;
        }

        // The client type is not compared, so two plans wrapping equal instrumenters are equal
        // even when they come from different clients. This keeps equals consistent with hashCode.
        return this.classInstrumenter.equals(that.classInstrumenter);
    }

    public ClassInstrumenter getClassInstrumenter() {
        return classInstrumenter;
    }

    public void dumpOn(ClassPlan classPlan, PrintWriter out, String indent) {
        String nindent = new StringBuffer().append("  ").append(indent).toString();

        out.println("\"CLASS-INSTRUMENTER\" {");

        out.print(nindent);
        // The instrumenter writes its own body at the deeper indent, and the line is closed with a
        // semicolon afterwards.
        classInstrumenter.dumpOn(out, nindent);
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
