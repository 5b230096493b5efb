/*
 * Resolves a class name to a Class, or throws ClassNotFoundException.
 */
package com.sydalia.javaperf.instrument;

public interface ClassResolverExtension {
	Class resolveClass(String className) throws ClassNotFoundException;
}
