package com.sydalia.javaperf.instrument.planner;

import com.sydalia.javaperf.runtime.ClassInstanceHandle;
import com.sydalia.javaperf.runtime.InstrumentedClassInstanceHandle;
import com.sydalia.javaperf.util.StringBufferWriter;
import com.sydalia.javaperf.util.UnsafeList;

import java.io.PrintWriter;
import java.util.Iterator;
import java.util.List;

/**
 * A plan for instrumenting a specific invocation with various methods.
 */

public final class InvokePlan
{
    /**
     * Package-private, so only planner code creates invoke plans; the handle is cached from the
     * method plan once and shared for all name lookups below.
     */
    InvokePlan(MethodPlan methodPlan, int method, int callee)
    {
        this.methodPlan = methodPlan;
        this.method = method;
        this.callee = callee;
        // Cached here so getClassName, getMethodName and getSignature resolve through the same
        // handle the method plan held when this plan was built.
        this.instrumentedClassInstanceHandle =
            methodPlan.getInstrumentedClassInstanceHandle();
    }

    /**
     * Returns the declaring class plan.
     * 
     * @return the declaring class plan.
     */
    public ClassPlan getClassPlan()
    {
        return methodPlan.getClassPlan();
    }

    /**
     * Returns the declaring method plan.
     * 
     * @return the declaring method plan.
     */
    public MethodPlan getMethodPlan()
    {
        return methodPlan;
    }

    /**
     * Returns the associated class instance handle.
     * <p>
     * The method invoked is defined by the method and callee indices i.e.
     * {@link ClassInstanceHandle#getCallee}.
     * 
     * @return the associated class instance handle.
     * @see #method
     * @see #callee
     */
    public ClassInstanceHandle getClassInstanceHandle()
    {
        return instrumentedClassInstanceHandle.getClassInstanceHandle();
    }

    /**
     * Returns the observable instrumented class instance handle.
     * <p>
     * The method to be invoked is defined by the method and callee indices i.e.
     * {@link ClassInstanceHandle#getCallee}.
     * 
     * @return the observable class instance handle.
     * @see #method
     * @see #callee
     */
    public InstrumentedClassInstanceHandle getInstrumentedClassInstanceHandle()
    {
       return instrumentedClassInstanceHandle;
    }
    
    /**
     * Returns the class name of the method to invoke.
     * 
     * @return the method class name.
     * @see #method
     * @see #callee
     */
    public String getClassName()
    {
       // The pair (method, callee) selects the invocation: method indexes the declaring method in
       // the handle, callee the call site within it.
       return instrumentedClassInstanceHandle.getClassName(method, callee);
    }
    
    /**
     * Returns the name of the method to invoke.
     * 
     * @return the method name.
     * @see #method
     * @see #callee
     */
    public String getMethodName()
    {
       return instrumentedClassInstanceHandle.getMethodName(method, callee);
    }
    
    /**
     * Returns the signature of the method to invoke.
     * 
     * @return the method signature.
     * @see #method
     * @see #callee
     */
    public String getSignature()
    {
       return instrumentedClassInstanceHandle.getSignature(method, callee);
    }
    
    /**
     * Returns the list of invoke instrumentation plans associated to this invoke plan.
     * 
     * @return the list of invoke instrumentation plans.
     */
    public List getInvokeInstrumentationPlans()
    {
        // Returns the live backing list, not a copy, so callers that modify it change this plan's
        // instrumentation set directly.
        return invokeInstrumentationPlans;
    }

    /**
     * Returns the first instance of invoke instrumentation plan of the provided type associated to this invoke plan.
     * 
     * @return the invoke instrumentation plan associated to this invoke plan or <code>null</code>.
     * @see #addInvokeInstrumentationPlan
     */
    public InvokeInstrumentationPlan getInvokeInstrumentationPlan(Class type)
    {
        // Reads the raw backing array of UnsafeList; only the first size slots are meaningful, so
        // the loop must stop at size and not at the array length.
        Object[] elements = invokeInstrumentationPlans.elements;
        for(int i = 0, size = invokeInstrumentationPlans.size; i < size; ++i)
        {
            InvokeInstrumentationPlan invokeInstrumentationPlan = (InvokeInstrumentationPlan)elements[i];
            // Matches subclasses too, so asking for a base type returns the first plan that is any
            // subtype of it, in insertion order.
            if (invokeInstrumentationPlan != null && type.isAssignableFrom(invokeInstrumentationPlan.getClass()))
            {
                return invokeInstrumentationPlan;
            }
        }
        // Null when no plan of the requested type, or a subtype of it, has been added.
        return null;
    }

