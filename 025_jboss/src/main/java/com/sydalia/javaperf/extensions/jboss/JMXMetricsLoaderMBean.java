/*
 * Empty management interface exposing only the inherited JBoss service lifecycle operations.
 */
package com.sydalia.javaperf.extensions.jboss;

import org.jboss.system.ServiceMBean;

public interface JMXMetricsLoaderMBean extends ServiceMBean {

}
