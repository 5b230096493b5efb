package com.sydalia.infra.dialogs.utils;

/**
 * Tells whether two objects are equal by a rule of its own.
 */
public interface Equalizer
{
	/**
	 * True when target counts as equal to source under the implementation's own rule.
	 */
	boolean equalize(Object source, Object target);
}
