/*
 * System-property option whose value is treated as a path: getPath wraps the current value in a
 * new Path each call, and setPath writes the path text, or null when given null.
 */
package com.sydalia.javaperf.apl.plugin.java;

import com.sydalia.javaperf.apl.plugin.command.Path;

public class ClassPathSystemPropertyOption
	extends StandardSystemPropertyOption
	implements PathOption
{
	public ClassPathSystemPropertyOption(String[] arguments)
	{
		super(arguments);
	}
	
	public Path getPath()
	{
		return new Path(getValue());
	}
	
	public void setPath(Path path)
	{
		String nvalue=null;
		if (path != null)
		{
			nvalue=path.toPath();
		}
		setValue(nvalue);
	}
}
