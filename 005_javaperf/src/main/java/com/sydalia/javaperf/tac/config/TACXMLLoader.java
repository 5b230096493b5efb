package com.sydalia.javaperf.tac.config;

import com.sydalia.javaperf.integration.runtime.ExtensionImplementationAdapter;
import com.sydalia.javaperf.integration.runtime.J2EEClassLoader;
import com.sydalia.javaperf.tac.TACException;

/**
 * Entry points for loading the TAC XML configuration.
 */
public abstract class TACXMLLoader extends TACSourceLoader {

	/**
	 * Sets the loader instance used by load
	 */
	public static void setInstance(TACXMLLoader instance) {
		// Replaces any earlier loader; the last registration wins.
		TACXMLLoader.instance = instance;
	}
	

	/**
	 * Load from the specified source
	 */
	public static TACDomainMember load(
		String tacConfigDir,
		TACDomainMember domainMember)
		throws TACException {
		
		// If no loader was registered, don't load anything
		if (instance == null)
			return null;
		// Returns null when no loader was registered, so callers must handle that case.
		return instance.load0(tacConfigDir, domainMember);
	}
	
	/**
	 * Does the actual load in the concrete loader
	 */
	protected abstract TACDomainMember load0(
		String tacConfigDir,
		TACDomainMember domainMember)
		throws TACException;

	protected TACXMLLoader() {
	}

	private static TACXMLLoader instance;
	
	static
	{
		// Registering here, at class initialization, lets a concrete loader be supplied through
		// setInstance.
		J2EEClassLoader
			.addIntegrationClassLoaderListener(
				new ExtensionImplementationAdapter(TACXMLLoader.class));
	}
}
