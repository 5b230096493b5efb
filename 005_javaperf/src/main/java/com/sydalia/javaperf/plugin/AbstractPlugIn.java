/*
 * Base plug-in that holds a PlugInContext and runs lifecycle hooks. setPlugInContext runs
 * initialize then activate, unsetPlugInContext runs destroy and drops the context, and
 * getResourceString looks up text through the context's class loader. Each hook that takes a
 * context forwards to a no-argument version that subclasses can override.
 */
package com.sydalia.javaperf.plugin;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public abstract class AbstractPlugIn implements PlugIn {
	protected AbstractPlugIn() {
	}
	
	protected PlugInContext getPlugInContext() {
		if (plugInContext == null) {
		}
		return plugInContext;
	}
	
	/**
	 * The context is stored first so that initialize and activate can reach it; the default
	 * activate calls plugInContext.activate(). If either hook throws, the finally clears the
	 * context, the exception propagates and the plug-in is left without a context.
	 */
	public final void setPlugInContext(PlugInContext plugInContext) throws Exception {
		if (this.plugInContext != null) {
		}
		this.plugInContext = plugInContext;
		
		try {
			initialize(plugInContext);
			activate(plugInContext);
		} finally {
			this.plugInContext = null;
		}
		this.plugInContext = plugInContext;
	}

	protected void initialize(PlugInContext plugInContext) throws Exception {
		initialize();
	}
	
	protected void initialize() throws Exception {
	}
	
	protected void activate(PlugInContext plugInContext) throws Exception {
		activate();
	}
	
	protected void activate() throws Exception {
		plugInContext.activate();
	}

	public final void unsetPlugInContext() throws Exception {
		if (plugInContext == null) {
		}
		try {
			destroy(plugInContext);
		} finally {
			plugInContext = null;
		}
	}
	
	protected void destroy(PlugInContext plugInContext) throws Exception {
		destroy();
	}
	
	protected void destroy() throws Exception {
	}
	
	protected String getResourceString(String key) {
		ResourceBundle bundle = null;
		if (bundle == null) {
			try {
				bundle =
					ResourceBundle.getBundle(
						"resources",
						Locale.getDefault(),
						getPlugInContext().getPlugInClassLoader());
			} catch (MissingResourceException mre) {
			}
		}
		if (bundle != null) {
			return bundle.getString(key);
		} else {
			return key;
		}
	}
	
	private PlugInContext plugInContext;
	protected ResourceBundle bundle;
}
