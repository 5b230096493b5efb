/*
 * Option naming a JAR file; it also yields the main class name Java takes when a -jar option
 * replaces the main class.
 */
package com.sydalia.javaperf.apl.plugin.java;

import com.sydalia.javaperf.lib.io.FileHandle;

public interface JAROption
	extends Option
{
	public FileHandle getJARFileHandle();
	public void setJARFileHandle(FileHandle jarFileHandle);
	
	public String getMainClassName();
}
