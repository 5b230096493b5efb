/*
 * Holds one eagerly created shared instance of this class, returned by the static accessor.
 */
package com.sydalia.javaperf.metrics.plugin.local;

public class LocalPlugInConfiguration {
    // singleton instance
    private static final LocalPlugInConfiguration instance = new LocalPlugInConfiguration();
    
    // singleton access
    public static LocalPlugInConfiguration getInstance() {
        return instance;
    }
}
