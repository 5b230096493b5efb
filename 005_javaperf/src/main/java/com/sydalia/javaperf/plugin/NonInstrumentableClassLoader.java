package com.sydalia.javaperf.plugin;

/**
 * Marks a class loader of the agent's own classes, which the instrumenters leave alone.
 */
public interface NonInstrumentableClassLoader {
}
