/*
 * Stand-in for the JBoss application server's base class of service MBeans. The served jar that
 * holds it (org.jboss.jbossas:jboss-as-system-jmx:5.1.0.GA) needs dependencies that no registry
 * serves, and the server is not rebuilt here. Only the members the program calls.
 */
package org.jboss.system;

import javax.management.MBeanRegistration;
import javax.management.MBeanServer;
import javax.management.ObjectName;

/** Registered in an MBean server, then started by the server: start runs startService. */
public class ServiceMBeanSupport implements ServiceMBean, MBeanRegistration {

    protected MBeanServer server;

    public MBeanServer getServer() {
        return server;
    }

    /**
     * Each call runs startService again, with no lifecycle state; JBoss skips a service that is
     * already started.
     */
    public void start() throws Exception {
        startService();
    }

    protected void startService() throws Exception {
    }

    public ObjectName preRegister(MBeanServer server, ObjectName name) throws Exception {
        this.server = server;
        return name;
    }

    public void postRegister(Boolean registrationDone) {
    }

    public void preDeregister() throws Exception {
    }

    public void postDeregister() {
    }
}
