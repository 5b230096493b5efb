package com.sydalia.javaperf.lib.aggregator;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * This class is responsible for the Hash calculations.
 *
 */
public abstract class HashingProvider implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Getting the Hash for an object.
	 * @param name The object name to calculate the hash. The name is arbitrary
	 * @return A {@link Long} that represents the object's hash
	 */
	public abstract long getHash(String name);

	/**
	 * Getting a base64 hash for an object
	 * @param name The object name to calculate the hash. The name is arbitrary
	 * @return A base64 string represents the object's hash
	 */
	public abstract String getBase64Hash(String name);

	/**
	 * Getting the default {@link HashingProvider}
	 * @return the default {@link HashingProvider}
	 */
	public static HashingProvider getDefaultHashingProvider(){
		// Both this method and the "default" name in getHashingProvider resolve to this same
		// provider.
		return TacHashingProvider.getInstance();
	}

	/**
	 * Getting a {@link HashingProvider} by name
	 * @param hashingProviderName the hashing provider name
	 * @return {@link HashingProvider} for the hashing provider fetched by the specified name, or null if the name is unknown
	 */
	public static HashingProvider getHashingProvider(String hashingProviderName){
		// Names match case-insensitively, so "Default" and "COLLAPSEDSQL" are accepted. Callers
		// must handle the null returned for any other name.
		if (DEFAULT_HASHING_PROVIDER.equalsIgnoreCase(hashingProviderName)){
			return getDefaultHashingProvider();
		} else if (COLLAPSED_SQL_HASHING_PROVIDER.equalsIgnoreCase(hashingProviderName)){
			return CollapsedSQLHashingProvider.getInstance();
		} else {
			return null;
		}
	}

	/**
	 * Getting a name of the hashing provider
	 * @param provider The hashing provider instance which we want to get its name
	 * @return the name of the hashing provider, or null if it is unknown
	 */
	public static String getHashingProviderName(HashingProvider provider) {
		// Providers are identified by exact class name, so a subclass of a known provider gets
		// null. A null provider throws NullPointerException.
		if (getDefaultHashingProvider().getClass().getName().equals(provider.getClass().getName())){
			return DEFAULT_HASHING_PROVIDER;
		} else if ((collapsedSQLHashingProviderClass == null ? (collapsedSQLHashingProviderClass = loadClass("com.sydalia.javaperf.lib.aggregator.CollapsedSQLHashingProvider")) : collapsedSQLHashingProviderClass).getName().equals(provider.getClass().getName())){
			return COLLAPSED_SQL_HASHING_PROVIDER;
		}else{
			return null;
		}
	}

	/**
	 * Get the hashing providers that are available and can be set  {@link HashingProvider}
	 * @return the available hashing providers list
	 */
	public static Set getHashingProvidersNames(){
		// The set is unmodifiable; adding to it throws UnsupportedOperationException.
		return providersNames;
	}

	private static final String DEFAULT_HASHING_PROVIDER = "default";
	private static final String COLLAPSED_SQL_HASHING_PROVIDER = "collapsedSQL";
	/**
	 * Holds exactly the two names accepted by getHashingProvider.
	 */
	private static final Set providersNames;
	static Class collapsedSQLHashingProviderClass;

	static{
		Set names = new HashSet();
		names.add(DEFAULT_HASHING_PROVIDER);
		names.add(COLLAPSED_SQL_HASHING_PROVIDER);
		providersNames = Collections.unmodifiableSet(names);
	}


	/**
	 * Same behaviour as GlobalDataSerializer.loadClass: a missing class becomes
	 * NoClassDefFoundError.
	 */
	static Class loadClass(String x0)
	{
		try
		{
			try
			{
				return Class.forName(x0);
			}
			catch (ClassNotFoundException x1)
			{
				throw new NoClassDefFoundError().initCause(x1);
			}
		}
		catch (Throwable undeclared)
		{
			throw rethrow(undeclared);
		}
	}

	private static <T extends Throwable> RuntimeException rethrow(Throwable x0)
	throws T
	{
		throw (T)x0;
	}

}
