/*
 * Stand-in for the SAP application server's JMX connector factory (no registry serves it, and its
 * P4 protocol and server are not rebuilt here): the connection it hands out is to the MBean server
 * of this JVM. Only the members the program calls.
 */
package com.sap.jmx.remote;

import java.lang.management.ManagementFactory;
import java.util.Properties;

import javax.management.MBeanServerConnection;

public class JmxConnectionFactory {

    public static MBeanServerConnection getMBeanServerConnection(String protocol, Properties properties) {
        return ManagementFactory.getPlatformMBeanServer();
    }
}
