/*
 * Holds the plan for one method of a ClassPlan. The method is identified by its index in the class
 * instance handle, and its name and signature are looked up through that handle. The plan keeps
 * two lists: invoke plans, stored at the slot matching each callee number, and method
 * instrumentation plans. Both lists are edited directly through UnsafeList's elements and size.
 * getInvokePlan with add set creates invoke plans on demand, and dumpOn renders the method with
 * both lists in a block.
 */
package com.sydalia.javaperf.instrument.planner;

import com.sydalia.javaperf.runtime.ClassHandle;
import com.sydalia.javaperf.runtime.ClassInstanceHandle;
import com.sydalia.javaperf.runtime.HandleManager;
import com.sydalia.javaperf.runtime.InstrumentedClassInstanceHandle;
import com.sydalia.javaperf.util.StringBufferWriter;
import com.sydalia.javaperf.util.UnsafeList;

import java.io.PrintWriter;
import java.util.Iterator;
import java.util.List;

public final class MethodPlan {
      /**
       * Defaults to true, so a method counts as having conditional logic until
       * setConditionalStatus(false) is called.
       */
      private boolean hasConditional = true; //by default, every method will be assumed to have conditional logic
      
      final private ClassPlan classPlan;
      /**
       * Index of this method in the class instance handle; it is also the caller index passed to
       * getCallee.
       */
      public final int method;
      /**
       * Slot i holds the plan for callee number i, so the size tracks the highest callee added
       * plus one.
       */
      final private UnsafeList invokePlans = new UnsafeList();
      final private UnsafeList methodInstrumentationPlans = new UnsafeList();
      private boolean isIgnored = false;
 
    MethodPlan(ClassPlan classPlan, int method) {
        this.classPlan = classPlan;
        this.method = method;
    }
    
 
    public ClassPlan getClassPlan() {
        return classPlan;
    }

    public ClassInstanceHandle getClassInstanceHandle() {
        return classPlan.getClassInstanceHandle();
    }

    public InstrumentedClassInstanceHandle getInstrumentedClassInstanceHandle() {
        return classPlan.getInstrumentedClassInstanceHandle();
    }

    public String getMethodName() {
        return getClassInstanceHandle().getMethodName(method);
    }
    
    public String getSignature() {
        return getClassInstanceHandle().getSignature(method);
    }
    
    /**
     * Returns a list of InvokePlan.
     */
    public List getInvokePlans() {
        return invokePlans;
    }
    
    public InvokePlan getInvokePlan(String className, String methodName, String signature) {
        return getInvokePlan(className, methodName, signature, false);
    }
        
    /**
     * Returns null when the class has no instrumented handle, the class handle is not found, or
     * the method index is negative. The add flag goes to the handle lookups as well as to plan
     * creation.
     */
    public InvokePlan getInvokePlan(String className, String methodName, String signature, boolean add) {
        InstrumentedClassInstanceHandle instrumentedClassInstanceHandle = getInstrumentedClassInstanceHandle();
        if (instrumentedClassInstanceHandle == null)
            return null;
        ClassHandle classHandle = HandleManager.getInstance().getClassHandle(className, add);
        if (classHandle == null)
            return null;
        int method = classHandle.getMethod(methodName, signature, add);
        if (method < 0)
            return null;
        return getInvokePlan(classHandle, method, add);
    }
    
    public InvokePlan getInvokePlan(ClassHandle classHandle, int method) {
        return getInvokePlan(classHandle, method, false);
    }
    
    public InvokePlan getInvokePlan(ClassHandle classHandle, int method, boolean add) {
        InstrumentedClassInstanceHandle instrumentedClassInstanceHandle = getInstrumentedClassInstanceHandle();
        if (instrumentedClassInstanceHandle == null)
            return null;
        // The callee number for this caller and target method comes from the instrumented handle;
        // a negative value means no known call site.
        int callee = instrumentedClassInstanceHandle.getCallee(this.method, classHandle, method);
        if (callee < 0)
            return null;
        instrumentedClassInstanceHandle.getCalleeCount(this.method);
        // A callee at or beyond the current size has no plan yet, so it is not read from the
        // backing array.
        InvokePlan invokePlan = (callee < invokePlans.size) ? (InvokePlan)invokePlans.get(callee) : null;
        if (invokePlan == null && add) {
            invokePlan = new InvokePlan(this, this.method, callee);
            // Grows the array before writing at slot callee. The size becomes max(callee + 1,
            // size), so adding callee 4 to a list of size 2 gives size 5.
            invokePlans.ensureCapacity(callee + 1);
            invokePlans.elements[callee] = invokePlan;
            invokePlans.size = Math.max(callee + 1, invokePlans.size);
        }
        return invokePlan;
    }
 
    /**
     * Returns a list of MethodInstrumentationPlan.
     */
     public List getMethodInstrumentationPlans() {
        return methodInstrumentationPlans;
    }
 
    /**
     * Returns the first non-null plan whose class is the given type or a subclass of it; emptied
     * slots are skipped.
     */
    public MethodInstrumentationPlan getMethodInstrumentationPlan(Class type) {
        Object[] elements = methodInstrumentationPlans.elements;
        int size = methodInstrumentationPlans.size;
        for (int i = 0; i < size; ++i) {
            MethodInstrumentationPlan candidate = (MethodInstrumentationPlan)elements[i];
            if (candidate != null && type.isAssignableFrom(candidate.getClass())) {
                return candidate;
            }
        }
        return null;
    }
    
