package com.sydalia.javaperf.metrics;

/**
 * Marker interface for application server startup classes.
 */

public interface StartupClass {
    /* Marker interface */
}
