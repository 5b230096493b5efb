package com.sydalia.api.retriever.utils;

import com.sydalia.api.retriever.execution.pw.PWExecutionUtils;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

/**
 * Compares a value of a result set with the value of a condition, as the database would: numbers
 * by their value, other types by their text.
 */
public class ValueComperator
{
	/**
	 * @param fieldVal the value of the row
	 * @param condVal the right operand of the condition, as translated ('a', 12, ('a','b'))
	 * @param dataType the java.sql.Types type of the field
	 * @param operator the operation (eq, =, lt, like, in, nin...)
	 * @return whether the row's value meets the condition
	 */
	public static boolean compare(String fieldVal, String condVal, int dataType, String operator)
	{
		// The branches below test the translated form ("=", "<>", "in", "like"...), not the
		// operator as given.
		String op = PWExecutionUtils.translateOperation(operator);
		if (op.equals("in") || op.equals("not in"))
		{
			boolean found = false;
			for (String member : splitList(condVal))
			{
				// With "not in", the result is true only when no member matched.
				found = found || compareValues(fieldVal, member, dataType) == 0;
			}
			// The three members of "('a,b','c')" are split from the list below, and each one is
			// unquoted.
			return op.equals("in") == found;
		}
		// "'O''Neil'" becomes O'Neil: the outer quotes are removed and doubled quotes are made
		// single.
		String value = unquote(condVal);
		if (op.equals("like") || op.equals("not like"))
		{
			// The whole value must match the pattern, not just part of it.
			return op.equals("like") == likeToRegex(value).matcher(fieldVal).matches();
		}
		int rc = compareValues(fieldVal, value, dataType);
		if (op.equals("="))
			return rc == 0;
		if (op.equals("<>"))
			return rc != 0;
		if (op.equals(">"))
			return rc > 0;
		if (op.equals(">="))
			return rc >= 0;
		if (op.equals("<"))
			return rc < 0;
		if (op.equals("<="))
			return rc <= 0;
		throw new IllegalArgumentException("unknown operation " + operator);
	}

	/**
	 * @return the order of two values of the type: numbers by value, others by text
	 */
	public static int compareValues(String value1, String value2, int dataType)
	{
		if (isNumeric(dataType))
		{
			// Numbers compare by value: "10" is greater than "9", though as text it is smaller. A
			// value that is not a number throws NumberFormatException.
			return Double.compare(Double.parseDouble(value1.trim()), Double.parseDouble(value2.trim()));
		}
		// Text compares by character code, so case counts: "B" sorts before "a".
		return value1.compareTo(value2);
	}

	static boolean isNumeric(int dataType)
	{
		switch (dataType)
		{
		case Types.BIGINT:
		case Types.DECIMAL:
		case Types.DOUBLE:
		case Types.FLOAT:
		case Types.INTEGER:
		case Types.NUMERIC:
		case Types.REAL:
		case Types.SMALLINT:
		case Types.TINYINT:
			return true;
		default:
			return false;
		}
	}

	private static String unquote(String value)
	{
		String result = value.trim();
		// A lone "'" is longer than one character only when it has a partner, so it is kept as it
		// is.
		if (result.length() > 1 && result.startsWith("'") && result.endsWith("'"))
		{
			result = result.substring(1, result.length() - 1).replace("''", "'");
		}
		return result;
	}

	private static List<String> splitList(String list)
	{
		String members = list.trim();
		if (members.startsWith("(") && members.endsWith(")"))
		{
			members = members.substring(1, members.length() - 1);
		}
		List<String> result = new ArrayList<String>();
		// A comma splits only when an even number of quotes follows it, that is, outside a quoted
		// member: "'a,b','c'" gives 'a,b' and 'c'.
		for (String member : members.split(",(?=(?:[^']*'[^']*')*[^']*$)"))
		{
			result.add(unquote(member));
		}
		return result;
	}

	private static java.util.regex.Pattern likeToRegex(String like)
	{
		StringBuffer regex = new StringBuffer();
		for (char c : like.toCharArray())
		{
			if (c == '%')
				regex.append(".*");
			else if (c == '_')
				regex.append('.');
			else
				regex.append(java.util.regex.Pattern.quote(String.valueOf(c)));
		}
		// DOTALL lets % match across line breaks.
		return java.util.regex.Pattern.compile(regex.toString(), java.util.regex.Pattern.DOTALL);
	}
}
