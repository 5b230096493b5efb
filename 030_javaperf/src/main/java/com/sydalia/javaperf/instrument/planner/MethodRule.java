package com.sydalia.javaperf.instrument.planner;

import com.sydalia.javaperf.instrument.InstrumenterContext;
import com.sydalia.javaperf.runtime.ByteCode;
import com.sydalia.javaperf.runtime.ClassInstanceHandle;
import com.sydalia.javaperf.runtime.ClientType;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.javaperf.util.Pattern;
import com.sydalia.javaperf.util.TypeUtilities;
import com.sydalia.javaperf.util.UnsafeList;
import com.sydalia.javaperf.util.Utilities;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/** Selects Methods within a ClassRule for MethodInstrumentationPlan generation
  * Can select when instrumentation is of subtypes or super/related types in an inheritance hierarchy
  * Can have nested InvokePlan selection rules
  *
  */
public final class MethodRule extends Rule implements Serializable {

    //
    // Private Final Static Access Variables
    //

    private final static Trace trace = Trace.getInstance(MethodRule.class);

    //
    // Private Final Static Variables
    //

    /** Required by Serializable */
    private final static long serialVersionUID = 1;

    //
    // Private Final Variables
    //

    /** Pattern of Method Name (without signature) to select for */
    private final Pattern methodNamePattern;

    /** Method Signature to select for; if null, Method Name is checked only */
    private final String signature;

    /** Contains the InvokePlan instrumentation rules */
    private final UnsafeList invokeRules = new UnsafeList();

    /** Contains the MethodInstrumentation rules that apply to ALL methods matching this MethodRule */
    private final UnsafeList defaultMethodInstrumentationPlans = new UnsafeList();
    /** Indicates if this MethodRule applies to subtypes */
    private final boolean appliedToSubtypes;

    /** Indicates if this MethodRule applies to "related" types */
    private final boolean appliedToImplementations;

    //
    // Private Variables
    //

    /** Parent ClassRule which contains this MethodRule */
    private ClassRule classRule;

    /** Client type of this rule
      */
    private ClientType clientType;
    /** Pattern of Annotation Method Name (without signature) to select for, null if it doesn't matter if annotated or not
      */
    private final Pattern annotationMethodNamePattern;

    /** Creates a new MethodRule with the specified settings. */
    public MethodRule(String methodNamePattern, String[] parameterTypes, String returnType, boolean appliedToSubtypes,
            boolean appliedToImplementations, ClientType clientType) {
        // The parameter and return types are folded into one internal signature string, which
        // matching then compares by prefix.
        this(methodNamePattern, TypeUtilities.
            toInternalSignatureFormat(parameterTypes, returnType),
            appliedToSubtypes, appliedToImplementations, clientType);
    }

    /** Creates a new MethodRule with the specified settings. */
    public MethodRule(String methodNamePattern, String[] parameterTypes, String returnType, boolean appliedToSubtypes,
            boolean appliedToImplementations, ClientType clientType, String annotation) {
        this(methodNamePattern, TypeUtilities.
            toInternalSignatureFormat(parameterTypes, returnType),
            appliedToSubtypes, appliedToImplementations, clientType, annotation);
    }
    /** Creates a new MethodRule with the specified settings. */
    public MethodRule(String methodNamePattern, String signature, boolean appliedToSubtypes,
            boolean appliedToImplementations, ClientType clientType) {
       this(methodNamePattern, signature, appliedToSubtypes, appliedToImplementations, clientType, null);
    }
    /** Creates a new MethodRule with the specified settings. */
    public MethodRule(String methodNamePattern, String signature, boolean appliedToSubtypes,
            boolean appliedToImplementations, ClientType clientType, String annotation) {
        this.methodNamePattern = new Pattern(methodNamePattern);
        this.signature = signature;
        this.appliedToSubtypes = appliedToSubtypes;
        this.appliedToImplementations = appliedToImplementations;
        this.clientType = clientType;
        // Kept as given; a null client type is printed as "<default>" in the detailed dump.
        annotation = ByteCode.normalizeClassName(annotation);
        // The annotation name is normalized before it becomes a pattern, so a rule built with no
        // annotation keeps a null pattern and matching skips the annotation test entirely.
        this.annotationMethodNamePattern = (annotation == null) ? null : new Pattern(annotation);
    }

    //
    // Methods Inherited from java.lang.Object
    //

    /** Implements hashCode() */
    public int hashCode() {
        // Uses only the name pattern and signature, a subset of the fields equals compares, so
        // rules that are equal always hash alike.
        return methodNamePattern.hashCode() ^ Utilities.hashCode(signature);
    }

    /** Implements equals(Object) */
    public boolean equals(Object that) {
        if (that instanceof MethodRule) {
            return this.equals((MethodRule)that);
        }
        // Any object that is not a MethodRule falls back to identity comparison from Object.
        return super.equals(that);
    }

