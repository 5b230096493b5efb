/*
 * Renders a value with its own toString, logging each input at VERBOSE level and returning null
 * for null.
 */
package com.sydalia.javaperf.install.actionitems.format;

import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

public class SimpleFormatter implements Formatter
{
	public String getFormattedString(Object object) {
		trace.log(TraceLevel.VERBOSE, "SimpleFormatting object: " + object);
		
		if (object == null) {
			return null;
		}
		
		return object.toString();
	}
	
	/**
	 * Logger for this class; the Class object is cached in simpleFormatterClass and loaded by name
	 * only while that field is still null.
	 */
	private static Trace trace = Trace
			.getInstance(SimpleFormatter.simpleFormatterClass != null ? SimpleFormatter.simpleFormatterClass
					: (simpleFormatterClass = SimpleFormatter.loadClass("com.sydalia.javaperf.install.actionitems.format.SimpleFormatter")));

static Class simpleFormatterClass;
static java.lang.Class loadClass(String name){
	try{try{
		return Class.forName(name);
	}
	catch (java.lang.ClassNotFoundException ex){
		throw new NoClassDefFoundError().initCause(ex);
	}}catch(Throwable t){throw rethrow(t);}
}
private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T{throw (T)t;}
}
