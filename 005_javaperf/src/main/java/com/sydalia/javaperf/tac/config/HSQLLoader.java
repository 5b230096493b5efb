/*
 * Holds one pluggable loader implementation. The static block registers an adapter for this class
 * with J2EEClassLoader, setInstance stores the implementation, and load forwards to its load0.
 */
package com.sydalia.javaperf.tac.config;

import com.sydalia.javaperf.integration.runtime.ExtensionImplementationAdapter;
import com.sydalia.javaperf.integration.runtime.J2EEClassLoader;
import com.sydalia.javaperf.tac.TACException;

public abstract class HSQLLoader extends TACSourceLoader {
	private static HSQLLoader instance;
	
	static {
		J2EEClassLoader.addIntegrationClassLoaderListener(new ExtensionImplementationAdapter(HSQLLoader.class));
	}
	
	protected HSQLLoader() {
	}
	
	public static void setInstance(HSQLLoader instance) {
		HSQLLoader.instance = instance;
	}
	
	public static TACDomainMember load(String configDirectory, String jvmName) throws TACException {
		// Before any instance is set, load returns null instead of throwing.
		if(instance == null) {
			return null;
		}
		return instance.load0(configDirectory, jvmName);
	}

	protected abstract TACDomainMember load0(String configDirectory, String jvmName) throws TACException;
}
