package com.sydalia.shared.dbms.utils;

/**
 * Convenience methods to interpret boolean constants.
 * <p>
 * Boolean values are represented by the "TRUE" and "FALSE" String constants.
 * 
 */
public class BooleanUtil {
	/**
	 * Converts a String boolean representation into the respective
	 * boolean value, true/false.
	 * 
	 * @param booleanString
	 *          a String constant, either "TRUE" or "FALSE" (case insensitive)
	 * @return boolean true or false
	 * @exception IllegalArgumentException
	 *              if the String argument is not a boolean constant
	 */
	public static boolean convertBooleanStringToBoolean(String booleanString)
			throws IllegalArgumentException {
		// A null argument throws NullPointerException rather than IllegalArgumentException;
		// surrounding whitespace is not trimmed, so " TRUE" is rejected.
		if (booleanString.equalsIgnoreCase("TRUE")) {
			return true;
		} else if (booleanString.equalsIgnoreCase("FALSE")) {
			return false;
		}
		// Any other text, including the empty string, "yes" or "1", ends here.
		throw new IllegalArgumentException("Illegal boolean constant encountered: "
				+ booleanString + ". Expected: TRUE or FALSE.");
	}
}
