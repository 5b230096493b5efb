package com.sydalia.insight.grouping;

import java.util.regex.Pattern;

/**
 * A SQL LIKE pattern: '%' stands for any text, '_' for any one character, and the escape
 * character makes the character after it literal. A null pattern matches nothing.
 */
public class Like {

	private final Pattern pattern;

	public Like(String aLikePattern, char anEscape, boolean isCaseSensitive) {
		if (aLikePattern == null) {
			pattern = null;
			return;
		}
		StringBuffer regex = new StringBuffer();
		StringBuffer literal = new StringBuffer();
		for (int i = 0; i < aLikePattern.length(); i++) {
			char c = aLikePattern.charAt(i);
			// A trailing escape has nothing to escape, so it is handled like any other character.
			if (c == anEscape && i + 1 < aLikePattern.length()) {
				literal.append(aLikePattern.charAt(++i));
			} else if (c == '%' || c == '_') {
				// Literal runs are quoted, so regex symbols such as '.' or '*' match themselves;
				// "a_c%" becomes quote("a") + "." + quote("c") + ".*".
				if (literal.length() > 0) {
					regex.append(Pattern.quote(literal.toString()));
					literal.setLength(0);
				}
				regex.append(c == '%' ? ".*" : ".");
			} else {
				literal.append(c);
			}
		}
		if (literal.length() > 0) {
			regex.append(Pattern.quote(literal.toString()));
		}
		pattern = Pattern.compile(regex.toString(),
				Pattern.DOTALL | (isCaseSensitive ? 0 : Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE));
	}

	/**
	 * True when the whole text matches the pattern.
	 */
	public boolean compare(String aText) {
		// A null pattern or null text gives false, not an exception.
		return pattern != null && aText != null && pattern.matcher(aText).matches();
	}
}
