package com.sydalia.shared.util.collection;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * A LinkedList with helpers to join into a string and split from one, keeping the order of the
 * items.
 */
public class EnhancedList<MyType> extends LinkedList<MyType>
{
	public EnhancedList()
	{
	}

	public EnhancedList(Collection<? extends MyType> collection)
	{
		super(collection);
	}

	public EnhancedList(MyType[] array)
	{
		super(Arrays.asList(array));
	}

	public List<MyType> getRaw()
	{
		return this;
	}

	public String toNiceString()
	{
		return EnhancedSet.toNiceString(this);
	}

	public String toNiceString(String separator)
	{
		return EnhancedSet.toNiceString(separator, this);
	}

	public static EnhancedList<String> fromNiceString(String stringList)
	{
		return fromNiceString(stringList, ",");
	}

	/**
	 * Every character of separator is a delimiter, empty tokens are skipped and tokens are
	 * trimmed, as in EnhancedSet.fromNiceString, but the order and repeats are kept.
	 */
	public static EnhancedList<String> fromNiceString(String stringList, String separator)
	{
		EnhancedList<String> list = new EnhancedList<String>();
		StringTokenizer tokenizer = new StringTokenizer(stringList, separator);
		while (tokenizer.hasMoreTokens())
		{
			list.add(tokenizer.nextToken().trim());
		}
		return list;
	}

	/**
	 * @throws NumberFormatException when an item is not an integer
	 */
	public static EnhancedList<Integer> fromNiceInteger(String stringList)
	{
		EnhancedList<Integer> list = new EnhancedList<Integer>();
		for (String item : fromNiceString(stringList))
		{
			list.add(Integer.valueOf(item));
		}
		return list;
	}
}
