/*
 * Launches through a launcher class named by the descriptor's "class" parameter, created by a
 * BeanShell interpreter. The class loader searches <global config dir>/../etc/apl/classes before
 * falling back to this class's loader. The interpreter sees a "trace" variable, TraceLevel, and
 * the "import" parameter's entries. The new launcher runs with that loader as the thread's context
 * class loader, which is restored afterwards.
 */
package com.sydalia.javaperf.apl.plugin.java;

import bsh.Interpreter;

import com.sydalia.javaperf.lib.io.FileHandle;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.javaperf.util.ConfigManager;

import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Enumeration;
import java.util.StringTokenizer;

public class BSHJavaLauncher
	implements JavaLauncher
{
	public void launch(JavaLauncherContext javaLauncherContext)
		throws Exception
	{
		JavaLauncherDescriptor javaLauncherDescriptor=javaLauncherContext.getJavaLauncherDescriptor();
		ClassLoader classLoader=new URLClassLoader(new URL[]{new FileHandle(ConfigManager.getGlobalConfigDirectoryName(), "../etc/apl/classes").getCanonicalFileHandle().toURL()}, getClass().getClassLoader()); 
		String plugInClassName=javaLauncherDescriptor.getParameters().get("class");

		Interpreter interpreter=new Interpreter();
		interpreter.getClassManager().setClassLoader(classLoader);
		interpreter.setClassLoader(classLoader);
		interpreter.set("trace", trace);
		// traceLevelClass and bshJavaLauncherClass are filled on first use through classForName
		// and reused afterwards.
		interpreter.getNameSpace().importClass((traceLevelClass==null?(traceLevelClass=classForName("com.sydalia.javaperf.trace.TraceLevel")):traceLevelClass).getName());
		String importsString=javaLauncherDescriptor.getParameters().get("import");
		if (importsString != null) {
			// Example: "java.util.*, com.x.Y" imports the package java.util and the class com.x.Y;
			// entries are trimmed first.
			Enumeration tokens=new StringTokenizer(importsString, ",");
			while (tokens.hasMoreElements()) {
				final String importName=((String) tokens.nextElement()).trim();
				if (importName.endsWith(".*")) {
					interpreter.getNameSpace().importPackage(importName.substring(0, importName.length()-2));
				} else {
					interpreter.getNameSpace().importClass(importName);
				}
			}
		}
		
		final Thread thread=Thread.currentThread();
		final ClassLoader oldClassLoader=thread.getContextClassLoader();
		InputStream in=null;
		try
		{
			thread.setContextClassLoader(classLoader);
			// The created object must implement JavaLauncher, or the cast fails and is handled
			// like any other launch failure.
			JavaLauncher javaLauncher=(JavaLauncher) interpreter.eval("return new "+plugInClassName+"();");
			javaLauncher.launch(javaLauncherContext);
		}
		catch (Throwable exception)
		{
			// Launch failures are logged and rethrown, so callers see exceptions from the plugin.
			trace.log(TraceLevel.ERROR, this, "unexpected", exception);
			if (exception instanceof Error)
				throw (Error) exception;
			// Errors and Exceptions are rethrown unchanged; any other Throwable is wrapped in an
			// Exception.
			throw exception instanceof Exception ? (Exception) exception : new Exception(exception);
		}
		finally
		{
			// Restored in every case, so the caller's thread does not keep the plugin class
			// loader.
			thread.setContextClassLoader(oldClassLoader);
			if (in != null)
			{
				try
				{
					in.close();
				}
				catch (Throwable ignore)
				{
				}
			}
		}
	}
	
	static Class traceLevelClass;
	static Class bshJavaLauncherClass;
	private static final Trace trace=Trace.getInstance(bshJavaLauncherClass==null?(bshJavaLauncherClass=classForName("com.sydalia.javaperf.apl.plugin.java.BSHJavaLauncher")):bshJavaLauncherClass);

	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			// Turns a missing class into a NoClassDefFoundError carrying the original exception as
			// its cause.
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
		}
	}
}
