/*
 * Produces display text in which every backslash is doubled. Collections are first joined through
 * a CollectionFormatter and other values use toString, and the resulting string then goes through
 * escapeString. A null input returns null without escaping.
 */
package com.sydalia.javaperf.install.actionitems.format;

import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

import java.util.Collection;

public class EscapedCharacterFormatter implements Formatter
{
	public String getFormattedString(Object object)
	{

		trace.log(TraceLevel.VERBOSE, "EscapedCharacterFormatting object: "
				+ object);

		if (object == null) {
			return null;
		}

		String unescapedString = null;
		if (object instanceof Collection) {
			unescapedString = collectionFormatter.getFormattedString(object);
		} else {
			unescapedString = object.toString();
		}

		return escapeString(unescapedString);
	}

	private String escapeString(String s) {
		StringBuffer result = new StringBuffer();
		char c;

		if (s != null) {
			// Copies characters one at a time and writes two backslashes for each backslash, so
			// C:\dir becomes C:\\dir; a null string yields an empty string.
			for (int i = 0; i < s.length(); i++) {
				c = s.charAt(i);
				if (c == '\\') {
					trace.log(TraceLevel.VERBOSE, "...escaping backslash!");
					result.append("\\\\");
				} else {
					result.append(c);
				}
			}
		}

		return result.toString();
	}

	private CollectionFormatter collectionFormatter = new CollectionFormatter();

	private static Trace trace = Trace
			.getInstance(EscapedCharacterFormatter.escapedCharacterFormatterClass != null ? EscapedCharacterFormatter.escapedCharacterFormatterClass
					: (escapedCharacterFormatterClass = EscapedCharacterFormatter.loadClass("com.sydalia.javaperf.install.actionitems.format.EscapedCharacterFormatter")));

static Class escapedCharacterFormatterClass;
/**
 * Wraps ClassNotFoundException in a NoClassDefFoundError that keeps it as cause; the outer catch
 * then throws that error, or any other Throwable, unchanged through rethrow, whose unchecked cast
 * lets it leave without a throws clause.
 */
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
