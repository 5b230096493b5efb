/*
 * Holds the instrumentation plans for one class: class-level plans and per-method plans, with the
 * class name and handles delegated to an InstrumenterContext. Both lists are UnsafeLists whose
 * elements and size are edited directly. Removing a class plan that is not last leaves a null
 * hole, so every reader skips nulls. Method plans sit at the method's index from the class
 * instance handle, so that list is sparse and grows only through getMethodPlan with add set.
 * dumpOn renders both lists as a class block, which the toString overloads reuse.
 */
package com.sydalia.javaperf.instrument.planner;

import com.sydalia.javaperf.instrument.InstrumenterContext;
import com.sydalia.javaperf.runtime.ClassInstanceHandle;
import com.sydalia.javaperf.runtime.ClassLoaderHandle;
import com.sydalia.javaperf.runtime.InstrumentedClassInstanceHandle;
import com.sydalia.javaperf.util.StringBufferWriter;
import com.sydalia.javaperf.util.UnsafeList;

import java.io.PrintWriter;
import java.lang.reflect.Array;
import java.util.Iterator;
import java.util.List;

/**
 * The plan is not immutable. It is created and modified at
 * runtime.
 */
public final class ClassPlan {
	public ClassPlan(InstrumenterContext instrumenterContext) {
		this.instrumenterContext = instrumenterContext;
	}
	
	public InstrumenterContext getInstrumenterContext() {
		return instrumenterContext;
	}
	
	public String getFieldName(String name) {
		return instrumenterContext.getUniqueFieldNamePrefix() + name;
	}
	
	public ClassLoaderHandle getClassLoaderHandle() {
		return instrumenterContext.getClassLoaderHandle();
	}
	
	public ClassInstanceHandle getClassInstanceHandle() {
		return instrumenterContext.getClassInstanceHandle();
	}
	
	public InstrumentedClassInstanceHandle getInstrumentedClassInstanceHandle() {
		return instrumenterContext.getInstrumentedClassInstanceHandle();
	}
	
	public String getClassName() {
		return instrumenterContext.getClassName();
	}

	/**
	 * Returns the live backing list, which may contain null holes left by removal.
	 */
	public List getClassInstrumentationPlans() {
		return classInstrumentationPlans;
	}
	
	/**
	 * Linear scan that returns the first non-null plan whose runtime class is type or a subtype,
	 * or null if none matches.
	 */
	public ClassInstrumentationPlan getClassInstrumentationPlan(Class type) {
		Object[] elements = classInstrumentationPlans.elements;
		int size = classInstrumentationPlans.size;

		for(int i = 0; i < size; i++) {
			ClassInstrumentationPlan candidate = (ClassInstrumentationPlan) elements[i];

			if(candidate == null) continue;
			if(type.isAssignableFrom(candidate.getClass())) {
				return candidate;
			}
		}
		
		return null;
	}
	
    /**
     * Two passes: the first counts matches so the second can fill an array of exact length. For
     * example, size 3 with one hole and two matches yields an array of length 2.
     */
    public Object[] getClassInstrumentationPlans(Class type) {
		Object[] elements = classInstrumentationPlans.elements;
		int size = classInstrumentationPlans.size;
		int count = 0;

		for(int i = 0; i < size; i++) {
			ClassInstrumentationPlan candidate = (ClassInstrumentationPlan) elements[i];

			if(candidate == null) continue;
			if(type.isAssignableFrom(candidate.getClass())) {
				count++;
			}
		}

		// The array's component type is type, so callers can cast the result to type[].
		Object[] plans = (Object[]) Array.newInstance(type, count);
		
		int cursor = 0;

		// Stops early once cursor reaches count, skipping the tail of the list.
		for(int i = 0; cursor < count && i < size; i++) {
			ClassInstrumentationPlan candidate = (ClassInstrumentationPlan) elements[i];

			if(candidate == null) continue;
			if(type.isAssignableFrom(candidate.getClass())) {
				plans[cursor++] = candidate;
			}
		}
		
		return plans;
	}
	
	/**
	 * Returns true if the class instrumentation plan is added successfully.
	 */
	public boolean addClassInstrumentationPlan(ClassInstrumentationPlan classInstrumentationPlan) {
		int index = classInstrumentationPlans.indexOf(classInstrumentationPlan);
		
		// Duplicates, as found by indexOf, are rejected.
		if(index >= 0) return false;
		
		// Always appends at size and never reuses holes left by earlier removals.
		index = classInstrumentationPlans.size;
		
		int nsize = index + 1;
		
		// Capacity must be ensured before writing into elements directly, and size is raised only
		// after the slot is filled.
		classInstrumentationPlans.ensureCapacity(nsize);
		classInstrumentationPlans.elements[index] = classInstrumentationPlan;
		
		classInstrumentationPlans.size = nsize;

		return true;
	}
	
