package com.sydalia.api.sharedutil.utilities;

import java.util.Collection;

/**
 * Helpers for classifying exceptions.
 */
public class ExceptionUtils {

	/**
	 * True when the exception class is one of the listed classes or a subclass of one of them.
	 */
	public static boolean isOneOfAny(Collection<Class<?>> exceptionClasses, Class<?> exceptionClass) {
		for (Class<?> listed : exceptionClasses) {
			// isAssignableFrom matches the class itself as well as its subclasses.
			if (listed.isAssignableFrom(exceptionClass))
				return true;
		}
		return false;
	}
}
