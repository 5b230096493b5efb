/*
 * Stand-in for the WebSphere application server's admin client (no registry serves it, and the
 * server is not rebuilt here). It holds the configuration objects of the cell it stands for, in
 * memory and empty at first; ConfigServiceProxy reads and changes them. Its MBeans are those of this
 * JVM's platform MBean server. Only the members the program calls.
 */
package com.ibm.websphere.management;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.management.JMException;
import javax.management.ObjectName;
import javax.management.QueryExp;

public class AdminClient {

    final Properties properties;

    /**
     * The configuration objects, each an Object[] {ObjectName, parent ObjectName, AttributeList}.
     */
    public final List configObjects = new ArrayList();

    AdminClient(Properties properties) {
        this.properties = properties;
    }

    public Set queryNames(ObjectName name, QueryExp query) {
        return ManagementFactory.getPlatformMBeanServer().queryNames(name, query);
    }

    public Object invoke(ObjectName name, String operation, Object[] params, String[] signature) throws JMException {
        return ManagementFactory.getPlatformMBeanServer().invoke(name, operation, params, signature);
    }
}
