package com.sydalia.javaperf.lib.config;

/**
 * Told when a persistent configuration object has reloaded its file.
 */
public interface PersistentObjectListener
{
	/**
	 * Takes no arguments; read the object again to get its new values.
	 */
	public void onConfigEvent();
}