    /** Implements equals(MethodRule) */
    public boolean equals(MethodRule that) {
        if (that == this) {
            return true;
        }
        if (that == null) {
            return false;
        }
        // Invoke rules and the annotation pattern take part in equality, but the subtype and
        // implementation flags, client type and default plans do not.
        return Utilities.equals(this.methodNamePattern, that.methodNamePattern) &&
            Utilities.equals(this.signature, that.signature) &&
            Utilities.equals(this.invokeRules, that.invokeRules) &&
            Utilities.equals(this.annotationMethodNamePattern, that.annotationMethodNamePattern);
    }

    //
    // Methods Declared in MethodRule
    //

    /** Checks if this MethodRule matches the specified method */
    public boolean matches(String methodName, String signature) {
        return matches(methodName, signature, (ClassInstanceHandle)null);
    }

    /** Checks if this MethodRule matches the specified method */
    public boolean matches(String methodName, String signature, InstrumenterContext context) {
        // A null context is treated like a missing class handle, so any annotation requirement
        // will reject the method.
        return matches(methodName, signature, context != null ? context.getClassInstanceHandle() : null);
    }

    /** Checks if this MethodRule matches the specified method */
    public boolean matches(String methodName, String signature, ClassInstanceHandle classHandle) {
        // Without a class handle the method index is -1, which is only read when an annotation
        // pattern is set, and that case rejects first on the null handle.
        return matches(methodName, signature, (classHandle != null)
            ? classHandle.getMethod(methodName, signature)
            : -1, classHandle);
    }

    /** Checks if this MethodRule matches the specified method */
    public boolean matches(String methodName, String signature, int method, ClassInstanceHandle classHandle) {
        // The message is built only when diagnostic tracing is on, because it formats the whole
        // rule through toString.
        if (trace.isTraceLevelEnabled(TraceLevel.DIAGNOSTIC)) {
            trace.log(TraceLevel.DIAGNOSTIC, new StringBuffer().append("Matching MethodRule ").append(this).append(" against ").append(methodName).append(" ").append(signature).toString());
        }
        //
        // Test the method name in the rule matches the method
        //
        if (!methodNamePattern.matches(methodName)) {
            trace.log(TraceLevel.DIAGNOSTIC, "Rejected for not matching method name pattern");
            return false;
        }
        //
        // Test the method signature matches the method if it exists
        //
        if (this.signature != null && !this.signature.equals("*") && !signature.startsWith(this.signature)) {
            trace.log(TraceLevel.DIAGNOSTIC, "Rejected for not matching signature");
            return false;
        }


        //
        // Test the Annotation if we have an annotation to test
        //
        if (annotationMethodNamePattern != null) {
            // When an annotation is required, a null handle is a rejection rather than a pass,
            // since annotations cannot be read without it.
            if (classHandle == null ||
                    !annotationMethodNamePattern.matchesOneOf(classHandle.getMethodRuntimeVisibleAnnotations(method))) {
                trace.log(TraceLevel.DIAGNOSTIC, "Rejected for not having annotation, or passing null handle");
                return false;
            }
        }
        trace.log(TraceLevel.DIAGNOSTIC, "MethodRule matched");
        return true;
    }

    public ClassRule getClassRule() {
        return classRule;
    }

    public void setClassRule(ClassRule classRule) {
        this.classRule = classRule;
    }

    public Pattern getMethodNamePattern() {
        return methodNamePattern;
    }

    public String getSignature() {
        return signature;
    }

    public Pattern getAnnotationClassNamePattern() {
        return annotationMethodNamePattern;
    }

    /** Finds InvokeRule for invoke in this method that matches
      */
    public InvokeRule getInvokeRule(String targetClass, String methodName, String methodSignature, InstrumenterContext context) {
        // Rules are tried in insertion order and the first match wins, so earlier rules take
        // precedence.
        for (Iterator i = invokeRules.iterator(); i.hasNext();) {
            InvokeRule invokeRule = (InvokeRule)i.next();
            if (invokeRule.matches(targetClass, methodName, methodSignature, context)) {
                return invokeRule;
            }
        }
        return null;
    }

    /** Gets collection of InvokePlan selection rules for this MethodRule
      */
    public List getInvokeRules() {
        // Returns the live list, so callers see and can change this rule's contents.
        return invokeRules;
    }

    /** Adds InvokePlan selection rule to this Method Rule.
     *  @return true if the invokeRule was not null, not previously in this MethodRule, and was
     *    added successfully
     */
    public boolean addInvokeRule(InvokeRule invokeRule) {
        if (invokeRule == null || invokeRules.contains(invokeRule)) {
            return false;
        }
        // Appends straight into the backing array; capacity must be ensured before writing at the
        // old size, and size is bumped only after the slot is filled.
        final int i = invokeRules.size;
        final int size = i + 1;
        invokeRules.ensureCapacity(size);
        invokeRules.elements[i] = invokeRule;
        invokeRules.size = size;
        // Links the child back to this rule only after it has been stored.
        invokeRule.setMethodRule(this);
        return true;
    }

    /** Removes InvokePlan selection rule from this Method Rule.
     *  @return True if successful, or false if the invokeRule was not in this MethodRule
     */
    public boolean removeInvokeRule(InvokeRule invokeRule) {
        final int index = invokeRules.indexOf(invokeRule);
        if (index < 0) {
            return false;
        }
        // Only the last element really shrinks the list; removing from the middle leaves a null
        // slot, so the size is unchanged and iterators will yield null there.
        if (index == invokeRules.size - 1) {
            invokeRules.size = index;
        } else {
            invokeRules.elements[index] = null;
        }
        return true;
    }

