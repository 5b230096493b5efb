package com.sydalia.javaperf.integration.runtime;

import com.sydalia.javaperf.trace.TraceTrace;
import com.sydalia.javaperf.util.Configuration;
import com.sydalia.javaperf.util.SystemConfiguration;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

/**
 * This class contains and loads run time configuration.
 *
 */
public class RuntimeConfiguration extends Configuration {
	private static final long serialVersionUID = 1L;

	/**
	 * Returns runtime configuration singleton.
	 *
	 * @return runtime configuration singleton.
	 */
	public static RuntimeConfiguration getInstance() {
		return instance;
	}

	/**
	 * {@link File} pointing to installation home.
	 */
	private File i3Home;

	/**
	 * {@link File} pointing to J2EE integration home.
	 */
	private File indepthJ2EEHome;

	/**
	 * Private constructor for the singleton instance.
	 */
	private RuntimeConfiguration() {
	}

	public File getI3Home() {
		return i3Home;
	}

	/**
	 * Returns J2EE integration home directory.
	 *
	 * @return J2EE integration home directory.
	 */
	public File getIndepthJ2EEHome() {
		return indepthJ2EEHome;
	}

	protected void reload(Collection resources) {
		// Nothing is loaded before initialization.
		if (!isInitialized())
			return;
			
		try {
			// On an IOException the previous value is kept, which may still be null.
			indepthJ2EEHome = new File(expand("${indepth.j2ee.home}")).getCanonicalFile();
		} catch (IOException unexpected) {
			TraceTrace.unexpected(this, unexpected);
		}
		String i3HomeProperty = SystemConfiguration.getInstance().getProperty("i3.home", null);
		if (i3HomeProperty != null) {
			try {
				i3Home = new File(expand(i3HomeProperty)).getCanonicalFile();
			} catch (IOException unexpected) {
				TraceTrace.unexpected(this, unexpected);
			}
		} else {
			// When i3.home is unset, the home defaults to two levels above the J2EE home. This
			// fails if the J2EE home was never set.
			File productsHome = indepthJ2EEHome.getParentFile();
			i3Home = productsHome.getParentFile();
		}

		super.reload(resources);
		// Listeners are notified only after the superclass has reloaded the resources.
		IntegrationClassLoader.fireClassLoadersAvailable();
	}

	/**
	 * Runtime configuration singleton.
	 */
	private static final RuntimeConfiguration instance = new RuntimeConfiguration();

	// Static initialization block runs after singleton instance and rest of static initialization section.
	static {
		// Registration runs after the instance is assigned, so it never sees a null instance.
		instance.register();
	}
}
