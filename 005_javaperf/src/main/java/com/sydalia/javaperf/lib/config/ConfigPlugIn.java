/*
 * Abstract plug-in that acts as the factory for the server, Tomcat, JVM, .NET, collector and
 * archive-agent configuration objects, most of them read from a configuration directory. Callers
 * reach the concrete implementation through getInstance, which asks the plug-in manager for the
 * plug-in registered under the persistence id.
 */
package com.sydalia.javaperf.lib.config;

import com.sydalia.javaperf.plugin.AbstractPlugIn;
import com.sydalia.javaperf.plugin.PlugInManager;

import java.io.File;

public abstract class ConfigPlugIn extends AbstractPlugIn
{
	/**
	 * Unlike the other factory methods, this one declares a checked Exception, so callers must
	 * handle a failed read.
	 */
	public abstract TomcatServerConfiguration createTomcatServerConfiguration(File directory) throws Exception;
	
	public abstract ServerConfiguration createServerConfiguration(File directory);
	
	public abstract JVMConfiguration createJVMConfiguration(File directory, String rootname);
	
	public abstract DotNetInstancesConfiguration createDotNetInstancesConfiguration(File directory);
	
	/**
	 * Overload without a directory, alongside the directory-based one below.
	 */
	public abstract CollectorConfiguration createCollectorConfiguration();
	
	public abstract CollectorConfiguration createCollectorConfiguration(File directory);
	
	public abstract ArchiveAgentConfiguration createArchiveAgentConfiguration(File directory);
	
	public abstract DotnetCollectorConfiguration createDotnetCollectorConfiguration(File directory);
	
	public abstract void setCollectorConfigurationFile(File directory);

	/*
	 * Returns the singleton instance of the persistence plug in by looking it
	 * up in the plug in manager
	 */
	public static ConfigPlugIn getInstance() {
        // The lookup runs again on each call because nothing is cached here, and the cast requires
        // the registered plug-in to extend ConfigPlugIn.
        return (ConfigPlugIn) PlugInManager.getInstance().getPlugIn(persistencePlugin);
    }
	
	private static final String persistencePlugin = "com.sydalia.javaperf.lib.persistence";
}
