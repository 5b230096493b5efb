package com.sydalia.javaperf.tac.config;

import com.sydalia.javaperf.integration.runtime.ExtensionImplementationAdapter;
import com.sydalia.javaperf.integration.runtime.J2EEClassLoader;
import com.sydalia.javaperf.tac.TACException;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

/**
 * 
 * This class provides the interface for loading the OracleApps xml files.
 * 
 * 
 */
public abstract class OAXMLLoader extends TACSourceLoader {
	private static OAXMLLoader instance;

	private static Trace trace = Trace.getInstance(OAConfigurationLoader.class);

	static {
		trace.log(TraceLevel.VERBOSE, "in " + "OAXMLLoader" + ".load() static block");
		// Registers a listener so that an integration class loader can supply the implementation
		// passed to setInstance.
		J2EEClassLoader.addIntegrationClassLoaderListener(new ExtensionImplementationAdapter(
				OAXMLLoader.class));
	}

	/**
	 * Called by integration.
	 * 
	 * @param xmlLoader integration implementation of this class
	 */
	public static void setInstance(OAXMLLoader xmlLoader) {
		instance = xmlLoader;
	}

	protected OAXMLLoader() {
		// Defined to set this class protected from instantiation.
	}

	/**
	 * Provide the static interface to this class. If an integration component
	 * has registered an implementation of this abstract class, then the call
	 * is forwarded to it. Otherwise, a null value is returned.
	 * 
	 * @return OADomainMember
	 */
	public static OADomainMember load(String configDirectory, String jvmName)
			throws TACException {
		trace.log(TraceLevel.VERBOSE, "in " + "OAXMLLoader" + ".load()");
		// With no implementation registered, the result is null rather than an exception, and
		// callers must handle null.
		if (instance == null) {
			trace.log(TraceLevel.VERBOSE, "instance == null");
			return null;
		}

		return instance.load0(configDirectory, jvmName);
	}

	/**
	 * Loads the domain member; implemented by the registered integration
	 * component.
	 * 
	 */
	protected abstract OADomainMember load0(String xmlDirectory, String fileName)
			throws TACException;
}
