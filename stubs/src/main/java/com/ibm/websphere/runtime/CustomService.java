/*
 * Stand-in for the WebSphere application server's custom-service interface (no registry serves
 * it). The server creates each registered custom service, calls initialize with the service's
 * properties at start and shutdown at stop. Only the members the program calls.
 */
package com.ibm.websphere.runtime;

import java.util.Properties;

public interface CustomService {

    void initialize(Properties properties) throws Exception;

    void shutdown() throws Exception;
}
