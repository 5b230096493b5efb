/*
 * Converts an object to text, giving an empty string for null.
 */
package com.sydalia.javaperf.heatseeker.model;

class Utilities {
	
	public static String toString(Object object) {
		if (object == null) {
			return "";
		} else {
			return object.toString();
		}
	}
	
}
