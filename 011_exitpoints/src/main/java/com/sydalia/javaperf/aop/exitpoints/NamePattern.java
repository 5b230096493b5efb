/*
 * Turns a textual exit-point name template into a concrete name for one method call. The
 * constructor rewrites the ${this} and ${return} forms into numeric placeholders. It records which
 * argument indices and which of ${package}, ${class} and ${method} occur, and picks the expression
 * transformers that apply. buildName then fills in argument values, correlated values, the return
 * value and the class and method names, and runs the chosen transformers over the result. On any
 * error it returns the original, untranslated pattern.
 */
package com.sydalia.javaperf.aop.exitpoints;

import com.sydalia.javaperf.aop.exitpoints.nameutils.Exec;
import com.sydalia.javaperf.aop.exitpoints.nameutils.PatternExpression;
import com.sydalia.javaperf.aop.exitpoints.nameutils.Regex;
import com.sydalia.javaperf.aop.exitpoints.nameutils.Substring;
import com.sydalia.javaperf.aop.exitpoints.nameutils.Trim;
import com.sydalia.javaperf.aop.exitpoints.nameutils.URL;
import com.sydalia.javaperf.runtime.InstrumentedClassInstanceHandle;
import com.sydalia.javaperf.runtime.MetricsClassHandle;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NamePattern {

	private static final Trace trace = Trace.getInstance(NamePattern.class);
	
	protected static final String THIS_PATTERN_PATAMETER = "${this}";
	protected static final String RETURN_PATTERN_PARAMETER = "${return}";
	protected static final String THIS_EXTRACTION_PARAMETER = "${{this}}";
	protected static final String RETURN_EXTRACTION_PARAMETER = "${{return}}";
	protected static final String PACKAGE_PATTERN_PARAMETER = "${package}";
	protected static final String CLASS_PATTERN_PARAMETER = "${class}";
	protected static final String METHOD_PATTERN_PARAMETER = "${method}";
	/**
	 * Matches ${N} and ${{N}} for non-negative N only; the minus sign of -1 is not a digit, so the
	 * return placeholder is never collected as an argument and is handled through doReturnObj
	 * instead.
	 */
	protected static final String PATTERN_PARAMETER_REGEX="\\$\\{\\{?(\\d+)\\}\\}?";
	
	private String origNamePattern;
	private String namePattern;
	protected List patternArguments = null;
	protected boolean doReturnObj = false;
	protected boolean doPackage = false;
	protected boolean doClass = false;
	protected boolean doMethod = false;

	protected List patternExpressions = null;
	/**
	 * Shared by all instances; the order of adding fixes the order in which selected transformers
	 * run in buildName.
	 */
	private static List transformers = new LinkedList();
	
	static {
		transformers.add(new Exec());
		transformers.add(new URL());
		transformers.add(new Trim());
		transformers.add(new Substring());
		transformers.add(new Regex());
	}
	
	public NamePattern(String namePattern) {
		origNamePattern = namePattern;
		//Translate argument and return placeholders to temporary notation.
		this.namePattern=namePattern;
		// Matching ignores case, so ${THIS} also becomes ${0}; ${{this}} does not contain ${this},
		// so the two rewrites do not interfere.
		this.namePattern=replaceAllIgnoreCase(this.namePattern,THIS_PATTERN_PATAMETER,"${0}");
		this.namePattern=replaceAllIgnoreCase(this.namePattern,THIS_EXTRACTION_PARAMETER,"${{0}}");
		this.namePattern=replaceAllIgnoreCase(this.namePattern,RETURN_PATTERN_PARAMETER,"${-1}");
		this.namePattern=replaceAllIgnoreCase(this.namePattern,RETURN_EXTRACTION_PARAMETER,"${{-1}}");
		
		Matcher patternArgsMatcher=Pattern.compile(PATTERN_PARAMETER_REGEX).matcher(this.namePattern);
		patternArguments = new LinkedList();
		while (patternArgsMatcher.find()) {
			try {
				// A number too large for an int fails here and is only logged, and its placeholder
				// stays literal in built names; a repeated index is added again, and its later
				// replacement finds nothing left.
				Integer arg = new Integer(patternArgsMatcher.group(1));
				patternArguments.add(arg);
			} catch (Exception e) {
				trace.log(TraceLevel.ERROR,new StringBuffer().append("Error parsing pattern argument: ${").append(patternArgsMatcher.group(1)).append("}, argument will be ignored").toString());
			}
		}
		// The flags are fixed at construction so that buildName skips work for placeholders the
		// pattern lacks.
		doReturnObj = (this.namePattern.indexOf("${-1}") != -1) || (this.namePattern.indexOf("${{-1}}") != -1);
		doPackage = (this.namePattern.indexOf(PACKAGE_PATTERN_PARAMETER) != -1);
		doClass = (this.namePattern.indexOf(CLASS_PATTERN_PARAMETER) != -1);
		doMethod = (this.namePattern.indexOf(METHOD_PATTERN_PARAMETER) != -1);
		
		//Parse additional expression in the name pattern.
		patternExpressions = new LinkedList();
		Iterator transItr = transformers.iterator();
		while (transItr.hasNext()) {
			PatternExpression exp = (PatternExpression)transItr.next();
			if (exp.relevantFor(this.namePattern)) {
				patternExpressions.add(exp);
			}							
		}
		
	}
	
	public boolean hasReturnObjExpr() {
		return doReturnObj;
	}
	
	public List getPatternArguments() {
		return patternArguments;
	}
	
	/**
	 * Example: pattern ${class}.${method}:${1}, with arguments {"x","y"} on method bar of class
	 * a.b.Foo, builds Foo.bar:y.
	 */
	protected String buildName(MetricsClassHandle handle, int method, Object[] arguments, Object returnObj, Map exitPointNameCorrelation) {
		String exitName = namePattern;
		try {
			if (arguments != null) {
				Iterator argsItr = patternArguments.iterator();
					
				while (argsItr.hasNext()) {
					int arg = ((Integer)argsItr.next()).intValue();
					// Out-of-range indices and null arguments are skipped, which leaves their
					// placeholders in the name as written.
					if ( (arg  >= 0) && (arg < arguments.length) && (arguments[arg] != null)) {
						exitName = replaceAllIgnoreCase(exitName, new StringBuffer().append("${").append(arg).append("}").toString(),arguments[arg].toString());
						// The argument object itself is the lookup key; a null correlation map
						// throws here, and the catch returns the original pattern.
						Object extracted = exitPointNameCorrelation.get(arguments[arg]);
						if (extracted != null) {
							exitName = replaceAllIgnoreCase(exitName, new StringBuffer().append("${{").append(arg).append("}}").toString(),extracted.toString());
						}
					}
				}
			}
			if (returnObj != null) {
				if (doReturnObj) {
					exitName = replaceAllIgnoreCase(exitName, new StringBuffer().append("${").append("-1").append("}").toString(),returnObj.toString());
					Object extracted = exitPointNameCorrelation.get(returnObj);
					if (extracted != null) {
						exitName = replaceAllIgnoreCase(exitName, new StringBuffer().append("${{").append("-1").append("}}").toString(),extracted.toString());
					}
				} 
			}
			if ( doClass || doPackage || doMethod ) {
				String className = "";
				String packageName = "";
				if (doClass || doPackage || doMethod) {
					// A null class name from getClassName throws on lastIndexOf and ends in the
					// catch below.
					className = getClassName(handle,method );
					packageName = "";
					int classNameStart = className.lastIndexOf('.');
					// a.b.Foo splits into package a.b and class Foo; a name without a dot keeps
					// the whole name as the class and leaves the package empty.
					if (classNameStart != -1) {
						packageName = className.substring(0,classNameStart);
						className = className.substring(classNameStart+1);
					}						
				}
				if (doPackage) {
					exitName = replaceAllIgnoreCase(exitName,PACKAGE_PATTERN_PARAMETER,packageName);
				}
				if (doClass) {
					exitName = replaceAllIgnoreCase(exitName,CLASS_PATTERN_PARAMETER,className);
				}
				if (doMethod) {
					exitName = replaceAllIgnoreCase(exitName,METHOD_PATTERN_PARAMETER,getMethodName(handle,method));
				}
			}
			Iterator transformerItr = patternExpressions.iterator();	
			while (transformerItr.hasNext()) {
				PatternExpression exp = (PatternExpression)transformerItr.next();
				// Each transformer receives the previous one's output together with the raw
				// arguments.
				exitName = exp.transform(exitName,arguments);
			}
		} catch (Throwable t) {
			trace.log(TraceLevel.ERROR,new StringBuffer().append("Error building exit point name for pattern : ").append(origNamePattern).toString(),t);
			// The pattern reported on failure is the one from before the ${this}/${return}
			// rewrite.
			return origNamePattern;			
		}
		return exitName;
	}
	
	/**
	 * Searches a lowercased copy but copies text from orig, so unmatched parts keep their case;
	 * matches do not overlap, and inserted text is not searched again. from must be non-empty.
	 * Example: ("A${THIS}b", "${this}", "${0}") gives A${0}b.
	 */
	public String replaceAllIgnoreCase(String orig, String from, String to) {
		String fromLower = from.toLowerCase();
		String sourceLower = orig.toLowerCase();
		int lastPosition = 0;
		StringBuffer curr = new StringBuffer();
		while (true) {
			int start = sourceLower.indexOf(fromLower,lastPosition);
			if (start == -1) {
				curr.append(orig.substring(lastPosition));
				return curr.toString();
			}
			curr.append(orig.substring(lastPosition, start));
			curr.append(to);
			// Indices found in sourceLower are applied to orig, which relies on lowercasing
			// leaving the string length unchanged.
			lastPosition = start + from.length();
		}
	}	
	
	/**
	 * Returns null when there is no handle or no instrumented handle; the class name comes from
	 * the instrumented handle, and the method index is not used here.
	 */
	protected final String getClassName(MetricsClassHandle handle, int method) {
		if (handle == null) {
			return null;
		}
		InstrumentedClassInstanceHandle instrumentedHandle = handle.getInstrumentedClassInstanceHandle();
		if (instrumentedHandle == null) {
			return null;
		}
		return instrumentedHandle.getClassName();
	}

	/**
	 * Follows the same null rules as getClassName; the method index selects the name from the
	 * instrumented handle.
	 */
	protected final String getMethodName(MetricsClassHandle handle, int method) {
		if (handle == null) {
			return null;
		}
		InstrumentedClassInstanceHandle instrumentedHandle = handle.getInstrumentedClassInstanceHandle();
		if (instrumentedHandle == null) {
			return null;
		}
		return instrumentedHandle.getMethodName(method);
	}

	/**
	 * Follows the same null rules and returns the signature for the given method index.
	 */
	protected final String getSignature(MetricsClassHandle handle, int method) {
		if (handle == null) {
			return null;
		}
		InstrumentedClassInstanceHandle instrumentedHandle = handle.getInstrumentedClassInstanceHandle();
		if (instrumentedHandle == null) {
			return null;
		}
		return instrumentedHandle.getSignature(method);
	}
}
