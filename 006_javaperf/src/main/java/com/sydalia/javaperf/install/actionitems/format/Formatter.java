package com.sydalia.javaperf.install.actionitems.format;

/**
 * Turns an arbitrary value into its display string; the implementations here return null for null
 * input.
 */
public interface Formatter {
	
	public String getFormattedString(Object object);
	
}
