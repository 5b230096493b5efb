package com.sydalia.javaperf.util;

import java.text.StringCharacterIterator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
  * Utilities specifically related to strings.
  */

public abstract class StringUtilities {

// EXPANSION

	/**
	* Expands the specified string's content.
	* For example, any text of the form:
	* <br>${name}<br>
	* is expanded by using the <code>Expander</code>'s 
	* <code>expand(String)</code> method.
	* Text that cannot be expanded is kept as it is.
	*/
	public static String expand(String string,Expander expander) {
	// CHECK
		if (string == null) return null;
	// SET UP THINGS TO MANIPULATE
		StringBuffer result = new StringBuffer();
		char[] data = string.toCharArray();
		char c = '\0';
		int length = string.length();
	// LOOP
		for (int i=0,j;i<length;i=j)
			if (data[i] == '$' && i+1 < length && data[i+1] == '{') {
				// Scans to the closing brace; if none exists j reaches length.
				for (j=i+2;j<length && (c=data[j]) != '}';j++);
				String expansion = null;
				// Without a closing brace, or when the expander returns null, the original text
				// from "$" on is kept, e.g. "${a" stays "${a".
				if (j < length && c == '}') {
					String variable = new String(data, i+2, j-(i+2));
					// Skips past the closing brace so the next pass starts after the reference.
					j++;
					if (expander != null) expansion = expander.expand(variable);
				}
				if (expansion == null) expansion = new String(data, i, j-i);
				result.append(expansion);
			} else
			if (data[i] == '$') {
				// A "$" not followed by "{" is copied as is.
				j = i+1;
				result.append('$');
			} else {
				int last = i;
				// Copies the plain run up to the next "$" in one append; last always equals j, so
				// the copy moves characters onto themselves.
				for (j=i;j<length && (c=data[j]) != '$';j++)
					data[last++] = data[j]; // COLLAPSE
				result.append(data, i, last-i);
			}
	// BYE
		return result.toString();
	} // expand

	/**
	* Expands the specified string's content.
	* For example, any text of the form:
	* <br>${name}<br>
	* is replaced by the value stored under <code>name</code> in the map.
	* Text that cannot be expanded is kept as it is.
	*/
	public static String expand(String string,Map keys) {
	// CHECK
		if (string == null) return null;
	// SET UP THINGS TO MANIPULATE
		StringBuffer result = new StringBuffer();
		char[] data = string.toCharArray();
		char c = '\0';
		int length = string.length();
	// LOOP
		for (int i=0,j;i<length;i=j)
			if (data[i] == '$' && i+1 < length && data[i+1] == '{') {
				for (j=i+2;j<length && (c=data[j]) != '}';j++);
				Object expansion = null;
				if (j < length && c == '}') {
					String variable = new String(data, i+2, j-(i+2));
					j++;
					// A key mapped to null, or missing, keeps the reference text unchanged.
					if (keys != null) expansion = keys.get(variable);
				}
				if (expansion == null) expansion = new String(data, i, j-i);
				// Non-string values are appended through their toString form.
				result.append(expansion);
			} else
			if (data[i] == '$') {
				j = i+1;
				result.append('$');
			} else {
				int last = i;
				for (j=i;j<length && (c=data[j]) != '$';j++)
					data[last++] = data[j]; // COLLAPSE
				result.append(data, i, last-i);
			}
	// BYE
		return result.toString();
	} // expand

// STRING CONVERSION

	/**
	 * Converts the string to lower case.
	 **/
	public static String lower(String string) {
		// A fixed locale keeps case mapping the same on every platform default.
		return string.toLowerCase(Locale.ENGLISH);
	}

	/**
	 * Converts the string to upper case.
	 **/
	public static String upper(String string) {
		return string.toUpperCase(Locale.ENGLISH);
	}

// STRING ESCAPING 
	
	/**
	 * Escapes all special characters other than alpha-numerics to enable -
	 * usage of these special characters in reg-exp language.
	 * @param originalStr that is to be escaped.
	 */
	public static String escapeSpecialCharacters(String originalStr) {
		StringBuffer resultSbf = new StringBuffer();
		char current;
		StringCharacterIterator iterator = new StringCharacterIterator(originalStr);
		for (current=iterator.current();current!=StringCharacterIterator.DONE;current=iterator.next()) {
			if (Character.isLetter(current) || Character.isDigit(current)) {
				resultSbf.append(current);
			} else {
				if (current == '[') {
					resultSbf.append("\\[");
				} else if (current == ']') {
					resultSbf.append("\\]");
				} else if (current == '>') {
					resultSbf.append("\\>");
				} else if (current == '<') {
					// "<" gets forward slashes here, unlike the other characters, so the output
					// holds "//<".
					resultSbf.append("//<");
				} else if (current == '^') {
					resultSbf.append("\\^");
				} else if (current == '$') {
					resultSbf.append("\\$");
				} else if (current == '|') {
					resultSbf.append("\\|");
				} else if (current == '?') {
					resultSbf.append("\\?");
				} else if (current == '*') {
					resultSbf.append("\\*");
				} else if (current == '+') {
					resultSbf.append("\\+");
				} else if (current == '(') {
					resultSbf.append("\\(");
				} else if (current == ')') {
					resultSbf.append("\\)");
				} else if (current == '{') {
					resultSbf.append("\\{");
				} else if (current == '}') {
					resultSbf.append("\\}");
				} else if (current == '=') {
					resultSbf.append("\\=");
				} else if (current == '"') {
					resultSbf.append("\\\"");
				} else if (current == '\'') {
					resultSbf.append("\\'");
				} else {
					// Other punctuation such as "." and "\" passes through unchanged.
					resultSbf.append(current);
				}
			}
		}
		return resultSbf.toString();
	}
	
// SPLITTING

	/**
	 * Splits the string at each separator; with trim, each element is trimmed and empty ones are
	 * left out. A null string gives null.
	 */
	public static String[] toArray(String string, char separator, boolean trim) {
		if (string == null) return null;
		List elements = new ArrayList();
		for (int start = 0, end; start <= string.length(); start = end + 1) {
			end = string.indexOf(separator, start);
			if (end < 0) end = string.length();
			String element = string.substring(start, end);
			if (trim) element = element.trim();
			if (!trim || element.length() > 0) elements.add(element);
		}
		return (String[]) elements.toArray(new String[elements.size()]);
	}

//PADDING

	/**
	 * Creates a buffer holding the given number of tab characters.
	 */
	public static StringBuffer pad(int length) {
		// A negative length throws NegativeArraySizeException; zero gives an empty buffer.
		char[] chars = new char[length];
		Arrays.fill(chars,'\t');
		return new StringBuffer(new String(chars));
	}
	
} // StringUtilities
