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
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Determines if a class matches a certain class name, and annotation. Has a
 * list of method rules to determine if a method matches. A class rule
 * applies to the very specific class, and its subclasses that appear in the
 * inheritance chain.
 */
public final class ClassRule extends Rule implements Serializable {
	
	private static final long serialVersionUID = 1;
	
	/**
	 * Creates a new class rule with the specified class name pattern.
	 */
	public ClassRule(String classNamePattern, ClientType clientType) {
		this(classNamePattern, clientType, null);
	}
	
	/**
	 * Creates a new class rule with the specified class name pattern and class
	 * annotation pattern. The new rule will match a class only if it is
	 * annotated accordingly.
	 */
	public ClassRule(String classNamePattern, ClientType clientType, String annotationName) {
		this(classNamePattern, clientType, annotationName, MethodLookupRule.DEFAULT);
	}
	
	/**
	 * Creates a new class rule with the specified class name pattern and class
	 * annotation pattern. The new rule will match a class only if it is
	 * annotated accordingly.
	 */
	public ClassRule(String classNamePattern, ClientType clientType, String annotationName, MethodLookupRule lookupRule) {
		this(classNamePattern, clientType, annotationName, lookupRule, null);
	}
	
	/**
	 * Creates a new class rule with the specified class name pattern and class
	 * annotation pattern. The new rule will match a class only if it is
	 * annotated accordingly.
	 */
	public ClassRule(String classNamePattern, ClientType clientType, String annotationName,
			         String lookupRule, String notAssignableTo) {
		this(classNamePattern, clientType, annotationName, MethodLookupRule.get(lookupRule), notAssignableTo);
	}
	
	/**
	 * Creates a new class rule with the specified class name pattern and class
	 * annotation pattern. The new rule will match a class only if it is
	 * annotated accordingly.
	 * 
	 * @param classNamePattern - The class name pattern
	 * @param clientType - The client type of the probe. Basically it states what
	 *        communication protocol class loader should use in order to
	 *        communicate with the remote agent. Can be null to support the 
	 *        default communication protocol.
	 * @param annotationClassNamePattern The runtime visible annotation pattern
	 * @param lookupRule - The rule used to look-up a rule for a method.
	 *        Whether all conditions defined by the class rule should match in
	 *        order to match a method rule, or any single condition should
	 *        match.
	 * @param notAssignableTo The class name that will cause instrumentation of this class to
	 *        be omitted if assignable to it. If equal to the class name null
	 *        should be specified
	 */
	public ClassRule(String classNamePattern, ClientType clientType, String annotationClassNamePattern,
			         MethodLookupRule lookupRule, String notAssignableTo) {
		this.classNamePattern = new Pattern(classNamePattern);
		this.clientType = clientType;
		// The annotation name is normalized before the pattern is built, so it is compared in the
		// same form as the class's annotation names.
		annotationClassNamePattern = ByteCode.normalizeClassName(annotationClassNamePattern);
		this.annotationClassNamePattern =  annotationClassNamePattern == null ? null : new Pattern(annotationClassNamePattern);
		this.lookupRule = lookupRule;
		this.notAssignableTo = notAssignableTo;
	}
	
	/**
	 * The hash code of this condition.
	 */
	public int hashCode() {
		// Only the name pattern is hashed, so the hash stays consistent with equals, which
		// compares the name pattern and more. Rules that differ only in method rules or annotation
		// share a hash.
		return classNamePattern.hashCode();
	}
	
	/**
	 * Return true if the two objects are equivalent.
	 */
	public boolean equals(Object that) {
		// The overload taking a ClassRule is chosen explicitly, so that a collection lookup gets
		// the field comparison and not identity only.
		if(that instanceof ClassRule) return equals((ClassRule) that);
		
		return super.equals(that);
	}
	
	/**
	 * Return true if the two rules are equivalent.
	 */
	public boolean equals(ClassRule that) {
		if(that == this) return true;
		
		if(that == null) return false;
		
		// The method rules take part in equality. Adding a method rule to a rule already held in a
		// hash-based set therefore changes whether it equals other rules.
		return Utilities.equals(classNamePattern, that.classNamePattern) && 
			   Utilities.equals(methodRules, that.methodRules) &&
			   Utilities.equals(annotationClassNamePattern, that.annotationClassNamePattern);
	}
	
