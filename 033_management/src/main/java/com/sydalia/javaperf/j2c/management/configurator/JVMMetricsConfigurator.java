package com.sydalia.javaperf.j2c.management.configurator;

/**
 * Interface representing a JVM's performance-metrics-related settings.
 */
public interface JVMMetricsConfigurator extends Configurator
{
    /**
     * Adds a single metrics collection switch to the base configurator.
     */
    boolean isMetricsCollectionEnabled();
    void setMetricsCollectionEnabled( boolean isEnabled );
}
