package com.sydalia.ifweb.Shared.patterns;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The "regexp" patterns method: the pattern is a regular expression that must match the whole
 * URI; the "name" attribute gives the resulting name and may refer to the expression's groups
 * ($1, $2...). Without a name the URI itself is the result.
 */
public class RegexpPatternsMethod extends AbstractPatternsMethod {

	static final String NAME = "regexp";

	private Pattern compiled;
	/**
	 * $0 is the whole match, so without a name attribute the result is the URI itself.
	 */
	private String displayName = "$0";

	public void setPatternFromElement(String pattern) {
		super.setPatternFromElement(pattern);
		// A bad expression throws PatternSyntaxException from this call.
		compiled = Pattern.compile(this.pattern);
	}

	public void setPatternFromAttribute(String name, String value) {
		if ("name".equals(name)) {
			displayName = value;
		}
	}

	public String applyPatternsMethod(String uri) {
		Matcher matcher = compiled.matcher(uri);
		if (!matcher.matches()) {
			return null;
		}
		StringBuffer name = new StringBuffer();
		// The match spans the whole URI, so only the expanded name is appended; with name "$1",
		// "/app/(\w+)\.do" turns "/app/order.do" into "order".
		matcher.appendReplacement(name, displayName);
		return name.toString();
	}
}
