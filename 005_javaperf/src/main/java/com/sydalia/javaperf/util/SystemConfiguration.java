package com.sydalia.javaperf.util;

import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.javaperf.trace.TraceTrace;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Properties;

/**
  * System-wide configuration information.
  * The settings come from the JVM system properties and the
  * configuration file <code>system.properties</code>.
  * @see Configuration
  */

public class SystemConfiguration extends Configuration {

	private static final long serialVersionUID = 1L;

	public static SystemConfiguration getInstance() { return instance; }

	/** Resets all of everything, leaving the instance as if clean. */
	public void reset() {
		removeAllResources();
		// JVM system properties serve as defaults, so file values override them and unset keys
		// fall back to them.
		properties = new Properties(System.getProperties());
	}

	/**
	  * Gets the property's string value.
	  * @see Integer
	  * @see Long
	  * @see Boolean
	  */
	public String getProperty(String key) { return properties.getProperty(key); }

	/**
	  * Gets the property's string value using the default if no value exists.
	  * @see Integer
	  * @see Long
	  * @see Boolean
	  */
	public String getProperty(String key,String defaultValue) { return properties.getProperty(key,defaultValue); }

	/**
	  * Gets the property's boolean value.
	  */
	 public Boolean getBoolean(String key) { return getBoolean(key,null); }

	/**
	  * Gets the property's boolean value.
	  */
	 public boolean getBoolean(String key,boolean defaultValue) {
		Boolean result = getBoolean(key,null);
		if (result == null) result = defaultValue ? Boolean.TRUE : Boolean.FALSE;
		return result.booleanValue();
	}

	/**
	  * Gets the property's boolean value, defaulting the result as indicated.
	  * @param defaultValue May be <code>null</code>.
	  */
	 public Boolean getBoolean(String key,Boolean defaultValue) {
		String value = properties.getProperty(key);
		if (value == null) return defaultValue;
		try {
			// Boolean.valueOf never throws; any text other than "true", in any case, gives false.
			return Boolean.valueOf(value.trim());
		} catch (Throwable thrown) {
			TraceTrace.log(TraceLevel.WARNING,this,"property_error",thrown,value);
			return defaultValue;
		}
	 }

	/** Gets the property's integer value. */
	 public Integer getInteger(String key) { return getInteger(key,null); }

	/** Gets the property's integer value, using the specified default. */
	 public Integer getInteger(String key,int defaultValue) {
		Integer result = getInteger(key,null);
		if (result == null) result = new Integer(defaultValue);
		return result;
	 }

	/** Gets the property's integer value, using the specified default. */
	 public Integer getInteger(String key,Integer defaultValue) {
		String value = properties.getProperty(key);
		if (value == null) return defaultValue;
		try {
			// Non-numeric text is logged and the default returned.
			return new Integer(value.trim());
		} catch (Throwable thrown) {
			TraceTrace.log(TraceLevel.WARNING,this,"property_error",thrown,value);
			return defaultValue;
		}
	 }

	  /**
	   * Gets the property's long value.
	   */
	  public Long getLong(String key) { return getLong(key,null); }

	  /**
	   * Gets the property's long value, using the specified default.
	   */
	  public Long getLong(String key,long defaultValue) {
		Long result = getLong(key,null);
		if (result == null) result = new Long(defaultValue);
		return result;
	  }

	  /**
	   * Gets the property's long value, using the specified default.
	   * @param defaultValue May be <code>null</code>.
	   */
	  public Long getLong(String key,Long defaultValue) {
		String value = properties.getProperty(key);
		if (value == null) return defaultValue;
		try {
			return new Long(value.trim());
		} catch (Throwable thrown) {
			TraceTrace.log(TraceLevel.WARNING,this,"property_error",thrown,value);
			return defaultValue;
		}
	  }

// PROTECTED

	private SystemConfiguration() {
		properties = new Properties(System.getProperties());
		// Loads only once the base configuration reports it is initialized.
		if (isInitialized()) reload(null);
	}

	protected void reload(Collection directives) {
		// Clearing first means keys removed from the file do not remain after a reload.
		reset();
		// LOAD NEW PROPERTIES...
		addFileResource(getSystemPropertiesFile());
			File file = getSystemPropertiesFile();
			Properties properties = new Properties();
			FileInputStream in = null;
			try {
				in = new FileInputStream(file);
				// Loads the file into this.properties; the local properties stays empty, so the
				// loop below copies nothing.
				this.properties.load(in);
				for (Enumeration enm = properties.keys(); enm.hasMoreElements(); ) {
					String key = (String)enm.nextElement();
					String value = properties.getProperty(key);
					this.properties.setProperty(key,value);
					TraceTrace.log(TraceLevel.DEBUG,this,"property",new Object[] { key, value });
				}
			} catch (IOException ignored) {
				TraceTrace.log(TraceLevel.DEBUG,this,"ignored",ignored);
				TraceTrace.log(TraceLevel.INFO,this,"Could not load runtime properties from " + file + ".");
				TraceTrace.log(TraceLevel.INFO,this,"Using default runtime properties.");
			} finally {
				if (in != null) try { in.close(); } catch (IOException ignored) {
					TraceTrace.log(TraceLevel.DEBUG,this,"ignored",ignored);
				}
			}
		super.reload(directives);
		// indepth.j2ee.reloadSecs wins, then indepth.j2ee.config.reload, then 15.
		setReloadInterval(getInteger("indepth.j2ee.reloadSecs",getInteger("indepth.j2ee.config.reload",15)));
	}

// PRIVATE

	private Properties properties = new Properties();

	private static final SystemConfiguration instance = new SystemConfiguration();

	static {
		// Registration happens after construction, when instance is already assigned.
		instance.register();
	}

	public File getSystemPropertiesFile() {
		return getConfigurationFile("system.properties");
	}
} // SystemConfiguration
