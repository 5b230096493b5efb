package com.sydalia.javaperf.lib.config;

/**
 * A persistent configuration object that tells listeners when it reloads its file.
 */
public interface PersistentObjectListenable
{
	/**
	 * Listeners are called through onConfigEvent after each reload.
	 */
	public void addConfigurationListener(PersistentObjectListener listener);
}
