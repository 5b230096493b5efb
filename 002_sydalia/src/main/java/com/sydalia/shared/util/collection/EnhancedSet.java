/*
 * A HashSet with helpers to join its elements into a delimited string, parse such a string into a
 * set of trimmed strings, copy into a LinkedList, and test or enforce membership by string form.
 * The static join and parse methods work on any collection or string and back the instance forms.
 */
package com.sydalia.shared.util.collection;

import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.StringTokenizer;

public class EnhancedSet<MyType> extends HashSet<MyType>
{
	public EnhancedSet()
	{
		
	}
	
	public EnhancedSet(Collection<MyType> collection)
	{
		addAll(collection);
	}

	public String toNiceString()
	{
		return toNiceString(this);
	}
	public String toNiceString(String separator)
	{
		return toNiceString(separator,this);
	}

	public static String toNiceString(Collection<?> collection)
	{
		return toNiceString(",", collection);
	}
	/**
	 * Appends each element's toString in the collection's iteration order, with the separator only
	 * between items, so an empty collection gives an empty string and {a, b} with " | " gives "a |
	 * b" or "b | a".
	 */
	public static String toNiceString(String separator,Collection<?> collection)
	{
		boolean first = true;
		StringBuffer all = new StringBuffer();
	    for(Object item : collection)
	    {
	    	if(first)
	    		first = false;
	    	else
	    		all.append(separator);
	    	 
	    	all.append(item.toString());
	      
	    }
	    return all.toString();
	}
	
	public LinkedList<MyType> toLinkedList()
	{
		LinkedList<MyType> list = new LinkedList<MyType>();
		list.addAll(this);
		return list;
	}

	public static EnhancedSet<String> fromNiceString(String stringList)
	{
		return fromNiceString(stringList,",");
	}

	/**
	 * StringTokenizer treats every character of separator as a delimiter and skips empty tokens,
	 * so "a, b,,a" yields "a", " b" and "a", which are trimmed and de-duplicated to {a, b}.
	 */
	public static EnhancedSet<String> fromNiceString(String stringList,String separator)
	{
		EnhancedSet<String> collection = new EnhancedSet<String>();
		StringTokenizer tokenizer = new StringTokenizer(stringList,separator);
		while(tokenizer.hasMoreElements())
		{
			String token = tokenizer.nextToken();
			
			collection.add(token.trim());
		}
		
		return collection;
	}
	
	/**
	 * Scans every element and compares its toString, so this matches non-String elements and
	 * case-insensitive values at linear cost.
	 */
	public boolean contains(String value,boolean caseSensitive)
	{
		for (Object element : this)
		{
			if(caseSensitive)
			{
				if(value.equals(element.toString()))
				   return true;
			}
			else
			{
				if(value.equalsIgnoreCase(element.toString()))
					   return true;
			}
		}
		return false;
	}
	
	public void validateExists(String value,boolean caseSensitive) throws PssInternalException
	{
		if(contains(value,caseSensitive))
			return;
		
		String values = toNiceString(" | ");
		throw new InfraException(null,value + " is invalid. should be one of: " + values);
	}
}
