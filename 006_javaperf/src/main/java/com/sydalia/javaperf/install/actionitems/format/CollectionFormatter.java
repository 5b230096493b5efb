/*
 * Turns a value into display text, joining the elements of a Collection and handing anything else
 * to a SimpleFormatter. Each call first logs its input at VERBOSE level, and a null input gives
 * null.
 */
package com.sydalia.javaperf.install.actionitems.format;

import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

import java.util.Collection;
import java.util.Iterator;

public class CollectionFormatter implements Formatter
{
	public String getFormattedString(Object object)
	{

		trace.log(TraceLevel.VERBOSE, "CollectionFormatting object: "
				+ object);

		if (object == null) {
			return null;
		}

		if (object instanceof Collection) {
			// Format the Collection into a comma-delimited string.
			Collection collection = (Collection)object;

			StringBuffer buf = new StringBuffer();
			Object value;

			// Null elements are skipped, and each kept element is followed by the separator, so
			// [a, null, b] gives "a, b, " and an empty collection gives an empty string.
			Iterator iter = collection.iterator();
			while (iter != null && iter.hasNext())
			{
				value = iter.next();

				if (value != null) {
					buf.append(value.toString());
					buf.append(ACTION_ITEM_NEWLINE);
				}
			}

			return buf.toString();
		} else {
			return simpleFormatter.getFormattedString(object);
		}
	}

	private final String ACTION_ITEM_NEWLINE = ", ";

	private SimpleFormatter simpleFormatter = new SimpleFormatter();

	/**
	 * The Class object is cached in a static field and, while that field is still null, loaded by
	 * name before Trace is asked for this class's logger.
	 */
	private static Trace trace = Trace
			.getInstance(CollectionFormatter.collectionFormatterClass != null ? CollectionFormatter.collectionFormatterClass
					: (collectionFormatterClass = CollectionFormatter
							.loadClass("com.sydalia.javaperf.install.actionitems.format.CollectionFormatter")));

static Class collectionFormatterClass;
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
