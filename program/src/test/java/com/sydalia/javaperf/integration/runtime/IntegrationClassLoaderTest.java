/*
 * Checks that a listener added both before and after the configuration is initialized is told only
 * once that the integration class loaders are available, even after a second configuration update.
 */
package com.sydalia.javaperf.integration.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sydalia.javaperf.util.Configuration;

import org.junit.jupiter.api.Test;

class IntegrationClassLoaderTest {

	@Test
	void aListenerIsToldOnceWhenTheIntegrationClassLoadersAreAvailable() {
		// An array, so that the anonymous listener can count through a final reference.
		final int[] calls = new int[1];
		IntegrationClassLoaderListener listener = new IntegrationClassLoaderListener() {
			public void classLoadersAvailable() {
				calls[0]++;
			}
		};
		J2EEClassLoader.addIntegrationClassLoaderListener(listener);
		Configuration.initialize();
		J2EEClassLoader.addIntegrationClassLoaderListener(listener);
		Configuration.updateAllConfigurations();

		assertEquals(1, calls[0]);
		J2EEClassLoader.removeIntegrationClassLoaderListener(listener);
	}
}
