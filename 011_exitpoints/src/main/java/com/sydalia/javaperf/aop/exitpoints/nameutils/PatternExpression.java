package com.sydalia.javaperf.aop.exitpoints.nameutils;

import java.util.regex.Matcher;

/**
 * An expression that may appear in an exit point name pattern, such as ${trim(...)}. transform
 * resolves its expressions one at a time until none is left or one cannot be resolved.
 */
public abstract class PatternExpression {

	public abstract boolean relevantFor(String namePattern);

	/** Resolves the first expression in name, or returns null when it cannot. */
	protected abstract String transformOnce(String name, Object[] arguments);

	public String transform(String name, Object[] arguments) {
		String transformed = transformOnce(name, arguments);
		// Each result is fed back in until transformOnce returns null. If transformOnce never
		// returns null, this loops forever.
		while (transformed != null) {
			name = transformed;
			transformed = transformOnce(name, arguments);
		}
		return name;
	}

	protected static String quoteReplacement(String s) {
		return Matcher.quoteReplacement(s);
	}
}
