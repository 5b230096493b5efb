/*
 * Registers, when the plug-in initializes, a resolver extension that answers the instrumenter name
 * with this plug-in's own instrumenter class, loaded by name once and kept in a static field.
 */
package com.sydalia.javaperf.tac.oracleapps.plugin;

import com.sydalia.javaperf.tac.AbstractTACPlugIn;

public class OAPlugIn extends AbstractTACPlugIn
{

	protected void initialize() throws Exception
	{
		com.sydalia.javaperf.instrument.ClassResolverExtensionManager.registerClassResolverExtension("com.sydalia.javaperf.tac.oracleapps.OracleAppsInstrumenter", new com.sydalia.javaperf.instrument.ClassResolverExtension() {

			// Loads the instrumenter class lazily and caches it for later calls
			public Class resolveClass(String name) throws ClassNotFoundException {
				// The name argument is never consulted, so every call yields the same class.
				if (oracleAppsInstrumenterClass == null) {
					oracleAppsInstrumenterClass = loadClass("com.sydalia.javaperf.tac.oracleapps.plugin.OracleAppsInstrumenter");
				} else {
					return oracleAppsInstrumenterClass;
				}
				return oracleAppsInstrumenterClass;
			}

		});
	}
	
	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch(ClassNotFoundException classnotfoundexception) {
			// Turns the checked lookup failure into an unchecked error, keeping the original
			// exception as its cause.
			throw ( NoClassDefFoundError) (new NoClassDefFoundError()).initCause(classnotfoundexception);
		}
	}

	static Class oracleAppsInstrumenterClass;
}
