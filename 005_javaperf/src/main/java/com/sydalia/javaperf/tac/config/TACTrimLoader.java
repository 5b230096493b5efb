package com.sydalia.javaperf.tac.config;

import com.sydalia.javaperf.integration.runtime.ExtensionImplementationAdapter;
import com.sydalia.javaperf.integration.runtime.J2EEClassLoader;
import com.sydalia.javaperf.tac.TACException;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

/**
 * Entry points for loading the TAC trim configuration.
 * @see TACXMLLoader
 */
public abstract class TACTrimLoader extends TACSourceLoader {
	
	/**
	 * Entry point is static; the concrete loader is registered later through setInstance.
	 */
	private static Trace trace =
	        Trace.getInstance(TACTrimLoader.class);
	
	/**
	 * Sets the loader instance used by load
	 */
	public static void setInstance(TACTrimLoader instance) {
		trace.log(TraceLevel.DEBUG, "TACTrimLoader in setInstance");
		// Replaces any earlier loader; the last registration wins.
		TACTrimLoader.instance = instance;
	}
	
	/**
	 * Load from the specified source
	 */
	public static TACDomainMember load(
		String tacTrimDir,
		TACDomainMember domainMember)
		throws TACException {
		// If no loader was registered, don't load anything
		if (instance == null) {
			trace.log(TraceLevel.DEBUG, "TACTrimLoader instance is null");
			// Null means nothing was loaded, not an empty result, so callers must check for it.
			return null;
		}
		
		trace.log(TraceLevel.DEBUG, "TACTrimLoader calling load0 with dir: " + tacTrimDir);
		return instance.load0(tacTrimDir, domainMember);
	}
	
	/**
	 * Does the actual load in the concrete loader
	 */
	protected abstract TACDomainMember load0(
		String tacTrimDir,
		TACDomainMember domainMember)
		throws TACException;

	protected TACTrimLoader() {
	}

	private static TACTrimLoader instance;
	
	static
	{
		// Registers this abstract class with the integration class loader when the class is
		// initialized, which gives a loader implementation the chance to be installed through
		// setInstance.
		J2EEClassLoader
			.addIntegrationClassLoaderListener(
				new ExtensionImplementationAdapter(TACTrimLoader.class));
	}
}
