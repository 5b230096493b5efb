/*
 * Replaces the first ${substring(text, begin, end)} expression with the text from begin,
 * inclusive, to end, exclusive.
 */
package com.sydalia.javaperf.aop.exitpoints.nameutils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Substring extends PatternExpression {

	// FIXME: cache the matchers
	private Pattern pattern = Pattern
			.compile("\\$\\{substring\\((.*),\\s*(\\d*)\\s*,\\s*(\\d*)\\s*\\)\\}");

	protected String transformOnce(String name, Object[] arguments) {
		Matcher match = pattern.matcher(name);
		if (match.find()) {
			String toSubstring = match.group(1);
			int begin = Integer.parseInt(match.group(2));
			int end = Integer.parseInt(match.group(3));
			// Example: ${substring(hello, 1, 3)} gives "el". Out-of-range indices or empty numbers
			// throw, and nothing here catches that.
			String subbed = toSubstring.substring(begin, end);
			return match.replaceFirst(quoteReplacement(subbed));
			
		} else
			return null;
	}

	public boolean relevantFor(String namePattern) {
		Matcher match = pattern.matcher(namePattern);
		return match.find();
	}

}
