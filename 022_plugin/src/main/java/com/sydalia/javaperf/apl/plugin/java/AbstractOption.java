/*
 * Shared base for command-line options: a shallow clone through Object.clone, exposed as
 * cloneOption, and a toString that joins toArguments with single spaces, so ["-cp", "a:b"] prints
 * as "-cp a:b" and a null array prints as "".
 */
package com.sydalia.javaperf.apl.plugin.java;

public abstract class AbstractOption
	implements Option
{
	protected AbstractOption()
	{
	}
	
	public Object clone()
	{
		Object clone=null;
		try
		{
			clone=super.clone();
		}
		catch (CloneNotSupportedException exception)
		{
			// Raised only when the concrete class is not Cloneable.
			throw new UnsupportedOperationException("clone");
		}
		
		return clone;
	}
	
	public Option cloneOption()
	{
		return (Option) clone();
	}
	
	public String toString()
	{
		StringBuffer buffer=new StringBuffer();
		String separator="";
		String[] arguments=toArguments();
		for (int argumentIndex=0, argumentCount=(arguments != null) ? arguments.length : 0; argumentIndex < argumentCount; argumentIndex++)
		{
			buffer.append(separator);
			separator=" ";
			buffer.append(arguments[argumentIndex]);
		}

		return buffer.toString();
	}
}