	/**
	 * Returns true if the supplied class matches this rule.
	 * A class whose name does not match a wildcard-less pattern still matches
	 * if it is assignable to the rule's class.
	 */
	public boolean matches(String className, InstrumenterContext context, ClassInstanceHandle classInstanceHandle) {
		if(trace.isTraceLevelEnabled(TraceLevel.DIAGNOSTIC)) {
			trace.log(TraceLevel.DIAGNOSTIC, "Matching ClassRule " + this + " against class " + className);
		}
		
		// A pattern without a wildcard names one class exactly. A class with another name still
		// matches when it is a subtype of that class, so the rule reaches subclasses and
		// implementations.
		if(!classNamePattern.matches(className)) {
			// Check if class is assignable to rule class
			if(classNamePattern.isWildcardPresent() || classInstanceHandle == null) {
				trace.log(TraceLevel.DIAGNOSTIC, "Rejected for mismatching name pattern with wildcard");
				
				return false;
			}
			else if(!classInstanceHandle.isAssignableTo(classNamePattern.toString())) {
				trace.log(TraceLevel.DIAGNOSTIC, "Rejected for not being assignable to rule's class");
				
				return false;
			}
		}
		
		// The exclusion is checked after the name test, so it can veto a class that matched by
		// name as well as one that matched by assignability.
		if(notAssignableTo != null && classInstanceHandle != null && classInstanceHandle.isAssignableTo(notAssignableTo)) {
			trace.log(TraceLevel.DIAGNOSTIC, "Rejected for being assignable to a notAssignableTo rule class");
			
			return false;
		}
		
		if(annotationClassNamePattern != null) {
			// Here the annotation may be inherited from a supertype, unlike the condition checks
			// below, which look only at the class's own annotations.
			if(!classInstanceHandle.inheritsClassRuntimeVisibleAnnotation(annotationClassNamePattern)) {
				trace.log(TraceLevel.DIAGNOSTIC, "Rejected for not inheriting annotation");
				
				return false;
			}
		}
		
		trace.log(TraceLevel.DIAGNOSTIC, "ClassRule matched");
		
		return true;
	}
	
	/**
	 * Returns true if the supplied class matches all conditions of this rule.
	 */
	public boolean matchesAllConditions(String className, InstrumenterContext context, ClassInstanceHandle classInstanceHandle) {
		if(trace.isTraceLevelEnabled(TraceLevel.DIAGNOSTIC)) {
			trace.log(TraceLevel.DIAGNOSTIC, "Matching all class conditions of ClassRule " + this + " against class " + className);
		}
		
		if(!classNamePattern.matches(className)) {
			trace.log(TraceLevel.DIAGNOSTIC, "Rejected for mismatching name pattern");
			
    		return false;
		}
		
		if(annotationClassNamePattern != null) {
			if(!annotationClassNamePattern.matchesOneOf(classInstanceHandle.getClassRuntimeVisibleAnnotations())) {
				trace.log(TraceLevel.DIAGNOSTIC, "Rejected for not having annotation");
				
    		    return false;
			}
		}
		
		trace.log(TraceLevel.DIAGNOSTIC, "ClassRule matched all conditions");
		
		return true;
	}
	
	/**
	 * Returns true if the supplied class matches one condition of this rule.
	 */
	public boolean matchesOneCondition(String className, InstrumenterContext context, ClassInstanceHandle classInstanceHandle) {
		if(trace.isTraceLevelEnabled(TraceLevel.DIAGNOSTIC)) {
			trace.log(TraceLevel.DIAGNOSTIC, "Matching one class condition of ClassRule " + this + " against class " + className);
		}
		
		if(classNamePattern.matches(className)) {
			trace.log(TraceLevel.DIAGNOSTIC, "Matched name pattern");
			
    		return true;
		}
		
		if(annotationClassNamePattern != null) {
			if(!annotationClassNamePattern.matchesOneOf(classInstanceHandle.getClassRuntimeVisibleAnnotations())) {
				trace.log(TraceLevel.DIAGNOSTIC, "ClassRule rejected all conditions");
				
    		    return false;
			}
		}
		
		trace.log(TraceLevel.DIAGNOSTIC, "Matched for having annotation, or no annotation specified");
		
		return true;
	}
	
	/**
	 * Determines if the class matches according to the lookupRule.
	 */
	private boolean matchesLookupRule(String className, InstrumenterContext context, ClassInstanceHandle classInstanceHandle) {
		// The lookup rules are compared by identity. That holds because get only returns the
		// shared constants, never new instances.
		if(lookupRule == MethodLookupRule.LOOKUP_ALL_CLASS_CONDITIONS) {
			return matchesAllConditions(className, context, classInstanceHandle);
		}
		else if(lookupRule == MethodLookupRule.LOOKUP_ONE_CLASS_CONDITION) {
			return matchesOneCondition(className, context, classInstanceHandle);
		}
		else {
			throw new IllegalArgumentException("Unknown lookup method rule");
		}
	}
	
