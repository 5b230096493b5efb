package com.sydalia.shared.pres;

import java.io.IOException;
import java.io.Reader;
import java.util.Vector;

/**
 * Splits the argument list of a presentation function, such as "A, {pss nvl(B, 0)}, 'x,y'",
 * into its arguments at the commas that stand outside parentheses, braces and quoted strings.
 * Each argument is trimmed, and one in double quotes, such as "gmt", loses them; an empty list
 * gives no arguments.
 */
public class ParametersParser {
	private Reader m_in;

	public ParametersParser(Reader in) {
		m_in = in;
	}

	/**
	 * @throws ParseException when a parenthesis, brace or quote is left open or closed unopened
	 */
	public Vector<String> Parameters() throws ParseException, IOException {
		Vector<String> parameters = new Vector<String>();
		StringBuffer current = new StringBuffer();
		int depth = 0;
		boolean quoted = false;
		int c;
		while ((c = m_in.read()) != -1) {
			char ch = (char) c;
			// Inside quotes only the closing quote counts, so commas and brackets there stay in
			// the argument.
			if (quoted) {
				quoted = ch != '\'';
			} else if (ch == '\'') {
				quoted = true;
			} else if (ch == '(' || ch == '{') {
				depth++;
			} else if (ch == ')' || ch == '}') {
				if (--depth < 0) {
					throw new ParseException("unbalanced '" + ch + "' in the arguments");
				}
			} else if (ch == ',' && depth == 0) {
				parameters.add(unquote(current.toString().trim()));
				current = new StringBuffer();
				// The separating comma belongs to neither argument.
				continue;
			}
			current.append(ch);
		}
		if (quoted || depth != 0) {
			throw new ParseException("unterminated quote or bracket in the arguments");
		}
		String last = current.toString().trim();
		// An empty list gives no arguments, but after a comma an empty last argument is kept: "a,"
		// gives "a" and "".
		if (last.length() > 0 || !parameters.isEmpty()) {
			parameters.add(unquote(last));
		}
		return parameters;
	}

	private static String unquote(String parameter) {
		// The length test keeps a lone double quote from being stripped to nothing.
		return parameter.length() > 1 && parameter.startsWith("\"") && parameter.endsWith("\"")
				? parameter.substring(1, parameter.length() - 1) : parameter;
	}
}