    /**
     * Adds a new invoke instrumentation plan.
     * 
     * @param invokeInstrumentationPlan
     *            the invoke instrumentation plan to be added.
     * @return whether the invoke instrumentation plan has been added or not (if it has not been added it belongs to a
     *         previously set).
     */
    public boolean addInvokeInstrumentationPlan(InvokeInstrumentationPlan invokeInstrumentationPlan)
    {
        // Duplicates are rejected by indexOf, which goes by equality, so a plan equal to one
        // already present is never stored twice.
        int index = invokeInstrumentationPlans.indexOf(invokeInstrumentationPlan);
        if (index >= 0)
        {
            return false;
        }
        index = invokeInstrumentationPlans.size;
        int nsize = index + 1;
        // Capacity must be grown before writing into elements, since the slot at the old size may
        // not exist yet.
        invokeInstrumentationPlans.ensureCapacity(nsize);
        invokeInstrumentationPlans.elements[index] = invokeInstrumentationPlan;
        // Size is raised only after the element is stored, so a reader bounded by size never sees
        // an empty slot.
        invokeInstrumentationPlans.size = nsize;
        return true;
    }
    
    // Object:

    /**
     * Returns the textual representation.
     * 
     * @return the textual representation.
     */
    public String toString()
    {
        StringBufferWriter out = new StringBufferWriter();
        dumpOn(out, "");
        return out.toString();
    }

    /**
     * Returns the textual representation.
     * 
     * @param stringBuffer
     *            the string buffer.
     * @param indent
     *            the indentation.
     * @return the textual representation.
     */
    public String toString(StringBuffer stringBuffer, String indent)
    {
        // The text is appended to the caller's buffer, so the returned string holds whatever the
        // buffer held before plus this dump.
        StringBufferWriter out = new StringBufferWriter(stringBuffer);
        dumpOn(out, indent);
        return out.toString();
    }

    // Print:

    /**
     * Dumps the textual representation to the provided writer.
     * 
     * @param out
     *            the writer to write on.
     */
    public void dumpOn(PrintWriter out)
    {
        dumpOn(out, "");
    }

    /**
     * Dumps the textual representation to the provided writer.
     * 
     * @param out
     *            the writer to write on.
     * @param indent
     *            the indentation.
     */
    public void dumpOn(PrintWriter out, String indent)
    {
        // The extra two spaces go before the given indent; they make up the indentation of each
        // nested instrument line.
        String nindent = new StringBuffer().append("  ").append(indent).toString();
        out.print(getClassName());
        out.print(".");
        out.print(getMethodName());
        out.print(getSignature());
        out.println(" {");
        for(Iterator iplan = invokeInstrumentationPlans.iterator(); iplan.hasNext();)
        {
            out.print(nindent);
            out.print("instrument ");
            InvokeInstrumentationPlan plan = (InvokeInstrumentationPlan)iplan.next();
            // Each plan writes its own body and receives this invoke plan so it can resolve names
            // through the same method and callee.
            plan.dumpOn(this, out, nindent);
            out.println(";");
        }
        out.print(indent);
        // No trailing newline, so a caller can follow the closing brace with its own separator.
        out.print("}");
    }

    // Fields:

    /**
     * The method plan.
     */
    private final MethodPlan methodPlan;

    /**
     * The observable class instance handle.
     */
    private final InstrumentedClassInstanceHandle instrumentedClassInstanceHandle;

    /**
     * The list of invoke instrumentation plans associated to this invoke plan.
     * 
     * @see #addInvokeInstrumentationPlan(InvokeInstrumentationPlan)
     * @see #getInvokeInstrumentationPlans()
     */
    private UnsafeList invokeInstrumentationPlans = new UnsafeList();
    
    /**
     * The method index in the class instance handle.
     * 
     * @see #getClassInstanceHandle
     */
    public final int method;
    
    /**
     * The callee index in the class instance handle of the method.
     * 
     * @see #getClassInstanceHandle
     */
    public final int callee;
}
