package com.sydalia.javaperf.lib.aggregator;

import java.text.NumberFormat;
import java.util.Locale;

public class AggregatorHelper {
	/**
	 * Shared and static; NumberFormat is not thread-safe, so doubleToString synchronizes on
	 * it.
	 */
	static NumberFormat numberFormat;

	static {
		// US locale keeps the decimal separator a '.', whatever the JVM default locale is.
		numberFormat = NumberFormat.getInstance(Locale.US);
		// set fixed precision of 3 digits
		numberFormat.setGroupingUsed(false);
		numberFormat.setMinimumFractionDigits(3);
		numberFormat.setMaximumFractionDigits(3);
	}

	/**
	 * Adds an attribute to an XML snippet being built in buffer.
	 * 
	 * @param buffer
	 *            A buffer that holds the XML attributes.
	 * @param name
	 *            The name of the attribute to be added.
	 * @param value
	 *            The attribute's value.
	 */
	public static void attribute(StringBuffer buffer, String name, String value) {
		// Leaves a trailing space after each attribute, so attributes can be appended back to
		// back; value is not escaped.
		buffer.append(name).append("=\"").append(value).append("\"").append(" ");
	}

	/**
	 * This divides a long value by a power of 10, and returns the results as a String.
	 * The result is accurate to a fractional part of 1/10^places.
	 * 
	 * @param val
	 *            The number (long) to divide
	 * @param places
	 *            The divisor is the power of 10 specified by this value
	 * @return A String representation of the divided value.
	 */
	public static String divideLong(long val, int places) {
		// Long.toString never yields '.', so lastCommaIndex always ends up equal to length.
		// Examples: (12345, 2) gives "123.45"; (5, 3) gives "0.005"; (-5, 3) gives "-0.005"; (100,
		// 0) gives "100.".
		String valString = Long.toString(val);
		// Fixed 1024-char buffer: a large places value adds that many leading zeros and can
		// overflow it with ArrayIndexOutOfBoundsException.
		char[] buffer = new char[1024];
		boolean hasLeadingMinus = valString.charAt(0) == '-';
		int start = 0;
		int lastCommaIndex = valString.indexOf(".");
		int length = valString.length();
		if (lastCommaIndex < 0) {
			lastCommaIndex = length;
		}
		int position = lastCommaIndex - places;
		if (hasLeadingMinus) {
			// The minus sign occupies one digit slot, so the count of integer digits is one less.
			position--;
			buffer[start++] = '-';
		}
		if (position <= 0) {
			buffer[start++] = '0';
			buffer[start++] = '.';
			for (; position < 0; position++) {
				buffer[start++] = '0';
			}
		} else {
			if (hasLeadingMinus) {
				valString.getChars(1, position + 1, buffer, start);
			} else {
				valString.getChars(0, position, buffer, start);
			}
			start += position;
			buffer[start++] = '.';
		}
		// Undo the sign adjustment so position indexes the string including the '-'.
		if (hasLeadingMinus) {
			position++;
		}
		valString.getChars(position, length, buffer, start);
		start += length - position;
		return new String(buffer, 0, start);
	}

	/**
	 * Converts double to String with a fixed precision of 3 digits.
	 * 
	 * @param val
	 * 		The double to be converted.
	 * @return A String representation of the double.
	 */
	public static String doubleToString(double val) {
		// Always exactly three fraction digits and no grouping, e.g. 1234.5 becomes "1234.500".
		synchronized (numberFormat) {
			return numberFormat.format(val);
		}
	}

	/**
	 * Removes invalid XML characters and return the fixed string.
	 * 
	 * @param xml
	 * 		The string that may have invalid XML characters.
	 * @return The fixed string.
	 */
	public static String removeInvalidXMLChars(String xml) {	
		// Replaces characters outside the XML 1.0 range with '?', one for one, so the length is
		// unchanged. A char can never exceed 0xFFFF, so the last branch never fires; surrogate
		// halves fall in the D800–DFFF range and are replaced, which also replaces valid
		// supplementary characters.
		int len = xml.length();
		StringBuffer sb = new StringBuffer(len);
		for (int i = 0; i < len; i++) {
			char c = xml.charAt(i);
			if (c < 0x20) {
				if (c != '\t' && c != '\n' && c != '\r') {
					c = '?';
				}
			} else if (c > 0xD7FF && c < 0xE000) {
				c = '?';
			} else if (c > 0xFFFD && c < 0x10000) {
				c = '?';
			} else if (c > 0x10FFFF) {
				c = '?';
			}
			sb.append(c);
		}
		
		return sb.toString();
	}

}
