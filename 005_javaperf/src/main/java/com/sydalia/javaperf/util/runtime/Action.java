package com.sydalia.javaperf.util.runtime;

import java.io.Serializable;

/**
 * Work that an {@link ActionCommand} runs in a separate JVM; it and its result are serialized.
 */
public interface Action extends Serializable {
    /**
     * Runs in the other JVM; the result must be serializable to come back.
     */
    Object run() throws Exception;
}
