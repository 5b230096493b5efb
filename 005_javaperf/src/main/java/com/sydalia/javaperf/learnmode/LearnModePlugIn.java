package com.sydalia.javaperf.learnmode;

import com.sydalia.javaperf.plugin.AbstractPlugIn;
import com.sydalia.javaperf.plugin.PlugInManager;
import com.sydalia.javaperf.util.ConfigurationListener;

/**
 * Plug in for learn mode, to which configuration listeners can be added.
 */

public abstract class LearnModePlugIn extends AbstractPlugIn
{

	/*
	 * Returns the singleton instance of the learn mode plug in by looking it
	 * up in the plug in manager
	 */
	public static LearnModePlugIn getInstance()
	{
		// The lookup is repeated on every call until the plug in manager returns a non-null plug
		// in, and only then is it cached. Unsynchronized, so concurrent first calls may each do
		// the lookup.
		if (instance == null)
		{
			instance = (LearnModePlugIn) PlugInManager.getInstance().getPlugIn("com.sydalia.javaperf.learnmode");
		}

		return instance;
	}

	/**
	 * Implementations decide when registered listeners are notified.
	 */
	public abstract void addConfigurationListener(ConfigurationListener listener);

	private static LearnModePlugIn instance = null;
}