	/**
	 * Returns the first method rule that matches the specified class name and signature.
	 *  @param handle - The handle of the class containing the method.
	 *  @param methodName - The name of the method to match the rule with.
	 *  @param signature - The signature of the method to match the rule with.
	 */
	public MethodRule getMatchingMethodRule(ClassInstanceHandle handle, 
		                                    String className, 
	                                        String methodName, 
	                                        String signature) {
		// The rules are tried in list order, and the first one that matches wins. So the order of
		// addMethodRule calls decides precedence.
		Set classMatchingPath = null;
		MethodRule methodRule = null;
		Iterator methodItr = methodRules.iterator();
		
		for(;methodItr.hasNext();) {
			methodRule = (MethodRule) methodItr.next();
			
			// Rules that apply to implementations are tested against the concrete class's handle.
			// Any annotation condition on such a rule is only warned about here.
			if(methodRule.isAppliedToImplementations()) {	
			    if(methodRule.getAnnotationClassNamePattern() != null) {
			    	// TODO: Add support to annotation conditions to 
			    	// implementation rules
			    	
			    	trace.log(TraceLevel.WARNING, "Annotations in apply-to-implementations method rule are currently not supported");
			    }
			    
			    if(methodRule.matches(methodName, signature, handle)) return methodRule;
			}
			else if(methodRule.isAppliedToSubtypes()) {
				// The matching supertypes are computed lazily, at most once per call, and only
				// when a subtype rule is reached.
				if(classMatchingPath == null) {
					classMatchingPath = getMatchingHandles(handle);
				}
				
				Iterator matchItr = classMatchingPath.iterator();
				ClassInstanceHandle curMatch;
				int cmethod;
				
				// Check the matching classes of the inheritance chain for the method.
				for(;matchItr.hasNext();) {
					curMatch = (ClassInstanceHandle) matchItr.next();
					cmethod = curMatch.getMethod(methodName, signature);
					
					// A result of -1 means this supertype does not declare the method, so the rule
					// is tested only against supertypes that do declare it.
					if(cmethod != -1) {
    			    	if(methodRule.matches(methodName, signature, cmethod, curMatch)) return methodRule;
					}
				}
			}
			else {
			    if(methodRule.matches(methodName, signature, handle)) return methodRule;
			}
		}
		
		return null;
	}
	
	/**
	 * Returns the set of classes in the inheritance chain that match this rule.
	 */
	public Set getMatchingHandles(ClassInstanceHandle classInstanceHandle) {
		HashSet res = new HashSet();
		
		addToMatchingPath(classInstanceHandle, res);
		
		return res;
	}
	
	/**
	 * Walks the superclass first, then each interface, so every matching ancestor is collected. A
	 * class that inherits a match is added itself, even when it would not match alone. The return
	 * value tells whether this class or any ancestor matched.
	 */
	private boolean addToMatchingPath(ClassInstanceHandle classInstanceHandle, Set matches) {
		ClassInstanceHandle curInterface;
		
		if(classInstanceHandle == null) return false;
		
		boolean matched = false; 
		
		// The recursive call is placed first in the expression, so that it always runs. Placed
		// after ||, it would be skipped once a match was found, and ancestors would be missed.
		matched = addToMatchingPath(classInstanceHandle.getSuperclass(), matches) || matched;
		
		Iterator interfaceItr = classInstanceHandle.getInterfaces().iterator();
		
		for(;interfaceItr.hasNext();	) {
			curInterface = (ClassInstanceHandle) interfaceItr.next();
			matched = addToMatchingPath(curInterface, matches) || matched;
		}
		
		// The class's own conditions are evaluated only when no ancestor matched, because an
		// ancestor match already puts this class on the path.
		if(!matched) {
			matched = matchesLookupRule(classInstanceHandle.getClassName(), null, classInstanceHandle) || matched;
		}
		
		if(matched) matches.add(classInstanceHandle);
		
		return matched;
	}
	
	/**
	 * The type of client to use instruments matching the class.
	 */
	public ClientType getClientType() {
		return clientType;
	}
	
	/**
	 * The class name pattern that matches this rule.
	 */
	public Pattern getClassNamePattern() {
		return classNamePattern;
	}
	