	/**
	 * Returns true if the class instrumentation plan is removed successfully.
	 */
	public boolean removeClassInstrumentationPlan(ClassInstrumentationPlan classInstrumentationPlan) {
		int index = classInstrumentationPlans.indexOf(classInstrumentationPlan);
		
		if(index < 0) return false;
		
		// Removing the last plan just shrinks size. Any other slot is nulled, so the positions of
		// the remaining plans stay stable. Holes before the new end are not trimmed.
		if(index == classInstrumentationPlans.size - 1) {
		    classInstrumentationPlans.size = index;
		}
		else {
		    classInstrumentationPlans.elements[index] = null;
		}

		return true;
	}
	
	public List getMethodPlans() {
		return methodPlans;
	}
	
	public MethodPlan getMethodPlan(String methodName, String signature) {
		// If the handle returns an index outside the method range, getMethodPlan(int, boolean)
		// returns null.
		int method = getClassInstanceHandle().getMethod(methodName, signature);
		
		return getMethodPlan(method, false);
	}
	
	public MethodPlan getMethodPlan(String methodName, String signature, boolean add) {
		int method = getClassInstanceHandle().getMethod(methodName, signature);
		
		return getMethodPlan(method, add);
	}
	
	public MethodPlan getMethodPlan(int method) {
		return getMethodPlan(method, false);
	}
	
	public MethodPlan getMethodPlan(int method, boolean add) {
		int methodCount = getClassInstanceHandle().getMethodCount();
		
		// The range check lets the index address methodPlans directly.
		if(method < 0 || method >= methodCount) return null;
		
		// Indexes at or beyond size read as having no plan.
		MethodPlan methodPlan = method < methodPlans.size ? (MethodPlan) methodPlans.get(method) : null;
		
		if(methodPlan == null && add) {
			methodPlan = new MethodPlan(this, method);
			// Example: for method 5 with size 2, capacity grows to at least 6, slot 5 is set and
			// size becomes 6. Math.max keeps size unchanged when filling a lower slot.
			methodPlans.ensureCapacity(method + 1);
			methodPlans.elements[method] = methodPlan;
			
			methodPlans.size = Math.max(method + 1, methodPlans.size);
		}
		
		return methodPlan;
	}
	
	public String toString() {
		StringBufferWriter out = new StringBufferWriter();
		
		dumpOn(out, "");
		
		return out.toString();
	}
	
	public String toString(StringBuffer stringBuffer, String indent) {
		StringBufferWriter out = new StringBufferWriter(stringBuffer);
		
		dumpOn(out, indent);
		
		return out.toString();
	}
	
	public void dumpOn(PrintWriter out) {
		dumpOn(out, "");
	}
	
	public void dumpOn(PrintWriter out, String indent) {
		// Children are indented two spaces deeper. The header and closing brace get no indent, so
		// the caller supplies it.
		String nindent = "  " + indent;
		
		out.print("class ");
		out.print(getClassName());
		out.println(" {");
		
		Iterator classInstrumentationPlanItr  = getClassInstrumentationPlans().iterator();
		ClassInstrumentationPlan classInstrumentationPlan;
		
		while(classInstrumentationPlanItr.hasNext()) {
			classInstrumentationPlan = (ClassInstrumentationPlan) classInstrumentationPlanItr.next();
			
			// Skips holes left by removeClassInstrumentationPlan.
			if(classInstrumentationPlan == null) continue;
		    out.print(nindent);
		    classInstrumentationPlan.dumpOn(this, out, nindent);
		    out.println(";");
		}
		
		Iterator methodPlanItr = getMethodPlans().iterator();
		MethodPlan methodPlan;
		
		while(methodPlanItr.hasNext()) {
			methodPlan = (MethodPlan) methodPlanItr.next();
			
			// Skips slots of methods that have no plan.
			if(methodPlan == null) continue;
		    out.print(nindent);
		    methodPlan.dumpOn(out, nindent);
		    out.println(";");
		}
		
		out.print("}");
	}
	
	/** The instrumentation plans that are applied to various methods of this class. */
	private final UnsafeList methodPlans = new UnsafeList();
	
	/** The instrumentation plans that will be applied to this class. */
	private final UnsafeList classInstrumentationPlans = new UnsafeList();
	
	/** The instrumenter context for this class. */
	private transient InstrumenterContext instrumenterContext;
}