    /**
     * A plan that indexOf already finds is not added again and false is returned; otherwise it is
     * appended at the end.
     */
    public boolean addMethodInstrumentationPlan(MethodInstrumentationPlan methodInstrumentationPlan) {
        int index = methodInstrumentationPlans.indexOf(methodInstrumentationPlan);
        if (index >= 0) {
            return false;
        }
        index = methodInstrumentationPlans.size;
        int nsize = index + 1;
        methodInstrumentationPlans.ensureCapacity(nsize);
        methodInstrumentationPlans.elements[index] = methodInstrumentationPlan;
        methodInstrumentationPlans.size = nsize;
        return true;
    }
    
    /**
     * With replace set, a plan that is already present is overwritten in its slot, keeping its
     * position and returning true.
     */
    public boolean addMethodInstrumentationPlan(MethodInstrumentationPlan methodInstrumentationPlan, boolean replace) {
        int index = methodInstrumentationPlans.indexOf(methodInstrumentationPlan);
        if (index >= 0) {
            if (!replace) {
                return false;
            }
            methodInstrumentationPlans.elements[index] = methodInstrumentationPlan;
            return true;
        }
        index = methodInstrumentationPlans.size;
        int nsize = index + 1;
        methodInstrumentationPlans.ensureCapacity(nsize);
        methodInstrumentationPlans.elements[index] = methodInstrumentationPlan;
        methodInstrumentationPlans.size = nsize;
        return true;
    }
 
    /**
     * Removes the supplied method instrumentation plan.
     * @param  methodInstrumentationPlan the method instrumentation plan to be removed.
     * @return true if the plan was found and removed, false otherwise.
     */
    public boolean removeMethodInstrumentationPlan(MethodInstrumentationPlan methodInstrumentationPlan) {
        int index = methodInstrumentationPlans.indexOf(methodInstrumentationPlan);
        if (index < 0) {
            return false;
        }
        // Only the last slot shrinks the list. For size 3, removing index 2 gives size 2, while
        // removing index 0 nulls that slot and keeps size 3.
        if (index == methodInstrumentationPlans.size - 1) {
            methodInstrumentationPlans.size = index;
        } else {
            methodInstrumentationPlans.elements[index] = null;
        }
        return true;
    }
  
    /**
     * Returns a string representation for this plan.
     * @return a string representation for this plan.
     */
    public String toString() {
        StringBufferWriter out = new StringBufferWriter();
        dumpOn(out, "");
        return out.toString();
    }

    /**
     * Adds a string representation for this plan to a string buffer.
     * @param  stringBuffer a string buffer.
     * @param  indent       the indentation increment.
     * @return a string representation for this plan.
     */
    public String toString(StringBuffer stringBuffer, String indent) {
        StringBufferWriter out = new StringBufferWriter(stringBuffer);
        dumpOn(out, indent);
        return out.toString();
    }

    /**
     * Dumps a textual representation of this instrumentation plan to a writer.
     * @param out        the writer.
     */
    public void dumpOn(PrintWriter out) {
        dumpOn(out, "");
    }

    /**
     * Dumps indented textual representation of this instrumentation plan to a writer.
     * @param out        the writer.
     * @param indent     the indentation.
     */
    public void dumpOn(PrintWriter out, String indent) {
        // Nested lines get two more spaces than the given indent. The opening line gets no indent
        // and the closing brace no newline, so the caller places both.
        String nindent = new StringBuffer().append("  ").append(indent).toString();
        out.print("method ");
        out.print(getMethodName());
        out.print(getSignature());
        out.println(" {");
        for (Iterator imethodInstrumentationPlan = getMethodInstrumentationPlans().iterator(); imethodInstrumentationPlan.hasNext();) {
            MethodInstrumentationPlan methodInstrumentationPlan = (MethodInstrumentationPlan)imethodInstrumentationPlan.next();
            // Slots emptied by removeMethodInstrumentationPlan are skipped here.
            if (methodInstrumentationPlan == null) {
                continue;
            }
            out.print(nindent);
            out.print("instrument ");
            methodInstrumentationPlan.dumpOn(this, out, nindent);
            out.println(";");
         }
        for (Iterator iinvokePlan = getInvokePlans().iterator(); iinvokePlan.hasNext();) {
            out.print(nindent);
            out.print("call-to ");
            ((InvokePlan)iinvokePlan.next()).dumpOn(out, nindent);
            out.println(";");
        }
        out.print(indent);
        out.print("}");
    }
  
  public void setConditionalStatus(boolean status){
	  this.hasConditional = status;
  }
  public boolean getConditionalStatus(){
	  return this.hasConditional;
  }

	  /**
	   * Only a flag stored on the plan; nothing in this class reads it.
	   */
	  public boolean isIgnored() {
		    return isIgnored;
		}
		
		public void setIgnored(boolean isIgnored) {
		    this.isIgnored = isIgnored;
	}

   
}