	/**
	 * The matching class name. This method should be used when accessing the
	 * class name pattern's string, because it will return an exact class
	 * name in case the pattern is a wildcard-less rule.
	 */
	public String getMatchingClassName(String className) {
		// A pattern without a wildcard is itself a class name. It is returned in place of the
		// given name, so a subclass resolves to the class the rule names.
		if(classNamePattern.isWildcardPresent()) {
			return className;
		}
		else {
			return classNamePattern.toString();
		}
	}

	/**
	 * Returns the first method rule that matches the specified method
	 * name, parameter types, and return type. 
	 */
	public MethodRule getMethodRule(String methodName, String parameterTypes[], String returnType) {
		MethodRule methodRule = null;
		Iterator methodRuleItr = methodRules.iterator();
		// The types are converted to the internal signature form, so matching uses the same format
		// as the signature-based lookups.
		String signature = TypeUtilities.toInternalSignatureFormat(parameterTypes, returnType);
		
		while(methodRuleItr.hasNext()) {
			methodRule = (MethodRule) methodRuleItr.next();
			
			if(methodRule.matches(methodName, signature)) return methodRule;
		}
		
		return null;
	}

	/**
	 * Returns the first method rule that matches the specified method
	 * name and method signature. 
	 */
	public MethodRule getMethodRule(String methodName, String signature, InstrumenterContext context) {
		MethodRule methodRule = null;
		Iterator methodRuleItr = methodRules.iterator();
		
		while(methodRuleItr.hasNext()) {
			methodRule = (MethodRule) methodRuleItr.next();
			
			if(methodRule.matches(methodName, signature, context)) return methodRule;
		}
		
		return null;
	}
	
	/**
	 * Returns the list of method rules for this class rule.
	 */
	public List getMethodRules() {
		return methodRules;
	}

	/**
	 * Adds a method rule to this class rule.
	 * Returns true if the rule was added successfully.
	 */
	public boolean addMethodRule(MethodRule methodRule) {
		// Null and equal rules are refused, so the list holds no duplicates. The rule is linked
		// back to this class rule only after it is stored.
		if(methodRule == null || methodRules.contains(methodRule)) return false;
		
		int index = methodRules.size;
		
		int nsize = index + 1;
		
		methodRules.ensureCapacity(nsize);
		methodRules.elements[index] = methodRule;
		
		methodRules.size = nsize;
		
		methodRule.setClassRule(this);

		return true;
	}

	/**
	 * Removes a method rule from this class rule.
	 * Returns true if the rule was removed successfully.
	 */
	public boolean removeMethodRule(MethodRule methodRule) {
		int index = methodRules.indexOf(methodRule);
		
		if(index < 0) return false;
		
		// Only removing the last rule shrinks the list. Any other removal leaves a null slot,
		// which iterating readers then meet.
		if(index == methodRules.size - 1) {
		    methodRules.size = index;
		}
		else {
		    methodRules.elements[index] = null;
		}

		return true;
	}

	/**
	 * Removes all method rules from this class rule.
	 */
	public void removeAllMethodRules() {
		// The size is reset but the array slots are kept, so later adds overwrite the old
		// references.
		methodRules.size = 0;
	}
	
	/**
	 * Returns a collection containing the default class instrumentation plans.
	 */
	public Collection getDefaultClassInstrumentationPlans() {
		return defaultClassInstrumentationPlans;
	}
	
	/**
	 * Adds the instrumentation plan to the default instrumentation plans for the
	 * class.	
	 * @return True if and only if the instrumentation plan was successfully added
	 */
	public boolean addDefaultClassInstrumentationPlan(ClassInstrumentationPlan methodInstrumentationPlan) {
		// Null and duplicate plans are refused. New plans are appended after the current size.
		if(methodInstrumentationPlan == null || defaultClassInstrumentationPlans.contains(methodInstrumentationPlan)) return false;
		
		int index = defaultClassInstrumentationPlans.size;
		
		int nsize = index + 1;
		
		defaultClassInstrumentationPlans.ensureCapacity(nsize);
		defaultClassInstrumentationPlans.elements[index] = methodInstrumentationPlan;
		
		defaultClassInstrumentationPlans.size = nsize;

		return true;
	}
	
