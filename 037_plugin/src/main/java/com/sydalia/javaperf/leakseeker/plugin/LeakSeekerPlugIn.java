/*
 * Registers, in initialize, a resolver under the instrumenter's class name; the resolver loads
 * that class through Class.forName and keeps it in a static field for later calls. A failed lookup
 * leaves as an unchecked NoClassDefFoundError.
 */
package com.sydalia.javaperf.leakseeker.plugin;

import com.sydalia.javaperf.instrument.ClassResolverExtension;
import com.sydalia.javaperf.instrument.ClassResolverExtensionManager;
import com.sydalia.javaperf.leakseeker.AbstractLeakSeekerPlugIn;

public class LeakSeekerPlugIn extends AbstractLeakSeekerPlugIn
{
    protected void initialize() throws Exception
    {
        // Resolves the instrumenter class on first use and caches it
        ClassResolverExtension leakSeekerInstrumenterClassResolver = new ClassResolverExtension() {
            @Override
            public Class resolveClass(String classLoaderSpecificName) throws ClassNotFoundException {
                return leakSeekerInstrumenterClass == null
                        ? (leakSeekerInstrumenterClass = loadClass("com.sydalia.javaperf.leakseeker.plugin.LeakSeekerInstrumenter"))
                        : leakSeekerInstrumenterClass;
            }
        };
        // The registration key is the same name that the resolver loads.
        ClassResolverExtensionManager.registerClassResolverExtension("com.sydalia.javaperf.leakseeker.plugin.LeakSeekerInstrumenter",
                leakSeekerInstrumenterClassResolver);
    }

    static Class loadClass(String name) {
        try {
            try {
                return Class.forName(name);
            } catch (ClassNotFoundException e) {
                // The ClassNotFoundException is kept as the cause of the error.
                throw (NoClassDefFoundError)(new NoClassDefFoundError()).initCause(e);
            }
        } catch (Throwable t) {
            // Every throwable, including the wrapped error, is thrown again unchanged.
            throw rethrow(t);
        }
    }

    // Throws any throwable without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T)t;
    }

    /**
     * Stays null until the first resolveClass call and is shared by all instances.
     */
    static Class leakSeekerInstrumenterClass;
}
