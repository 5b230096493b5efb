/*
 * A singleton class loader whose parent is the common loader and which adds the folder
 * lib/appsaver/ext under the configured home as an extension directory.
 */
package com.sydalia.javaperf.integration.runtime;

import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

import java.io.File;

public class AppSaverClassLoader extends IntegrationClassLoader
{
	static Class appSaverClassLoaderClass;

	/**
	 * Must stay above the instance field: static initializers run in textual order, and the
	 * constructor logs through trace.
	 */
	private static Trace trace = Trace.getInstance(appSaverClassLoaderClass == null ? (appSaverClassLoaderClass = classForName("com.sydalia.javaperf.integration.runtime.AppSaverClassLoader")) : appSaverClassLoaderClass);

	private static final AppSaverClassLoader instance = new AppSaverClassLoader();

	public static AppSaverClassLoader getInstance()
	{
		return instance;
	}

	private AppSaverClassLoader()
	{
		super(CommonClassLoader.getInstance());

		RuntimeConfiguration runtimeConfiguration = RuntimeConfiguration.getInstance();
		File j2eeHome = runtimeConfiguration.getIndepthJ2EEHome();

		trace.log(TraceLevel.DIAGNOSTIC, "AppSaverClassLoader using j2eeHome: " + j2eeHome);

		// Without a home, no extension directory is added.
		if (j2eeHome == null) {
			return; // in this case, we are in trouble
		}

		synchronized (this) {
			File appSaverExtHome =
					new File(new File(new File(j2eeHome, "lib"), "appsaver"), "ext");

			trace.log(TraceLevel.DIAGNOSTIC, "AppSaverClassLoader adding extensionDir: " + appSaverExtHome);
			addExtensionDir(appSaverExtHome);
		}
	}

	/**
	 * Wraps the checked exception in an unchecked error so the method can be called from a static
	 * field initializer.
	 */
	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
		}
	}

}
