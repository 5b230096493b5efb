/*
 * Keeps a class-level list of method plans for argument capture and prints itself under a
 * "CAPTURE-ARGUMENT" heading. Adding skips a plan already found by the list's indexOf, and
 * removing blanks its slot in place.
 */
package com.sydalia.javaperf.instrument.planner;

import com.sydalia.javaperf.runtime.ClientType;
import com.sydalia.javaperf.util.UnsafeList;

import java.io.PrintWriter;
import java.util.List;

/**
 *  Capture method argument instrumentation plan.
 *
 */
public final class CaptureArgumentClassInstrumentationPlan extends ClassInstrumentationPlan {
    private static final long serialVersionUID = 1;

    // Method plans.
    private final UnsafeList methodPlans = new UnsafeList();

    public CaptureArgumentClassInstrumentationPlan(ClientType clientType) {
        super(clientType);
    }

    public List getMethodPlans() {
        return methodPlans;
    }

    /**
     * Returns false without changing the list when indexOf already finds the plan, so a plan is
     * stored at most once.
     */
    public boolean addMethodPlan(MethodPlan methodPlan) {
        int index = methodPlans.indexOf(methodPlan);
        if (index >= 0) {
            return false;
        }

        // Appends by writing the backing array directly: grow to fit one more entry, store at the
        // old size, then raise size. For example, with size 2 the plan goes into elements[2] and
        // size becomes 3.
        index = methodPlans.size;
        methodPlans.ensureCapacity(index + 1);
        methodPlans.elements[index] = methodPlan;
        methodPlans.size = index+1;
        return true;
    }

    /**
     * Nulls the slot but leaves size and the later entries in place, so the other plans keep their
     * indexes.
     */
    public void removeMethodPlan(MethodPlan methodPlan) {
        int index = methodPlans.indexOf(methodPlan);
        if (index < 0) {
            return;
        }

        methodPlans.elements[index] = null;
    }

    /**
     * Ignores classPlan and prints only the client type, or "<default>" when it is null; the
     * method plans are not printed.
     */
    public void dumpOn(ClassPlan classPlan, PrintWriter out, String indent) {
        String nindent = new StringBuffer().append("  ").append(indent).toString();

        out.println("\"CAPTURE-ARGUMENT\" {");

        ClientType clientType = getClientType();
        out.print(nindent);
        out.print("clientType = ");
        out.print((clientType != null) ? String.valueOf(clientType) : "<default>");
        out.println(";");

        out.print(indent);
        out.print("}");
    }
}