    /** Removes all InvokePlan selection rules from this Method Rule
     */
    public void removeAllInvokeRules() {
        // Resets the size only; the old references stay in the backing array and the removed rules
        // still point back to this rule.
        invokeRules.size = 0;
    }

    /** Gets collection of MethodPlan selection rules for this MethodRule
      * declared for all methods matching this MethodRule.
      */
    public Collection getDefaultMethodInstrumentationPlans() {
        return defaultMethodInstrumentationPlans;
    }

    /** Adds a MethodInstrumentationPlan to MethodRule, which will
      * be a default plan to apply to all matching methods.
      * @param methodInstrumentationPlan The MethodInstrumentationPlan to add to the MethodRule
      * @return True if successfully added, or False if instrumentation plan was null or already in MethodRule
      */
    public boolean addDefaultMethodInstrumentationPlan(MethodInstrumentationPlan methodInstrumentationPlan) {
        if (methodInstrumentationPlan == null || defaultMethodInstrumentationPlans.contains(methodInstrumentationPlan)) {
            return false;
        }
        // Same append pattern as addInvokeRule, but the plan is not given a back-reference to this
        // rule.
        final int i = defaultMethodInstrumentationPlans.size;
        final int size = i + 1;
        defaultMethodInstrumentationPlans.ensureCapacity(size);
        defaultMethodInstrumentationPlans.elements[i] = methodInstrumentationPlan;
        defaultMethodInstrumentationPlans.size = size;
        return true;
    }

    /** Removes the MethodInstrumentationPlan from this MethodRule.
     */
    public boolean removeDefaultMethodInstrumentationPlan(MethodInstrumentationPlan methodInstrumentationPlan) {
        final int index = defaultMethodInstrumentationPlans.indexOf(methodInstrumentationPlan);
        if (index < 0) {
            return false;
        }
        // A middle removal leaves a null hole, so the dump loop would pass null to its cast and
        // call dumpOn on it.
        if (index == defaultMethodInstrumentationPlans.size - 1) {
            defaultMethodInstrumentationPlans.size = index;
        } else {
            defaultMethodInstrumentationPlans.elements[index] = null;
        }
        return true;
    }

    /** Removes all MethodInstrumentationPlans from this MethodRule.
      */
    public void removeAllDefaultMethodInstrumentationPlan() {
        // Only the size is reset; the array slots keep their references.
        defaultMethodInstrumentationPlans.size = 0;
    }


    /** Checks if this MethodRule applies to all inherited methods starting at subtypes down the type hierarchy
      */
    public boolean isAppliedToSubtypes() {
        return appliedToSubtypes;
    }

    /** Checks if this MethodRule applies to implementations
      */
    public boolean isAppliedToImplementations() {
        return appliedToImplementations;
    }

    public ClientType getClientType() {
        return clientType;
    }

    //
    // Methods Inherited from Rule
    //

    public void dumpOn(boolean details, PrintWriter out, String indent) {
        // Nested output is indented two spaces per level deeper than the caller's indent.
        final String indent2 = new StringBuffer().append("  ").append(indent).toString();
        final String indent3 = new StringBuffer().append("  ").append(indent2).toString();
        out.print("MethodRule \"");
        out.print(methodNamePattern);
        out.print("\"");
        if (signature != null) {
            out.print(", \"");
            out.print(signature);
            out.print("\"");
        }
        if (annotationMethodNamePattern != null) {
            out.println();
            out.print(indent2);
            out.print("Annotation \"");
            out.print(annotationMethodNamePattern);
            out.print("\"");
        }
        // The short form names the enclosing class rule on the same line, while the detailed form
        // lists this rule's own contents instead.
        if (!details && classRule != null) {
            out.print(" in ");
            classRule.dumpOn(false, out, indent2);
        }
        if (details) {
            out.println(" {");
            out.print(indent2);
            out.print("appliedToSubtypes = ");
            out.print(appliedToSubtypes);
            out.println(";");
            out.print(indent2);
            out.print("appliedToImplementations = ");
            out.print(appliedToImplementations);
            out.println(";");
            for (Iterator i = defaultMethodInstrumentationPlans.iterator(); i.hasNext();) {
                out.print(indent2);
                out.print("instrument ");
                ((MethodInstrumentationPlan)i.next()).dumpOn(null, out, indent3);
                out.print(";\n");
            }
            for (Iterator i = invokeRules.iterator(); i.hasNext();) {
                out.print(indent2);
                ((InvokeRule)i.next()).dumpOn(true, out, indent2);
                out.print(";\n");
            }
            ClientType clientType = getClientType();
            out.print(indent2);
            out.print("clientType = ");
            out.print(clientType != null
                ? new StringBuffer().append(clientType).toString()
                : "<default>");
            out.println(";");
            out.print(indent);
            out.print("}");
        }
    }
}
