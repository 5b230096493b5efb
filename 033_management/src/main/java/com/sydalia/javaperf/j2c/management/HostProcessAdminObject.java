package com.sydalia.javaperf.j2c.management;

import com.sydalia.javaperf.j2c.management.configurator.Configurator;
import com.sydalia.javaperf.j2c.plugin.StatusColor;

import java.io.File;
import java.util.Iterator;

/**
 * Defines the administration interface for a host process.
 */
public interface HostProcessAdminObject
{
    /**
     * Respresents the canonical name of the host process.
     */
    String getName();

    /**
     * Represents the host system's name.
     */
    String getHost();

    /**
     * Represents the host system's port.
     */
    String getPort();

    /**
     * Represents the host process's current status.
     * 
     * @see StatusColor
     */
    StatusColor getStatus();

    /**
     * Retrieves the host process's default {@link Configurator}.
     */
    Configurator getDefaultConfigurator();

    /**
     * Retrieves a specific {@link Configurator} by type.
     * 
     * @see Configurator
     * @see JVMAdaptiveConfigurator
     * @see JVMMetricsConfigurator
     */
    Configurator getConfigurator( String type );

    /**
     * Retrieves all registered configurators
     * 
     * @see Configurator
     * @see JVMAdaptiveConfigurator
     * @see JVMMetricsConfigurator
     */
    Iterator getConfigurators();

    /**
     * Commits the host process configuration to the specified directory.
     */
    void commit( File configPath ) throws Exception;
}
