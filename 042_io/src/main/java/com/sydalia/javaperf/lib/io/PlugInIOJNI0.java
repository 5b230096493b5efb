/*
 * Applies file permissions through a native wrapper when configuration enables native use;
 * otherwise it only writes a debug trace. The flag is read once at class load and decides whether
 * the shared instance gets a wrapper.
 */
package com.sydalia.javaperf.lib.io;

import com.sydalia.javaperf.lib.util.PreciseLogWrapper;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.javaperf.util.ConfigManager;

class PlugInIOJNI0 implements IOJNI0
{	
	private PreciseLogWrapper wrapper = null;
	
	/**
	 * Must stay declared above instance: static fields initialize in order, so the constructor
	 * sees this flag already set.
	 */
	private static boolean useNative = ConfigManager.shouldUseNative();
	
	public static PlugInIOJNI0 getInstance()
	{
		return instance;
	}
	
	PlugInIOJNI0()
	{
		if(useNative)
		{
			wrapper = PreciseLogWrapper.getInstance();
		}
	}

	public void setFilePermissions(String filePath, int permissions)
	{
		if(useNative)
		{
			// The wrapper is null if native mode was off at construction, and the call is then
			// skipped.
			if(wrapper != null)
			{
				wrapper.setFilePermissions0(filePath,  permissions);
			}		
		}
		else
		{
			Class myClass = plugInClass;
			
			if(null == plugInClass)
			{
				// Resolved on first use and cached in the static field.
				myClass = plugInClass = 	loadClass("com.sydalia.javaperf.lib.io.PlugInIOJNI0");
			}
			Trace.getInstance(myClass).log(TraceLevel.DEBUG, "@@@@ setFilePermissions0 called @@@@@ ");
		}
	}

	static Class loadClass(final String className)
	{
		try
		{
			return Class.forName(className);
		}
		catch (final ClassNotFoundException ex)
		{
			// Rethrown as an Error so callers need no checked exception, with the original as its
			// cause.
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(ex);
		}
	}

	private static final   PlugInIOJNI0 instance = new PlugInIOJNI0();

	static Class plugInClass;
}
