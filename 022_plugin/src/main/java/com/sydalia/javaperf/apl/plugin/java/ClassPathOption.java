/*
 * Option whose value is a class path, read and written as a Path.
 */
package com.sydalia.javaperf.apl.plugin.java;

import com.sydalia.javaperf.apl.plugin.command.Path;

public interface ClassPathOption
	extends Option
{
	public Path getClassPath();
	public void setClassPath(Path classPath);
}
