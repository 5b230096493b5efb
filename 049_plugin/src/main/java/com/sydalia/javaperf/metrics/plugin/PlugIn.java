package com.sydalia.javaperf.metrics.plugin;

import com.sydalia.javaperf.metrics.Engine;
import com.sydalia.javaperf.plugin.AbstractPlugIn;
import com.sydalia.javaperf.plugin.PlugInContext;

/**
 * A plug-in implementation of metrics engine.
 * @see Engine
 */
public class PlugIn
	extends AbstractPlugIn {

	/**
	 * Installs the engine as the global Engine instance when the plug-in starts.
	 */
	protected void initialize(PlugInContext plugInContext) {
		Engine.setInstance(new EngineImpl(plugInContext));
	}

}
