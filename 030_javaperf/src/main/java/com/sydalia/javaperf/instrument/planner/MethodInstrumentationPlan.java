package com.sydalia.javaperf.instrument.planner;

import com.sydalia.javaperf.runtime.ClientType;
import com.sydalia.javaperf.util.StringBufferWriter;

import java.io.PrintWriter;

/**
 * A plan that applies to a whole method. Subclasses supply the indented dump, and every toString
 * overload goes through it.
 */
public abstract class MethodInstrumentationPlan extends InstrumentationPlan {

  private static final long serialVersionUID = 1L;

    /**
     * Constructor.
     */
    protected MethodInstrumentationPlan(ClientType clientType) {
        super(clientType);
    }

 
    /**
     * Returns a string representation for this plan.
     * @return a string representation for this plan.
     */
    public String toString() {
        StringBufferWriter out = new StringBufferWriter();
        // A null method plan is passed here, so dumpOn implementations must accept null.
        dumpOn(null, out, "");
        return out.toString();
    }
    
    /**
     * Returns a string representation for this plan.
     * @param  methodPlan the method plan.
     * @return a string representation for this plan.
     */
    public String toString(MethodPlan methodPlan) {
        StringBufferWriter out = new StringBufferWriter();
        dumpOn(methodPlan, out, "");
        return out.toString();
    }
    
    /**
     * Adds a string representation for this plan to a string buffer.
     * @param  methodPlan   the method plan.
     * @param  stringBuffer a string buffer.
     * @param  indent       the indentation increment.
     * @return a string representation for this plan.
     */
    public String toString(MethodPlan methodPlan, StringBuffer stringBuffer, String indent) {
        // Appends to the caller's buffer, so the returned string includes whatever the buffer
        // already held.
        StringBufferWriter out = new StringBufferWriter(stringBuffer);
        dumpOn(methodPlan, out, indent);
        return out.toString();
    }

    /**
     * Dumps a textual representation of this instrumentation plan to a writer.
     * @param methodPlan the method plan.
     * @param out        the writer.
     */
    public void dumpOn(MethodPlan methodPlan, PrintWriter out) {
        dumpOn(methodPlan, out, "");
    }

    /**
     * Dumps indented textual representation of this instrumentation plan to a writer.
     * @param methodPlan the method plan.
     * @param out        the writer.
     * @param indent     the indentation.
     */
    public abstract void dumpOn(MethodPlan methodPlan, PrintWriter out, String indent);
}
