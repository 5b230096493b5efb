package com.sydalia.javaperf.bootstrap.lib.trace;

/**
 * A requestor that adds its own context data to the bootstrap events that it logs.
 */
public interface BootstrapTraceContext {
    /**
     * Any exception is left to the handler that asks for the data.
     */
    Object getBootstrapTraceContextData() throws Exception;
}
