/*
 * Replaces a ${trim(text)} expression with the text stripped of leading and trailing whitespace,
 * or returns null if no such expression is present.
 */
package com.sydalia.javaperf.aop.exitpoints.nameutils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Trim extends PatternExpression {

	// FIXME: cache the matchers
	private Pattern pattern = Pattern.compile("\\$\\{trim\\((.*)\\)\\}");

	protected String transformOnce(String name, Object[] arguments) {
		Matcher match = pattern.matcher(name);
		if (match.find()) {
			String toTrim = match.group(1);
			return match.replaceFirst(quoteReplacement(toTrim.trim()));
		} else
			return null;
	}

	public boolean relevantFor(String namePattern) {
		Matcher match = pattern.matcher(namePattern);
		return match.find();
	}

}
