/*
 * Abstract base for plans that apply to a whole class. Every toString and short dumpOn variant
 * routes through the abstract three-argument dumpOn, writing into a StringBufferWriter, so a
 * subclass only has to implement that one method.
 */
package com.sydalia.javaperf.instrument.planner;

import com.sydalia.javaperf.runtime.ClientType;
import com.sydalia.javaperf.util.StringBufferWriter;

import java.io.PrintWriter;

/**
 *  Class instrumentation plan.  Class instrumentation plans apply to the class.
 *
 */
public abstract class ClassInstrumentationPlan extends InstrumentationPlan {
    private static final long serialVersionUID = 1;

    protected ClassInstrumentationPlan(ClientType clientType) {
        super(clientType);
    }

    /**
     * Passes a null class plan, so each subclass's dumpOn has to accept null there.
     */
    public String toString() {
        StringBufferWriter out = new StringBufferWriter();
        dumpOn(null, out, "");
        return out.toString();
    }

    public String toString(ClassPlan classPlan) {
        StringBufferWriter out = new StringBufferWriter();
        dumpOn(classPlan, out, "");
        return out.toString();
    }

    /**
     * Writes into the caller's buffer at the given indent, and returns what the writer's toString
     * yields.
     */
    public String toString(ClassPlan classPlan, StringBuffer stringBuffer, String indent) {
        StringBufferWriter out = new StringBufferWriter(stringBuffer);
        dumpOn(classPlan, out, indent);
        return out.toString();
    }

    public void dumpOn(ClassPlan classPlan, PrintWriter out) {
        dumpOn(classPlan, out, "");
    }

    public abstract void dumpOn(ClassPlan classPlan, PrintWriter out, String indent);
}
