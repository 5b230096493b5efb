package com.sydalia.javaperf.instrument;

/**
 * Gives the names of the native methods declared by the named class.
 */
public interface NativeMethodOracle {
    // native methods of the specified class
    String[] nativeMethods(String className);
}
