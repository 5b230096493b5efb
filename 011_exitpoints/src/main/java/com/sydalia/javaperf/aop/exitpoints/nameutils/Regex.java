/*
 * Expands ${regex(text, ${pattern}, group)}: it runs the inner pattern against the text and puts
 * the chosen group of the first match in place of the expression. If the pattern does not match,
 * the text itself is used instead. Errors such as an invalid pattern or group number are logged
 * and give null.
 */
package com.sydalia.javaperf.aop.exitpoints.nameutils;

import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Regex extends PatternExpression {

	private static final Trace trace = Trace.getInstance(Regex.class);
	
	// FIXME: cache the matchers
	private Pattern pattern = Pattern
			.compile("\\$\\{regex\\((.*?),\\s*\\$\\{(.*?)\\}\\s*(,\\s*(\\d*)\\s*)?\\)\\}");

	protected String transformOnce(String name, Object[] arguments) {
		try {
			Matcher match = pattern.matcher(name);
			if (!match.find()) {
				return null;
			}

			String toRegex = match.group(1);

			String regPattern = match.group(2);

			// the group number is optional and defaults to the whole match
			int group = 0;
			// Example: ${regex(abc123, ${\d+})} has no group, so group 0 gives "123". A trailing
			// comma with no digits makes parseInt fail, and the result is null.
			if (match.group(4) != null) {
				group = Integer.parseInt(match.group(4));
			}

			Matcher innerMatcher = Pattern.compile(regPattern).matcher(toRegex);
			if (innerMatcher.find()) {
				return match.replaceFirst(quoteReplacement(innerMatcher.group(group)));	
			} else
				return match.replaceFirst(quoteReplacement(toRegex));
		} catch (Exception e) {
			trace.log(TraceLevel.ERROR, "Error while transforming regex expression",e);
			return null;
		}
	}

	public boolean relevantFor(String namePattern) {
		Matcher match = pattern.matcher(namePattern);
		return match.find();
	}

}