	/**
	 * Removes the class instrumentation plan from the default instrumentation plans for the
	 * class rule.
	 * @return True if and only if the instrumentation plan was successfully removed
	 */
	public boolean removeDefaultClassInstrumentationPlan(ClassInstrumentationPlan methodInstrumentationPlan) {
		int index = defaultClassInstrumentationPlans.indexOf(methodInstrumentationPlan);

		if(index < 0) return false;
		
		// Removing a plan other than the last leaves a null slot, and indexes of later plans do
		// not shift.
		if(index == defaultClassInstrumentationPlans.size - 1) {
			defaultClassInstrumentationPlans.size = index;
		}
		else {
		    defaultClassInstrumentationPlans.elements[index] = null;
		}

		return true;
	}
	
	/**
	 * A registry of the named lookup rules. Each constructor call registers its own instance by
	 * name, so the map must be created before the constants that follow.
	 */
	public static class MethodLookupRule {
		private MethodLookupRule(String name) {
			this.name = name;
			conditions.put(name, this);
		}
		
		public static MethodLookupRule get(String name) {
			MethodLookupRule res = (MethodLookupRule) conditions.get(name);
			
			// An unknown or null name falls back to requiring all class conditions.
			if(res == null) res = DEFAULT;
			
			return res;
		}
		
		public String toString() {
			return name;
		}
		
		private static Map conditions = new HashMap();
		
		private String name;
		
		public static final MethodLookupRule LOOKUP_ONE_CLASS_CONDITION   = new MethodLookupRule("lookupOneClassCondition");
		public static final MethodLookupRule LOOKUP_ALL_CLASS_CONDITIONS  = new MethodLookupRule("lookupAllClassConditions");
		public static final MethodLookupRule DEFAULT = LOOKUP_ALL_CLASS_CONDITIONS;
	}

	/**
	 * Removes all default class instrumentation plans for this class rule
	 */
	public void removeAllDefaultClassInstrumentationPlan() {
		defaultClassInstrumentationPlans.size = 0;
	}
	
	/**
	 * The annotation pattern of the rule. Can be null if no annotation is specified.
	 */
	public Pattern getAnnotationClassNamePattern() {
		return annotationClassNamePattern;
	}
	
	public void dumpOn(boolean details, PrintWriter out, String indent) {
		String nindent = "  " + indent;
		String nnindent = "  " + nindent;
		
		out.print("ClassRule \"");
		out.print(classNamePattern);
		out.print("\"");
		
		if(annotationClassNamePattern != null) {
			out.println();
			out.print(nindent);
			out.print("Class annotation \"");
			out.print(annotationClassNamePattern);
			out.print("\"");
		}
		
		if(notAssignableTo != null) {
			out.println();
			out.print(nindent);
			out.print("Not assignable to \"");
			out.print(notAssignableTo);
			out.print("\"");
		}
		
		if(details) {
			out.println(" {");
		
		    out.print(nindent);
		    out.print("Lookup rule \"");
		    out.print(lookupRule);
		    out.println("\"");
		    
			// The dump passes null for the class plan, since no concrete class is bound to a rule.
			for(Iterator instrumentationItr = defaultClassInstrumentationPlans.iterator(); instrumentationItr.hasNext();) {
			    out.print(nindent);
				out.print("instrument ");
				((ClassInstrumentationPlan) instrumentationItr.next()).dumpOn(null, out, nnindent);
				out.print(";\n");
			}
			
			for(Iterator methodRuleItr = methodRules.iterator(); methodRuleItr.hasNext();) {
			    out.print(nindent);
				((MethodRule) methodRuleItr.next()).dumpOn(true, out, nindent);
				out.println(";");
			}
			
			{
				ClientType clientType = getClientType();
				
				out.print(nindent);
				out.print("clientType = ");
				out.print(clientType != null ? String.valueOf(clientType) : "<default>");
				out.println(";");
			}

			out.print(indent);
			out.print("}");
		}
			
		out.println();
	}
	
	/** The pattern of the class name. */
	private final Pattern classNamePattern;
	
	/** The pattern of the class annotation. Can be null if no annotation restriction applies. */
	private final Pattern annotationClassNamePattern;
	
	/** Class name that prevents instrumentation if an instrumented class is assignable to it. */
	private final String notAssignableTo;
	
	/** The method rules assigned to this class rule. */
	private final UnsafeList methodRules = new UnsafeList();
	
	/** The default class instrumentation plans. */
	private final UnsafeList defaultClassInstrumentationPlans = new UnsafeList();

	/** The type of client. */
	private final ClientType clientType;
	
	/** Indicates the lookup method. */
	private final MethodLookupRule lookupRule;
	
	private static final Trace trace = Trace.getInstance(ClassRule.class);
	private static boolean diagnostic = trace.isTraceLevelEnabled(TraceLevel.DIAGNOSTIC);
}
