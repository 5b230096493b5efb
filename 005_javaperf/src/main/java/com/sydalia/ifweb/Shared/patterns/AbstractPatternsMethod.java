package com.sydalia.ifweb.Shared.patterns;

/**
 * A URL data pattern: turns a request URI into the name under which its transactions are shown.
 * The patterns file names the pattern method of each pattern; its element text is the pattern,
 * its attributes the method's settings.
 */
public abstract class AbstractPatternsMethod {

	/** The pattern text, as the patterns file gives it. */
	protected String pattern;

	/**
	 * Returns a new, empty pattern of the named method.
	 *
	 * @throws IllegalArgumentException when no method has that name
	 */
	public static AbstractPatternsMethod getPatternForName(String name) {
		// Method names are compared case-insensitively; regexp is the only one known.
		if (RegexpPatternsMethod.NAME.equalsIgnoreCase(name)) {
			return new RegexpPatternsMethod();
		}
		throw new IllegalArgumentException("Unknown patterns method: " + name);
	}

	public void setPatternFromElement(String pattern) {
		// Surrounding whitespace is dropped; a null pattern throws NullPointerException.
		this.pattern = pattern.trim();
	}

	/**
	 * Takes one attribute of the pattern element; attributes the method does not know are ignored.
	 */
	public void setPatternFromAttribute(String name, String value) {
	}

	public String getPattern() {
		return pattern;
	}

	/**
	 * Returns the name for the given lower-case URI, or null when this pattern does not match it.
	 */
	public abstract String applyPatternsMethod(String uri);
}
