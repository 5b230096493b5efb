package com.sydalia.javaperf.integration.runtime;

/**
 * Told once, through IntegrationClassLoader, when the integration class loaders are available.
 */
public interface IntegrationClassLoaderListener {
	/**
	 * Takes no arguments; the listener reaches the loaders itself.
	 */
	void classLoadersAvailable();
}
