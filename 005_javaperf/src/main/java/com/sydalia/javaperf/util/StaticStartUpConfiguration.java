package com.sydalia.javaperf.util;

import java.util.HashMap;
import java.util.Map;

/**
  * Implements the configuration requirements
  * of the static startup mode.
  * @see StartUpConfiguration
  */

public final class StaticStartUpConfiguration extends StartUpConfiguration {

	private static final long serialVersionUID = 1L;

	public StaticStartUpConfiguration() {
		super(StartUpMode.STATIC);
	}

	public Map getProperties() {
		Map properties = new HashMap();
		// The loader that loaded this class is passed on as the "class.loader" startup property.
		properties.put("class.loader",this.getClass().getClassLoader());
		return properties;
	}
} // StaticStartUpConfiguration
