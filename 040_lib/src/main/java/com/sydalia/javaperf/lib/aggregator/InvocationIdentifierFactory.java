/*
 * Per-thread factory that hands out canonical, cached ClassMethod and GenericInvocationName
 * identifiers. Each lookup reinitializes one reusable mutable key, looks it up in a HashMap and,
 * on a miss, stores a clone, so equal names map to one shared instance. The keys and maps are
 * unsynchronized, so one factory is kept per thread.
 */
package com.sydalia.javaperf.lib.aggregator;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class InvocationIdentifierFactory {

	/**
	 * Each thread gets its own factory on its first instance() call, so these keys and caches are
	 * not shared across threads through instance().
	 */
	private static ThreadLocal instance = new ThreadLocal() {

		@Override
		protected synchronized Object initialValue() {
			return new InvocationIdentifierFactory();
		}

	};

	public static InvocationIdentifierFactory instance(){
		return (InvocationIdentifierFactory)instance.get();
	}

	private InvocationIdentifierFactory(){

	}


	/**
	 * Reused key, overwritten on every call, so callers only ever receive cached clones, not this
	 * object.
	 */
	private ClassMethod classMethod = new ClassMethod();
	private Map classMethodCache = new HashMap();

	public ClassMethod getClassMethod(String className, String methodName, String methodArguments){
		classMethod.initialize(className, methodName, methodArguments);
		return (ClassMethod)getFromCache(classMethod, classMethodCache);
	}

	/**
	 * Only tests membership: nothing is cached or cloned, and the match relies on the collection
	 * elements' equals and hashCode.
	 */
	public boolean containsClassMethod(Collection col, String className, String methodName, String methodArguments){
		classMethod.initialize(className, methodName, methodArguments);
		return col.contains(classMethod);
	}

	GenericInvocationName gen = new GenericInvocationName();
	private Map genericNamesCache = new HashMap();
	
	public GenericInvocationName getGenetricInvocationIdentifier(String shortName, String fullName, HashingProvider hashingProvider){
		gen.initialize(shortName, fullName, hashingProvider);
		return (GenericInvocationName)getFromCache(gen, genericNamesCache);
	}
	
	public boolean containsGenericInvocationIdentifier(Collection col, String shortName, String fullName, HashingProvider hashingProvider){
		gen.initialize(shortName, fullName, hashingProvider);
		return col.contains(gen);
	}

	// The lookup key is a reused mutable instance, so a clone of it is what gets stored
	private InvocationIdentifier getFromCache(InvocationIdentifier cm, Map cache){
		InvocationIdentifier cacheElement = (InvocationIdentifier)cache.get(cm);

		// Example: a first call for class A, method m clones and stores the key; a repeated
		// identical call returns that same stored instance.
		if (cacheElement == null){
			cacheElement = (InvocationIdentifier)cm.clone();
			cache.put(cacheElement, cacheElement);
		}

		return cacheElement;
	}

}
