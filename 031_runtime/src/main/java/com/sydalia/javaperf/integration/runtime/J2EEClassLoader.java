package com.sydalia.javaperf.integration.runtime;

import com.sydalia.javaperf.util.Configuration;
import com.sydalia.javaperf.util.ConfigurationListener;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * This classloader is used by the J2EE integration to load extension classes
 * and extension implementation classes.
 */
public class J2EEClassLoader extends IntegrationClassLoader implements ConfigurationListener {

	/**
	 * This method tries to find implementation class by constructing implementation class name from provider class name
	 * by adding "ext." as package name prefix and "Impl" suffix as class name, loads it and calls "getInstance"
	 * method on it to obtain implementation object.
	 *
	 * @param providerClass provider class.
	 * @return extension implementation object or null if not found.
	 * @throws ClassNotFoundException class not found
	 * @throws NoSuchMethodException  method not found
	 * @throws IntegrationException   invocation error.
	 */
	public static Object getExtensionImplementation(Class providerClass) throws ClassNotFoundException, NoSuchMethodException, IntegrationException {
		Class extensionImplementationClass = getExtensionImplementationClass(providerClass);
		if (extensionImplementationClass == null)
			return null;
		// getInstance must be declared directly on the implementation class, since inherited
		// methods are not found by getDeclaredMethod.
		Method getInstance = extensionImplementationClass.getDeclaredMethod("getInstance");
		try {
			return getInstance.invoke(extensionImplementationClass);
		} catch (InvocationTargetException cause) {
			// The exception thrown by getInstance itself is wrapped, not the reflection wrapper
			// around it.
			throw new IntegrationException(cause.getTargetException());
		} catch (Throwable cause) {
			throw new IntegrationException(cause);
		}
	}

	/**
	 * This method tries to find implementation by loading it from J2EE class loader
	 * and calls "getInstance" method on it to obtain implementation object.
	 *
	 * @param extensionClassName extension class name.
	 * @return extension implementation object or null if not found.
	 * @throws ClassNotFoundException class not found.
	 * @throws NoSuchMethodException  method not found.
	 * @throws IntegrationException   invocation error.
	 */
	public static Object getExtensionImplementation(String extensionClassName) throws ClassNotFoundException, NoSuchMethodException, IntegrationException {
		J2EEClassLoader classLoader = getInstance();
		// Returns null until the configuration is initialized.
		if (classLoader != null && classLoader.isInitialized()) {
			Class extensionImplementationClass = classLoader.loadClass(extensionClassName);
			if (extensionImplementationClass == null)
				return null;
			Method getInstance = extensionImplementationClass.getDeclaredMethod("getInstance");
			try {
				return getInstance.invoke(extensionImplementationClass);
			} catch (InvocationTargetException cause) {
				throw new IntegrationException(cause.getTargetException());
			} catch (Throwable cause) {
				throw new IntegrationException(cause);
			}
		}
		return null;
	}

	/**
	 * This method tries to find implementation class by constructing implementation class name from provider class name
	 * by adding "ext." as package name prefix and "Impl" suffix as class name and loads it.
	 *
	 * @param providerClass provider class.
	 * @return Extension Implementation Class object or null if not found.
	 * @throws ClassNotFoundException class not found.
	 */
	public static Class getExtensionImplementationClass(Class providerClass) throws ClassNotFoundException {
		return getExtensionClass(getExtensionImplementationClassName(providerClass));
	}

	public static String getExtensionImplementationClassName(Class providerClass) {
		String providerClassName = providerClass.getName();
		int indexOfDot = providerClassName.lastIndexOf(".");
		// For example, a.b.Foo becomes a.b.ext.FooImpl. A class in the default package has no dot,
		// giving ext.FooImpl.
		String packageName = providerClassName.substring(0, indexOfDot + 1);
		String className = providerClassName.substring(indexOfDot + 1);
		String extensionClassName = packageName.concat("ext.").concat(className).concat("Impl");
		return extensionClassName;
	}

	/**
	 * This method finds and loads extension class by full name.
	 *
	 * @param extensionClassName extension class name.
	 * @return extension implementation class object or null if not found.
	 * @throws ClassNotFoundException class not found.
	 */
	public static Class getExtensionClass(String extensionClassName) throws ClassNotFoundException {
		J2EEClassLoader classLoader = getInstance();
		// Returns null, not an exception, before initialization.
		if (!classLoader.isInitialized())
			return null;
		return classLoader.loadClass(extensionClassName);
	}

	/**
	 * Returns J2EEClassLoader instance.
	 *
	 * @return Returns J2EEClassLoader instance.
	 */
	public static J2EEClassLoader getInstance() {
		return instance;
	}

	/**
	 * Own instance - for static singleton creation.
	 */
	private static final J2EEClassLoader instance = new J2EEClassLoader();

	/**
	 * Creates classloader, configures it and registers as configuration listener.
	 */
	private J2EEClassLoader() {
		// Parent is the I3ClassLoader singleton, so classes not found here are loaded through it.
		super(I3ClassLoader.getInstance());
		// Applies the current configuration at once, then keeps following later changes.
		configurationChanged(null);
		RuntimeConfiguration.getInstance().addConfigurationListener(this);
	}

	public void configurationChanged(Configuration configuration) {
		RuntimeConfiguration runtimeConfiguration = RuntimeConfiguration.getInstance();
		File j2eeHome = runtimeConfiguration.getIndepthJ2EEHome();
		// Returns until the home is known; later configuration changes retry the setup.
		if (j2eeHome == null) // J2EE integration home is not configured yet.
			return;
		synchronized (this) {
			// Adds every entry of <j2ee home>/lib/ext. Repeated calls skip URLs that are already
			// present.
			File javaLibPartyHome = new File(new File(j2eeHome, "lib"), "ext");
			addExtensionDir(javaLibPartyHome);
		}
	}
}
