/*
 * A callee-side method plan that also records an argument index; its logger names and invocation
 * type still come from the inherited lookups through the callee planner. Its dump adds the index
 * but, unlike the parent's dump, leaves out the client type.
 */
package com.sydalia.javaperf.instrument.planner;

import com.sydalia.javaperf.runtime.ClientType;

import java.io.PrintWriter;

public class ArgumentPropagationMethodInstrumentationPlan extends CalleeMethodInstrumentationPlan {
    private static final long serialVersionUID = 1L;

    private final int argumentIndex;

    public ArgumentPropagationMethodInstrumentationPlan(int argumentIndex,
                                                        String invocationType,
                                                        MethodRule methodRule,
                                                        CalleePlanner calleePlanner,
                                                        ClientType clientType) {
        super(invocationType, methodRule, calleePlanner, clientType);
        this.argumentIndex = argumentIndex;
    }

    /**
     * Overloads, rather than overrides, the parent's matches: identity gives true, null gives
     * false, and otherwise only the argument indexes are compared, so rule and callee planner play
     * no part. A call whose argument is typed as the parent class picks the parent version.
     */
    public boolean matches(ArgumentPropagationMethodInstrumentationPlan that) {
        if(that == this)
            return true;
        if(that == null)
            return false;
        return argumentIndex == that.argumentIndex;
    }

    /**
     * The method plan is ignored; the index is fixed at construction.
     */
    public int getArgumentIndex(MethodPlan methodPlan) {
        return argumentIndex;
    }

    @Override
    public void dumpOn(MethodPlan methodPlan, PrintWriter out, String indent) {
        String nindent = new StringBuffer().append("  ").append(indent).toString();

        // The opening line is written unindented and the closing brace without a newline, so the
        // caller positions and ends the block.
        out.println("\"ARGUMENT-PROPAGATION\" {");
        if(methodRule != null) {
            out.print(nindent);
            out.print("matches ");
            methodRule.dumpOn(false, out, nindent);
            if(calleePlanner != null) {
                out.print(" from ");
                String className = calleePlanner.getClass().getName();
                out.print(className.substring(className.lastIndexOf(".")+1));
            }
            out.println(";");
        }
        // Every value below is looked up through calleePlanner, so the whole group is skipped when
        // it is null.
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
            out.print("argumentIndex = ");
            out.print(argumentIndex);
            out.println(";");

            out.print(nindent);
            out.print("invocationType = ");
            String invocationType = getInvocationType(methodPlan);
            out.print(invocationType != null ? invocationType : "<default>");
            out.println(";");
        }

        out.print(indent);
        out.print("}");
    }
}
