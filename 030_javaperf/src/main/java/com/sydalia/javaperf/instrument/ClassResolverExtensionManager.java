/*
 * Static registry from domain names to class resolver extensions. Registering a name again
 * replaces the earlier extension, and looking up an unknown name returns null.
 */
package com.sydalia.javaperf.instrument;

import java.util.HashMap;
import java.util.Map;

public final class ClassResolverExtensionManager {
	public static void registerClassResolverExtension(String domainName, ClassResolverExtension extension) {
		classResolverExtensions.put(domainName, extension);
	}

	public static ClassResolverExtension findClassResolverExtension(String domainName) {
		return (ClassResolverExtension) classResolverExtensions.get(domainName);
	}

	private static final Map classResolverExtensions = new HashMap();
}
