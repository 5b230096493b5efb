package com.sydalia.javaperf.apl.tools.modrt;

import java.io.FileOutputStream;
import java.io.PrintStream;

import sun.misc.Resource;
import sun.misc.URLClassPath;

/**
 * Helps to generate a log of runtime classes that are loaded.
 *
 */
public class RuntimeReporter {
	private static PrintStream out;
	static {
		try {
			// The log file in the working directory is truncated on each start and autoflushes; if
			// it cannot be opened, output goes to standard error.
			out = new PrintStream(new FileOutputStream("rt.log", false), true);
		}
		catch (Throwable ignore) {
			ignore.printStackTrace();
			out = System.err;
		}
	}

	/**
	 * Invoked when "loadClass" is invoked on an internal class loader.
	 */
	public static void loadClass(ClassLoader classLoader, String className) {
		// Callers may run on many threads, so each entry is written under a lock on the stream to
		// keep its parts together on one line.
		synchronized (out) {
			out.print("loadClass(Ljava/lang/String;) [");
			out.print(className);
			out.print("] from ");
			out.println(classLoader.getClass());
		}
	}
	
	/**
	 * Invoked when "loadClass" is invoked on an internal class loader.
	 */
	public static void loadClass(ClassLoader classLoader, String className, boolean resolve) {
		synchronized (out) {
			out.print("loadClass(Ljava/lang/String;Z) [");
			out.print(className);
			out.print(",");
			out.print(resolve);
			out.print("] from ");
			out.println(classLoader.getClass());
		}
	}

	/**
	 * Invoked when the VM looks for a resource (e.g., classes are found this way).
	 */
	public static void getResource(URLClassPath urlClassPath, String name) {
		synchronized (out) {
			out.print("getResource: ");
			out.println(name);
			try {
				// An exception is thrown and caught only to print the current call stack, showing
				// who asked for the resource.
				throw new Exception("Stack trace");
			}
			catch (Exception cause) {
				cause.printStackTrace(out);
			}
		}
	}
	
	/**
	 * Invoked when the VM finds a resource.
	 */
	public static void getResource(URLClassPath urlClassPath, String path, Object loader, Resource resource) {
		synchronized (out) {
			out.print("  ");
			out.print(loader);
			out.print(" => ");
			out.println(resource);
		}
	}
}
