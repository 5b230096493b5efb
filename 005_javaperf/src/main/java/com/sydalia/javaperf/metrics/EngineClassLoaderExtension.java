package com.sydalia.javaperf.metrics;

import com.sydalia.javaperf.plugin.PlugInClassLoaderExtension;

/**
 * An interface representing a Class Loader Extension.
 *
 * @see com.sydalia.javaperf.metrics.Engine#addEngineClassLoaderExtension(com.sydalia.javaperf.metrics.EngineClassLoaderExtension)
 */
public interface EngineClassLoaderExtension extends PlugInClassLoaderExtension {
}
