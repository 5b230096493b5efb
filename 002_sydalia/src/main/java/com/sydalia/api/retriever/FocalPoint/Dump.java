package com.sydalia.api.retriever.FocalPoint;

/**
 * Small string helpers used when dumping objects to text.
 */
public class Dump {
	/**
	 * The fixed run of blanks caps the indent; getIndentStr throws StringIndexOutOfBoundsException
	 * for any indent longer than this string.
	 */
	final static String BLANKS = "                                                                                                                                                                                 ";

	/**
	 * @param indent
	 *            number of blanks wanted
	 * @return a string of the given number of blanks, or "" if not positive
	 */
	public static String getIndentStr(int indent) {
		if (indent > 0) {
			return BLANKS.substring(0, indent);
		} else {
			return "";
		}
	}

	/**
	 * @param str
	 * @return the string in quotes, or "[null]" for null
	 */
	public static String str(String str) {
		if (str == null) {
			return "[null]";
		} else if (str.length() == 0) {
			// An empty string still comes out quoted, so it stays distinct from null in a dump.
			return "\"\"";
		} else {
			return new StringBuffer().append("\"").append(str).append("\"")
					.toString();
		}
	}

	/**
	 * @param num
	 * @return the number as a string
	 */
	public static String num(int num) {
		return Integer.toString(num).trim();
	}

	/**
	 * @param bool
	 * @return "T" for true, "F" for false
	 */
	public static String bool(boolean bool) {
		return (bool) ? "T" : "F";
	}
}
