/*
 * Stand-in for the JBoss application server's service MBean interface. The served jar that holds
 * it (org.jboss.jbossas:jboss-as-system-jmx:5.1.0.GA) needs dependencies that no registry serves,
 * and the server is not rebuilt here. Only the members the program calls.
 */
package org.jboss.system;

/** A service that the server manages through JMX. */
public interface ServiceMBean {

    void start() throws Exception;
}
