package com.sydalia.javaperf.j2c.management.configurator;

import java.io.File;

/**
 * Defines basic configuration facilities.
 */
public interface Configurator
{
    /**
     * Type key for the default configurator, as opposed to typed ones such as
     * JVMAdaptiveConfigurator.TYPE.
     */
    public static final String DEFAULT_TYPE = "default";

    /**
     * Retrieves the host indicated by this Configurator.
     */
    String getHost();

    /**
     * Retrieves the port indicated by this Configurator.
     */
    String getPort();

    /**
     * Retrieves the explicit type of this Configurator.
     */
    String getType();

    /**
     * Validates the configuration.
     * @throws ValidationException if any invalid values are detected
     */
    void validate() throws ValidationException;

    /**
     * Commits this configuration to the specified directory.
     */
    void commit( File configDir ) throws Exception;
}
