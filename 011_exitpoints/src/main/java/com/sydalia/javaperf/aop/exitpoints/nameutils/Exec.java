/*
 * Expands an ${exec(n, method)} expression in an exit point name: it calls the named public
 * no-argument method on the n-th intercepted argument and puts String.valueOf of the result in
 * place of the expression. relevantFor only checks whether such an expression appears anywhere in
 * the name. transformOnce rewrites the first occurrence and returns null if there is none or if
 * any step fails.
 */
package com.sydalia.javaperf.aop.exitpoints.nameutils;

import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

import java.lang.reflect.Method;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Exec extends PatternExpression {

	private static final Trace trace = Trace.getInstance(PatternExpression.class);
	
	/**
	 * Group 1 is the argument index, which may be empty, and group 2 is the method name. Group 2
	 * is matched lazily, so it stops at the first closing ')}'.
	 */
	private Pattern pattern = Pattern
			.compile("\\$\\{exec\\(\\s*(\\d*)\\s*,\\s*(.*?)\\s*\\)\\}");

	public boolean relevantFor(String namePattern) {
		Matcher match = pattern.matcher(namePattern);
		return match.find();
	}

	protected String transformOnce(String name, Object[] arguments) {
		try {
			Matcher match = pattern.matcher(name);
			if (!match.find()) {
				return null;
			}

			// get which parameter we should execute upon
			String arg = match.group(1);
			// An empty index makes parseInt throw, and the catch below turns that into a null
			// result.
			int argNo = Integer.parseInt(arg);

			if (argNo < 0 || argNo >= arguments.length
					|| arguments[argNo] == null) {
				trace
						.log(
								TraceLevel.WARNING,
								new StringBuffer(
										"Argument missing during exit point name transformation: ")
										.append(arg).append(". Will not process")
										.toString());
				return null;
			}

			// get the name of the method to invoke
			String methodName = match.group(2);
			Method method = arguments[argNo].getClass().getMethod(methodName,
					null);
			// Example: ${exec(0, getName)} with a first argument whose getName returns "x" yields
			// "x". A null return value is inserted as the text "null".
			Object ret = method.invoke(arguments[argNo], null);
			return match.replaceFirst(quoteReplacement(String.valueOf(ret)));
		} catch (Exception e) {
			trace.log(TraceLevel.ERROR, "Error while transforming name expression for exit point",e);
			return null;
		}
	}

}
