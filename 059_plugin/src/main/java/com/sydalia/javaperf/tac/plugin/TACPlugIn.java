package com.sydalia.javaperf.tac.plugin;

import com.sydalia.javaperf.instrument.ClassResolverExtension;
import com.sydalia.javaperf.instrument.ClassResolverExtensionManager;
import com.sydalia.javaperf.tac.AbstractTACPlugIn;

/**
 * This PlugIn registers into the JavaPerf infrastructure the
 * class resolvers for the TAC client-side instrumentation plugins.
 * The instrumenter classes are loaded by name when first resolved.
 */
public class TACPlugIn extends AbstractTACPlugIn
{
	
	/**
	 * Caches for the two instrumenter classes; null until the matching resolver runs once, then
	 * reused by every later call.
	 */
	static Class peopleSoftInstrumenterClass = null;
	static Class webAppsInstrumenterClass = null;
	
	/**
     * {@inheritDoc}
     */
	protected void initialize() throws Exception
	{
		// Register PeopleSoft Resolver
        ClassResolverExtensionManager.registerClassResolverExtension("com.sydalia.javaperf.tac.TACPeopleSoftInstrumenter",
        		new ClassResolverExtension() {
        			// The className argument is ignored; this resolver always answers with the
        			// PeopleSoft instrumenter class.
        			public Class resolveClass(String className)
                    throws ClassNotFoundException {
	        			// Lazy load without synchronization: concurrent first calls may each run
	        			// Class.forName, and the last result wins.
	        			if (peopleSoftInstrumenterClass == null) {
	        				peopleSoftInstrumenterClass = TACPlugIn.loadClassByName("com.sydalia.javaperf.tac.plugin.TACPeopleSoftInstrumenter");
	        			}
        				return peopleSoftInstrumenterClass;
        			}
        });
		
        // Register WebApps Resolver
        ClassResolverExtensionManager.registerClassResolverExtension("com.sydalia.javaperf.tac.TACWebAppsInstrumenter",
        		new ClassResolverExtension() {
        			// The className argument is ignored; this resolver always answers with the
        			// WebApps instrumenter class.
        			public Class resolveClass(String className)
                    throws ClassNotFoundException {
	        			if (webAppsInstrumenterClass == null) {
	        				webAppsInstrumenterClass = TACPlugIn.loadClassByName("com.sydalia.javaperf.tac.plugin.TACWebAppsInstrumenter");
	        			}
        				return webAppsInstrumenterClass;
        			}
        });
	}
	
	/**
	 * Loads a class by name, turning a missing class into a NoClassDefFoundError.
	 *
	 * @param name Class to load
	 * @return the loaded class
	 */
	static Class loadClassByName(final String name) {
		try {
			// Uses the defining loader of this class, so the instrumenters must be visible from
			// the plug-in's own loader.
			return Class.forName(name);
		} catch (ClassNotFoundException x) {
			// An unchecked error is needed because callers such as the static-field initializers
			// cannot declare ClassNotFoundException; the original cause is kept.
			throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(x);
		}
	}
	
}
