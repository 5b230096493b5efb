/*
 * Creates the FileUtilities implementation by loading a fixed class name through the
 * UpgradeI3ClassLoader singleton and calling its no-argument constructor. Any failure, including
 * loading, instantiation or cast errors, is logged at ERROR level and yields null, so callers must
 * handle a null result.
 */
package com.sydalia.javaperf.version;

import com.sydalia.javaperf.integration.runtime.UpgradeI3ClassLoader;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.javaperf.util.ExceptionHelper;

public class FileUtilitiesHelper
{
	private final static String FILE_UTILITIES_IMPL_CLASS = "com.sydalia.javaperf.version.ext.FileUtilitiesImpl";
	private static Trace trace = Trace.getInstance(FileUtilitiesHelper.class);
	
	public static FileUtilities getFileUtilities()
	{
		FileUtilities result = null;
		try
		{
			UpgradeI3ClassLoader classLoader = UpgradeI3ClassLoader.getInstance();
			Class fileUtilitiesClass = classLoader.loadClass(FILE_UTILITIES_IMPL_CLASS);
			if(fileUtilitiesClass != null)
			{
				result = (FileUtilities)fileUtilitiesClass.newInstance();
			}
		}
		catch(Throwable t)
		{
			trace.log(TraceLevel.ERROR,
					"Unexpected error trying to instantiate " + FILE_UTILITIES_IMPL_CLASS + 
					"; cause: " + ExceptionHelper.getStackTrace(t));
		}
		return result;
	}
}
